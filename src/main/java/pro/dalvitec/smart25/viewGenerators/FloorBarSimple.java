/*
 * Builds a header card for one floor from the current row of a cursor: a large floor number
 * followed by a smaller label and, when the row's cnt is above zero, a warning icon with that
 * count. Below the header it adds an empty vertical container that starts hidden. The cursor is
 * read but never moved, so the caller must place it on the wanted row first.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

public class FloorBarSimple {
    Globals g = Globals.getInstance();
    Context mContext;

    public FloorBarSimple(Context pContext) {
        mContext = pContext;
    }

    /**
     * Needs the columns number and cnt, or getColumnIndexOrThrow throws. Returns a new vertical
     * container whose child 0 is the header row and child 1 the hidden list container.
     */
    public LinearLayout getView(Cursor curWt) {
        //main
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(llParams);
        ll.setOrientation(LinearLayout.VERTICAL);
        llParams.bottomMargin = (int) g.convertDpToPx(mContext, 5);

        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
        ll.setPadding((int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10));

        //напечатаем заголовок
        LinearLayout llCaption = new LinearLayout(mContext);
        LinearLayout.LayoutParams llCaptionParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        llCaption.setLayoutParams(llCaptionParams);
        llCaption.setOrientation(LinearLayout.HORIZONTAL);
        llCaption.setWeightSum(12);
        ll.addView(llCaption);

        TextView tvNumber = new TextView(mContext);
        LinearLayout.LayoutParams tvNumberParams = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT);
        tvNumber.setLayoutParams(tvNumberParams);
        tvNumberParams.gravity = Gravity.CENTER_VERTICAL;
        tvNumberParams.rightMargin = (int) g.convertDpToPx(mContext, 10);
        // Weight 12 of the row's sum 12 lets the number fill the width left by the icon and count,
        // which then sit at the right end.
        tvNumberParams.weight = 12;
        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        tvNumber.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        // Html.fromHtml with FROM_HTML_MODE_LEGACY renders the part in small tags at reduced size,
        // so the label reads smaller than the 30 sp number.
        tvNumber.setText(Html.fromHtml(curWt.getString(curWt.getColumnIndexOrThrow("number")) + " <small>этаж</small>", Html.FROM_HTML_MODE_LEGACY));
        tvNumber.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        llCaption.addView(tvNumber);


        //если у этажа есть замечания - выведем иконку и число
        if (curWt.getInt(curWt.getColumnIndexOrThrow("cnt")) > 0) {
            ImageView ivIcon = new ImageView(mContext);
            LinearLayout.LayoutParams ivIconParams = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 30), (int) g.convertDpToPx(mContext, 30));
            ivIcon.setLayoutParams(ivIconParams);
            ivIconParams.gravity = Gravity.CENTER_VERTICAL;
            ivIconParams.leftMargin = (int) g.convertDpToPx(mContext, 10);
            ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_baseline_warning_24_sm, mContext.getTheme()));
            llCaption.addView(ivIcon);

            TextView tvCnt = new TextView(mContext);
            LinearLayout.LayoutParams tvCntParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvCnt.setLayoutParams(tvCntParams);
            tvCntParams.gravity = Gravity.CENTER_VERTICAL;
            tvCntParams.leftMargin = (int) g.convertDpToPx(mContext, 10);
            tvCntParams.rightMargin = (int) g.convertDpToPx(mContext, 10);
            tvCnt.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tvCnt.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvCnt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // Shows cnt as the cursor's string form of the column.
            tvCnt.setText(curWt.getString(curWt.getColumnIndexOrThrow("cnt")));
            llCaption.addView(tvCnt);
        }

        LinearLayout llKvList = new LinearLayout(mContext);
        LinearLayout.LayoutParams llKvListParam = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        llKvList.setLayoutParams(llKvListParam);
        llKvList.setOrientation(LinearLayout.VERTICAL);
        // Starts GONE, so it takes no space and shows nothing until made visible; the 10 dp top
        // padding separates any later content from the header.
        llKvList.setVisibility(View.GONE);
        llKvList.setPadding(0, (int) g.convertDpToPx(mContext, 10), 0, 0);
        ll.addView(llKvList);

        return ll;
    }
}

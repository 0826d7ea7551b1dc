/*
 * Builds one card view from the cursor's current row: a padded vertical container whose header
 * shows the number column after a small label, the area with a unit suffix, and, only when cnt is
 * positive, a warning icon followed by the count. getView reads columns from the row the cursor is
 * already on and never moves it, so the caller must position the cursor first. Below the header an
 * empty vertical container is added in the GONE state, so the returned card shows only its header.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

/**
 * Holds only the shared Globals instance and the context. Each getView call builds a new,
 * independent view tree, so one instance can produce many cards.
 */
public class KvBarSimple {
    Globals g = Globals.getInstance();
    Context mContext;

    public  KvBarSimple(Context context) {
        mContext = context;
    }

    /**
     * Needs the number, area and cnt columns. getColumnIndexOrThrow throws
     * IllegalArgumentException if any of them is missing.
     */
    public LinearLayout getView(Cursor curWt) {
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        // lp is the same object already attached to ll, so setting the bottom margin after
        // setLayoutParams still takes effect when the card is laid out. The same holds for the
        // child params changed below.
        lp.bottomMargin = (int) g.convertDpToPx(mContext, 5);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.dark_violet_btn, mContext.getTheme()));
        ll.setPadding((int) g.convertDpToPx(mContext, 10),
                      (int) g.convertDpToPx(mContext, 10),
                      (int) g.convertDpToPx(mContext, 10),
                      (int) g.convertDpToPx(mContext, 10));

        LinearLayout llCaption = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llCaption.setLayoutParams(lpCaption);
        llCaption.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum of 12 matches the area text's weight of 12. The area view therefore gets
        // all the width left over after the wrap-content number, icon and count. For example, in a
        // 360px row where the number takes 80px and the warning pair takes 100px with margins, the
        // area gets the remaining 180px.
        llCaption.setWeightSum(12f);
        ll.addView(llCaption);

        TextView tvNumber = new TextView(mContext);
        LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvNumber.setLayoutParams(lpNumber);
        lpNumber.gravity = Gravity.CENTER_VERTICAL;
        lpNumber.rightMargin = (int)g.convertDpToPx(mContext, 10);
        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvNumber.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        // Html.fromHtml with flag 0 parses the string as HTML. The small tag draws the label
        // smaller than the number value appended after it.
        tvNumber.setText(Html.fromHtml("<small>Кв № </small>" + curWt.getString(curWt.getColumnIndexOrThrow("number")), 0));
        tvNumber.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        llCaption.addView(tvNumber);

        TextView tvArea = new TextView(mContext);
        // A width of 0 combined with the weight makes this view stretch between the number on the
        // left and the optional warning pair on the right.
        LinearLayout.LayoutParams lpArea = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvArea.setLayoutParams(lpArea);
        lpArea.weight = 12f;
        lpArea.leftMargin = (int)g.convertDpToPx(mContext, 10);
        lpArea.rightMargin = (int)g.convertDpToPx(mContext, 10);
        lpArea.gravity = Gravity.CENTER_VERTICAL;
        tvArea.setTextColor(mContext.getResources().getColor(R.color.orange_pressed, mContext.getTheme()));
        tvArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The area double is formatted by Globals.doubleToString before the unit suffix is
        // appended.
        tvArea.setText(g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("area"))) + " м.кв");
        llCaption.addView(tvArea);

        // cnt is tested as an int here but shown through getString. A zero or negative count
        // leaves the header with only the number and area views.
        if (curWt.getInt(curWt.getColumnIndexOrThrow("cnt"))>0) {
            ImageView ivIcon = new ImageView(mContext);
            LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams((int)g.convertDpToPx(mContext, 30),
                    (int)g.convertDpToPx(mContext, 30));
            ivIcon.setLayoutParams(lpIcon);
            lpIcon.gravity = Gravity.CENTER_VERTICAL;
            lpIcon.leftMargin = (int)g.convertDpToPx(mContext, 10);
            ivIcon.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.ic_baseline_warning_24_sm, mContext.getTheme()));
            llCaption.addView(ivIcon);

            TextView tvCnt = new TextView(mContext);
            LinearLayout.LayoutParams lpCnt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tvCnt.setLayoutParams(lpCnt);
            lpCnt.gravity = Gravity.CENTER_VERTICAL;
            lpCnt.leftMargin = (int) g.convertDpToPx(mContext, 10);
            lpCnt.rightMargin = (int) g.convertDpToPx(mContext, 10);
            tvCnt.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tvCnt.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvCnt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvCnt.setText(curWt.getString(curWt.getColumnIndexOrThrow("cnt")));
            llCaption.addView(tvCnt);
        }

        LinearLayout llRoomList = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpRoomList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpRoomList.topMargin = (int)g.convertDpToPx(mContext, 10);
        llRoomList.setLayoutParams(lpRoomList);
        llRoomList.setOrientation(LinearLayout.VERTICAL);
        // While GONE this container takes no layout space. getView itself never adds children to
        // it or makes it visible.
        llRoomList.setVisibility(View.GONE);
        ll.addView(llRoomList);

        return ll;
    }
}

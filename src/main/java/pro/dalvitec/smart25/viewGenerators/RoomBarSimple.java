/*
 * Builds a compact room card from the cursor's current row: a header with the room-type caption
 * and number, the area in blue, and, only when cnt is positive, a warning icon and the count,
 * above an empty hidden container. Unlike RoomBar, every header value is read straight from the
 * row, so no state carries over between calls. The cursor is only read at its current position,
 * never moved.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

public class RoomBarSimple {
    Globals g = Globals.getInstance();
    Context mContext;

    public RoomBarSimple(Context context) {
        mContext = context;
    }

    /**
     * Needs the typ, number, area and cnt columns. A missing column throws
     * IllegalArgumentException, and each call returns a new view tree.
     */
    public LinearLayout getView(Cursor curWt) {
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        // lp is already attached to ll, so setting the bottom margin afterwards still applies at
        // layout time. Stacked cards end up 5dp apart.
        lp.bottomMargin = (int) g.convertDpToPx(mContext, 5);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
        ll.setPadding((int) g.convertDpToPx(mContext, 10),
                      (int) g.convertDpToPx(mContext, 10),
                      (int) g.convertDpToPx(mContext, 10),
                      (int) g.convertDpToPx(mContext, 10));

        LinearLayout llCaption = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llCaption.setLayoutParams(lpCaption);
        llCaption.setOrientation(LinearLayout.HORIZONTAL);
        // Paired with the area view's weight of 12, this sum gives the area every pixel that the
        // wrap-content number, icon and count leave free.
        llCaption.setWeightSum(12f);
        ll.addView(llCaption);

        TextView tvNumber = new TextView(mContext);
        LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvNumber.setLayoutParams(lpNumber);
        lpNumber.gravity = Gravity.CENTER_VERTICAL;
        lpNumber.rightMargin = (int)g.convertDpToPx(mContext, 10);
        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvNumber.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        // typ indexes the room_types array directly, so an out-of-range value throws
        // ArrayIndexOutOfBoundsException. number is read with getString and shown as stored rather
        // than converted to an int.
        tvNumber.setText(mContext.getResources().getStringArray(R.array.room_types)[curWt.getInt(curWt.getColumnIndexOrThrow("typ"))] +
                " " + curWt.getString(curWt.getColumnIndexOrThrow("number")));
        tvNumber.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        llCaption.addView(tvNumber);

        TextView tvArea = new TextView(mContext);
        LinearLayout.LayoutParams lpArea = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvArea.setLayoutParams(lpArea);
        // A width of 0 with full weight makes the area stretch across the middle, which pushes the
        // optional warning icon and count to the right edge.
        lpArea.weight = 12f;
        lpArea.leftMargin = (int)g.convertDpToPx(mContext, 10);
        lpArea.rightMargin = (int)g.convertDpToPx(mContext, 10);
        lpArea.gravity = Gravity.CENTER_VERTICAL;
        tvArea.setTextColor(mContext.getResources().getColor(R.color.blue, mContext.getTheme()));
        tvArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The area double goes through Globals.doubleToString, and the unit suffix is appended
        // after it.
        tvArea.setText(g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("area"))) + " м.кв");
        llCaption.addView(tvArea);

        // cnt is compared as an int but displayed through getString. A zero or negative value
        // leaves only the number and area in the header.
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
        llRoomList.setLayoutParams(lpRoomList);
        llRoomList.setOrientation(LinearLayout.VERTICAL);
        // While GONE this container occupies no space. getView never adds children to it or makes
        // it visible.
        llRoomList.setVisibility(View.GONE);
        ll.addView(llRoomList);

        return ll;
    }
}

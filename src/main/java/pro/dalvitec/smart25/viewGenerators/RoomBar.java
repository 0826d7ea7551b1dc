/*
 * Builds a room card: a header with the room-type caption plus number and the area beside an icon,
 * followed by a numbered list of work rows, one for each row read from a second cursor. The
 * two-cursor getView copies number, typ and area from the room cursor's current row into fields,
 * then delegates to the one-cursor getView. That method reads those fields for the header and
 * walks the work cursor. Each work row's status value selects one colour and caption, shared by
 * its text, its clock icon tint and its hh value.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

public class RoomBar {
    Globals g = Globals.getInstance();
    Context mContext;
    /**
     * These header values are written only by getView(Cursor, Cursor). Until then they hold 0, so
     * calling getView(Cursor) alone shows room_types entry 0 with number 0 and area 0. On a reused
     * instance, the header shows whatever room was loaded last.
     */
    double area;
    int number;
    int typ;

    public RoomBar(Context context) {
        mContext = context;
    }

    /**
     * Builds the header from the fields, then consumes the work cursor to add one row per record.
     */
    public LinearLayout getView(Cursor curWt) {
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.VERTICAL);
        lp.topMargin = (int)g.convertDpToPx(mContext, 5);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
        ll.setPadding((int)g.convertDpToPx(mContext, 10), (int)g.convertDpToPx(mContext, 10),
                (int)g.convertDpToPx(mContext, 10), (int)g.convertDpToPx(mContext, 10));

        LinearLayout llInfo = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpInfo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llInfo.setLayoutParams(lpInfo);
        llInfo.setOrientation(LinearLayout.HORIZONTAL);
        llInfo.setWeightSum(12f);
        lpInfo.bottomMargin = (int) g.convertDpToPx(mContext, 5);
        ll.addView(llInfo);

        TextView tvNumber = new TextView(mContext);
        LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvNumber.setLayoutParams(lpNumber);
        lpNumber.weight = 12f;
        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvNumber.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        // typ is used directly as an index into the room_types string array. A typ outside the
        // array's bounds throws ArrayIndexOutOfBoundsException.
        tvNumber.setText(mContext.getResources().getStringArray(R.array.room_types)[typ] + " " + number);
        tvNumber.setTypeface(Typeface.DEFAULT_BOLD);
        llInfo.addView(tvNumber);

        TextView tvArea = new TextView(mContext);
        LinearLayout.LayoutParams lpArea = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        Drawable icArea = mContext.getResources()
                .getDrawable(R.drawable.ic_border_all_solid, mContext.getTheme());
        // The area icon is tinted white with SRC_IN before being attached as the text's left
        // compound drawable at its intrinsic size, 5dp from the text.
        icArea.setColorFilter(mContext.getResources().getColor(R.color.white,
                mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        tvArea.setCompoundDrawablesWithIntrinsicBounds(icArea, null, null, null);
        tvArea.setCompoundDrawablePadding((int)g.convertDpToPx(mContext, 5));

        tvArea.setLayoutParams(lpArea);
        tvArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvArea.setText(g.doubleToString(area));
        tvArea.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        llInfo.addView(tvArea);

        LinearLayout llWorks = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpWorks = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llWorks.setLayoutParams(lpWorks);
        llWorks.setOrientation(LinearLayout.VERTICAL);
        ll.addView(llWorks);

        // i counts only the rows actually read, so captions are numbered from 1. With three
        // remaining rows they start with 1., 2. and 3.
        int i=0;
        // moveToNext continues from the cursor's current position. A fresh cursor, positioned
        // before the first row, yields every row, but a cursor already on a row skips that row.
        // The loop leaves the cursor past the end, so reading it again requires repositioning. An
        // empty cursor leaves the work list empty.
        while (curWt.moveToNext()) {
            i++;
            LinearLayout llWtTop = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpWtTop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            llWtTop.setWeightSum(12f);
            llWtTop.setLayoutParams(lpWtTop);
            llWtTop.setOrientation(LinearLayout.HORIZONTAL);
            llWorks.addView(llWtTop);

            // Any status other than the six values tested below keeps this red colour and this
            // default caption.
            String status_cap="НЕТ ГОТОВНОСТИ";
            int colorId = R.color.red;

            // Only exact matches change the defaults. For example, status 30 gives purple_200 with
            // the third caption, while 35 falls back to red.
            int cur_status = curWt.getInt(curWt.getColumnIndexOrThrow("status"));
            if (cur_status == 15) {
                colorId = R.color.splash;
                status_cap = "ДОСТУПНО";
            } else if (cur_status == 20) {
                colorId = R.color.gray;
                status_cap = "В ОЧЕРЕДИ";
            } else if (cur_status == 30) {
                colorId = R.color.purple_200;
                status_cap = "В РАБОТЕ";
            } else if (cur_status == 40) {
                colorId = R.color.teal_200;
                status_cap = "ВЫПОЛНЕНО";
            } else if (cur_status == 50) {
                colorId = R.color.orange;
                status_cap = "ПОДТВЕРЖДЕНО";
            } else if (cur_status == 60) {
                colorId = R.color.green;
                status_cap = "ПРИНЯТО";
            }

            TextView tvCaption = new TextView(mContext);
            LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 12 against the row's weight sum of 12 lets the caption take all width left of
            // the wrap-content hours view. Long captions wrap instead of pushing the hours off the
            // row.
            lpCaption.weight = 12f;
            tvCaption.setLayoutParams(lpCaption);
            tvCaption.setTextColor(mContext.getResources().getColor(colorId, mContext.getTheme()));
            tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The caption combines the running index, the work_type_caption column and the status
            // caption chosen above in parentheses.
            tvCaption.setText(i + ". " + curWt.getString(curWt.getColumnIndexOrThrow("work_type_caption"))
                    + " (" + status_cap + ")");
            llWtTop.addView(tvCaption);

            TextView tvHH = new TextView(mContext);
            LinearLayout.LayoutParams lpHH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // colorId is reused for the icon tint and the hours text, so the whole row shares the
            // status colour.
            Drawable icHH = mContext.getResources().getDrawable(R.drawable.user_clock, mContext.getTheme());
            icHH.setColorFilter(mContext.getResources().getColor(colorId, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
            tvHH.setCompoundDrawablesWithIntrinsicBounds(icHH, null, null, null);
            tvHH.setCompoundDrawablePadding((int)g.convertDpToPx(mContext, 5));
            lpHH.leftMargin = (int)g.convertDpToPx(mContext, 10);
            tvHH.setLayoutParams(lpHH);
            tvHH.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvHH.setText(g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("hh"))));
            tvHH.setTextColor(mContext.getResources().getColor(colorId, mContext.getTheme()));
            llWtTop.addView(tvHH);
        }

        return ll;
    }

    /**
     * Call with cur positioned on the room row. The fields are overwritten before delegating, so
     * the header and the work list come from the two cursors passed in this one call. A missing
     * number, typ or area column throws IllegalArgumentException.
     */
    public LinearLayout getView(Cursor cur, Cursor curWt) {
        number = cur.getInt(cur.getColumnIndexOrThrow("number"));
        typ = cur.getInt(cur.getColumnIndexOrThrow("typ"));
        area = cur.getDouble(cur.getColumnIndexOrThrow("area"));
        return getView(curWt);
    }
}

/*
 * Builds, in code, one list row for a single work record taken from the current row of a Cursor.
 * The caller positions the cursor and passes the previous row's room id. getView reads only the
 * current row, never moves the cursor, and returns a new horizontal LinearLayout: a fixed icon on
 * the left and a vertical data column on the right. The column stacks a title with the record id,
 * a status pill with a sync badge, an optional location line, a line built from floor, flat, room
 * type and room number, and a bottom bar showing cnt, hh per cnt, area and cost. Every dp size
 * passes through the shared Globals instance's convertDpToPx.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

/**
 * Keeps no per-row state, only the helper and the context, so one instance can build rows for any
 * number of cursor positions in turn.
 */
public class WorkBar {

    /**
     * Shared helper instance, used here for dp-to-pixel conversion and for formatting numbers and
     * prices.
     */
    Globals g = Globals.getInstance();
    Context mContext;

    public WorkBar(Context context) {
        mContext = context;
    }

    /**
     * The cursor must sit on a valid row with the columns room_id, work_type_caption, id, status,
     * ver, floor_number, kv_number, typ, room_number, cnt, hh, area and cur_cost. Each of these is
     * read through getColumnIndexOrThrow, so a query that omits one throws
     * IllegalArgumentException instead of building a partial row.
     */
    public LinearLayout getView(Cursor cur, long prevRoomId) {

        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // lp is changed again after this call, when its top margin is set below. That works
        // because the view keeps this same params object and has not been measured yet.
        ll.setLayoutParams(lp);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
        ll.setPadding(
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10)
        );
        // Larger gap when this row starts a new room
        lp.topMargin = (int) g.convertDpToPx(mContext, prevRoomId!=(cur.getLong(cur.getColumnIndexOrThrow("room_id")))?10:1);
        ll.setWeightSum(12);

        ll.setOrientation(LinearLayout.HORIZONTAL);

        ImageView ivIcon = new ImageView(mContext);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 30), (int) g.convertDpToPx(mContext, 30));
        ivIcon.setLayoutParams(lpIcon);
        ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_clipboard_list_solid, mContext.getTheme()));
        ivIcon.setColorFilter(mContext.getResources().getColor(R.color.white, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        ll.addView(ivIcon);

        LinearLayout llData = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpData = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        llData.setLayoutParams(lpData);
        llData.setOrientation(LinearLayout.VERTICAL);
        // The column has width 0 and weight 12, equal to the parent's weightSum, so it takes all
        // the width left after the 30dp icon.
        lpData.weight = 12;
        lpData.leftMargin = (int) g.convertDpToPx(mContext, 10);
        ll.addView(llData);

        TextView tvWorkType = new TextView(mContext);
        tvWorkType.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
        tvWorkType.setTypeface(Typeface.DEFAULT_BOLD);
        tvWorkType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The title joins the caption and the record id, so caption "X" with id 42 reads "X
        // [#42]".
        tvWorkType.setText(cur.getString(cur.getColumnIndexOrThrow("work_type_caption"))+" [#" + cur.getString(cur.getColumnIndexOrThrow("id")) + "]");
        llData.addView(tvWorkType);

        LinearLayout llStatusBar = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpStatusBar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llStatusBar.setLayoutParams(lpStatusBar);
        llStatusBar.setOrientation(LinearLayout.HORIZONTAL);
        llData.addView(llStatusBar);

        TextView tvStatus = new TextView(mContext);
        LinearLayout.LayoutParams lpStatus = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvStatus.setLayoutParams(lpStatus);
        lpStatus.topMargin = (int) g.convertDpToPx(mContext, 5);
        tvStatus.setPadding((int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 1), (int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 1));
        // White is the text colour for every status case below, because no case changes it.
        tvStatus.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // Statuses 30 and 35 share the purple pill and differ only in text. A status value not
        // listed here matches no case, so the label keeps no background and no text, but it is
        // still added.
        switch (cur.getInt(cur.getColumnIndexOrThrow("status"))) {
            case -1000: tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.red_pill, mContext.getTheme())); tvStatus.setText("ОТКАЗ"); break;
            case 20:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.gray_pill, mContext.getTheme())); tvStatus.setText("В ОЧЕРЕДИ"); break;
            case 30:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.purple_pill, mContext.getTheme())); tvStatus.setText("В РАБОТЕ"); break;
            case 35:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.purple_pill, mContext.getTheme())); tvStatus.setText("НА ДОРАБОТКЕ"); break;
            case 40:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.blue_pill, mContext.getTheme())); tvStatus.setText("ВЫПОЛНЕНО"); break;
            case 50:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.orange_pill, mContext.getTheme())); tvStatus.setText("ПРИНЯТО ПРОРАБОМ"); break;
            case 60:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.green_pill, mContext.getTheme())); tvStatus.setText("СДАНО ЗАКАЗЧИКУ"); break;
        }
        llStatusBar.addView(tvStatus);

        ImageView ivSyncStatus = new ImageView(mContext);

        // The badge is a 16dp square with 2dp padding, placed 5dp to the right of the status pill
        // and sharing its 5dp top offset.
        LinearLayout.LayoutParams lpSyncStatus = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 16), (int) g.convertDpToPx(mContext, 16));
        ivSyncStatus.setLayoutParams(lpSyncStatus);
        lpSyncStatus.leftMargin = (int) g.convertDpToPx(mContext, 5);
        lpSyncStatus.topMargin = (int) g.convertDpToPx(mContext, 5);
        ivSyncStatus.setPadding((int) g.convertDpToPx(mContext, 2), (int) g.convertDpToPx(mContext, 2), (int) g.convertDpToPx(mContext, 2), (int) g.convertDpToPx(mContext, 2));
        // ver == -1 marks a record not yet synchronized
        if (cur.getLong(cur.getColumnIndexOrThrow("ver"))==-1) {
            ivSyncStatus.setBackground(mContext.getResources().getDrawable(R.drawable.red_pill));
            ivSyncStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_sync_24, mContext.getTheme()));
        }
        else {
            // Any ver other than -1, including 0 or any positive value, takes this green check
            // branch.
            ivSyncStatus.setBackground(mContext.getResources().getDrawable(R.drawable.green_pill));
            ivSyncStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_check_24, mContext.getTheme()));
        }
        llStatusBar.addView(ivSyncStatus);

        // getColumnIndex returns -1 for a column the query did not select, so the location line
        // appears only for queries that include construction_caption. Without it the row simply
        // omits this line.
        if (cur.getColumnIndex("construction_caption")!=-1) {
            TextView tvCKS = new TextView(mContext);
            LinearLayout.LayoutParams lpCKS = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvCKS.setLayoutParams(lpCKS);
            lpCKS.topMargin = (int) g.convertDpToPx(mContext, 3);
            tvCKS.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
            tvCKS.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // Once construction_caption is present, korpus_caption and section_number must be
            // selected as well, because they are read with getColumnIndexOrThrow.
            tvCKS.setText(cur.getString(cur.getColumnIndexOrThrow("construction_caption")) + ", " + cur.getString(cur.getColumnIndexOrThrow("korpus_caption")) + ", секция № " + cur.getString(cur.getColumnIndexOrThrow("section_number")));
            llData.addView(tvCKS);
        }

        TextView tvFKR = new TextView(mContext);
        LinearLayout.LayoutParams lpFKR = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvFKR.setLayoutParams(lpFKR);
        lpFKR.topMargin = (int) g.convertDpToPx(mContext, 1);
        tvFKR.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        tvFKR.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // typ is used directly as an index into the room_types string array: typ 2 picks the third
        // entry. A value outside 0 to length minus 1 throws ArrayIndexOutOfBoundsException.
        tvFKR.setText("Этаж " + cur.getString(cur.getColumnIndexOrThrow("floor_number"))+ ", кв. " + cur.getString(cur.getColumnIndexOrThrow("kv_number")) + ", " + mContext.getResources().getStringArray(R.array.room_types)[cur.getInt(cur.getColumnIndexOrThrow("typ"))] + " " + cur.getString(cur.getColumnIndexOrThrow("room_number")));
        llData.addView(tvFKR);

        LinearLayout llBottomBar = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpBottomBar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llBottomBar.setLayoutParams(lpBottomBar);
        lpBottomBar.topMargin = (int) g.convertDpToPx(mContext, 5);
        llBottomBar.setOrientation(LinearLayout.HORIZONTAL);
        // weightSum 12 is split across the three separators below, weight 4 each. Each separator
        // takes one third of the space left after the four wrap-content values, which spreads
        // those values evenly across the bar.
        llBottomBar.setWeightSum(12);
        llData.addView(llBottomBar);

        TextView tvWorkers = new TextView(mContext);
        Drawable icWorkers = mContext.getResources().getDrawable(R.drawable.ic_users_solid_24, mContext.getTheme());
        icWorkers.setColorFilter(mContext.getResources().getColor(R.color.orange, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        tvWorkers.setCompoundDrawablesWithIntrinsicBounds(icWorkers, null, null,null);
        tvWorkers.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
        LinearLayout.LayoutParams lpWorkers = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvWorkers.setLayoutParams(lpWorkers);
        // cnt is shown as stored. The hh label below also divides by this same column.
        tvWorkers.setText(cur.getString(cur.getColumnIndexOrThrow("cnt")));
        tvWorkers.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
        llBottomBar.addView(tvWorkers);

        View sep1 = new View(mContext);
        // Separators are invisible spacers, 0 wide before weighting and 3 raw pixels high, not dp.
        LinearLayout.LayoutParams lpSep1 = new LinearLayout.LayoutParams(0, 3);
        lpSep1.weight = 4;
        sep1.setLayoutParams(lpSep1);
        llBottomBar.addView(sep1);

        TextView tvHH = new TextView(mContext);
        Drawable icHH = mContext.getResources().getDrawable(R.drawable.user_clock, mContext.getTheme());
        icHH.setColorFilter(mContext.getResources().getColor(R.color.orange, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        tvHH.setCompoundDrawablesWithIntrinsicBounds(icHH, null, null, null);
        tvHH.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
        LinearLayout.LayoutParams lpHH = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvHH.setLayoutParams(lpHH);
        // A double divided by an int gives floating division: hh 24.0 with cnt 3 gives 8.0, which
        // doubleToString then formats.
        tvHH.setText(g.doubleToString(cur.getDouble(cur.getColumnIndexOrThrow("hh")) / cur.getInt(cur.getColumnIndexOrThrow("cnt"))));
        tvHH.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
        llBottomBar.addView(tvHH);

        View sep2 = new View(mContext);
        LinearLayout.LayoutParams lpSep2 = new LinearLayout.LayoutParams(0, 3);
        lpSep2.weight = 4;
        sep2.setLayoutParams(lpSep2);
        llBottomBar.addView(sep2);

        TextView tvArea = new TextView(mContext);
        Drawable icArea = mContext.getResources().getDrawable(R.drawable.ic_border_all_solid, mContext.getTheme());
        icArea.setColorFilter(mContext.getResources().getColor(R.color.orange, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        tvArea.setCompoundDrawablesWithIntrinsicBounds(icArea, null, null, null);
        tvArea.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
        LinearLayout.LayoutParams lpArea = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvArea.setLayoutParams(lpArea);
        // Area is read as a double and formatted with the same doubleToString helper as the hh per
        // cnt value.
        tvArea.setText(g.doubleToString(cur.getDouble(cur.getColumnIndexOrThrow("area"))));
        tvArea.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
        llBottomBar.addView(tvArea);

        View sep3 = new View(mContext);
        LinearLayout.LayoutParams lpSep3 = new LinearLayout.LayoutParams(0, 3);
        lpSep3.weight = 4;
        sep3.setLayoutParams(lpSep3);
        llBottomBar.addView(sep3);

        TextView tvCost = new TextView(mContext);
        LinearLayout.LayoutParams lpCost = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvCost.setLayoutParams(lpCost);
        tvCost.setTextColor(mContext.getResources().getColor(R.color.light_green, mContext.getTheme()));
        tvCost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        tvCost.setTypeface(Typeface.DEFAULT_BOLD);
        // cur_cost is read as an int, formatted by priceToString, and prefixed with "+". The HTML
        // small tag, parsed in legacy mode, renders the currency sign smaller than the amount.
        tvCost.setText(Html.fromHtml("+"+g.priceToString(cur.getInt(cur.getColumnIndexOrThrow("cur_cost")))+" <small>₽</small>", Html.FROM_HTML_MODE_LEGACY));
        llBottomBar.addView(tvCost);

        // The row is returned unattached; the caller adds it to its container.
        return ll;
    }
}

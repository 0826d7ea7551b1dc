/*
 * Builds, in code, a card for one floor: a fixed-width cell with the floor number on the left and,
 * to its right, one stacked block per row of a work-type cursor. Each block holds a caption with
 * four percentages, a thin segmented progress bar, and two lines of absolute figures, one for
 * hours from the hh_sum columns and one for area derived from area_sum. The two-cursor getView
 * reads the floor number from its first cursor into the shared number field and then delegates to
 * the one-cursor getView, which does all the drawing. Sizes go through Globals.convertDpToPx and
 * printed numbers through Globals.doubleToString.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

/**
 * Keeps no views between calls: every getView call creates a fresh view tree, and only the number
 * field carries state from one call to the next.
 */
public class FloorBar {
    /**
     * Shared singleton used here for dp-to-px conversion and number formatting.
     */
    Globals g = Globals.getInstance();
    /**
     * Context used to create every view and to resolve drawables and colors against its theme.
     */
    Context mContext;
    /**
     * Floor number printed in the left cell. It defaults to 0 and is set only by getView(Cursor,
     * Cursor), so calling getView(Cursor) alone shows 0 on a fresh instance, or the value a
     * previous two-cursor call left behind.
     */
    int number;

    public FloorBar(Context pContext) {
        mContext = pContext;
    }

    /**
     * Returns a new horizontal card. curWt is consumed from its current position with moveToNext,
     * so it must sit before the first row for all rows to render, and it is left past the last
     * row, neither rewound nor closed. An empty cursor yields a card with only the number cell and
     * an empty works column. Every row must have hh_sum, hh_sum_complete, hh_sum_accepted,
     * hh_sum_done, hh_sum_open, area_sum and work_type_caption, or getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    public LinearLayout getView(Cursor curWt) {
        //main
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(llParams);
        // Weight sum 12, with llWorks weighted 12, gives llWorks all the width left after the
        // fixed 50 dp number cell and its 10 dp margin.
        ll.setWeightSum(12);
        // The margin is set after setLayoutParams, but on the same params object the view keeps,
        // so it still applies when the card is laid out.
        llParams.bottomMargin = (int) g.convertDpToPx(mContext, 5);

        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
        ll.setPadding((int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10));

        TextView tvNumber = new TextView(mContext);
        // Fixed 50 dp width, so the number column has the same width in every card this class
        // builds.
        LinearLayout.LayoutParams tvNumberParams = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 50), WindowManager.LayoutParams.WRAP_CONTENT);
        tvNumber.setLayoutParams(tvNumberParams);
        tvNumberParams.rightMargin = (int) g.convertDpToPx(mContext, 10);
        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        tvNumber.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        // Reads the field at build time, so it must be set before this method runs.
        tvNumber.setText(String.valueOf(number));
        tvNumber.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        ll.addView(tvNumber);


        LinearLayout llWorks = new LinearLayout(mContext);
        LinearLayout.LayoutParams llWorksParams = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT);
        llWorksParams.weight = 12;
        llWorks.setLayoutParams(llWorksParams);
        // Vertical, so each cursor row stacks its caption, bar and figure lines below those of the
        // previous work type.
        llWorks.setOrientation(LinearLayout.VERTICAL);

        ll.addView(llWorks);


        while (curWt.moveToNext()) {

            // Each share is part / hh_sum * 100, rounded to the nearest int: hh_sum 40 with
            // hh_sum_complete 10 gives 25, and hh_sum_accepted 6 gives 15. If hh_sum and the part
            // are both 0 the quotient is NaN and Math.round returns 0. The four shares are rounded
            // independently, so even when the parts add up to hh_sum the shares can total 99 or
            // 101.
            int aktPercent = (int) Math.round((curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_complete")) / curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum"))) * 100);
            int acceptedPercent = (int) Math.round((curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_accepted")) / curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum"))) * 100);
            int donePercent = (int) Math.round((curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_done")) / curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum"))) * 100);
            int openPercent = (int) Math.round((curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_open")) / curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum"))) * 100);


            //строка с процентами
            LinearLayout llWtTop = new LinearLayout(mContext);
            LinearLayout.LayoutParams llWtTopParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            llWtTop.setWeightSum(12);
            llWtTop.setLayoutParams(llWtTopParams);
            llWtTop.setOrientation(LinearLayout.HORIZONTAL);
            llWorks.addView(llWtTop);

            TextView tvCaption = new TextView(mContext);
            LinearLayout.LayoutParams tvCaptionParams = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT);
            // Weight 12 of the row's sum 12 lets the caption take all the width the four
            // wrap-content percent labels leave, pushing them to the right edge.
            tvCaptionParams.weight = 12;
            tvCaption.setLayoutParams(tvCaptionParams);
            tvCaption.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
            tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvCaption.setText(curWt.getString(curWt.getColumnIndexOrThrow("work_type_caption")));
            llWtTop.addView(tvCaption);

            TextView tvPercentAkt = new TextView(mContext);
            LinearLayout.LayoutParams tvPercentAktParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvPercentAkt.setLayoutParams(tvPercentAktParams);
            tvPercentAktParams.leftMargin = (int) g.convertDpToPx(mContext, 6);
            tvPercentAkt.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            tvPercentAkt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvPercentAkt.setTypeface(Typeface.DEFAULT_BOLD);
            // The main share is bold and unsigned; the three shares after it get a '+' prefix and
            // smaller 11 sp text.
            tvPercentAkt.setText(String.valueOf(aktPercent));
            llWtTop.addView(tvPercentAkt);

            TextView tvPercentAccepted = new TextView(mContext);
            LinearLayout.LayoutParams tvPercentAcceptedParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvPercentAccepted.setLayoutParams(tvPercentAcceptedParams);
            tvPercentAcceptedParams.leftMargin = (int) g.convertDpToPx(mContext, 4);
            tvPercentAccepted.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            tvPercentAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            // Colors per share are green, orange, teal_200 and splash here and on the hour and
            // area lines, while the progress bar paints the done segment blue instead of teal_200.
            tvPercentAccepted.setText("+" + String.valueOf(acceptedPercent));
            llWtTop.addView(tvPercentAccepted);

            TextView tvPercentDone = new TextView(mContext);
            LinearLayout.LayoutParams tvPercentDoneParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvPercentDone.setLayoutParams(tvPercentDoneParams);
            tvPercentDoneParams.leftMargin = (int) g.convertDpToPx(mContext, 4);
            tvPercentDone.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
            tvPercentDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvPercentDone.setText("+" + String.valueOf(donePercent));
            llWtTop.addView(tvPercentDone);

            TextView tvPercentOpen = new TextView(mContext);
            LinearLayout.LayoutParams tvPercentOpenParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvPercentOpen.setLayoutParams(tvPercentOpenParams);
            tvPercentOpenParams.leftMargin = (int) g.convertDpToPx(mContext, 4);
            tvPercentOpen.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
            tvPercentOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvPercentOpen.setText("+" + String.valueOf(openPercent));
            llWtTop.addView(tvPercentOpen);


            //строка с прогрессбаром
            LinearLayout llProgress = new LinearLayout(mContext);
            // Full width and 5 dp tall; its background color shows wherever the colored segments
            // do not reach.
            LinearLayout.LayoutParams llProgressParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, (int) g.convertDpToPx(mContext, 5));
            llProgress.setLayoutParams(llProgressParams);
            llProgress.setOrientation(LinearLayout.HORIZONTAL);
            llProgress.setBackgroundColor(mContext.getResources().getColor(R.color.background, mContext.getTheme()));
            // Weight sum 100 makes each zero-width segment take its percent of the bar, e.g.
            // aktPercent 25 covers a quarter of the width; if the four percents total less than
            // 100, the rest of the bar keeps the background color.
            llProgress.setWeightSum(100);
            llWorks.addView(llProgress);

            View vAkt = new View(mContext);
            LinearLayout.LayoutParams vAktParams = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.MATCH_PARENT);
            vAkt.setLayoutParams(vAktParams);
            // Zero-width plus weight means the segment's width comes only from its percent; a
            // share of 0 gives no visible segment.
            vAktParams.weight = aktPercent;
            vAkt.setBackgroundColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            llProgress.addView(vAkt);

            View vAccepted = new View(mContext);
            LinearLayout.LayoutParams vAcceptedParams = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.MATCH_PARENT);
            vAccepted.setLayoutParams(vAcceptedParams);
            vAcceptedParams.weight = acceptedPercent;
            vAccepted.setBackgroundColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            llProgress.addView(vAccepted);

            View vDone = new View(mContext);
            LinearLayout.LayoutParams vDoneParams = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.MATCH_PARENT);
            vDoneParams.weight = donePercent;
            vDone.setLayoutParams(vDoneParams);
            vDone.setBackgroundColor(mContext.getResources().getColor(R.color.blue, mContext.getTheme()));
            llProgress.addView(vDone);

            View vOpen = new View(mContext);
            LinearLayout.LayoutParams vOpenParams = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.MATCH_PARENT);
            vOpenParams.weight = openPercent;
            vOpen.setLayoutParams(vOpenParams);
            vOpen.setBackgroundColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
            llProgress.addView(vOpen);


            //строка с данными по часам и площади


            //ll для данных по вал/принято/принято выпол/открыто
            LinearLayout llCommon = new LinearLayout(mContext);
            LinearLayout.LayoutParams llCommonParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            llCommon.setLayoutParams(llCommonParams);
            llCommon.setWeightSum(12);
            llCommon.setOrientation(LinearLayout.VERTICAL);
            // The 10 dp bottom margin separates this work type's figures from the next work type's
            // caption.
            llCommonParams.bottomMargin = (int) g.convertDpToPx(mContext, 10);
            llWorks.addView(llCommon);


            //ll для данных по валу
            LinearLayout llHH = new LinearLayout(mContext);
            LinearLayout.LayoutParams llHHParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            llHH.setLayoutParams(llHHParams);
            llHH.setWeightSum(12);
            llCommon.addView(llHH);

            TextView tvHhAll = new TextView(mContext);
            LinearLayout.LayoutParams tvHhAllParams = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT);
            tvHhAll.setLayoutParams(tvHhAllParams);
            Drawable icHH = mContext.getResources().getDrawable(R.drawable.user_clock, mContext.getTheme());
            // SRC_IN recolors the icon's opaque pixels with gray, matching the total's text color.
            icHH.setColorFilter(mContext.getResources().getColor(R.color.gray, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
            tvHhAll.setCompoundDrawablesWithIntrinsicBounds(icHH, null, null, null);
            tvHhAll.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
            // Weight 12 of 12 lets the total fill the space left of the four wrap-content values,
            // so those values sit at the right end of the line.
            tvHhAllParams.weight = 12;
            tvHhAllParams.rightMargin = (int) g.convertDpToPx(mContext, 10);
            tvHhAll.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
            // Total hours for the work type, formatted by Globals.doubleToString.
            tvHhAll.setText(g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum"))));
            tvHhAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llHH.addView(tvHhAll);

            TextView tvHhComplete = new TextView(mContext);
            LinearLayout.LayoutParams tvHhCompleteParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvHhComplete.setLayoutParams(tvHhCompleteParams);
            tvHhComplete.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            // Complete hours are bold and unsigned, mirroring the main percentage above.
            tvHhComplete.setText(g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_complete"))));
            tvHhComplete.setTypeface(Typeface.DEFAULT_BOLD);
            tvHhComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            llHH.addView(tvHhComplete);

            TextView tvHhAccepted = new TextView(mContext);
            LinearLayout.LayoutParams tvHhAcceptedParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvHhAccepted.setLayoutParams(tvHhAcceptedParams);
            tvHhAcceptedParams.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvHhAccepted.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            // Accepted, done and open hours carry a '+' prefix, as their percentages do.
            tvHhAccepted.setText("+" + g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_accepted"))));
            tvHhAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llHH.addView(tvHhAccepted);

            TextView tvHhDone = new TextView(mContext);
            LinearLayout.LayoutParams tvHhDoneParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvHhDone.setLayoutParams(tvHhDoneParams);
            tvHhDoneParams.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvHhDone.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
            tvHhDone.setText("+" + g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_done"))));
            tvHhDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llHH.addView(tvHhDone);

            TextView tvHhOpen = new TextView(mContext);
            LinearLayout.LayoutParams tvHhOpenParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvHhOpen.setLayoutParams(tvHhOpenParams);
            tvHhOpenParams.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvHhOpen.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
            tvHhOpen.setText("+" + g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_open"))));
            tvHhOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llHH.addView(tvHhOpen);

            //ll для данных по площади
            LinearLayout llArea = new LinearLayout(mContext);
            LinearLayout.LayoutParams llAreaParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            llArea.setLayoutParams(llAreaParams);
            llArea.setWeightSum(12);
            llCommon.addView(llArea);

            TextView tvAreaAll = new TextView(mContext);
            LinearLayout.LayoutParams tvAreaAllParams = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT);
            tvAreaAll.setLayoutParams(tvAreaAllParams);
            Drawable icHH1 = mContext.getResources().getDrawable(R.drawable.ic_border_all_solid_15, mContext.getTheme());
            // Same gray tint as the hours icon so both total lines look alike.
            icHH1.setColorFilter(mContext.getResources().getColor(R.color.gray, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
            tvAreaAll.setCompoundDrawablesWithIntrinsicBounds(icHH1, null, null, null);
            tvAreaAll.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
            tvAreaAllParams.weight = 12;
            tvAreaAllParams.rightMargin = (int) g.convertDpToPx(mContext, 10);
            tvAreaAll.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
            // Total area for the work type, the base that the four area shares below are scaled
            // from.
            tvAreaAll.setText(g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("area_sum"))));
            tvAreaAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llArea.addView(tvAreaAll);

            TextView tvAreaComplete = new TextView(mContext);
            LinearLayout.LayoutParams tvAreaCompleteParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvAreaComplete.setLayoutParams(tvAreaCompleteParams);
            tvAreaComplete.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            // Area share is area_sum scaled by the part's share of hours: area_sum 200, hh_sum 40
            // and hh_sum_complete 10 give 200 * (10 / 40) = 50. A part of 0 short-circuits to 0
            // without dividing.
            tvAreaComplete.setText(g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_complete")) != 0 ? (curWt.getDouble(curWt.getColumnIndexOrThrow("area_sum")) * (curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_complete")) / curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum")))) : 0));
            tvAreaComplete.setTypeface(Typeface.DEFAULT_BOLD);
            tvAreaComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            llArea.addView(tvAreaComplete);

            TextView tvAreaAccepted = new TextView(mContext);
            LinearLayout.LayoutParams tvAreaAcceptedParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvAreaAccepted.setLayoutParams(tvAreaAcceptedParams);
            tvAreaAcceptedParams.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvAreaAccepted.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            // Same proportional rule with hh_sum_accepted, e.g. 6 of 40 hours on 200 area gives
            // 30.
            tvAreaAccepted.setText("+" + g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_accepted")) != 0 ? (curWt.getDouble(curWt.getColumnIndexOrThrow("area_sum")) * (curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_accepted")) / curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum")))) : 0));
            tvAreaAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llArea.addView(tvAreaAccepted);

            TextView tvAreaDone = new TextView(mContext);
            LinearLayout.LayoutParams tvAreaDoneParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvAreaDone.setLayoutParams(tvAreaDoneParams);
            tvAreaDoneParams.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvAreaDone.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
            // Same proportional rule with hh_sum_done.
            tvAreaDone.setText("+" + g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_done")) != 0 ? (curWt.getDouble(curWt.getColumnIndexOrThrow("area_sum")) * (curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_done")) / curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum")))) : 0));
            tvAreaDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llArea.addView(tvAreaDone);

            TextView tvAreaOpen = new TextView(mContext);
            LinearLayout.LayoutParams tvAreaOpenParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvAreaOpen.setLayoutParams(tvAreaOpenParams);
            tvAreaOpenParams.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvAreaOpen.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
            // Same proportional rule with hh_sum_open.
            tvAreaOpen.setText("+" + g.doubleToString(curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_open")) != 0 ? (curWt.getDouble(curWt.getColumnIndexOrThrow("area_sum")) * (curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum_open")) / curWt.getDouble(curWt.getColumnIndexOrThrow("hh_sum")))) : 0));
            tvAreaOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llArea.addView(tvAreaOpen);
        }
        // Returned without a parent, so the caller attaches it.
        return ll;
    }
    /**
     * Reads number from the current row of cur without moving it, so cur must already be on a row,
     * then renders curWt. The value stays in the field, so later one-cursor calls on this instance
     * show the same floor number.
     */
    public LinearLayout getView(Cursor cur, Cursor curWt) {
        number = cur.getInt(cur.getColumnIndexOrThrow("number"));
        return getView(curWt);
    }
}

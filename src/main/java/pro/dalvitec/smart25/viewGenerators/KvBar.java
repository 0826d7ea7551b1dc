/*
 * Builds an Android card for one apartment record, shown with a fixed caption label plus its
 * number, from the household sums and area held in this object's fields. getView(Cursor) copies
 * one cursor row into those fields and then calls getView(), so the fields are the only state
 * passing between the two methods. getView() creates a fresh view tree on each call and writes the
 * current field values into it as text and progress levels; later field changes do not touch views
 * already returned. The tree is a horizontal row followed by an empty, hidden container. The row
 * holds a stacked ring of progress bars with percentage labels, a column of caption, household
 * totals and area totals, and a drop-down arrow.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

/**
 * Holds the figures for one record and turns them into a view, so one instance can be reused row
 * after row through getView(Cursor).
 */
public class KvBar {

    /**
     * Shared Globals instance, used here only for dp-to-pixel conversion and for turning doubles
     * into display text.
     */
    Globals g = Globals.getInstance();
    Context mContext;
    int number;
    /**
     * Divisor for every percentage and area share computed in getView(); the four part sums below
     * are each taken as a share of it.
     */
    double hhSum;
    double hhSumComplete;
    double hhSumAccepted;
    double hhSumDone;
    double hhSumOpen;
    double areaSum;
    /**
     * Read from the cursor along with the other fields, but getView() works out each area share
     * from areaSum and the household ratios instead of reading this value.
     */
    double areaSumComplete;

    /**
     * Stores only the context; all numeric fields stay at their default 0 until getView(Cursor)
     * fills them.
     */
    public KvBar(Context _mContext) {
        mContext = _mContext;
    }

    /**
     * Reads the fields as they stand, so calling it without a prior getView(Cursor) renders a
     * number of 0 and zero sums. Every call inflates nothing and builds every view in code,
     * returning the outer vertical LinearLayout.
     */
    public LinearLayout getView() {
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lp);
        // The margin is set on the params object after it was attached; because the view has not
        // been laid out yet, the value is still used at first layout. The same pattern is used for
        // the later margins and rules.
        lp.bottomMargin = (int) g.convertDpToPx(mContext, 10);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.dark_violet_btn, mContext.getTheme()));
        ll.setPadding(
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10)
        );

        LinearLayout llKv = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpKv = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        llKv.setLayoutParams(lpKv);
        // Weight sum 12 lets the data column below, with weight 12, take all width left after the
        // fixed 80dp ring container and the 24dp arrow.
        llKv.setWeightSum(12);
        llKv.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(llKv);

        // The four progress bars and the centred percentage are all added here without position
        // rules, so they overlap in the top-left corner and are drawn in the order added. The
        // last-added bar, with the smallest value, ends up on top.
        RelativeLayout rlProgressContainer = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams lpProgressContainer = new RelativeLayout.LayoutParams(
                (int) g.convertDpToPx(mContext, 80),
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rlProgressContainer.setLayoutParams(lpProgressContainer);
        lpProgressContainer.rightMargin = (int) g.convertDpToPx(mContext, 10);
        llKv.addView(rlProgressContainer);

        // Outermost layer: its value is the cumulative share of complete, done, accepted and open
        // households, so it shows as far as the largest total reaches.
        ProgressBar pbProgressOpen = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lpProgressOpen = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 80), (int) g.convertDpToPx(mContext, 80));
        pbProgressOpen.setLayoutParams(lpProgressOpen);
        pbProgressOpen.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.gray_circle_progress, mContext.getTheme()));
        pbProgressOpen.setMax(100);
        pbProgressOpen.setProgress(1);
        // Example: hhSum 10, complete 4, accepted 1, done 2, open 1 gives (4+2+1+1)/10 = 0.8, so
        // progress 80. With hhSum 0 and every part 0 the quotient is NaN, which Math.round turns
        // into 0.
        pbProgressOpen.setProgress((int)Math.round(((hhSumComplete + hhSumDone + hhSumAccepted + hhSumOpen) / hhSum) * 100));
        pbProgressOpen.setIndeterminate(false);
        rlProgressContainer.addView(pbProgressOpen);

        ProgressBar pbProgressDone = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lpProgressDone = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 80), (int) g.convertDpToPx(mContext, 80));
        pbProgressDone.setLayoutParams(lpProgressDone);
        pbProgressDone.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.transparent_blue_circle_progress, mContext.getTheme()));
        pbProgressDone.setMax(100);
        pbProgressDone.setProgress(1);
        // Same example: (4+2+1)/10 gives 70. This layer covers the open bar up to 70, leaving its
        // last 10 points visible beyond.
        pbProgressDone.setProgress((int)Math.round(((hhSumComplete + hhSumDone + hhSumAccepted) / hhSum) * 100));
        pbProgressDone.setIndeterminate(false);
        rlProgressContainer.addView(pbProgressDone);

        ProgressBar pbProgressAccepted = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lpProgressAccepted = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 80), (int) g.convertDpToPx(mContext, 80));
        pbProgressAccepted.setLayoutParams(lpProgressAccepted);
        pbProgressAccepted.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.transparent_orange_circle_progress, mContext.getTheme()));
        pbProgressAccepted.setMax(100);
        pbProgressAccepted.setProgress(1);
        // Same example: (4+1)/10 gives 50. Done is left out here, so the layer order from top to
        // bottom is complete, accepted, done, open.
        pbProgressAccepted.setProgress((int)Math.round(((hhSumComplete + hhSumAccepted) / hhSum) * 100));
        pbProgressAccepted.setIndeterminate(false);
        rlProgressContainer.addView(pbProgressAccepted);

        ProgressBar pbProgressAkt = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lpProgressAkt = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 80),(int) g.convertDpToPx(mContext, 80));
        pbProgressAkt.setLayoutParams(lpProgressAkt);
        pbProgressAkt.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.transparent_green_circle_progress, mContext.getTheme()));
        pbProgressAkt.setMax(100);
        pbProgressAkt.setProgress(1);
        // Same example: 4/10 gives 40. Added last, it is drawn over the other three bars.
        pbProgressAkt.setProgress((int)Math.round((hhSumComplete / hhSum) * 100));
        pbProgressAkt.setIndeterminate(false);
        // A generated id is needed so the label row further down can be placed below this bar
        // through a RelativeLayout rule.
        int id = View.generateViewId();
        pbProgressAkt.setId(id);
        rlProgressContainer.addView(pbProgressAkt);

        // The label is 80dp tall, the same as the bars, and centred both ways, so the percentage
        // sits in the middle of the ring.
        TextView tvProgressTextAkt = new TextView(mContext);
        RelativeLayout.LayoutParams lpProgressTextAkt = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int) g.convertDpToPx(mContext, 80)
        );
        tvProgressTextAkt.setLayoutParams(lpProgressTextAkt);
        lpProgressTextAkt.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        tvProgressTextAkt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Shows the same rounded value as the complete bar, e.g. 40% in the example above.
        tvProgressTextAkt.setText((int)Math.round((hhSumComplete / hhSum) * 100) + "%");
        tvProgressTextAkt.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
        tvProgressTextAkt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        rlProgressContainer.addView(tvProgressTextAkt);

        // Row of three increments under the ring, each as wide as the ring container.
        LinearLayout llText = new LinearLayout(mContext);
        RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(
                (int) g.convertDpToPx(mContext, 80),
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        llText.setLayoutParams(lpText);
        lpText.topMargin = (int) g.convertDpToPx(mContext, 5);
        lpText.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        llText.setOrientation(LinearLayout.HORIZONTAL);
        // BELOW the complete bar's id places this row under the 80dp ring rather than on top of
        // it.
        lpText.addRule(RelativeLayout.BELOW, id);
        llText.setGravity(Gravity.CENTER);
        llText.setWeightSum(12);
        rlProgressContainer.addView(llText);

        TextView tvProgressTextAccepted = new TextView(mContext);
        LinearLayout.LayoutParams lpProgressTextAccepted = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvProgressTextAccepted.setPadding(0,0, (int) g.convertDpToPx(mContext, 2), 0);
        tvProgressTextAccepted.setLayoutParams(lpProgressTextAccepted);
        tvProgressTextAccepted.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Shows only the accepted share, not a cumulative one: with the example figures, 1/10
        // gives "+10".
        tvProgressTextAccepted.setText("+" + (int)Math.round((hhSumAccepted / hhSum) * 100));
        tvProgressTextAccepted.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
        tvProgressTextAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        llText.addView(tvProgressTextAccepted);

        TextView tvProgressTextDone = new TextView(mContext);
        LinearLayout.LayoutParams lpProgressTextDone = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        // Weight 12 of the row's sum of 12 gives this label all width the two wrap-content labels
        // leave. That puts the accepted value at the left edge, the open value at the right and
        // this one centred between them.
        lpProgressTextDone.weight = 12;
        tvProgressTextDone.setPadding((int) g.convertDpToPx(mContext, 2),0, (int) g.convertDpToPx(mContext, 2), 0);
        tvProgressTextDone.setLayoutParams(lpProgressTextDone);
        tvProgressTextDone.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tvProgressTextDone.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Done share alone: 2/10 in the example gives "+20".
        tvProgressTextDone.setText("+" + (int)Math.round((hhSumDone / hhSum) * 100));
        tvProgressTextDone.setTextColor(mContext.getResources().getColor(R.color.blue, mContext.getTheme()));
        tvProgressTextDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        llText.addView(tvProgressTextDone);

        TextView tvProgressTextOpen = new TextView(mContext);
        LinearLayout.LayoutParams lpProgressTextOpen = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvProgressTextOpen.setPadding((int) g.convertDpToPx(mContext, 2),0, 0, 0);
        tvProgressTextOpen.setLayoutParams(lpProgressTextOpen);
        tvProgressTextOpen.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tvProgressTextOpen.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        // Open share alone: 1/10 gives "+10". The three increments plus the centre percentage add
        // up to the open bar's level, apart from rounding.
        tvProgressTextOpen.setText("+" + (int)Math.round((hhSumOpen / hhSum) * 100));
        tvProgressTextOpen.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
        tvProgressTextOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        llText.addView(tvProgressTextOpen);

        LinearLayout llData = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpData = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Weight 12 against the row's weight sum of 12 lets this column fill the remaining row
        // width.
        lpData.weight = 12;
        llData.setOrientation(LinearLayout.VERTICAL);
        llData.setLayoutParams(lpData);
        llKv.addView(llData);

        TextView tvCaption = new TextView(mContext);
        LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tvCaption.setLayoutParams(lpCaption);
        tvCaption.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
        tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvCaption.setTypeface(Typeface.DEFAULT_BOLD);
        // Caption joins the fixed label with the number read from the cursor; number is an int, so
        // it prints without decimals.
        tvCaption.setText("Квартира " + number);
        llData.addView(tvCaption);

        LinearLayout llCommon = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpCommon = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        llCommon.setLayoutParams(lpCommon);
        llCommon.setWeightSum(12);
        // Set after addView, but before any layout pass, so the 10dp gap above the totals still
        // applies.
        lpCommon.topMargin = (int) g.convertDpToPx(mContext, 10);
        llCommon.setOrientation(LinearLayout.VERTICAL);
        llData.addView(llCommon);

        LinearLayout llHH = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpHH = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        llHH.setLayoutParams(lpHH);
        llHH.setWeightSum(12);
        llCommon.addView(llHH);

        // Weight 12 in a row with weight sum 12 makes this total take all free width. That pushes
        // the four part sums that follow to the right end of the row.
        TextView tvHhAll = new TextView(mContext);
        LinearLayout.LayoutParams lpHhAll = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        tvHhAll.setLayoutParams(lpHhAll);
        Drawable icHH = mContext.getResources().getDrawable(R.drawable.user_clock, mContext.getTheme());
        icHH.setColorFilter(mContext.getResources().getColor(R.color.gray, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        tvHhAll.setCompoundDrawablesWithIntrinsicBounds(icHH, null, null, null);
        tvHhAll.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
        lpHhAll.weight = 12;
        lpHhAll.rightMargin = (int) g.convertDpToPx(mContext, 10);
        tvHhAll.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
        // The total is shown as stored; its formatting is whatever Globals.doubleToString
        // produces.
        tvHhAll.setText(g.doubleToString(hhSum));
        tvHhAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        llHH.addView(tvHhAll);

        TextView tvHhComplete = new TextView(mContext);
        LinearLayout.LayoutParams lpHhComplete = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvHhComplete.setLayoutParams(lpHhComplete);
        tvHhComplete.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
        // Complete sum, bold and one size larger than the increments that follow; it has no "+"
        // because it is the base the others are added to.
        tvHhComplete.setText(g.doubleToString(hhSumComplete));
        tvHhComplete.setTypeface(Typeface.DEFAULT_BOLD);
        tvHhComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        llHH.addView(tvHhComplete);

        TextView tvHhAccepted = new TextView(mContext);
        LinearLayout.LayoutParams lpHhAccepted = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvHhAccepted.setLayoutParams(lpHhAccepted);
        lpHhAccepted.leftMargin = (int) g.convertDpToPx(mContext, 8);
        tvHhAccepted.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
        tvHhAccepted.setText("+" + g.doubleToString(hhSumAccepted));
        tvHhAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        llHH.addView(tvHhAccepted);

        TextView tvHhDone = new TextView(mContext);
        LinearLayout.LayoutParams lpHhDone = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvHhDone.setLayoutParams(lpHhDone);
        lpHhDone.leftMargin = (int) g.convertDpToPx(mContext, 8);
        // Done increment; its colour differs from the blue used for the done figure under the
        // ring.
        tvHhDone.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
        tvHhDone.setText("+" + g.doubleToString(hhSumDone));
        tvHhDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        llHH.addView(tvHhDone);

        TextView tvHhOpen = new TextView(mContext);
        LinearLayout.LayoutParams lpHhOpen = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvHhOpen.setLayoutParams(lpHhOpen);
        lpHhOpen.leftMargin = (int) g.convertDpToPx(mContext, 8);
        tvHhOpen.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
        tvHhOpen.setText("+" + g.doubleToString(hhSumOpen));
        tvHhOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        llHH.addView(tvHhOpen);

        LinearLayout llArea = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpArea = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        llArea.setLayoutParams(lpArea);
        llArea.setWeightSum(12);
        llCommon.addView(llArea);

        // Area row mirrors the household row: the total fills the left and the four shares line up
        // on the right.
        TextView tvAreaAll = new TextView(mContext);
        LinearLayout.LayoutParams lpAreaAll = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        tvAreaAll.setLayoutParams(lpAreaAll);
        Drawable icHH1 = mContext.getResources().getDrawable(R.drawable.ic_border_all_solid_15, mContext.getTheme());
        icHH1.setColorFilter(mContext.getResources().getColor(R.color.gray, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        tvAreaAll.setCompoundDrawablesWithIntrinsicBounds(icHH1, null, null, null);
        tvAreaAll.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
        lpAreaAll.weight = 12;
        lpAreaAll.rightMargin = (int) g.convertDpToPx(mContext, 10);
        tvAreaAll.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
        tvAreaAll.setText(g.doubleToString(areaSum));
        tvAreaAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        llArea.addView(tvAreaAll);

        TextView tvAreaComplete = new TextView(mContext);
        LinearLayout.LayoutParams lpAreaComplete = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvAreaComplete.setLayoutParams(lpAreaComplete);
        tvAreaComplete.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
        // Area share is areaSum scaled by the household ratio: areaSum 60, hhSum 10, complete 4
        // gives 60 × 0.4 = 24. When the part is 0 the ternary returns 0 without dividing, so no
        // NaN appears even if hhSum is also 0.
        tvAreaComplete.setText(g.doubleToString(hhSumComplete != 0 ? areaSum * (hhSumComplete / hhSum) : 0));
        tvAreaComplete.setTypeface(Typeface.DEFAULT_BOLD);
        tvAreaComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        llArea.addView(tvAreaComplete);

        TextView tvAreaAccepted = new TextView(mContext);
        LinearLayout.LayoutParams lpAreaAccepted = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvAreaAccepted.setLayoutParams(lpAreaAccepted);
        lpAreaAccepted.leftMargin = (int) g.convertDpToPx(mContext, 8);
        tvAreaAccepted.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
        // Same scaling for accepted: with the example figures 60 × 1/10 gives "+6".
        tvAreaAccepted.setText("+" + g.doubleToString(hhSumAccepted != 0 ? areaSum * (hhSumAccepted / hhSum) : 0));
        tvAreaAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        llArea.addView(tvAreaAccepted);

        TextView tvAreaDone = new TextView(mContext);
        LinearLayout.LayoutParams lpAreaDone = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvAreaDone.setLayoutParams(lpAreaDone);
        lpAreaDone.leftMargin = (int) g.convertDpToPx(mContext, 8);
        tvAreaDone.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
        // Done area share: 60 × 2/10 gives "+12".
        tvAreaDone.setText("+" + g.doubleToString(hhSumDone != 0 ? areaSum * (hhSumDone / hhSum) : 0));
        tvAreaDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        llArea.addView(tvAreaDone);

        TextView tvAreaOpen = new TextView(mContext);
        LinearLayout.LayoutParams lpAreaOpen = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvAreaOpen.setLayoutParams(lpAreaOpen);
        lpAreaOpen.leftMargin = (int) g.convertDpToPx(mContext, 8);
        tvAreaOpen.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
        // Open area share: 60 × 1/10 gives "+6". The four shares add up to areaSum × (sum of parts
        // / hhSum).
        tvAreaOpen.setText("+" + g.doubleToString(hhSumOpen != 0 ? areaSum * (hhSumOpen / hhSum) : 0));
        tvAreaOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        llArea.addView(tvAreaOpen);

        // Fixed 24dp arrow, vertically centred and tinted white; this method attaches no click
        // handling to it.
        ImageView ivIcon = new ImageView(mContext);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(
                (int) g.convertDpToPx(mContext, 24),
                (int) g.convertDpToPx(mContext, 24)
        );
        lpIcon.leftMargin = (int) g.convertDpToPx(mContext, 10);
        lpIcon.gravity = Gravity.CENTER_VERTICAL;
        ivIcon.setLayoutParams(lpIcon);
        ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_arrow_drop_down_24, mContext.getTheme()));
        ivIcon.setColorFilter(mContext.getResources().getColor(R.color.white, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        llKv.addView(ivIcon);

        // Second child of the returned layout, below the row; it is created empty and GONE, so it
        // takes no space until something else shows and fills it.
        LinearLayout llRoomList = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpRoomList = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lpRoomList.topMargin = (int) g.convertDpToPx(mContext, 10);
        llRoomList.setLayoutParams(lpRoomList);
        llRoomList.setOrientation(LinearLayout.VERTICAL);
        llRoomList.setVisibility(View.GONE);
        ll.addView(llRoomList);

        return ll;
    }

    /**
     * The cursor must already be on a row. getColumnIndexOrThrow throws IllegalArgumentException
     * if any of the named columns is missing, and that happens before any field is overwritten by
     * later columns.
     */
    public LinearLayout getView(Cursor cur) {
        // Each field is overwritten on every call, so values from a previous row never leak into
        // the next view as long as all columns are present.
        number = cur.getInt(cur.getColumnIndexOrThrow("number"));
        hhSum = cur.getDouble(cur.getColumnIndexOrThrow("hh_sum"));
        hhSumComplete = cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_complete"));
        hhSumAccepted = cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_accepted"));
        hhSumDone = cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_done"));
        hhSumOpen = cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_open"));
        areaSum = cur.getDouble(cur.getColumnIndexOrThrow("area_sum"));
        areaSumComplete = cur.getDouble(cur.getColumnIndexOrThrow("area_sum_complete"));
        // Delegates to getView(), which reads the fields just set; the two steps must stay in this
        // order for the view to show this row.
        return getView();
    }

}

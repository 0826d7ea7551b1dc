/*
 * Builds one summary card for a work type. On the left is a stack of circular progress rings with
 * a percentage and three "+n" shares beneath. On the right is a caption and two rows of totals,
 * one for hours and one for area. The Cursor overload copies one row's columns into the fields and
 * then calls the parameterless getView, which reads only those fields, so the fields must be
 * filled before it runs. Every percentage and derived area divides by hhSum, so the figures assume
 * hhSum is non-zero. Each call builds a fresh view tree, and nothing is cached between calls.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

public class SectionWorkTypeBar {
    Globals g = Globals.getInstance();
    /**
     * Used for every resource, theme and dp conversion lookup, so it must be a themed context that
     * is still valid when getView runs.
     */
    Context mContext;

    /**
     * These hold the values of one row. They default to 0 and a null caption until set, either
     * directly or by getView(Cursor).
     */
    String caption;
    /**
     * hhSum is the shared denominator for every ring, every percentage and every area share built
     * in getView.
     */
    double hhSum;
    double hhSumComplete;
    double hhSumDone;
    double hhSumAccepted;
    double hhSumOpen;
    /**
     * The area total is not split from stored columns. Instead, getView divides it among the
     * states in proportion to their hour shares.
     */
    double areaSum;
    double areaSumComplete;

    public  SectionWorkTypeBar(Context context){
        mContext=context;
    }

    /**
     * Builds the card purely from the current field values, so calling it twice without changing
     * the fields produces two identical, independent views.
     */
    public LinearLayout getView(){
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        ll.setPadding(
                (int) g.convertDpToPx(mContext,10),
                (int) g.convertDpToPx(mContext,10),
                (int) g.convertDpToPx(mContext,10),
                (int) g.convertDpToPx(mContext,10));
        // Pairs with llData's weight of 12: the ring container has a fixed width, so the data
        // column receives all the horizontal space left after 80dp plus its 10dp margin.
        ll.setWeightSum(12f);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.dark_violet_btn,mContext.getTheme()));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        lp.bottomMargin=(int) g.convertDpToPx(mContext,5);

        // A RelativeLayout is used because children without positioning rules all sit at its
        // top-left corner. The four rings therefore overlap exactly, and each later child is drawn
        // over the earlier ones.
        RelativeLayout rlProgressContainer = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams lpProgressContainer = new RelativeLayout.LayoutParams(
                (int)g.convertDpToPx(mContext,80),
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        lpProgressContainer.rightMargin=(int)g.convertDpToPx(mContext,10);
        rlProgressContainer.setLayoutParams(lpProgressContainer);
        ll.addView(rlProgressContainer);

        // Circular progress rings are stacked on top of each other, each showing a cumulative share
        ProgressBar pbProgressOpen = new ProgressBar(mContext,null,android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lpProgressOpen = new LinearLayout.LayoutParams(
                (int)g.convertDpToPx(mContext,80),
                (int)g.convertDpToPx(mContext,80));
        pbProgressOpen.setLayoutParams(lpProgressOpen);
        pbProgressOpen.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.gray_circle_progress,mContext.getTheme()));
        pbProgressOpen.setMax(100);
        pbProgressOpen.setProgress(1);
        // This bottom ring covers all four parts combined. With hhSum=100, complete=20,
        // accepted=10, done=15 and open=5, it reaches round(50/100*100)=50.
        pbProgressOpen.setProgress((int)Math.round(((hhSumComplete+hhSumDone+hhSumAccepted+hhSumOpen)/hhSum)*100));
        pbProgressOpen.setIndeterminate(false);
        rlProgressContainer.addView(pbProgressOpen);

        ProgressBar pbProgressDone = new ProgressBar(mContext,null,android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lpProgressDone = new LinearLayout.LayoutParams(
                (int)g.convertDpToPx(mContext,80),
                (int)g.convertDpToPx(mContext,80));
        pbProgressDone.setLayoutParams(lpProgressDone);
        pbProgressDone.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.transparent_blue_circle_progress,mContext.getTheme()));
        pbProgressDone.setMax(100);
        pbProgressDone.setProgress(1);
        // This ring covers complete, done and accepted, which is 45 in the example. Because it is
        // drawn over the gray ring, only the open share (45 to 50) is left visible in gray.
        pbProgressDone.setProgress((int)Math.round(((hhSumComplete+hhSumDone+hhSumAccepted)/hhSum)*100));
        pbProgressDone.setIndeterminate(false);
        rlProgressContainer.addView(pbProgressDone);

        ProgressBar pbProgressAccepted = new ProgressBar(mContext,null,android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lpProgressAccepted = new LinearLayout.LayoutParams(
                (int)g.convertDpToPx(mContext,80),
                (int)g.convertDpToPx(mContext,80));
        pbProgressAccepted.setLayoutParams(lpProgressAccepted);
        pbProgressAccepted.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.transparent_orange_circle_progress,mContext.getTheme()));
        pbProgressAccepted.setMax(100);
        pbProgressAccepted.setProgress(1);
        // This ring covers complete plus accepted, 30 in the example, so the blue ring stays
        // visible only for the done share between 30 and 45.
        pbProgressAccepted.setProgress((int)Math.round(((hhSumComplete+hhSumAccepted)/hhSum)*100));
        pbProgressAccepted.setIndeterminate(false);
        rlProgressContainer.addView(pbProgressAccepted);

        ProgressBar pbProgressAkt = new ProgressBar(mContext,null,android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lpProgressAkt = new LinearLayout.LayoutParams(
                (int)g.convertDpToPx(mContext,80),
                (int)g.convertDpToPx(mContext,80));
        pbProgressAkt.setLayoutParams(lpProgressAkt);
        pbProgressAkt.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.transparent_green_circle_progress,mContext.getTheme()));
        pbProgressAkt.setMax(100);
        pbProgressAkt.setProgress(1);
        // The topmost ring shows only the complete share, 20 in the example, so the visible green
        // arc is the complete part.
        pbProgressAkt.setProgress((int)Math.round((hhSumComplete/hhSum)*100));
        pbProgressAkt.setIndeterminate(false);
        // A generated id is needed so that llText can be positioned with a BELOW rule relative to
        // this ring.
        int pbProgressAktId=View.generateViewId();
        pbProgressAkt.setId(pbProgressAktId);
        rlProgressContainer.addView(pbProgressAkt);

        TextView tvProgressTextAkt = new TextView(mContext);
        // The height matches the 80dp rings and the gravity is centered, so the percentage sits in
        // the middle of the rings.
        RelativeLayout.LayoutParams lpProgressTextAkt = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int)g.convertDpToPx(mContext,80));
        tvProgressTextAkt.setLayoutParams(lpProgressTextAkt);
        lpProgressTextAkt.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

        tvProgressTextAkt.setGravity(Gravity.CENTER);
        // Uses the same value as the green ring, giving "20%" in the example.
        tvProgressTextAkt.setText((int)Math.round((hhSumComplete/hhSum)*100)+"%");
        tvProgressTextAkt.setTextColor(mContext.getResources().getColor(R.color.green,mContext.getTheme()));
        tvProgressTextAkt.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        tvProgressTextAkt.setTypeface(Typeface.DEFAULT_BOLD);
        rlProgressContainer.addView(tvProgressTextAkt);

        LinearLayout llText = new LinearLayout(mContext);
        RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(
                (int)g.convertDpToPx(mContext,80),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        llText.setLayoutParams(lpText);
        lpText.topMargin=(int)g.convertDpToPx(mContext,5);
        lpText.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

        llText.setOrientation(LinearLayout.HORIZONTAL);
        // Places the "+n" row under the ring stack. It works only because the ring received its id
        // before this rule was added.
        lpText.addRule(RelativeLayout.BELOW,pbProgressAktId);
        llText.setGravity(Gravity.CENTER);
        llText.setWeightSum(12);
        rlProgressContainer.addView(llText);

        TextView tvProgressTextAccepted = new TextView(mContext);
        LinearLayout.LayoutParams lpProgressTextAccepted = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvProgressTextAccepted.setPadding(0,0,(int)g.convertDpToPx(mContext,2),0);
        tvProgressTextAccepted.setLayoutParams(lpProgressTextAccepted);
                tvProgressTextAccepted.setGravity(Gravity.CENTER);
        // Unlike the rings, these labels show individual shares, not cumulative ones: "+10" for
        // accepted in the example.
        tvProgressTextAccepted.setText("+"+((int)Math.round((hhSumAccepted/hhSum)*100)));
        tvProgressTextAccepted.setTextColor(mContext.getResources().getColor(R.color.orange,mContext.getTheme()));
        tvProgressTextAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        llText.addView(tvProgressTextAccepted);

        TextView tvProgressTextDone = new TextView(mContext);
        LinearLayout.LayoutParams lpProgressTextDone = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The middle label takes all spare width inside the 80dp row, which pushes the accepted
        // share to the left edge and the open share to the right.
        lpProgressTextDone.weight=12;
        tvProgressTextDone.setPadding((int)g.convertDpToPx(mContext,2),0,(int)g.convertDpToPx(mContext,2),0);
        tvProgressTextDone.setLayoutParams(lpProgressTextDone);
        tvProgressTextDone.setGravity(Gravity.CENTER);
        tvProgressTextDone.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // In the example this gives "+15" for done, and the open label below gives "+5".
        tvProgressTextDone.setText("+"+((int)Math.round((hhSumDone/hhSum)*100)));
        tvProgressTextDone.setTextColor(mContext.getResources().getColor(R.color.blue,mContext.getTheme()));
        tvProgressTextDone.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        llText.addView(tvProgressTextDone);

        TextView tvProgressTextOpen = new TextView(mContext);
        LinearLayout.LayoutParams lpProgressTextOpen = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvProgressTextOpen.setPadding((int)g.convertDpToPx(mContext,2),0,0,0);
        tvProgressTextOpen.setLayoutParams(lpProgressTextOpen);
        tvProgressTextOpen.setGravity(Gravity.CENTER);
        tvProgressTextOpen.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        tvProgressTextOpen.setText("+"+((int)Math.round((hhSumOpen/hhSum)*100)));
        tvProgressTextOpen.setTextColor(mContext.getResources().getColor(R.color.splash,mContext.getTheme()));
        tvProgressTextOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        llText.addView(tvProgressTextOpen);


        LinearLayout llData = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpData = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 12 with zero width lets this column fill whatever width the outer row has left
        // after the ring container.
        lpData.weight=12;
        llData.setLayoutParams(lpData);
        llData.setOrientation(LinearLayout.VERTICAL);
        llData.setWeightSum(12);
        ll.addView(llData);

        TextView tvCaption = new TextView(mContext);
        LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvCaption.setLayoutParams(lpCaption);
        tvCaption.setTextColor(mContext.getResources().getColor(R.color.teal_200));
        tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

        tvCaption.setText(caption);
        llData.addView(tvCaption);

        // Holds the hours row and the area row stacked vertically under the caption.
        LinearLayout llCommon = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpCommon = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llCommon.setLayoutParams(lpCommon);
        llCommon.setWeightSum(12);
        llCommon.setOrientation(LinearLayout.VERTICAL);
        llData.addView(llCommon);

        LinearLayout llHH = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpHH = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llHH.setLayoutParams(lpHH);
        llHH.setWeightSum(12);
        llCommon.addView(llHH);

        TextView tvHhAll = new TextView(mContext);
        LinearLayout.LayoutParams lpHhAll = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvHhAll.setLayoutParams(lpHhAll);
        Drawable icHH = mContext.getResources().getDrawable(R.drawable.user_clock,mContext.getTheme());
        icHH.setColorFilter(mContext.getResources().getColor(R.color.gray,mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        tvHhAll.setCompoundDrawablesWithIntrinsicBounds(icHH, null, null, null);
        tvHhAll.setCompoundDrawablePadding((int)g.convertDpToPx(mContext,5));


        // Zero width with weight 12 makes the total fill the free space, so the four part values
        // that follow line up on the right.
        lpHhAll.weight=12;
        lpHhAll.rightMargin=(int) g.convertDpToPx(mContext,10);
        tvHhAll.setTextColor(mContext.getResources().getColor(R.color.gray,mContext.getTheme()));
        tvHhAll.setText(g.doubleToString(hhSum));
        tvHhAll.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        llHH.addView(tvHhAll);

        TextView tvHhComplete = new TextView(mContext);
        LinearLayout.LayoutParams lpHhComplete = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvHhComplete.setLayoutParams(lpHhComplete);
        tvHhComplete.setTextColor(mContext.getResources().getColor(R.color.green,mContext.getTheme()));
        tvHhComplete.setText(g.doubleToString(hhSumComplete));
        tvHhComplete.setTypeface(Typeface.DEFAULT_BOLD);
        tvHhComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        llHH.addView(tvHhComplete);

        TextView tvHhAccepted = new TextView(mContext);
        LinearLayout.LayoutParams lpHhAccepted = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvHhAccepted.setLayoutParams(lpHhAccepted);
        lpHhAccepted.leftMargin=(int) g.convertDpToPx(mContext,8);
        tvHhAccepted.setTextColor(mContext.getResources().getColor(R.color.orange,mContext.getTheme()));
        // The hours row shows raw hour values rather than percentages, in the order complete,
        // accepted, done, open, which differs from the order of the ring-label row.
        tvHhAccepted.setText("+"+g.doubleToString(hhSumAccepted));
        tvHhAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        llHH.addView(tvHhAccepted);

        TextView tvHhDone = new TextView(mContext);
        LinearLayout.LayoutParams lpHhDone = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvHhDone.setLayoutParams(lpHhDone);
        lpHhDone.leftMargin=(int) g.convertDpToPx(mContext,8);
        tvHhDone.setTextColor(mContext.getResources().getColor(R.color.teal_200,mContext.getTheme()));
        tvHhDone.setText("+"+g.doubleToString(hhSumDone));
        tvHhDone.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        llHH.addView(tvHhDone);

        TextView tvHhOpen = new TextView(mContext);
        LinearLayout.LayoutParams lpHhOpen = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvHhOpen.setLayoutParams(lpHhOpen);
        lpHhOpen.leftMargin=(int) g.convertDpToPx(mContext,8);
        tvHhOpen.setTextColor(mContext.getResources().getColor(R.color.splash,mContext.getTheme()));
        tvHhOpen.setText("+"+g.doubleToString(hhSumOpen));
        tvHhOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        llHH.addView(tvHhOpen);

        LinearLayout llArea = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpArea = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llArea.setLayoutParams(lpArea);
        llArea.setWeightSum(12);
        llCommon.addView(llArea);

        TextView tvAreaAll = new TextView(mContext);
        LinearLayout.LayoutParams lpAreaAll = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvAreaAll.setLayoutParams(lpAreaAll);
        // The icon variable is reused for the area icon, with the same gray tint applied.
        icHH = mContext.getResources().getDrawable(R.drawable.ic_border_all_solid_15,mContext.getTheme());
        icHH.setColorFilter(mContext.getResources().getColor(R.color.gray,mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        tvAreaAll.setCompoundDrawablesWithIntrinsicBounds(icHH, null, null, null);
        tvAreaAll.setCompoundDrawablePadding((int)g.convertDpToPx(mContext,5));


        lpAreaAll.weight=12;
        lpAreaAll.rightMargin=(int) g.convertDpToPx(mContext,10);
        tvAreaAll.setTextColor(mContext.getResources().getColor(R.color.gray,mContext.getTheme()));
        tvAreaAll.setText(g.doubleToString(areaSum));
        tvAreaAll.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        llArea.addView(tvAreaAll);

        TextView tvAreaComplete = new TextView(mContext);
        LinearLayout.LayoutParams lpAreaComplete = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvAreaComplete.setLayoutParams(lpAreaComplete);
        tvAreaComplete.setTextColor(mContext.getResources().getColor(R.color.green,mContext.getTheme()));
        // The area share uses the hour ratio: with areaSum=200 and complete 20 of 100 hours, this
        // shows 40. When the part is 0, the condition shows 0 directly instead of dividing.
        tvAreaComplete.setText(g.doubleToString(hhSumComplete!=0 ? areaSum*(hhSumComplete/hhSum) : 0));
        tvAreaComplete.setTypeface(Typeface.DEFAULT_BOLD);
        tvAreaComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        llArea.addView(tvAreaComplete);

        TextView tvAreaAccepted = new TextView(mContext);
        LinearLayout.LayoutParams lpAreaAccepted = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvAreaAccepted.setLayoutParams(lpAreaAccepted);
        lpAreaAccepted.leftMargin=(int) g.convertDpToPx(mContext,8);
        tvAreaAccepted.setTextColor(mContext.getResources().getColor(R.color.orange,mContext.getTheme()));
        // With the example values, accepted gets 200*(10/100)=20, done gets 30 and open gets 10,
        // so the four shares add up to the area total only when the hour parts add up to hhSum.
        tvAreaAccepted.setText("+"+g.doubleToString(hhSumAccepted!=0 ? areaSum*(hhSumAccepted/hhSum) : 0));
        tvAreaAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        llArea.addView(tvAreaAccepted);

        TextView tvAreaDone = new TextView(mContext);
        LinearLayout.LayoutParams lpAreaDone = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvAreaDone.setLayoutParams(lpAreaDone);
        lpAreaDone.leftMargin=(int) g.convertDpToPx(mContext,8);
        tvAreaDone.setTextColor(mContext.getResources().getColor(R.color.teal_200,mContext.getTheme()));
        tvAreaDone.setText("+"+g.doubleToString(hhSumDone!=0 ? areaSum*(hhSumDone/hhSum) : 0));
        tvAreaDone.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        llArea.addView(tvAreaDone);

        TextView tvAreaOpen = new TextView(mContext);
        LinearLayout.LayoutParams lpAreaOpen = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvAreaOpen.setLayoutParams(lpAreaOpen);
        lpAreaOpen.leftMargin=(int) g.convertDpToPx(mContext,8);
        tvAreaOpen.setTextColor(mContext.getResources().getColor(R.color.splash,mContext.getTheme()));
        tvAreaOpen.setText("+"+g.doubleToString(hhSumOpen!=0 ? areaSum*(hhSumOpen/hhSum) : 0));
        tvAreaOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        llArea.addView(tvAreaOpen);

        return ll;
    }
    /**
     * Reads the row at the cursor's current position, so the cursor must already be moved onto a
     * valid row. getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is
     * missing from the query. The fields keep their values after the call, so a later plain
     * getView() redraws this same row.
     */
    public LinearLayout getView(Cursor cur){
        caption=cur.getString(cur.getColumnIndexOrThrow("work_type_caption"));
        hhSum=cur.getDouble(cur.getColumnIndexOrThrow("hh_sum"));
        hhSumComplete=cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_complete"));
        hhSumAccepted=cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_accepted"));
        hhSumDone=cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_done"));
        hhSumOpen=cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_open"));
        areaSum=cur.getDouble(cur.getColumnIndexOrThrow("area_sum"));
        areaSumComplete=cur.getDouble(cur.getColumnIndexOrThrow("area_sum_complete"));

        return getView();
    }

  }

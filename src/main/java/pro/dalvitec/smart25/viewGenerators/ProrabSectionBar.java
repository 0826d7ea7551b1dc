/*
 * Builds one card view for a section of a contract. On the left it shows stacked progress rings
 * with percentage labels and a tappable plan bar; on the right it shows captions, a floor list,
 * count badges and rows of hh and area figures. The constructor only stores the figures passed in,
 * and getView creates a new view tree from them on each call. getView looks up the section through
 * Section, reads its hh sums through getHHSum and fetches floor numbers with its own SQLite query.
 * One five-element hh array drives the rings, the percentage labels, the hh row and the area row,
 * so its indices must mean the same thing in all of them.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;

import pro.dalvitec.smart25.ContractWorkCalendarActivity;
import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Section;
import pro.dalvitec.smart25.data.DbHelper;

/**
 * Holds the figures for one card exactly as the caller passed them. Nothing is read from the
 * database until getView runs, and no field changes after construction. Calling getView again
 * therefore builds another card from the same figures, re-reading the section, hh sums and floors.
 */
public class ProrabSectionBar {
    /**
     * Shared Globals instance. It supplies dp-to-pixel conversion, number formatting through
     * doubleToString, the date formats sfD and sfYmdOut, and the log tag used below.
     */
    Globals g = Globals.getInstance();
    Context mContext;
    /**
     * Only displayed, as the number in the "Секция № n" caption; unlike sectionId it is never used
     * for a lookup.
     */
    int number;
    String korpusCaption;
    /**
     * sectionId selects the Section record and, together with contractId, the floor rows.
     * contractId also selects the hh sums and is passed to the calendar screen.
     */
    long sectionId;
    long contractId;
    /**
     * doneCnt and defCnt decide whether the two badges appear and what they show; each badge is
     * drawn only when its count is above zero.
     */
    int doneCnt;
    int defCnt;
    /**
     * Total area, shown as is and also split among the four hh parts in proportion to each part's
     * share of hhSum[0].
     */
    double area;
    String contractCaption;
    /**
     * Must be parseable by g.sfD, otherwise getView throws ParseException to its caller; it is
     * displayed after reformatting through g.sfYmdOut.
     */
    String contractDt;
    String customerCaption;
    /**
     * plan and hhDone feed only the plan text and the thin plan bar; they are separate from the hh
     * sums that getHHSum returns.
     */
    double plan;
    double hhDone;

    /**
     * Stores every argument without checks; areaSum is kept in the field named area.
     */
    public ProrabSectionBar(Context context, int number, String korpusCaption, long sectionId, long contractId, int doneCnt, int defCnt, double areaSum, String contractCaption, String contractDt, String customerCaption, double plan, double hhDone) {
        this.mContext = context;
        this.number = number;
        this.korpusCaption = korpusCaption;
        this.sectionId = sectionId;
        this.contractId = contractId;
        this.doneCnt = doneCnt;
        this.defCnt = defCnt;
        this.area = areaSum;
        this.contractCaption = contractCaption;
        this.contractDt = contractDt;
        this.customerCaption = customerCaption;
        this.plan = plan;
        this.hhDone = hhDone;
    }

    /**
     * Returns a new card on each call. If getById does not find the section, the card has only its
     * padding and background and no children. The ParseException comes from parsing contractDt.
     * The floor query opens and closes a readable database on every call.
     */
    public LinearLayout getView() throws ParseException {
        final Section curSection;
        // Declared final so the click listener built later can still read its captions when it
        // runs after getView has returned.
        curSection = new Section(mContext);
        LinearLayout ll = new LinearLayout(mContext);
        // Horizontal row with weight sum 12. The ring column has a fixed width, so the data
        // column, with weight 12, takes all the width that is left.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setWeightSum(12);
        ll.setPadding((int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10));
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
        // The margin is set on lp after setLayoutParams and still applies, because ll holds this
        // same params object and has not been laid out yet.
        lp.bottomMargin = (int) g.convertDpToPx(mContext, 10);

        // Every child view is built only inside this branch; when getById reports failure, the
        // bare card is returned.
        if (curSection.getById(sectionId)) {
            // Index 0 is the total and the divisor for every percentage and area share. Following
            // the variable names below, index 1 is done, 2 akt, 3 accepted and 4 open.
            double[] hhSum = curSection.getHHSum(contractId);

            // progressbar
            RelativeLayout rlProgressContainer = new RelativeLayout(mContext);
            // The ring column is 80dp wide. When it is added to ll, its RelativeLayout params are
            // converted to LinearLayout params with zero weight, so it keeps that fixed width.
            RelativeLayout.LayoutParams lpProgressContainer = new RelativeLayout.LayoutParams((int) g.convertDpToPx(mContext, 80), LinearLayout.LayoutParams.WRAP_CONTENT);
            rlProgressContainer.setLayoutParams(lpProgressContainer);
            ll.addView(rlProgressContainer);

            // Each part becomes a percentage of the total. Example: total 80, akt 20, accepted 10,
            // done 24 and open 6 give 25, 12.5, 30 and 7.5. If the total is zero, these double
            // divisions produce NaN or infinity instead of throwing.
            final double progressAkt = (hhSum[2] / hhSum[0]) * 100;
            final double progressAccepted = (hhSum[3] / hhSum[0]) * 100;
            final double progressDone = (hhSum[1] / hhSum[0]) * 100;
            final double progressOpen = (hhSum[4] / hhSum[0]) * 100;
            // Verbose log of three of the shares; it has no effect on the view.
            Log.v(g.LOG_TAG(), "akt = " + progressAkt + ", accepted = " + progressAccepted + ", done = " + progressDone);


            // The four rings share one spot and are drawn in the order they are added, later ones
            // over earlier ones. Each shows a running total: gray covers all four parts, then
            // done+akt+accepted, then accepted+akt, then akt alone. With the example figures these
            // are 75, 68 (from 67.5), 38 (from 37.5) and 25. The visible bands are then green
            // 0–25, orange 25–38, blue 38–68 and gray 68–75.
            ProgressBar pbProgressOpen = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
            // RelativeLayout converts these LinearLayout params on addView. With no positioning
            // rules, each ring sits at the container's top-left corner, which is what makes the
            // four rings overlap exactly.
            LinearLayout.LayoutParams lpProgressOpen = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 80), (int) g.convertDpToPx(mContext, 80));
            pbProgressOpen.setLayoutParams(lpProgressOpen);
            pbProgressOpen.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.gray_circle_progress, mContext.getTheme()));
            pbProgressOpen.setMax(100);
            pbProgressOpen.setProgress(1);
            // Rounds the sum of all four parts as a whole rather than adding rounded parts.
            // ProgressBar clamps any value outside 0..100 to that range.
            pbProgressOpen.setProgress((int) Math.round(progressDone + progressAkt + progressAccepted + progressOpen));
            pbProgressOpen.setIndeterminate(false);
            rlProgressContainer.addView(pbProgressOpen);

            ProgressBar pbProgressDone = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
            LinearLayout.LayoutParams lpProgressDone = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 80), (int) g.convertDpToPx(mContext, 80));
            pbProgressDone.setLayoutParams(lpProgressDone);
            pbProgressDone.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.transparent_blue_circle_progress, mContext.getTheme()));
            pbProgressDone.setMax(100);
            pbProgressDone.setProgress(1);
            // Outer edge of the blue band: done plus the two parts drawn inside it.
            pbProgressDone.setProgress((int) Math.round(progressDone + progressAkt + progressAccepted));
            pbProgressDone.setIndeterminate(false);
            rlProgressContainer.addView(pbProgressDone);

            ProgressBar pbProgressAccepted = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
            LinearLayout.LayoutParams lpProgressAccepted = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 80), (int) g.convertDpToPx(mContext, 80));
            pbProgressAccepted.setLayoutParams(lpProgressAccepted);
            pbProgressAccepted.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.transparent_orange_circle_progress, mContext.getTheme()));
            pbProgressAccepted.setMax(100);
            pbProgressAccepted.setProgress(1);
            // Outer edge of the orange band: accepted plus akt.
            pbProgressAccepted.setProgress((int) Math.round(progressAccepted + progressAkt));
            pbProgressAccepted.setIndeterminate(false);
            rlProgressContainer.addView(pbProgressAccepted);

            ProgressBar pbProgressAkt = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
            LinearLayout.LayoutParams lpProgressAkt = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 80), (int) g.convertDpToPx(mContext, 80));
            pbProgressAkt.setLayoutParams(lpProgressAkt);
            pbProgressAkt.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.transparent_green_circle_progress, mContext.getTheme()));
            pbProgressAkt.setMax(100);
            pbProgressAkt.setProgress(1);
            pbProgressAkt.setProgress((int) Math.round(progressAkt));
            pbProgressAkt.setIndeterminate(false);
            // The akt ring gets a generated id only so the label row can be anchored BELOW it. As
            // the last ring added, it is drawn on top of the others.
            int id = View.generateViewId();
            pbProgressAkt.setId(id);
            rlProgressContainer.addView(pbProgressAkt);

            TextView tvProgressTextAkt = new TextView(mContext);
            // The label is as tall as the ring and centred, so the akt percentage sits in the
            // middle of the circle.
            RelativeLayout.LayoutParams lpProgressTextAkt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) g.convertDpToPx(mContext, 80));
            tvProgressTextAkt.setLayoutParams(lpProgressTextAkt);
            lpProgressTextAkt.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            tvProgressTextAkt.setGravity(Gravity.CENTER);
            // Shows the rounded akt share, for example 25% with the example figures; a NaN share
            // rounds to 0.
            tvProgressTextAkt.setText((int) Math.round(progressAkt) + "%");
            tvProgressTextAkt.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            tvProgressTextAkt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            rlProgressContainer.addView(tvProgressTextAkt);

            // Нижняя строка с процентами сданных, принятых открытых работ
            LinearLayout llText = new LinearLayout(mContext);
            // Label row, as wide as the rings and 10dp under the akt ring through the id rule. It
            // receives its own id so the plan block can in turn be placed below it.
            RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams((int) g.convertDpToPx(mContext, 80), RelativeLayout.LayoutParams.WRAP_CONTENT);
            llText.setLayoutParams(lpText);
            llText.setId(View.generateViewId());
            lpText.topMargin = (int) g.convertDpToPx(mContext, 10);
            lpText.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            llText.setOrientation(LinearLayout.HORIZONTAL);
            lpText.addRule(RelativeLayout.BELOW, id);
            llText.setGravity(Gravity.CENTER);
            llText.setWeightSum(12.0f);
            // The row's position comes from its rules, not from add order, so adding it after the
            // rings does not move them.
            rlProgressContainer.addView(llText);

            // Labels read left to right as +accepted, +done, +open.
            TextView tvProgressTextAccepted = new TextView(mContext);
            LinearLayout.LayoutParams lpProgressTextAccepted = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvProgressTextAccepted.setPadding(0, 0, (int) g.convertDpToPx(mContext, 2), 0);
            tvProgressTextAccepted.setLayoutParams(lpProgressTextAccepted);
            tvProgressTextAccepted.setGravity(Gravity.CENTER);
            // Each label rounds its own share separately: 12.5 shows as +13 and 7.5 as +8. So 25,
            // 13, 30 and 8 add to 76, while the gray ring shows 75.
            tvProgressTextAccepted.setText("+" + (int) Math.round(progressAccepted));
            tvProgressTextAccepted.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            tvProgressTextAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llText.addView(tvProgressTextAccepted);

            TextView tvProgressTextDone = new TextView(mContext);
            // Zero width with weight 12 in a row whose weight sum is 12, so the done label fills
            // the space between the two wrap-content labels and its text sits in the middle.
            LinearLayout.LayoutParams lpProgressTextDone = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvProgressTextDone.setPadding((int) g.convertDpToPx(mContext, 2), 0, (int) g.convertDpToPx(mContext, 2), 0);
            tvProgressTextDone.setLayoutParams(lpProgressTextDone);
            lpProgressTextDone.weight = 12;
            tvProgressTextDone.setGravity(Gravity.CENTER);
            tvProgressTextDone.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tvProgressTextDone.setText("+" + (int) Math.round(progressDone));
            tvProgressTextDone.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
            tvProgressTextDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llText.addView(tvProgressTextDone);

            TextView tvProgressTextOpen = new TextView(mContext);
            LinearLayout.LayoutParams lpProgressTextOpen = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvProgressTextOpen.setPadding((int) g.convertDpToPx(mContext, 2), 0, 0, 0);
            tvProgressTextOpen.setLayoutParams(lpProgressTextOpen);
            tvProgressTextOpen.setGravity(Gravity.CENTER);
            tvProgressTextOpen.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            tvProgressTextOpen.setText("+" + (int) Math.round(progressOpen));
            tvProgressTextOpen.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
            tvProgressTextOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llText.addView(tvProgressTextOpen);

            // Plan block under the label row, spanning the full 80dp column. The whole block, text
            // and bar together, is the tap target.
            LinearLayout llPlanContainer = new LinearLayout(mContext);
            RelativeLayout.LayoutParams lpPlanContainer = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpPlanContainer.topMargin = (int) g.convertDpToPx(mContext, 10);
            llPlanContainer.setLayoutParams(lpPlanContainer);
            lpPlanContainer.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lpPlanContainer.addRule(RelativeLayout.BELOW, llText.getId());
            llPlanContainer.setOrientation(LinearLayout.VERTICAL);
            // Runs on tap, after getView has returned. It reads curSection's captions at that
            // moment and starts the calendar screen through mContext, passing the contract id and
            // both captions as extras.
            llPlanContainer.setOnClickListener(v -> {
                Intent intent = new Intent(mContext, ContractWorkCalendarActivity.class);
                intent.putExtra("contractId", contractId);
                intent.putExtra("constructionCaption", curSection.construction_caption);
                intent.putExtra("korpusCaption", curSection.korpus_caption);
                mContext.startActivity(intent);
            });
            rlProgressContainer.addView(llPlanContainer);

            TextView tvPlan = new TextView(mContext);
            LinearLayout.LayoutParams lpPlan = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvPlan.setLayoutParams(lpPlan);
            // Shows hhDone over plan, each formatted by g.doubleToString, passed through
            // Html.fromHtml.
            tvPlan.setText(Html.fromHtml(g.doubleToString(hhDone) + " / " + g.doubleToString(plan), Html.FROM_HTML_MODE_LEGACY));
            tvPlan.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tvPlan.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
            tvPlan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            lpPlan.gravity = Gravity.CENTER_HORIZONTAL;
            llPlanContainer.addView(tvPlan);

            ProgressBar pbPlanProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
            LinearLayout.LayoutParams lpPlanProgress = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) g.convertDpToPx(mContext, 4));
            lpPlanProgress.topMargin = (int) g.convertDpToPx(mContext, 5);
            pbPlanProgress.setLayoutParams(lpPlanProgress);
            // The bar uses the integer parts of both values, so plan 12.7 and hhDone 5.9 show as 5
            // of 12. ProgressBar clamps a progress above the max to the max.
            pbPlanProgress.setMax((int) plan);
            pbPlanProgress.setProgress((int) hhDone);
            llPlanContainer.addView(pbPlanProgress);


            // data linear layout
            LinearLayout llData = new LinearLayout(mContext);
            // Data column: zero width and weight 12 in the card's weight sum of 12, so it gets all
            // the width the ring column leaves.
            LinearLayout.LayoutParams lpData = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            llData.setLayoutParams(lpData);
            llData.setOrientation(LinearLayout.VERTICAL);
            lpData.weight = 12;
            lpData.leftMargin = (int) g.convertDpToPx(mContext, 10);
            // Added after the ring column, so the rings stay on the left and the data column on
            // the right.
            ll.addView(llData);

            // Top part of the data column. The captions on the left take all spare width; the
            // badges on the right keep their natural width.
            LinearLayout llDataTop = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpDataTop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llDataTop.setLayoutParams(lpDataTop);
            llDataTop.setOrientation(LinearLayout.HORIZONTAL);
            llDataTop.setWeightSum(12);
            llData.addView(llDataTop);

            LinearLayout llCaptions = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpCaptions = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            llCaptions.setLayoutParams(lpCaptions);
            llCaptions.setOrientation(LinearLayout.VERTICAL);
            lpCaptions.weight = 12;
            llDataTop.addView(llCaptions);

            LinearLayout llSectionData = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpSectionData = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llSectionData.setLayoutParams(lpSectionData);
            llSectionData.setOrientation(LinearLayout.HORIZONTAL);
            llCaptions.addView(llSectionData);

            TextView tvSection = new TextView(mContext);
            LinearLayout.LayoutParams lpSection = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvSection.setLayoutParams(lpSection);
            tvSection.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvSection.setTypeface(Typeface.DEFAULT_BOLD);
            tvSection.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // number is shown exactly as given; korpusCaption follows after a dash, in gray.
            tvSection.setText("Секция № " + (number));
            llSectionData.addView(tvSection);

            TextView tvKorpus = new TextView(mContext);
            LinearLayout.LayoutParams lpKorpus = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvKorpus.setLayoutParams(lpKorpus);
            tvKorpus.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
            tvKorpus.setText(" - " + (korpusCaption));
            llSectionData.addView(tvKorpus);

            // Parsed here, after the ring column is already built. A malformed contractDt aborts
            // the whole getView call with ParseException.
            Date curDt = g.sfD.parse(contractDt);

            TextView tvContract = new TextView(mContext);
            LinearLayout.LayoutParams lpContract = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvContract.setLayoutParams(lpContract);
            lpContract.topMargin = (int) g.convertDpToPx(mContext, 4);
            tvContract.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
            tvContract.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // A null date stops getView with an AssertionError before g.sfYmdOut.format could
            // receive it.
            if (curDt == null) {
                throw new AssertionError();
            }
            // Customer caption in bold, then in square brackets the contract caption and a smaller
            // "от" date, converted from sfD's pattern to sfYmdOut's.
            tvContract.setText(Html.fromHtml("<b>" + (customerCaption) + " </b> [" + contractCaption + "<small>  от " + g.sfYmdOut.format(curDt) + "</small>]", Html.FROM_HTML_MODE_LEGACY));
            llCaptions.addView(tvContract);

            // A helper and a readable database are opened just for the floor query and closed
            // straight after it, on every call.
            DbHelper dbHelper = new DbHelper(mContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            TextView tvFloor = new TextView(mContext);
            LinearLayout.LayoutParams lpFloor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvFloor.setLayoutParams(lpFloor);
            tvFloor.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
            // GROUP_CONCAT joins the floor numbers of this contract and section into one
            // comma-separated string. Grouping by the id pair yields at most one row. Both ids are
            // bound as strings through the ? placeholders.
            Cursor cur = db.rawQuery("SELECT GROUP_CONCAT(sf.number, ', ') AS floors FROM spr_contract_section_floor scsf, spr_floor sf WHERE scsf.contract_id = ? AND scsf.section_id = ? AND sf.id = scsf.floor_id GROUP BY scsf.contract_id, scsf.section_id", new String[]{String.valueOf(contractId), String.valueOf(sectionId)});
            // With no matching row, tvFloor stays without text but is still added to the caption
            // column.
            if (cur.moveToFirst()) {
                tvFloor.setText("Этажи: " + cur.getString(cur.getColumnIndexOrThrow("floors")));
            }
            // Closes the cursor before the database and the database before the helper, since the
            // cursor depends on the open database.
            cur.close();
            db.close();
            dbHelper.close();
            llCaptions.addView(tvFloor);

            LinearLayout llBadge = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpBadge = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llBadge.setLayoutParams(lpBadge);
            llBadge.setPadding((int) g.convertDpToPx(mContext, 8), 0, 0, 0);
            llBadge.setOrientation(LinearLayout.VERTICAL);
            // Badge column; it stays empty when both counts are zero or less.
            llDataTop.addView(llBadge);

            // Red badge showing doneCnt with a clipboard icon. Its 10dp bottom margin separates it
            // from the defCnt badge when both appear.
            if (doneCnt > 0) {
                TextView tvDone = new TextView(mContext);
                LinearLayout.LayoutParams lpDone = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvDone.setLayoutParams(lpDone);
                lpDone.bottomMargin = (int) g.convertDpToPx(mContext, 10);
                Drawable icDone = mContext.getResources().getDrawable(R.drawable.ic_clipboard_list_solid_sm, mContext.getTheme());
                tvDone.setPadding((int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 0),
                        (int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 0));
                // SRC_IN keeps the icon's shape and paints it entirely white.
                icDone.setColorFilter(mContext.getResources().getColor(R.color.white, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
                tvDone.setCompoundDrawablesWithIntrinsicBounds(icDone, null, null, null);
                tvDone.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
                tvDone.setBackground(mContext.getResources().getDrawable(R.drawable.red_btn_default));
                tvDone.setText(String.valueOf(doneCnt));
                tvDone.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                llBadge.addView(tvDone);
            }

            // Black badge showing defCnt with a white-tinted warning icon, reusing the local name
            // icDone.
            if (defCnt > 0) {
                TextView tvDef = new TextView(mContext);
                LinearLayout.LayoutParams lpDef = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvDef.setLayoutParams(lpDef);
                Drawable icDone = mContext.getResources().getDrawable(R.drawable.ic_baseline_warning_24_sm, mContext.getTheme());
                tvDef.setPadding((int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 0),
                        (int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 0));
                icDone.setColorFilter(mContext.getResources().getColor(R.color.white, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
                tvDef.setCompoundDrawablesWithIntrinsicBounds(icDone, null, null, null);
                tvDef.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
                tvDef.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                tvDef.setBackground(mContext.getResources().getDrawable(R.drawable.black_btn_default));
                tvDef.setText(String.valueOf(defCnt));
                llBadge.addView(tvDef);
            }

            // Bottom block of the data column, 5dp under the captions, holding the hh row and the
            // area row.
            LinearLayout llCommon = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpCommon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llCommon.setLayoutParams(lpCommon);
            lpCommon.topMargin = (int) g.convertDpToPx(mContext, 5);
            llCommon.setOrientation(LinearLayout.VERTICAL);
            lpCommon.gravity = Gravity.BOTTOM;
            llData.addView(llCommon);

            // Verbose log of the total and two of the parts; it has no effect on the view.
            Log.v(g.LOG_TAG(), hhSum[0] + " " + hhSum[1] + " " + hhSum[2]);

            // Hh row: the total on the left takes all spare width, followed by akt in bold and the
            // other three parts prefixed with +. Each value uses the same colour as its ring
            // label.
            LinearLayout llHH = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpHH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llHH.setLayoutParams(lpHH);
            llHH.setWeightSum(12);
            llCommon.addView(llHH);

            TextView tvHhAll = new TextView(mContext);
            LinearLayout.LayoutParams lpHhAll = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvHhAll.setLayoutParams(lpHhAll);
            Drawable icHH = mContext.getResources().getDrawable(R.drawable.user_clock, mContext.getTheme());
            icHH.setColorFilter(mContext.getResources().getColor(R.color.gray, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
            tvHhAll.setCompoundDrawablesWithIntrinsicBounds(icHH, null, null, null);
            tvHhAll.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
            lpHhAll.weight = 12;
            lpHhAll.rightMargin = (int) g.convertDpToPx(mContext, 10);
            tvHhAll.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
            // Shows the total hhSum[0]. The values next to it are absolute parts, not percentages.
            tvHhAll.setText(g.doubleToString(hhSum[0]));
            tvHhAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llHH.addView(tvHhAll);

            TextView tvHhComplete = new TextView(mContext);
            LinearLayout.LayoutParams lpHhComplete = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvHhComplete.setLayoutParams(lpHhComplete);
            tvHhComplete.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            tvHhComplete.setText(g.doubleToString(hhSum[2]));
            tvHhComplete.setTypeface(Typeface.DEFAULT_BOLD);
            tvHhComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            llHH.addView(tvHhComplete);

            TextView tvHhAccepted = new TextView(mContext);
            LinearLayout.LayoutParams lpHhAccepted = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvHhAccepted.setLayoutParams(lpHhAccepted);
            lpHhAccepted.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvHhAccepted.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            tvHhAccepted.setText("+" + g.doubleToString(hhSum[3]));
            tvHhAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llHH.addView(tvHhAccepted);

            TextView tvHhDone = new TextView(mContext);
            LinearLayout.LayoutParams lpHhDone = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvHhDone.setLayoutParams(lpHhDone);
            lpHhDone.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvHhDone.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
            tvHhDone.setText("+" + g.doubleToString(hhSum[1]));
            tvHhDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llHH.addView(tvHhDone);

            TextView tvHhOpen = new TextView(mContext);
            LinearLayout.LayoutParams lpHhOpen = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvHhOpen.setLayoutParams(lpHhOpen);
            lpHhOpen.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvHhOpen.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
            tvHhOpen.setText("+" + g.doubleToString(hhSum[4]));
            tvHhOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llHH.addView(tvHhOpen);

            // Area row, laid out like the hh row: total area, then the area share of akt,
            // accepted, done and open.
            LinearLayout llArea = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpArea = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llArea.setLayoutParams(lpArea);
            llArea.setWeightSum(12);
            llCommon.addView(llArea);

            TextView tvAreaAll = new TextView(mContext);
            LinearLayout.LayoutParams lpAreaAll = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvAreaAll.setLayoutParams(lpAreaAll);
            Drawable icHH1 = mContext.getResources().getDrawable(R.drawable.ic_border_all_solid_15, mContext.getTheme());
            icHH1.setColorFilter(mContext.getResources().getColor(R.color.gray, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
            tvAreaAll.setCompoundDrawablesWithIntrinsicBounds(icHH1, null, null, null);
            tvAreaAll.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
            lpAreaAll.weight = 12;
            lpAreaAll.rightMargin = (int) g.convertDpToPx(mContext, 10);
            tvAreaAll.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
            tvAreaAll.setText(g.doubleToString(area));
            tvAreaAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llArea.addView(tvAreaAll);

            TextView tvAreaComplete = new TextView(mContext);
            LinearLayout.LayoutParams lpAreaComplete = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvAreaComplete.setLayoutParams(lpAreaComplete);
            tvAreaComplete.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            // An area share is area times the part's fraction of the total: area 200, total 80 and
            // akt 20 give 50. A zero part shows 0 directly, which also avoids 0/0 when the total
            // is zero as well.
            tvAreaComplete.setText(g.doubleToString(hhSum[2] != 0 ? area * (hhSum[2] / hhSum[0]) : 0));
            tvAreaComplete.setTypeface(Typeface.DEFAULT_BOLD);
            tvAreaComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            llArea.addView(tvAreaComplete);

            TextView tvAreaAccepted = new TextView(mContext);
            LinearLayout.LayoutParams lpAreaAccepted = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvAreaAccepted.setLayoutParams(lpAreaAccepted);
            lpAreaAccepted.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvAreaAccepted.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            // Same proportion for accepted: area 200, total 80 and accepted 10 give +25.
            tvAreaAccepted.setText("+" + g.doubleToString(hhSum[3] != 0 ? area * (hhSum[3] / hhSum[0]) : 0));
            tvAreaAccepted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llArea.addView(tvAreaAccepted);

            TextView tvAreaDone = new TextView(mContext);
            LinearLayout.LayoutParams lpAreaDone = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvAreaDone.setLayoutParams(lpAreaDone);
            lpAreaDone.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvAreaDone.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
            // For done: 24 of 80 over an area of 200 gives +60.
            tvAreaDone.setText("+" + g.doubleToString(hhSum[1] != 0 ? area * (hhSum[1] / hhSum[0]) : 0));
            tvAreaDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llArea.addView(tvAreaDone);

            TextView tvAreaOpen = new TextView(mContext);
            LinearLayout.LayoutParams lpAreaOpen = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvAreaOpen.setLayoutParams(lpAreaOpen);
            lpAreaOpen.leftMargin = (int) g.convertDpToPx(mContext, 8);
            tvAreaOpen.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
            // For open: 6 of 80 gives +15. The four shares add up to the full area only when the
            // parts add up to the total; here 50+25+60+15 is 150 of 200.
            tvAreaOpen.setText("+" + g.doubleToString(hhSum[4] != 0 ? area * (hhSum[4] / hhSum[0]) : 0));
            tvAreaOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            llArea.addView(tvAreaOpen);

        }

        // Returned in both cases; only a card whose section was found has children.
        return ll;
    }
}

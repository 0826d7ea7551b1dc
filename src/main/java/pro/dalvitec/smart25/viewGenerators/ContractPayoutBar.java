/*
 * Builds a payout summary card for one contract, using two inputs: the Contract object and a
 * JSONObject of sums. The card stacks these vertically: the construction caption, a contract line
 * (customer, contract caption, date), floor info, and then a three-column table with separators.
 * That table has a header row and two data rows, "all" in green and "hold" in orange; each data
 * row shows the accrued sum, the paid sum, and their difference. Most of the work sits in one try
 * block, so the first missing or non-integer JSON key stops the build at that point and returns a
 * card containing only the parts made so far. A date that cannot be parsed instead throws out of
 * getView.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Contract;
import pro.dalvitec.smart25.classes.Globals;

public class ContractPayoutBar {
    Context mContext;
    /**
     * getView reads four fields from this object: dt (parsed as a date), customerCaption, caption
     * and sectionFloorInfo.
     */
    Contract curContract;
    /**
     * Must contain "construction_caption" and four integers: "all_sum", "all_sum_payed",
     * "hold_sum" and "hold_sum_payed".
     */
    JSONObject payObject;

    Globals globals = Globals.getInstance();


    public ContractPayoutBar(Context mContext, Contract curContract, JSONObject payObject) {
        this.mContext = mContext;
        this.curContract = curContract;
        this.payObject = payObject;
    }


    /**
     * Creates a new card tree on every call and returns it without attaching it. The caller adds
     * it to a parent, and with it the 10dp bottom margin set on lp.
     */
    public LinearLayout getView() {
        //---<боплок------>---------------------------------------
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.VERTICAL);
        Drawable dr = mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme());
        ll.setBackground(dr);

        ll.setPadding(
                (int)globals.convertDpToPx(mContext, 10),
                (int)globals.convertDpToPx(mContext, 10),
                (int)globals.convertDpToPx(mContext, 10),
                (int)globals.convertDpToPx(mContext, 10)
        );

        // The view holds this same lp object, so setting the margin after setLayoutParams still
        // applies.
        lp.bottomMargin = (int)globals.convertDpToPx(mContext, 10);

        // One try block wraps every JSON read, so views are added in order until a read fails.
        // Everything added before the failure stays in ll; everything after it is skipped.
        try {

            // ---<caption>-----------------------------------------------------
            TextView tvConstruction = new TextView(mContext);
            LinearLayout.LayoutParams lpConstruction = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvConstruction.setLayoutParams(lpConstruction);
            tvConstruction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            tvConstruction.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvConstruction.setTypeface(Typeface.DEFAULT_BOLD);
            // If this key is missing, the JSONException is thrown before any view is added, and
            // the result is just the empty padded background.
            tvConstruction.setText(payObject.getString("construction_caption"));
            ll.addView(tvConstruction);

            // ---<Договор и его номер>---------------------------------------------------
            Date curDt = null;
            // The ParseException is rethrown as a RuntimeException, which the JSONException catch
            // below does not handle. An unparsable dt therefore makes getView throw and return no
            // card at all.
            try {
                curDt = globals.sfD.parse(curContract.dt);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            TextView tvContract = new TextView(mContext);
            LinearLayout.LayoutParams lpContract = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvContract.setLayoutParams(lpContract);
            lpContract.topMargin = (int)globals.convertDpToPx(mContext, 4);
            tvContract.setTextColor(mContext.getResources().getColor(R.color.splash, mContext.getTheme()));
            tvContract.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // At this point parse has either returned or thrown, so execution only reaches here
            // with curDt assigned.
            assert curDt != null;
            // Mode 0 is the legacy HTML parsing mode. The customer caption is shown bold and the
            // date small inside square brackets. Both captions are concatenated without escaping,
            // so any characters such as < or & inside them are read as HTML.
            tvContract.setText(Html.fromHtml(
                    "<b>" + curContract.customerCaption + " </b> [" +
                            curContract.caption + "<small>  от " + globals.sfYmdOut.format(curDt) + "</small>]",
                    0));
            ll.addView(tvContract);

            // ---<Этаж здания---------------------------------------------------
            TextView tvFloor = new TextView(mContext);
            LinearLayout.LayoutParams lpFloor = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvFloor.setLayoutParams(lpFloor);
            // This 10dp margin separates the floor text from the first 1dp separator that follows
            // it.
            lpFloor.bottomMargin = (int) globals.convertDpToPx(mContext, 10);
            tvFloor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvFloor.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
            tvFloor.setText(curContract.sectionFloorInfo);
            ll.addView(tvFloor);


            // ---<Разделитель>---------------------------------------------------
            LinearLayout llSep = new LinearLayout(mContext);
            // This one params object (full width, 1dp high) is reused by all four separators;
            // changing it here changes every one of them.
            LinearLayout.LayoutParams lpSep = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int)globals.convertDpToPx(mContext, 1)
            );
            llSep.setLayoutParams(lpSep);
            llSep.setBackgroundColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));

            ll.addView(llSep);

            // ---<Строка лейблы>---------------------------------------------------
            LinearLayout llCaptions = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpCaptions = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llCaptions.setLayoutParams(lpCaptions);
            llCaptions.setOrientation(LinearLayout.HORIZONTAL);
            // weightSum 100 makes the weights below read as percentages of the width left over
            // after the fixed 20dp first child.
            llCaptions.setWeightSum(100);
            ll.addView(llCaptions);

            // ---<Icon для TextView>---------------------------------------------------
            TextView tvIcon = new TextView(mContext);
            // An empty 20dp spacer that reserves the same width the 20dp icons take in the data
            // rows, so the labels start where the number columns do.
            LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(
                    (int)globals.convertDpToPx(mContext, 20),
                    (int)globals.convertDpToPx(mContext, 20)
            );
            tvIcon.setLayoutParams(lpIcon);
            tvIcon.setText(" ");
            llCaptions.addView(tvIcon);

            // ---<TextView для Начислено>---------------------------------------------------
            TextView tvSum = new TextView(mContext);
            LinearLayout.LayoutParams lpSum = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lpSum.gravity = Gravity.CENTER_VERTICAL;
            // The three columns take 25%, 30% and 45% of the free width. For example, 300px free
            // gives 75px, 90px and 135px.
            lpSum.weight = 25;
            tvSum.setLayoutParams(lpSum);
            // Text is aligned to the end so the labels sit flush right, above the right-aligned
            // numbers.
            tvSum.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
            tvSum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvSum.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvSum.setText("начислено");
            llCaptions.addView(tvSum);

            // ---<TextView для Выплачено>---------------------------------------------------
            TextView tvPayed = new TextView(mContext);
            LinearLayout.LayoutParams lpPayed = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lpPayed.gravity = Gravity.CENTER_VERTICAL;
            lpPayed.weight = 30;
            tvPayed.setLayoutParams(lpPayed);
            tvPayed.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
            tvPayed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvPayed.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvPayed.setText("выплачено");
            llCaptions.addView(tvPayed);

            // ---<TextView для Остаток>---------------------------------------------------
            TextView tvOst = new TextView(mContext);
            LinearLayout.LayoutParams lpOst = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lpOst.gravity = Gravity.CENTER_VERTICAL;

            tvOst.setLayoutParams(lpOst);
            lpOst.weight = 45;
            tvOst.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
            tvOst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvOst.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvOst.setText("остаток");
            llCaptions.addView(tvOst);


            // ---<Разделитель>---------------------------------------------------
            LinearLayout llSep1 = new LinearLayout(mContext);
            // Reuses the 1dp separator params.
            llSep1.setLayoutParams(lpSep);
            llSep1.setBackgroundColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));

            ll.addView(llSep1);

            // ---<2. Строка ДАННЫХ LinearLayout> - ALL--------------------------------------------------
            LinearLayout llAll = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpAll = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llAll.setLayoutParams(lpAll);
            llAll.setOrientation(LinearLayout.HORIZONTAL);
            // Uses the same weightSum 100 and column weights as the header row, so each amount
            // sits under its label.
            llAll.setWeightSum(100);
            ll.addView(llAll);

            // ---<ImageView ДЛЯ ALL>---------------------------------------------
            ImageView ivIcon = new ImageView(mContext);
            LinearLayout.LayoutParams lpIcon1 = new LinearLayout.LayoutParams(
                    (int)globals.convertDpToPx(mContext, 20),
                    (int)globals.convertDpToPx(mContext, 20)
            );
            // The 3dp padding on every side shrinks the drawn icon to 14dp inside its 20dp box.
            ivIcon.setPadding(
                    (int)globals.convertDpToPx(mContext, 3),
                    (int)globals.convertDpToPx(mContext, 3),
                    (int)globals.convertDpToPx(mContext, 3),
                    (int)globals.convertDpToPx(mContext, 3)
            );
            lpIcon1.gravity = Gravity.CENTER_VERTICAL;
            ivIcon.setLayoutParams(lpIcon1);
            // The margin is set after setLayoutParams, which works because the icon holds lpIcon1
            // itself; it adds 5dp between the icon and the first number column.
            lpIcon1.rightMargin = (int)globals.convertDpToPx(mContext, 5);
            ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_clipboard_list_solid, mContext.getTheme()));
            // SRC_IN tints the icon shape with solid green, matching the text color of this row.
            ivIcon.setColorFilter(mContext.getResources().getColor(R.color.green, mContext.getTheme()), PorterDuff.Mode.SRC_IN);

            llAll.addView(ivIcon);

            // ---<Колонка TextView для All>
            TextView tvSum1 = new TextView(mContext);
            LinearLayout.LayoutParams lpSum1 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lpSum1.gravity = Gravity.CENTER_VERTICAL;

            lpSum1.weight = 25;
            tvSum1.setLayoutParams(lpSum1);
            tvSum1.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
            tvSum1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvSum1.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            // getInt throws a JSONException if the key is missing or its value cannot be converted
            // to an int. That ends the build here, with this row holding only its icon.
            tvSum1.setText(globals.priceToString(payObject.getInt("all_sum")));
            llAll.addView(tvSum1);

            // ---<Колонка TextView для Выплачено>
            TextView tvPayed1 = new TextView(mContext);
            LinearLayout.LayoutParams lpPayed1 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lpPayed1.gravity = Gravity.CENTER_VERTICAL;
            lpPayed1.weight = 30;

            tvPayed1.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);

            tvPayed1.setLayoutParams(lpPayed1);
            tvPayed1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvPayed1.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            tvPayed1.setText(globals.priceToString(payObject.getInt("all_sum_payed")));
            llAll.addView(tvPayed1);

            // ---<Колонка TextView Остаток>
            TextView tvOst1 = new TextView(mContext);
            LinearLayout.LayoutParams lpOst1 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lpOst1.gravity = Gravity.CENTER_VERTICAL;
            tvOst1.setLayoutParams(lpOst1);
            lpOst1.weight = 45;
            tvOst1.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
            tvOst1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvOst1.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            // The remainder is computed here rather than read from the JSON: for example, all_sum
            // 15000 and all_sum_payed 9000 give "= " + priceToString(6000) + " ₽". If the paid sum
            // is larger, the negative difference is passed on unchanged.
            tvOst1.setText("= " + globals.priceToString(payObject.getInt("all_sum") - payObject.getInt("all_sum_payed")) + " ₽");
            llAll.addView(tvOst1);


            // ---<Разделитель>---------------------------------------------------
            LinearLayout llSep2 = new LinearLayout(mContext);
            // Reuses the 1dp separator params between the two data rows.
            llSep2.setLayoutParams(lpSep);
            llSep2.setBackgroundColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));

            ll.addView(llSep2);

            // ---<2. Строка ДАННЫХ LinearLayout> - Удержано--------------------------------------------------
            LinearLayout llHold = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpHold = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llHold.setLayoutParams(lpHold);
            llHold.setOrientation(LinearLayout.HORIZONTAL);
            llHold.setWeightSum(100);
            // The hold row repeats the structure of the all row (icon, then weights 25/30/45) but
            // is colored orange.
            ll.addView(llHold);

            // ---<ImageView ДЛЯ Удержано>---------------------------------------------
            ImageView ivIcon2 = new ImageView(mContext);
            LinearLayout.LayoutParams lpIcon2 = new LinearLayout.LayoutParams(
                    (int)globals.convertDpToPx(mContext, 20),
                    (int)globals.convertDpToPx(mContext, 20)
            );
            ivIcon2.setPadding(
                    (int)globals.convertDpToPx(mContext, 3),
                    (int)globals.convertDpToPx(mContext, 3),
                    (int)globals.convertDpToPx(mContext, 3),
                    (int)globals.convertDpToPx(mContext, 3)
            );
            lpIcon2.gravity = Gravity.CENTER_VERTICAL;
            ivIcon2.setLayoutParams(lpIcon2);
            lpIcon2.rightMargin = (int)globals.convertDpToPx(mContext, 5);
            // The lock icon is tinted orange so it matches the hold row's text.
            ivIcon2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_lock, mContext.getTheme()));
            ivIcon2.setColorFilter(mContext.getResources().getColor(R.color.orange, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
            llHold.addView(ivIcon2);

            // ---<Колонка TextView для Удержано с начислений >
            TextView tvSum2 = new TextView(mContext);
            LinearLayout.LayoutParams lpSum2 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lpSum2.gravity = Gravity.CENTER_VERTICAL;
            lpSum2.weight = 25;
            tvSum2.setLayoutParams(lpSum2);
            tvSum2.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
            tvSum2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvSum2.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            tvSum2.setText(globals.priceToString(payObject.getInt("hold_sum")));
            llHold.addView(tvSum2);

            // ---<Колонка TextView для Удержано с выплат>
            TextView tvPayed2 = new TextView(mContext);
            LinearLayout.LayoutParams lpPayed2 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lpPayed2.gravity = Gravity.CENTER_VERTICAL;
            tvPayed2.setLayoutParams(lpPayed2);
            lpPayed2.weight = 30;
            tvPayed2.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);

            tvPayed2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvPayed2.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            tvPayed2.setText(globals.priceToString(payObject.getInt("hold_sum_payed")));
            llHold.addView(tvPayed2);

            // ---<Колонка TextView остаток  по удержаниям>
            TextView tvOst2 = new TextView(mContext);
            LinearLayout.LayoutParams lpOst2 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lpOst2.gravity = Gravity.CENTER_VERTICAL;
            tvOst2.setLayoutParams(lpOst2);
            lpOst2.weight = 45;
            tvOst2.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
            tvOst2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvOst2.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            // Same calculation as the all row: hold_sum 2000 and hold_sum_payed 500 show "= " +
            // priceToString(1500) + " ₽".
            tvOst2.setText("= " + globals.priceToString(payObject.getInt("hold_sum") - payObject.getInt("hold_sum_payed") ) + " ₽");
            llHold.addView(tvOst2);

            // ---<Разделитель>---------------------------------------------------
            LinearLayout llSep4 = new LinearLayout(mContext);
            // The last separator closes the table and is the final view added when no exception
            // occurs.
            llSep4.setLayoutParams(lpSep);
            llSep4.setBackgroundColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));

            ll.addView(llSep4);

        } catch (JSONException e) {
            // The exception is only printed and the card built so far is still returned, so
            // callers get a partial card rather than an error.
            e.printStackTrace();
        }

        // The card is returned unattached, and its layout params carry the 10dp bottom margin.
        return ll;

    }

}

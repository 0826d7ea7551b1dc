/*
 * Builds a vertical card from one JSON object: a bold full-name header, a row of column captions,
 * a green totals row (accrued, paid, remaining) and an orange withholding row, with thin gray
 * lines between them. The constructor only stores the context and the JSON, and getView reads the
 * JSON fields while it builds the views. Each data row, like the caption row, is a horizontal
 * LinearLayout with a weight sum of 100. A 20dp icon slot comes first, then columns weighted
 * 25/30/45, so captions and values line up. One try/catch surrounds the whole build, so a missing
 * or non-numeric field stops it and the card is returned with only the rows added before the
 * failure.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

public class ContractPersonalPayoutBar {
    /**
     * Shared Globals singleton, used here for dp-to-pixel conversion and for formatting amounts
     * with priceToString.
     */
    Globals g = Globals.getInstance();
    Context mContext;
    /**
     * Must hold soname, names and otch as strings, plus integer fields all_sum, all_sum_payed,
     * hold_sum, hold_sum_payed and the four hold_minus/hold_plus amounts; getString and getInt
     * throw JSONException when a key is absent.
     */
    JSONObject payObject;


    public ContractPersonalPayoutBar(Context context, JSONObject pObject){
        this.mContext = context;
        this.payObject = pObject;
    }

    /**
     * Creates a new view tree on every call and keeps no reference to it, so two calls give two
     * independent cards.
     */
    public LinearLayout getView(){
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
        ll.setPadding((int)g.convertDpToPx(mContext, 10), (int)g.convertDpToPx(mContext, 10), (int)g.convertDpToPx(mContext, 10), (int)g.convertDpToPx(mContext, 10));
        // The margin is set on lp after setLayoutParams, which still works because the view holds
        // that same params object; it puts a 10dp gap below the card.
        lp.bottomMargin = (int)g.convertDpToPx(mContext, 10);

        //Заголовок и заголовки полей
        try {
            TextView tvConstruction = new TextView(mContext);
            LinearLayout.LayoutParams lpConstruction = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvConstruction.setLayoutParams(lpConstruction);
            tvConstruction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvConstruction.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvConstruction.setTypeface(Typeface.DEFAULT_BOLD);
            // The header joins soname, names and otch with single spaces. If any of them is
            // missing, the exception fires before the header is added, and the card comes back
            // empty apart from its background and padding.
            tvConstruction.setText(payObject.getString("soname")+" "+payObject.getString("names")+" "+payObject.getString("otch"));
            ll.addView(tvConstruction);

            LinearLayout llSep = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpSep = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)g.convertDpToPx(mContext, 1));
            llSep.setLayoutParams(lpSep);
            llSep.setBackgroundColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
            ll.addView(llSep);

            LinearLayout llCaptions = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpCaptions = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llCaptions.setLayoutParams(lpCaptions);
            llCaptions.setOrientation(LinearLayout.HORIZONTAL);
            // A weight sum of 100 makes the weights 25, 30 and 45 act as percentages of the width
            // left after the fixed 20dp first slot.
            llCaptions.setWeightSum(100);
            ll.addView(llCaptions);

            // A blank 20dp TextView takes the place that the icons fill in the rows below, so the
            // captions start at the same x as the values under them.
            TextView tvIcon = new TextView(mContext);
            LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams((int)g.convertDpToPx(mContext, 20), (int)g.convertDpToPx(mContext, 20));
            tvIcon.setLayoutParams(lpIcon);
            tvIcon.setText(" ");
            llCaptions.addView(tvIcon);

            TextView tvSum = new TextView(mContext);
            // Zero width with a weight lets LinearLayout split the free width purely by weight,
            // regardless of the text's length.
            LinearLayout.LayoutParams lpSum = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpSum.gravity = Gravity.CENTER_VERTICAL;
            lpSum.weight = 25;
            tvSum.setLayoutParams(lpSum);
            tvSum.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tvSum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvSum.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvSum.setText("начислено");
            llCaptions.addView(tvSum);

            TextView tvPayed = new TextView(mContext);
            LinearLayout.LayoutParams lpPayed = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpPayed.gravity = Gravity.CENTER_VERTICAL;
            lpPayed.weight = 30;
            tvPayed.setLayoutParams(lpPayed);
            tvPayed.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tvPayed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvPayed.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvPayed.setText("выплачено");
            llCaptions.addView(tvPayed);

            TextView tvOst = new TextView(mContext);
            LinearLayout.LayoutParams lpOst = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpOst.gravity = Gravity.CENTER_VERTICAL;
            tvOst.setLayoutParams(lpOst);
            // The weight is set after setLayoutParams; this works because tvOst keeps a reference
            // to lpOst, not a snapshot of it.
            lpOst.weight = 45;
            tvOst.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tvOst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvOst.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvOst.setText("остаток");
            llCaptions.addView(tvOst);

            LinearLayout llSep1 = new LinearLayout(mContext);
            llSep1.setLayoutParams(lpSep);
            llSep1.setBackgroundColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
            ll.addView(llSep1);

            //Блок Всего
            LinearLayout llAll = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpAll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llAll.setLayoutParams(lpAll);
            llAll.setOrientation(LinearLayout.HORIZONTAL);
            llAll.setWeightSum(100);
            ll.addView(llAll);

            // Icon for the totals row, tinted green with SRC_IN so only the drawable's shape takes
            // the color; 3dp padding shrinks the glyph inside its 20dp box.
            ImageView ivIcon = new ImageView(mContext);
            LinearLayout.LayoutParams lpIcon1 = new LinearLayout.LayoutParams((int)g.convertDpToPx(mContext, 20), (int)g.convertDpToPx(mContext, 20));
            ivIcon.setPadding((int)g.convertDpToPx(mContext, 3), (int)g.convertDpToPx(mContext, 3), (int)g.convertDpToPx(mContext, 3), (int)g.convertDpToPx(mContext, 3));
            lpIcon1.gravity = Gravity.CENTER_VERTICAL;
            ivIcon.setLayoutParams(lpIcon1);
            // Set after setLayoutParams on the same object, giving a 5dp gap between the icon and
            // the first amount column.
            lpIcon1.rightMargin = (int)g.convertDpToPx(mContext, 5);
            ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_clipboard_list_solid, mContext.getTheme()));
            ivIcon.setColorFilter(mContext.getResources().getColor(R.color.green, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
            llAll.addView(ivIcon);

            TextView tvSum1 = new TextView(mContext);
            LinearLayout.LayoutParams lpSum1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpSum1.gravity = Gravity.CENTER_VERTICAL;
            lpSum1.weight = 25;
            tvSum1.setLayoutParams(lpSum1);
            tvSum1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tvSum1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvSum1.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            // Accrued total, formatted by priceToString; getInt throws if the value can't be read
            // as an int.
            tvSum1.setText(g.priceToString(payObject.getInt("all_sum")));
            llAll.addView(tvSum1);

            TextView tvPayed1 = new TextView(mContext);
            LinearLayout.LayoutParams lpPayed1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpPayed1.gravity = Gravity.CENTER_VERTICAL;
            lpPayed1.weight = 30;
            tvPayed1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tvPayed1.setLayoutParams(lpPayed1);
            tvPayed1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvPayed1.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            tvPayed1.setText(g.priceToString(payObject.getInt("all_sum_payed")));
            llAll.addView(tvPayed1);

            TextView tvOst1 = new TextView(mContext);
            LinearLayout.LayoutParams lpOst1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpOst1.gravity = Gravity.CENTER_VERTICAL;
            tvOst1.setLayoutParams(lpOst1);
            lpOst1.weight = 45;
            tvOst1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tvOst1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvOst1.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
            // Remaining total is all_sum minus all_sum_payed, e.g. 50000 − 30000 = 20000, shown as
            // "= " + formatted 20000 + " ₽". An overpayment gives a negative number.
            tvOst1.setText("= "+g.priceToString(payObject.getInt("all_sum")-payObject.getInt("all_sum_payed"))+" ₽");
            llAll.addView(tvOst1);

            LinearLayout llSep2 = new LinearLayout(mContext);
            llSep2.setLayoutParams(lpSep);
            llSep2.setBackgroundColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
            ll.addView(llSep2);

            //Удержание
            LinearLayout llHold = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpHold = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llHold.setLayoutParams(lpHold);
            llHold.setOrientation(LinearLayout.HORIZONTAL);
            llHold.setWeightSum(100);
            ll.addView(llHold);

            // Icon for the withholding row: the lock drawable tinted orange, sized and padded like
            // the totals icon.
            ImageView ivIcon1 = new ImageView(mContext);
            LinearLayout.LayoutParams lpIcon2 = new LinearLayout.LayoutParams((int)g.convertDpToPx(mContext, 20), (int)g.convertDpToPx(mContext, 20));
            ivIcon1.setPadding((int)g.convertDpToPx(mContext, 3), (int)g.convertDpToPx(mContext, 3), (int)g.convertDpToPx(mContext, 3), (int)g.convertDpToPx(mContext, 3));
            lpIcon2.gravity = Gravity.CENTER_VERTICAL;
            ivIcon1.setLayoutParams(lpIcon2);
            lpIcon2.rightMargin = (int)g.convertDpToPx(mContext, 5);
            ivIcon1.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_lock, mContext.getTheme()));
            ivIcon1.setColorFilter(mContext.getResources().getColor(R.color.orange, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
            llHold.addView(ivIcon1);

            TextView tvSum2 = new TextView(mContext);
            LinearLayout.LayoutParams lpSum2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpSum2.gravity = Gravity.CENTER_VERTICAL;
            lpSum2.weight = 25;
            tvSum2.setLayoutParams(lpSum2);
            tvSum2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tvSum2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvSum2.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            // The minus and plus adjustments are summed, so the sign of the minus field comes from
            // the data itself; this code does not negate it.
            int dop_sum = payObject.getInt("hold_minus_sum")+payObject.getInt("hold_plus_sum");
            // Shows the formatted hold_sum followed by the net adjustment, written with its sign
            // and its absolute value. The adjustment does not go through priceToString. For
            // example, hold_sum 1000 with adjustments −300 and +100 gives dop_sum −200, so the
            // text is formatted 1000 + " - 200". When the net is 0, no suffix is added.
            tvSum2.setText(g.priceToString(payObject.getInt("hold_sum"))+(dop_sum != 0? (dop_sum > 0? " + " : " - ")+Math.abs(dop_sum): ""));
            llHold.addView(tvSum2);

            TextView tvPayed2 = new TextView(mContext);
            LinearLayout.LayoutParams lpPayed2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpPayed2.gravity = Gravity.CENTER_VERTICAL;
            tvPayed2.setLayoutParams(lpPayed2);
            lpPayed2.weight = 30;
            tvPayed2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tvPayed2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvPayed2.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            // Same netting as dop_sum, but over the paid parts of the adjustments.
            int dop_sum_payed = payObject.getInt("hold_minus_sum_payed")+payObject.getInt("hold_plus_sum_payed");
            // Paid withholding is shown like the accrued one: formatted hold_sum_payed, then " + "
            // or " - " and the absolute value of dop_sum_payed, or nothing when the net is 0.
            tvPayed2.setText(g.priceToString(payObject.getInt("hold_sum_payed"))+(dop_sum_payed != 0? (dop_sum_payed > 0? " + " : " - ")+Math.abs(dop_sum_payed): ""));
            llHold.addView(tvPayed2);

            TextView tvOst2 = new TextView(mContext);
            LinearLayout.LayoutParams lpOst2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpOst2.gravity = Gravity.CENTER_VERTICAL;
            tvOst2.setLayoutParams(lpOst2);
            lpOst2.weight = 45;
            tvOst2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tvOst2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvOst2.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
            // Remaining withholding is the full accrued hold (base plus both adjustments) minus
            // the full paid hold. For example, (1000 − 300 + 100) − (500 + 0 + 0) = 300, shown as
            // "= " + formatted 300 + " ₽".
            tvOst2.setText("= "+g.priceToString((payObject.getInt("hold_sum")+payObject.getInt("hold_minus_sum")+payObject.getInt("hold_plus_sum"))-
                    (payObject.getInt("hold_sum_payed")+payObject.getInt("hold_minus_sum_payed")+payObject.getInt("hold_plus_sum_payed")))+" ₽");
            llHold.addView(tvOst2);

            LinearLayout llSep3 = new LinearLayout(mContext);
            llSep3.setLayoutParams(lpSep);
            llSep3.setBackgroundColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
            ll.addView(llSep3);

        } catch (JSONException e) {
            // The error is only printed. The method then continues and returns the partly built
            // card, and the caller is not told.
            e.printStackTrace();
        }
        return ll;
    }

}

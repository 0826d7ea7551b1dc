/*
 * Builds a card view that summarizes one construction object's deliveries from a JSONObject. The
 * card stacks three things vertically: a bold title, a row of three gray labels, and a row of
 * three colored values that sit under those labels. getView reads the keys "caption", "in_order",
 * "ready" and "in_delivery" and creates a new, unattached view tree on every call. A missing key
 * leaves only its own text empty; it does not stop the card from being built.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

/**
 * Keeps the context and the JSON object passed to the constructor; getView reads the object each
 * time it is called, so the values shown are whatever the object holds at that moment.
 */
public class ConstructionDeliveryBar {
    Context mContext;

    /**
     * The shared Globals instance; in this class it is used only to convert dp sizes to pixels for
     * the current screen density.
     */
    Globals globals = Globals.getInstance();

    /**
     * Source of the four string values shown on the card; getView reads it but never modifies it.
     */
    JSONObject construction;

    public ConstructionDeliveryBar(Context mContext, JSONObject construction) {
        this.mContext = mContext;
        this.construction = construction;
    }

    /**
     * Creates a new vertical LinearLayout card and returns it to the caller, who is responsible
     * for adding it to a parent; nothing here attaches it to anything.
     */
    public LinearLayout getView() {
        //---<боплок>---------------------------------------
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The view keeps a reference to this same lp object, so the bottomMargin written to lp
        // further down still takes effect.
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

        // Leaves a 10dp gap below the card so that several cards stacked in one list do not touch.
        lp.bottomMargin = (int)globals.convertDpToPx(mContext, 10);

        //---<Обьект>---------------------------------------
        TextView tvConstruction = new TextView(mContext);
        LinearLayout.LayoutParams lpConstruction = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tvConstruction.setLayoutParams(lpConstruction);
        tvConstruction.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        tvConstruction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvConstruction.setTypeface(Typeface.DEFAULT_BOLD);
        // A missing "caption" key only prints a stack trace; the title stays empty and the
        // remaining rows are still built.
        try {
            tvConstruction.setText(construction.getString("caption"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ll.addView(tvConstruction);

        //---<Captions>---------------------------------------
        LinearLayout llDataCaptions = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpDataCaptions = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        llDataCaptions.setLayoutParams(lpDataCaptions);
        // Written after setLayoutParams, which works because the row holds this same params
        // object; it gives 5dp of space under the title.
        lpDataCaptions.topMargin = (int)globals.convertDpToPx(mContext, 5); // отступ сверху
        // weightSum 12 split over three children of weight 4 gives each column one third of the
        // free width. For example, 320px free after margins gives each column about 106px.
        llDataCaptions.setWeightSum(12);
        ll.addView(llDataCaptions);

        TextView tvInOrder = new TextView(mContext);
        LinearLayout.LayoutParams lpInOrder = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        tvInOrder.setLayoutParams(lpInOrder);
        // Width is 0 and the weight decides it; a nonzero width here would be added to the
        // weighted share and throw the columns out of line.
        lpInOrder.weight = 4;
        tvInOrder.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        tvInOrder.setText("В очереди");
        tvInOrder.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
        tvInOrder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        llDataCaptions.addView(tvInOrder);

        TextView tvReady = new TextView(mContext);
        LinearLayout.LayoutParams lpReady = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tvReady.setLayoutParams(lpReady);
        lpReady.weight = 4;
        tvReady.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        // Only the middle column has 10dp side margins. The margins are subtracted before the
        // weights are applied, so each column gets (row width − 20dp) / 3.
        lpReady.leftMargin = (int)globals.convertDpToPx(mContext, 10);
        lpReady.rightMargin = (int)globals.convertDpToPx(mContext, 10);
        tvReady.setText("Готово");
        tvReady.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
        tvReady.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        llDataCaptions.addView(tvReady);

        TextView tvInDelivery = new TextView(mContext);
        LinearLayout.LayoutParams lpInDelivery = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tvInDelivery.setLayoutParams(lpInDelivery);
        lpInDelivery.weight = 4;
        tvInDelivery.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        tvInDelivery.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
        tvInDelivery.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvInDelivery.setText("В доставке");
        llDataCaptions.addView(tvInDelivery);

        //---<Data>---------------------------------------
        LinearLayout llData = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpData = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        llData.setLayoutParams(lpData);
        // Uses the same weightSum, weights and middle margins as the caption row, which makes each
        // value line up exactly under its label.
        lpData.topMargin = (int)globals.convertDpToPx(mContext, 5); // отступ сверху
        llData.setWeightSum(12);
        ll.addView(llData);

        TextView tvInOrder1 = new TextView(mContext);
        LinearLayout.LayoutParams lpInOrder1 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tvInOrder1.setLayoutParams(lpInOrder1);
        lpInOrder1.weight = 4;
        tvInOrder1.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        // The value colors follow the column order: orange for queued, green for ready, teal for
        // in delivery.
        tvInOrder1.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
        tvInOrder1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        // Every value has its own try block, so a missing key blanks only that cell while the
        // other two are still filled.
        try {
            tvInOrder1.setText(construction.getString("in_order"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        llData.addView(tvInOrder1);

        TextView tvReady1 = new TextView(mContext);
        LinearLayout.LayoutParams lpReady1 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tvReady1.setLayoutParams(lpReady1);
        lpReady1.weight = 4;
        tvReady1.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        lpReady1.leftMargin = (int)globals.convertDpToPx(mContext, 10);
        lpReady1.rightMargin = (int)globals.convertDpToPx(mContext, 10);

        tvReady1.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
        tvReady1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        try {
            tvReady1.setText(construction.getString("ready"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        llData.addView(tvReady1);

        TextView tvInDelivery1 = new TextView(mContext);
        LinearLayout.LayoutParams lpInDelivery1 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tvInDelivery1.setLayoutParams(lpInDelivery1);
        lpInDelivery1.weight = 4;
        tvInDelivery1.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        tvInDelivery1.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
        tvInDelivery1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        try {
            tvInDelivery1.setText(construction.getString("in_delivery"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        llData.addView(tvInDelivery1);

        // Even when every JSON read fails, the card is returned complete with its title and label
        // rows; only the texts are empty.
        return ll;

    }
}

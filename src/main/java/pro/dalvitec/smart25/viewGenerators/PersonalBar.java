/*
 * Builds a horizontal card for one person from the cursor's current row. A white-tinted 40dp
 * person icon sits on the left. To its right, a vertical text column fills the rest of the width:
 * the soname column in 18sp, and below it the names and otch columns joined by a space in 14sp.
 * The cursor is only read at its current position, never moved.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

public class PersonalBar {
    Globals g = Globals.getInstance();
    Context mContext;

    public PersonalBar(Context context) {
        mContext = context;
    }

    /**
     * Needs the soname, names and otch columns, and throws IllegalArgumentException if any is
     * missing. If getString returns null for names or otch, string concatenation shows it as the
     * text null.
     */
    public LinearLayout getView(Cursor cur) {
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
        ll.setPadding((int)g.convertDpToPx(mContext, 10), (int)g.convertDpToPx(mContext, 10),
                      (int)g.convertDpToPx(mContext, 10), (int)g.convertDpToPx(mContext, 10));
        ll.setWeightSum(12f);
        // Unlike the other bars, this one gets a 10dp top margin, so each stacked person card is
        // spaced from the view above it.
        lp.topMargin = (int)g.convertDpToPx(mContext, 10);
        ll.setLayoutParams(lp);

        ImageView ivIcon = new ImageView(mContext);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams((int)g.convertDpToPx(mContext, 40),
                (int)g.convertDpToPx(mContext, 40));
        ivIcon.setLayoutParams(lpIcon);
        ivIcon.setImageDrawable(mContext.getResources()
                .getDrawable(R.drawable.ic_baseline_person_black, mContext.getTheme()));
        // SRC_IN keeps only the icon's shape and paints every opaque pixel white, whatever colour
        // the source drawable has.
        ivIcon.setColorFilter(mContext.getResources()
                .getColor(R.color.white, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        lpIcon.gravity = Gravity.CENTER_VERTICAL;
        ll.addView(ivIcon);

        LinearLayout llFIO = new LinearLayout(mContext);
        // A width of 0 with weight 12 against the row's weight sum of 12 gives the text column all
        // the width left after the 40dp icon and its 10dp left margin.
        LinearLayout.LayoutParams lpFIO = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        llFIO.setLayoutParams(lpFIO);
        lpFIO.leftMargin = (int)g.convertDpToPx(mContext, 10);
        lpFIO.weight = 12f;
        llFIO.setOrientation(LinearLayout.VERTICAL);
        ll.addView(llFIO);

        TextView tvSurname = new TextView(mContext);
        LinearLayout.LayoutParams lpSurname = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
        tvSurname.setLayoutParams(lpSurname);
        tvSurname.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        tvSurname.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvSurname.setText(cur.getString(cur.getColumnIndexOrThrow("soname")));
        llFIO.addView(tvSurname);

        TextView tvNamesOtch = new TextView(mContext);
        LinearLayout.LayoutParams lpNamesOtch = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
        tvNamesOtch.setLayoutParams(lpNamesOtch);
        tvNamesOtch.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        tvNamesOtch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvNamesOtch.setText(cur.getString(cur.getColumnIndexOrThrow("names")) + " " +
                            cur.getString(cur.getColumnIndexOrThrow("otch")));
        llFIO.addView(tvNamesOtch);

        return ll;
    }

}

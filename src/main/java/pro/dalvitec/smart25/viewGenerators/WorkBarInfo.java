/*
 * Builds a detail card for one work record from a Cursor captured at construction, reading
 * whatever row the cursor is on when getView runs. It uses the same frame, icon, title and status
 * pill layout as the list row. The status switch adds two more values and the outline styles for
 * them. Under the status it shows the personal_list text, and it appends a 40dp cancel-style image
 * button at the right end for a range of statuses. The top margin is a fixed 10dp instead of
 * depending on a previous room.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

public class WorkBarInfo {

    Globals g = Globals.getInstance();
    Context mContext;
    /**
     * Only a reference is kept, so moving the cursor between construction and getView changes
     * which row is shown. This class never moves or closes the cursor.
     */
    Cursor cur;

    public WorkBarInfo(Context context, Cursor cursor) {
        cur = cursor;
        mContext = context;
    }

    /**
     * The cursor must be on a valid row holding work_type_caption, id, status and personal_list.
     * Each is read with getColumnIndexOrThrow, so a missing column throws
     * IllegalArgumentException.
     */
    public LinearLayout getView() {

        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
        ll.setPadding(
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10)
        );
        lp.topMargin = (int) g.convertDpToPx(mContext, 10);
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
        // Weight 12 equals the parent's weightSum, so the column fills whatever width the icon and
        // the optional cancel button leave free.
        lpData.weight = 12;
        lpData.leftMargin = (int) g.convertDpToPx(mContext, 10);
        ll.addView(llData);

        TextView tvWorkType = new TextView(mContext);
        LinearLayout.LayoutParams lpWorkType = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvWorkType.setLayoutParams(lpWorkType);
        tvWorkType.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
        tvWorkType.setTypeface(Typeface.DEFAULT_BOLD);
        tvWorkType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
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
        // White is the default. The outline cases 10 and 15 below replace it with red or gray text
        // to match their outlined pills, and every other case keeps white.
        tvStatus.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // A status value not listed here leaves the label with no background and no text.
        switch (cur.getInt(cur.getColumnIndexOrThrow("status"))) {
            case -1000: tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.red_pill, mContext.getTheme()));        tvStatus.setText("ОТКАЗ"); break;
            case 10:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.red_outline_pill, mContext.getTheme())); tvStatus.setTextColor(mContext.getResources().getColor(R.color.red, mContext.getTheme())); tvStatus.setText("НЕТ ГОТОВНОСТИ"); break;
            case 15:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.gray_outline_pill, mContext.getTheme())); tvStatus.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme())); tvStatus.setText("ДОСТУПНО"); break;
            case 20:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.gray_pill, mContext.getTheme())); tvStatus.setText("В ОЧЕРЕДИ"); break;
            case 30:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.purple_pill, mContext.getTheme())); tvStatus.setText("В РАБОТЕ"); break;
            case 35:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.purple_pill, mContext.getTheme())); tvStatus.setText("НА ДОРАБОТКЕ"); break;
            case 40:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.blue_pill, mContext.getTheme())); tvStatus.setText("ВЫПОЛНЕНО"); break;
            case 50:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.orange_pill, mContext.getTheme())); tvStatus.setText("ПРИНЯТО ПРОРАБОМ"); break;
            case 60:    tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.green_pill, mContext.getTheme())); tvStatus.setText("СДАНО ЗАКАЗЧИКУ"); break;
        }
        llStatusBar.addView(tvStatus);

        TextView tvPersonal = new TextView(mContext);
        LinearLayout.LayoutParams lpPersonal = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvPersonal.setLayoutParams(lpPersonal);
        // personal_list is shown unchanged on its own full-width line below the status.
        tvPersonal.setText(cur.getString(cur.getColumnIndexOrThrow("personal_list")));
        tvPersonal.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
        tvPersonal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        llData.addView(tvPersonal);


        // Cancel button only for work that is queued, in progress or done but not yet accepted
        if (cur.getInt(cur.getColumnIndexOrThrow("status"))>=20 && cur.getInt(cur.getColumnIndexOrThrow("status"))<50) {
            // Statuses 20, 30, 35 and 40 pass the check above; 10, 15, 50, 60 and -1000 do not.
            // The button is added to the outer row after the data column, so its fixed 40dp width
            // is set aside first and the weighted column shrinks to fit.
            ImageView btnCancel = new ImageView(mContext);
            LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 40), (int) g.convertDpToPx(mContext, 40));
            btnCancel.setLayoutParams(lpCancel);
            btnCancel.setBackground(mContext.getResources().getDrawable(R.drawable.red_pill, mContext.getTheme()));
            btnCancel.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_clear_24, mContext.getTheme()));
            btnCancel.setPadding((int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 5));
            ll.addView(btnCancel);
        }

        // The card is returned unattached. The cancel image, when present, is the card's last
        // child.
        return ll;
    }
}

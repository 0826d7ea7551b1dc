/*
 * Builds one horizontal bar for a ceiling row: its id in bold, an area and a perimeter each shown
 * with a white-tinted icon, and a copy button at the right. getView reads only the cursor's
 * current row, so the caller must position the cursor first; the cursor is neither moved nor
 * closed here. The area and perimeter each take their _prorab column unless that value is zero.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

public class CeilingBar {
    Globals g = Globals.getInstance();
    Context mContext;

    public CeilingBar(Context context) {
        this.mContext = context;
    }

    /**
     * The cursor needs the columns id, area, area_prorab, perimeter and perimeter_prorab;
     * getColumnIndexOrThrow throws IllegalArgumentException if any is missing.
     */
    public LinearLayout getView(Cursor curCeiling) {
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        ll.setPadding(
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10)
        );

        ll.setOrientation(LinearLayout.HORIZONTAL);
        // Weight sum 12, with the id label at weight 12 and width 0, gives that label all the
        // leftover width and pushes the icons, values and copy button to the right edge.
        ll.setWeightSum(12);

        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));

        TextView tvId = new TextView(mContext);
        LinearLayout.LayoutParams lpId = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvId.setLayoutParams(lpId);
        // The gravity is set on the params after setLayoutParams but still applies, since tvId
        // holds this same object until layout.
        lpId.gravity = Gravity.CENTER_VERTICAL;
        lpId.weight = 12.0f;
        tvId.setTypeface(Typeface.DEFAULT_BOLD);
        tvId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvId.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        // The id is read as a string and shown as stored, behind a "#", for example "#42".
        tvId.setText("#" + curCeiling.getString(curCeiling.getColumnIndexOrThrow("id")));
        ll.addView(tvId);

        ImageView ivIconArea = new ImageView(mContext);
        // Icons are fixed 16dp squares, centred vertically against the text.
        LinearLayout.LayoutParams lpIconArea = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 16), (int) g.convertDpToPx(mContext, 16));
        ivIconArea.setLayoutParams(lpIconArea);
        lpIconArea.gravity = Gravity.CENTER_VERTICAL;
        lpIconArea.leftMargin = (int) g.convertDpToPx(mContext, 10);
        ivIconArea.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_border_all_solid, mContext.getTheme()));
        // SRC_IN keeps the icon's shape and replaces its colour with white, matching the white
        // text.
        ivIconArea.setColorFilter(mContext.getResources().getColor(R.color.white, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        ll.addView(ivIconArea);

        TextView tvArea = new TextView(mContext);
        LinearLayout.LayoutParams lpArea = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvArea.setLayoutParams(lpArea);
        lpArea.gravity = Gravity.CENTER_VERTICAL;
        lpArea.leftMargin = (int) g.convertDpToPx(mContext, 5);
        tvArea.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        tvArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The inner getDouble picks which column index to read: area_prorab if its value is
        // non-zero, otherwise area. For example, area_prorab 0 with area 14.5 shows the area
        // value, while area_prorab 15.2 shows 15.2 whatever area holds. Formatting is left to
        // g.doubleToString.
        tvArea.setText(
                g.doubleToString(
                        curCeiling.getDouble(
                                curCeiling.getDouble(curCeiling.getColumnIndexOrThrow("area_prorab")) == 0 ?
                                        curCeiling.getColumnIndexOrThrow("area") :
                                        curCeiling.getColumnIndexOrThrow("area_prorab")
                        )
                )
        );
        ll.addView(tvArea);

        ImageView ivIconPerimeter = new ImageView(mContext);
        LinearLayout.LayoutParams lpIconPerimeter = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 16), (int) g.convertDpToPx(mContext, 16));
        ivIconPerimeter.setLayoutParams(lpIconPerimeter);
        lpIconPerimeter.gravity = Gravity.CENTER_VERTICAL;
        // The larger 20dp left margin separates the perimeter group from the area value.
        lpIconPerimeter.leftMargin = (int) g.convertDpToPx(mContext, 20);
        ivIconPerimeter.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_vector_square_solid, mContext.getTheme()));
        ivIconPerimeter.setColorFilter(mContext.getResources().getColor(R.color.white, mContext.getTheme()), PorterDuff.Mode.SRC_IN);
        ll.addView(ivIconPerimeter);

        TextView tvPerimeter = new TextView(mContext);
        LinearLayout.LayoutParams lpPerimeter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvPerimeter.setLayoutParams(lpPerimeter);
        lpPerimeter.gravity = Gravity.CENTER_VERTICAL;
        lpPerimeter.leftMargin = (int) g.convertDpToPx(mContext, 5);
        tvPerimeter.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        tvPerimeter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The perimeter makes the same choice: perimeter_prorab unless it is exactly 0, otherwise
        // perimeter.
        tvPerimeter.setText(
                g.doubleToString(
                        curCeiling.getDouble(
                                curCeiling.getDouble(curCeiling.getColumnIndexOrThrow("perimeter_prorab")) == 0 ?
                                        curCeiling.getColumnIndexOrThrow("perimeter") :
                                        curCeiling.getColumnIndexOrThrow("perimeter_prorab")
                        )
                )
        );
        ll.addView(tvPerimeter);

        ImageView ivCopy = new ImageView(mContext);
        LinearLayout.LayoutParams lpCopy = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 30), (int) g.convertDpToPx(mContext, 30));
        ivCopy.setLayoutParams(lpCopy);
        // The copy button is a 30dp square on the green_btn background; getView sets no click
        // handler on it.
        ivCopy.setBackground(mContext.getResources().getDrawable(R.drawable.green_btn, mContext.getTheme()));
        ivCopy.setPadding(
            (int) g.convertDpToPx(mContext, 1),
            (int) g.convertDpToPx(mContext, 3),
            (int) g.convertDpToPx(mContext, 1),
            (int) g.convertDpToPx(mContext, 3)
        );
        ivCopy.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_content_copy_24, mContext.getTheme()));
        lpCopy.leftMargin = (int) g.convertDpToPx(mContext, 10);
        ll.addView(ivCopy);

        return ll;
    }
}

/*
 * Builds a detail card for one IndustryFull entry. The card is a vertical LinearLayout with two
 * rows: the top row has a stairs icon, the floor and apartment text, and a room label; the second
 * row has the ceiling number and the area. The constructor only stores the Context and the entry.
 * Each getView call builds a new view tree with no parent, using the Globals singleton for
 * dp-to-pixel sizes. In each row a single child carries all 12 of the weight sum, so the left text
 * stretches and the right label keeps its natural width.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Industry;

public class IndustryFullBar {
    Globals g  = Globals.getInstance();
    Context mContext;
    Industry.IndustryFull industryFull;

    public IndustryFullBar(Context mContext, Industry.IndustryFull industryFull) {
        this.mContext = mContext;
        this.industryFull = industryFull;
    }

    public LinearLayout getView(){
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
        ll.setPadding((int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10));
        // The margin is set on lp after setLayoutParams and still applies, because the view keeps
        // this same params object until layout.
        lp.bottomMargin = (int) g.convertDpToPx(mContext,10);


        LinearLayout llTop = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llTop.setLayoutParams(lpTop);
        llTop.setOrientation(LinearLayout.HORIZONTAL);
        // weightSum 12 matches tvFloor's weight of 12. tvFloor alone therefore gets all the width
        // left after the 24dp icon and the wrap-content room label, which pushes the room label to
        // the right edge.
        llTop.setWeightSum(12);
        ll.addView(llTop);

        ImageView ivIcon = new ImageView(mContext);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 24), (int) g.convertDpToPx(mContext, 24));
        ivIcon.setLayoutParams(lpIcon);
        ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.outline_stairs_24, mContext.getTheme()));
        // Padding of 2dp on the top, right and bottom shrinks the drawn icon inside its 24x24dp
        // box. It also leaves a 2dp gap before the floor text.
        ivIcon.setPadding(0, (int) g.convertDpToPx(mContext, 2), (int) g.convertDpToPx(mContext, 2), (int) g.convertDpToPx(mContext, 2));
        lpIcon.gravity = Gravity.CENTER_VERTICAL;
        llTop.addView(ivIcon);


        TextView tvFloor = new TextView(mContext);
        LinearLayout.LayoutParams lpFloor = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpFloor.gravity = Gravity.CENTER_VERTICAL;
        lpFloor.weight = 12;
        tvFloor.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        tvFloor.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        // String.valueOf converts the floor number to text before it is joined. For example,
        // floorNumber 3 and kvNumber 12 give "3 - кв. 12".
        tvFloor.setText(String.valueOf(industryFull.floorNumber) + " - кв. " + industryFull.kvNumber);
        tvFloor.setLayoutParams(lpFloor);
        llTop.addView(tvFloor);


        TextView tvRoom = new TextView(mContext);
        LinearLayout.LayoutParams lpRoom = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvRoom.setLayoutParams(lpRoom);
        // roomTyp indexes the room_types array directly, so it must lie between 0 and the array
        // length minus one, or getView throws ArrayIndexOutOfBoundsException. For example, roomTyp
        // 1 and roomNumber 2 give the array's second entry followed by " 2".
        tvRoom.setText(mContext.getResources().getStringArray(R.array.room_types)[industryFull.roomTyp] + " " + industryFull.roomNumber);
        tvRoom.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        tvRoom.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        llTop.addView(tvRoom);

        LinearLayout llCenter = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpCenter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llCenter.setLayoutParams(lpCenter);
        // Same weight layout as the top row: tvCeiling, at width 0 and weight 12, fills the space
        // left by the area label on the right.
        llCenter.setWeightSum(12);
        llCenter.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(llCenter);

        TextView tvCeiling = new TextView(mContext);
        LinearLayout.LayoutParams lpCeiling = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvCeiling.setLayoutParams(lpCeiling);
        lpCeiling.weight = 12;
        tvCeiling.setText("Полотно № " + industryFull.ceilingNumber);
        tvCeiling.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
        tvCeiling.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        llCenter.addView(tvCeiling);

        TextView tvArea = new TextView(mContext);
        LinearLayout.LayoutParams lpArea = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvArea.setLayoutParams(lpArea);
        // area is put into the HTML unchanged. For example, 12.5 renders as "12.5" followed by the
        // unit in smaller text. The text color is set on this same line.
        tvArea.setText(Html.fromHtml(industryFull.area + "<small> м.кв</small>", Html.FROM_HTML_MODE_LEGACY)); tvArea.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
        tvArea.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        llCenter.addView(tvArea);


        // Returned without a parent, so the caller must attach it to a container.
        return ll;
    }
}

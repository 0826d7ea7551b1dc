/*
 * Builds one horizontal row from the Cursor's current row, for an item with a status, a
 * building/section, a floor/flat/room and a ceiling ID and number. The row's background and a 40dp
 * status icon are chosen from the status and ver columns. A text column to the right of the icon
 * shows three lines of location and ceiling details. The cursor is only read, never moved or
 * closed, so the caller must position it on the wanted row before getView and keep it open until
 * getView returns.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

public class DeliveryCeilingBar {

    Globals g = Globals.getInstance();
    Context mContext;
    /**
     * Read at whatever row it is on when getView runs; each column is looked up with
     * getColumnIndexOrThrow, which throws IllegalArgumentException if a column is missing from the
     * query.
     */
    Cursor cur;

    public DeliveryCeilingBar(Context mContext, Cursor cur) {
        this.mContext = mContext;
        this.cur = cur;
    }

    public LinearLayout getView(){
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        // The weight sum of 12 equals llLeft's weight of 12, so the text column takes all width
        // left after the fixed 40dp icon and its margin.
        ll.setWeightSum(12);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        lp.bottomMargin = (int)g.convertDpToPx(mContext, 2);

        // Status 60 gives a light green bordered background; any other status value gives light
        // red.
        if(cur.getInt(cur.getColumnIndexOrThrow("status")) == 60){
            ll.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_borders_light_green, mContext.getTheme()));
        }else{
            ll.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_borders_light_red, mContext.getTheme()));
        }

        ll.setPadding((int)g.convertDpToPx(mContext, 6), (int)g.convertDpToPx(mContext, 6), (int)g.convertDpToPx(mContext, 6), (int)g.convertDpToPx(mContext, 6));

        //Квадратик с картинкой
        ImageView ivIcon = new ImageView(mContext);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams((int)g.convertDpToPx(mContext, 40), (int)g.convertDpToPx(mContext, 40));
        ivIcon.setLayoutParams(lpIcon);
        // The margin is set on the params object after setLayoutParams; it still applies because
        // the view keeps that same object.
        lpIcon.rightMargin = (int)g.convertDpToPx(mContext, 6);
        lpIcon.gravity = Gravity.CENTER_VERTICAL;
        ivIcon.setPadding((int)g.convertDpToPx(mContext, 4), (int)g.convertDpToPx(mContext, 4), (int)g.convertDpToPx(mContext, 4), (int)g.convertDpToPx(mContext, 4));
        // Three cases: a status other than 60 gives a gray pill with an hourglass. Status 60 with
        // ver equal to −1 gives a red pill with a sync icon. Status 60 with any other ver, e.g. 5,
        // gives a green pill with a check mark.
        if(cur.getInt(cur.getColumnIndexOrThrow("status")) != 60){
            //Серый пилл
            ivIcon.setBackground(mContext.getResources().getDrawable(R.drawable.gray_pill, mContext.getTheme()));
            ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_hourglass_empty_24, mContext.getTheme()));
        }else{
            if(cur.getLong(cur.getColumnIndexOrThrow("ver")) == -1){
                //Красный пилл
                ivIcon.setBackground(mContext.getResources().getDrawable(R.drawable.red_pill, mContext.getTheme()));
                ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_sync_24, mContext.getTheme()));
            }else{
                //Зеленый пилл
                ivIcon.setBackground(mContext.getResources().getDrawable(R.drawable.green_pill, mContext.getTheme()));
                ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_check_24, mContext.getTheme()));
            }
        }
        ll.addView(ivIcon);

        //Левый блок
        LinearLayout llLeft = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpLeft = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        llLeft.setLayoutParams(lpLeft);
        lpLeft.weight = 12;
        llLeft.setOrientation(LinearLayout.VERTICAL);
        ll.addView(llLeft);

        //Корпус и секция
        TextView tvStructure = new TextView(mContext);
        LinearLayout.LayoutParams lpStructure = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvStructure.setLayoutParams(lpStructure);
        tvStructure.setTextColor(mContext.getResources().getColor(R.color.dark, mContext.getTheme()));
        tvStructure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // For example, section_number 3 produces the korpus_caption text followed by ", Секция №
        // 3".
        tvStructure.setText(cur.getString(cur.getColumnIndexOrThrow("korpus_caption"))+", Секция № "+
                cur.getInt(cur.getColumnIndexOrThrow("section_number")));
        llLeft.addView(tvStructure);

        TextView tvRoom = new TextView(mContext);
        LinearLayout.LayoutParams lpRoom = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvRoom.setLayoutParams(lpRoom);
        tvRoom.setTextColor(mContext.getResources().getColor(R.color.dark, mContext.getTheme()));
        tvRoom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        String floor_number = cur.getString(cur.getColumnIndexOrThrow("floor_number"));
        String kv_number = cur.getString(cur.getColumnIndexOrThrow("kv_number"));
        String[] room_types = mContext.getResources().getStringArray(R.array.room_types);
        // room_typ is used as an index into the room_types string array, so a value outside the
        // array's bounds throws ArrayIndexOutOfBoundsException, and nothing here catches it.
        String room_typ = room_types[cur.getInt(cur.getColumnIndexOrThrow("room_typ"))];
        String room_number = cur.getString(cur.getColumnIndexOrThrow("room_number"));
        // Html.fromHtml turns the <b> tags into bold spans, so the floor, flat and room parts are
        // bold while the labels stay plain.
        tvRoom.setText(Html.fromHtml("Этаж <b>"+floor_number+"</b>, кв. <b>"+kv_number+"</b>, <b>"+room_typ+" "+room_number+"</b>", Html.FROM_HTML_MODE_LEGACY));
        llLeft.addView(tvRoom);

        TextView tvCeiling = new TextView(mContext);
        LinearLayout.LayoutParams lpCeiling = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvCeiling.setLayoutParams(lpCeiling);
        tvCeiling.setTextColor(mContext.getResources().getColor(R.color.dark, mContext.getTheme()));
        tvCeiling.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        String ceilUid = cur.getString(cur.getColumnIndexOrThrow("ceiling_id"));
        String ceilNumber = cur.getString(cur.getColumnIndexOrThrow("ceiling_number"));
        // ceiling_id and ceiling_number are both read as strings and shown bold after the label.
        tvCeiling.setText(Html.fromHtml("Полотно:  <b>ID "+ceilUid+", № "+ceilNumber+"</b>", Html.FROM_HTML_MODE_LEGACY));
        llLeft.addView(tvCeiling);

        return ll;
    }

}

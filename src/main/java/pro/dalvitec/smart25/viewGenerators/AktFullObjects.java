/*
 * Turns a flat JSON list of selected rooms into a floor, flat and room tree, then renders it as a
 * vertical list of bars, one per floor. The constructor groups consecutive rows, counts the
 * selected rooms per floor and per flat, and reads each floor's and each flat's total room count
 * from spr_room. getView shows a floor as complete when the two counts match; otherwise it lists
 * each flat, and for a partly selected flat each room. getView also appends one summary string per
 * floor to the public data array, so that array is filled only after getView has been called.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.SectionAktFullCreateActivity.FloorObject;
import pro.dalvitec.smart25.SectionAktFullCreateActivity.KvObject;
import pro.dalvitec.smart25.SectionAktFullCreateActivity.RoomObject;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class AktFullObjects {
    Context mContext;
    Globals g = Globals.getInstance();
    List<FloorObject> objects = new ArrayList<>();
    JSONArray floor;

    public JSONArray data = new JSONArray();

    /**
     * Rows must arrive grouped by floor and, within a floor, by flat. A new FloorObject or
     * KvObject starts whenever the id differs from the previous row's, so a floor id that
     * reappears after a different floor produces a second entry. A JSONException from a missing or
     * mistyped field is rethrown unchecked.
     */
    public AktFullObjects(Context context, JSONArray floor) {

        this.mContext = context;
        this.floor = floor;

        try {
            FloorObject curFloorObject = null;
            KvObject curKvObject = null;
            RoomObject curRoomObject = null;

            DbHelper dbHelper = new DbHelper(mContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            for (int i = 0; i < floor.length(); i++) {
                JSONObject curRow = floor.getJSONObject(i);

                // добавление нового flooObject
                if (i == 0 || curFloorObject.floorId != curRow.getLong("floor_id")) {
                    curFloorObject = new FloorObject(
                        curRow.getLong("floor_id"),
                            curRow.getLong("floor_number"),
                            0, false
                    );

                    // allCnt holds every room recorded for the floor in spr_room, not just the
                    // selected ones; getView compares selectedCnt against it.
                    Cursor cur = db.rawQuery("SELECT COUNT(id) AS cnt FROM spr_room WHERE floor_id = ?", new String[]{String.valueOf(curFloorObject.floorId)});
                    if (cur.moveToFirst()) {
                        curFloorObject.allCnt = cur.getInt(cur.getColumnIndexOrThrow("cnt"));
                    }
                    cur.close();

                    objects.add(curFloorObject);
                }

                // добавление нового kvObject
                if (i == 0 || curKvObject.kvId != curRow.getLong("kv_id")) {
                    curKvObject = new KvObject(
                        curRow.getLong("floor_id"),
                            curRow.getLong("kv_id"),
                            curRow.getLong("kv_number"),
                            0.0d,
                            0
                    );

                    // The same total count, here per flat, is later compared with the flat's
                    // selectedCnt.
                    Cursor cur = db.rawQuery("SELECT COUNT(id) AS cnt FROM spr_room WHERE kv_id = ?", new String[]{String.valueOf(curKvObject.kvId)});
                    if (cur.moveToFirst()) {
                        curKvObject.allCnt = cur.getInt(cur.getColumnIndexOrThrow("cnt"));
                    }
                    cur.close();

                    curFloorObject.kv.add(curKvObject);
                }

                // Each input row becomes exactly one room. area is read as a double, and room_typ
                // is later used as an index into R.array.room_types.
                curRoomObject = new RoomObject(
                    curFloorObject.floorId,
                        curKvObject.kvId,
                        curRow.getLong("room_id"),
                        curRow.getLong("room_number"),
                        curRow.getInt("room_typ"),
                        false,
                        curRow.getDouble("area"),
                        true
                );

                // Both counters rise by one per input row, so three rows for one flat raise that
                // flat's count and its floor's count by three each.
                curFloorObject.selectedCnt++;
                curKvObject.selectedCnt++;

                curKvObject.room.add(curRoomObject);
            }

            db.close();
            dbHelper.close();

            Log.v(g.LOG_TAG(), String.valueOf(objects.size()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call builds fresh views but appends to this.data again, so calling getView twice leaves
     * every floor summary in the array twice. The returned layout is not attached to any parent.
     */
    public LinearLayout getView() {
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.VERTICAL);

        for (FloorObject curFloorObject : objects) {
            Log.v(g.LOG_TAG(), curFloorObject.number + " --- ");

            LinearLayout llBar = new LinearLayout(mContext);
            LinearLayout.LayoutParams lpBar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llBar.setLayoutParams(lpBar);
            llBar.setOrientation(LinearLayout.HORIZONTAL);
            llBar.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
            llBar.setPadding(
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10)
            );
            // With weightSum 12, the description column at weight 12 and width 0 takes all the
            // horizontal space left after the fixed 30dp icon and the 40dp number.
            llBar.setWeightSum(12);
            // The margin is set after setLayoutParams but still applies, because llBar keeps this
            // same params object and is laid out only later.
            lpBar.bottomMargin = (int) g.convertDpToPx(mContext, 10);
            ll.addView(llBar);

            ImageView ivFloorIcon = new ImageView(mContext);
            LinearLayout.LayoutParams lpFloorIcon = new LinearLayout.LayoutParams(
                (int) g.convertDpToPx(mContext, 30),
                (int) g.convertDpToPx(mContext, 30)
            );
            ivFloorIcon.setLayoutParams(lpFloorIcon);
            lpFloorIcon.gravity = Gravity.TOP;
            ivFloorIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.outline_stairs_24, mContext.getTheme()));
            llBar.addView(ivFloorIcon);

            TextView tvFloorNumber = new TextView(mContext);
            LinearLayout.LayoutParams lpFloorNumber = new LinearLayout.LayoutParams(
                    (int) g.convertDpToPx(mContext, 40),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            tvFloorNumber.setLayoutParams(lpFloorNumber);
            tvFloorNumber.setText(String.valueOf(curFloorObject.number));
            tvFloorNumber.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
            tvFloorNumber.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            lpFloorNumber.gravity = Gravity.TOP;
            tvFloorNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            lpFloorNumber.leftMargin = (int) g.convertDpToPx(mContext, 5);
            lpFloorNumber.rightMargin = (int) g.convertDpToPx(mContext, 5);

            llBar.addView(tvFloorNumber);

            // This local summary string shadows the field of the same name, which is why the
            // result is stored through this.data below.
            String data = "Этаж № " + curFloorObject.number + " - ";
            // Whole-floor case: when every spr_room room of the floor is selected, only one line
            // is shown. For example, 8 of 8 rooms gives "ПОЛНОСТЬЮ (8/8)" and the summary "Этаж №
            // 3 - ПОЛНОСТЬЮ".
            if (curFloorObject.selectedCnt == curFloorObject.allCnt) {
                TextView tvDescr = new TextView(mContext);
                LinearLayout.LayoutParams lpDescr = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpDescr.weight = 12;
                tvDescr.setLayoutParams(lpDescr);

                data += "ПОЛНОСТЬЮ";
                tvDescr.setText("ПОЛНОСТЬЮ (" + curFloorObject.allCnt + "/" + curFloorObject.selectedCnt + ")");
                tvDescr.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                tvDescr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                llBar.addView(tvDescr);
            } else {
                LinearLayout llKv = new LinearLayout(mContext);
                LinearLayout.LayoutParams lpKv = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                llKv.setOrientation(LinearLayout.VERTICAL);
                lpKv.weight = 12;
                llKv.setLayoutParams(lpKv);
                llBar.addView(llKv);
                
                // kv_idx counts flats from 1, so a comma separator is written before every flat
                // except the first.
                int kv_idx = 0;
                for (KvObject curKvObject : curFloorObject.kv) {
                    kv_idx ++;
                    // A fully selected flat gets one line and "[все помещения]" in the summary;
                    // otherwise its rooms are listed beneath it and inside brackets.
                    if (curKvObject.selectedCnt == curKvObject.allCnt) {
                        TextView tvDescr = new TextView(mContext);
                        LinearLayout.LayoutParams lpDescr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tvDescr.setLayoutParams(lpDescr);

                        data += (kv_idx>1 ? ", " : "") + "Кв. № " + curKvObject.number + " - [все помещения]";
                        tvDescr.setText("Кв. № " + curKvObject.number + " - ПОЛНОСТЬЮ (" + curKvObject.selectedCnt + "/" + curKvObject.allCnt + ")");
                        tvDescr.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                        tvDescr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                        llKv.addView(tvDescr);
                    } else {
                        TextView tvDescr = new TextView(mContext);
                        LinearLayout.LayoutParams lpDescr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tvDescr.setLayoutParams(lpDescr);

                        tvDescr.setText("Кв. № " + curKvObject.number + " - (" + curKvObject.selectedCnt + "/" + curKvObject.allCnt + ")");
                        tvDescr.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                        tvDescr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                        llKv.addView(tvDescr);

                        data += (kv_idx>1 ? ", " : "") + "Кв. № " + curKvObject.number + " - [";
                        // room_idx plays the same role for the comma-separated room list inside
                        // the brackets.
                        int room_idx = 0;
                        for (RoomObject curRoomObject : curKvObject.room) {
                            room_idx++;

                            TextView tvRoom = new TextView(mContext);
                            LinearLayout.LayoutParams lpRoom = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tvRoom.setLayoutParams(lpRoom);
                            tvRoom.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                            tvRoom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            lpRoom.leftMargin = (int) g.convertDpToPx(mContext, 20);

                            // room_typ indexes the string array directly; a value outside its
                            // bounds throws ArrayIndexOutOfBoundsException.
                            tvRoom.setText(mContext.getResources().getStringArray(R.array.room_types)[curRoomObject.typ] + " " + curRoomObject.number);

                            // For a partly selected floor the summary reads like "Этаж № 2 - Кв. №
                            // 5 - [все помещения], Кв. № 6 - [" followed by type-and-number pairs
                            // and a closing "]".
                            data += (room_idx>1 ? ", " : "") + mContext.getResources().getStringArray(R.array.room_types)[curRoomObject.typ] + " " + curRoomObject.number;

                            llKv.addView(tvRoom);
                        }

                        data += "]";
                    }
                }
            }

            // Adds one summary string per floor, in the order the floors were built.
            this.data.put(data);
        }

        return ll;
    }
}

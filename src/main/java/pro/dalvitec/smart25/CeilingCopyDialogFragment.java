/*
 * Copies one ceiling's area, perimeter and svg onto matching ceilings on other floors, all in the
 * local SQLite database. onCreateView reads the source ceilingId, getInfo loads the source values
 * into fields, and fillList lists the other ceilings in the same section with the same ceiling
 * number, room type, room number and flat number, ordered by floor. Tapping a row toggles its id
 * in selectedCeilingFloor and redraws the list. The copy button writes the loaded values into each
 * selected row and closes the dialog.
 */
package pro.dalvitec.smart25;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class CeilingCopyDialogFragment extends DialogFragment {

    Globals g = Globals.getInstance();

    Context mContext;
    long ceilingId;
    /**
     * These -1 defaults stay in place when the source row is not found; sectionId then stays -1,
     * which makes fillList draw nothing.
     */
    int sectionId = -1, roomNumber = -1, roomTyp = -1, kvNumber = -1, ceilingNumber = -1;
    String svg = "";
    /**
     * Geometry loaded by getInfo and written to every target on copy.
     */
    double area, perimeter;

    LinearLayout llList;

    Button btnCopy;

    /**
     * Ids of the target ceilings. It is cleared on each onCreateView, so a recreated view starts
     * with nothing selected.
     */
    List<Integer> selectedCeilingFloor = new ArrayList<Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setTitle("Title!");

        mContext = getContext();

        Bundle args = getArguments();

        View v = inflater.inflate(R.layout.dialog_fragment_ceiling_copy, null);


        // A missing argument gives -1, which matches no row, and the list stays empty.
        ceilingId = args.getLong("ceilingId", -1);
        selectedCeilingFloor.clear();

        llList = v.findViewById(R.id.llList);

        btnCopy = v.findViewById(R.id.btnCopy);
        // With nothing selected, the button only dismisses. Otherwise each target gets the source
        // values in its _prorab columns and its ver set to -1.
        btnCopy.setOnClickListener(btn -> {
            if (selectedCeilingFloor.size() > 0) {
                DbHelper dbHelper = new DbHelper(mContext);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                for (int i = 0; i < selectedCeilingFloor.size(); i++) {
                    // All values are bound as strings through the placeholder array, in the same
                    // order as the ? marks.
                    db.execSQL("UPDATE spr_ceiling SET ver = -1, area_prorab = ?, perimeter_prorab = ?, svg_prorab = ? WHERE id = ?",
                            new String[]{
                                    String.valueOf(area),
                                    String.valueOf(perimeter),
                                    svg,
                                    String.valueOf(selectedCeilingFloor.get(i)),
                            });
                    Log.v(g.LOG_TAG(), area + " " + perimeter);
                }
                db.close();
                dbHelper.close();
            }
            dismiss();
        });

        getInfo();
        fillList();

        return v;
    }

    private void getInfo() {
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Joins the ceiling to its room and flat. Each CASE takes the _prorab value when it is
        // greater than zero and the base column otherwise, so the values copied are the ones
        // currently in effect for the source.
        Cursor cur = db.rawQuery(
                "SELECT sc.section_id, sc.number AS ceiling_number, CASE WHEN sc.svg_prorab > 0 THEN sc.svg_prorab ELSE sc.svg END AS svg, CASE WHEN sc.area_prorab > 0 THEN sc.area_prorab ELSE sc.area END AS area, CASE WHEN sc.perimeter_prorab > 0 THEN sc.perimeter_prorab ELSE sc.perimeter END AS perimeter, sr.number AS room_number, sr.typ AS room_typ, sk.number AS kv_number FROM spr_ceiling sc, spr_room sr, spr_kv sk WHERE sc.id = ? AND sr.id = sc.room_id AND sk.id = sc.kv_id",
                new String[]{
                        String.valueOf(ceilingId),
                });
        // Only the first row is read; with no row, every field keeps its default.
        if (cur.moveToFirst()) {
            sectionId = cur.getInt(cur.getColumnIndexOrThrow("section_id"));
            roomNumber = cur.getInt(cur.getColumnIndexOrThrow("room_number"));
            ceilingNumber = cur.getInt(cur.getColumnIndexOrThrow("ceiling_number"));
            roomTyp = cur.getInt(cur.getColumnIndexOrThrow("room_typ"));
            kvNumber = cur.getInt(cur.getColumnIndexOrThrow("kv_number"));
            svg = cur.getString(cur.getColumnIndexOrThrow("svg"));
            area = cur.getDouble(cur.getColumnIndexOrThrow("area"));
            perimeter = cur.getDouble(cur.getColumnIndexOrThrow("perimeter"));
            Log.v(g.LOG_TAG(), area + " " + perimeter);
        }
        cur.close();
        db.close();
        dbHelper.close();
    }

    private void fillList() {
        llList.removeAllViews();
        // Only runs once getInfo has found a source, since sectionId stays at -1 otherwise.
        if (sectionId > 0) {
            DbHelper dbHelper = new DbHelper(mContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Matches on section, ceiling number, room type, room number and flat number while
            // excluding the source id. A LEFT JOIN counts reg_contract_work rows per room, with
            // IFNULL turning a missing count into 0.
            Cursor cur = db.rawQuery(
                    "SELECT sc.id, sc.number AS ceiling_number, sr.typ, sf.number AS floor_number, sr.typ AS room_typ, sr.number AS room_number, sk.number AS kv_number, IFNULL(rw.cnt, 0) AS rw_cnt FROM spr_ceiling sc, spr_room sr LEFT JOIN(SELECT COUNT(id) AS cnt, room_id FROM reg_contract_work GROUP BY room_id)rw ON rw.room_id = sr.id, spr_kv sk, spr_floor sf WHERE sc.section_id = ? AND sc.id <> ? AND sc.number = ? AND sr.id = sc.room_id AND sr.typ = ? AND sr.number = ? AND sk.id = sc.kv_id AND sk.number = ? AND sf.id = sc.floor_id AND rw_cnt >= 0 ORDER BY sf.number",
                    new String[]{
                            String.valueOf(sectionId),
                            String.valueOf(ceilingId),
                            String.valueOf(ceilingNumber),
                            String.valueOf(roomTyp),
                            String.valueOf(roomNumber),
                            String.valueOf(kvNumber),
                    });
            while (cur.moveToNext()) {
                LinearLayout llFloor = new LinearLayout(mContext);
                LinearLayout.LayoutParams lpFloor = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                llFloor.setOrientation(LinearLayout.HORIZONTAL);
                llFloor.setLayoutParams(lpFloor);
                llFloor.setPadding(
                        (int) g.convertDpToPx(mContext, 10),
                        (int) g.convertDpToPx(mContext, 8),
                        (int) g.convertDpToPx(mContext, 10),
                        (int) g.convertDpToPx(mContext, 8)
                );
                // Rows not yet selected are light red and selected rows are light green.
                if (floorCeilingIsSelected(cur.getInt(cur.getColumnIndexOrThrow("id"))) == -1)
                    llFloor.setBackground(getResources().getDrawable(R.drawable.light_red_btn, mContext.getTheme()));
                else
                    llFloor.setBackground(getResources().getDrawable(R.drawable.light_green_btn, mContext.getTheme()));
                lpFloor.bottomMargin = (int) g.convertDpToPx(mContext, 3);
                llList.addView(llFloor);
                // The row id is read now and stored in the listener, because the cursor moves on
                // to the next row.
                llFloor.setOnClickListener(new FloorCeilingClick(cur.getInt(cur.getColumnIndexOrThrow("id"))));

                ImageView ivIcon = new ImageView(mContext);
                LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(
                        (int) g.convertDpToPx(mContext, 30),
                        (int) g.convertDpToPx(mContext, 30)
                );
                ivIcon.setLayoutParams(lpIcon);
                lpIcon.gravity = Gravity.CENTER_VERTICAL;
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_stairs_24, mContext.getTheme()));
                llFloor.addView(ivIcon);

                TextView tvNumber = new TextView(mContext);
                LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                tvNumber.setLayoutParams(lpNumber);
                tvNumber.setTextColor(getResources().getColor(R.color.black_pressed, mContext.getTheme()));
                tvNumber.setText(cur.getString(cur.getColumnIndexOrThrow("floor_number")));
                tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                lpNumber.leftMargin = (int) g.convertDpToPx(mContext, 10);
                lpNumber.gravity = Gravity.CENTER_VERTICAL;
                llFloor.addView(tvNumber);

                LinearLayout llInfo = new LinearLayout(mContext);
                LinearLayout.LayoutParams lpInfo = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                lpInfo.gravity = Gravity.CENTER_VERTICAL;
                llInfo.setLayoutParams(lpInfo);
                llInfo.setOrientation(LinearLayout.VERTICAL);
                lpInfo.leftMargin = (int) g.convertDpToPx(mContext, 16);
                llFloor.addView(llInfo);

                TextView tvKv = new TextView(mContext);
                LinearLayout.LayoutParams lpKv = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                lpKv.gravity = Gravity.CENTER_VERTICAL;
                tvKv.setLayoutParams(lpKv);
                tvKv.setTextColor(getResources().getColor(R.color.black_pressed, mContext.getTheme()));
                tvKv.setText(
                        "Кв. " + cur.getString(cur.getColumnIndexOrThrow("kv_number"))
                                + ", " + getResources().getStringArray(R.array.room_types)[cur.getInt(cur.getColumnIndexOrThrow("room_typ"))]
                                + " " + cur.getString(cur.getColumnIndexOrThrow("room_number"))
                );
                llInfo.addView(tvKv);

                TextView tvIds = new TextView(mContext);
                LinearLayout.LayoutParams lpIds = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                tvIds.setLayoutParams(lpIds);
                tvIds.setText("ID: " + cur.getString(cur.getColumnIndexOrThrow("id")) + ", № " + cur.getString(cur.getColumnIndexOrThrow("ceiling_number")));
                tvIds.setTextColor(getResources().getColor(R.color.black_pressed, mContext.getTheme()));
                llInfo.addView(tvIds);
            }

            cur.close();
            db.close();
            dbHelper.close();
        }
    }

    /**
     * Linear search that returns the position of the id in the list, or -1 when it is absent. Each
     * Integer is unboxed for the comparison.
     */
    private int floorCeilingIsSelected(int floorCeilingId) {
        for (int i = 0; i < selectedCeilingFloor.size(); i++)
            if (floorCeilingId == selectedCeilingFloor.get(i))
                return i;
        return -1;
    }

    private class FloorCeilingClick implements View.OnClickListener {
        int floorCeilingId;
        public FloorCeilingClick(int floorCeilingId) {
            this.floorCeilingId = floorCeilingId;
        }
        @Override
        public void onClick(View view) {
            // The returned index matters here: remove(int) deletes by position, so the helper
            // returns a position rather than a boolean.
            int idx = floorCeilingIsSelected(floorCeilingId);
            if (idx == -1)
                selectedCeilingFloor.add(floorCeilingId);
            else
                selectedCeilingFloor.remove(idx);
            // A redraw re-runs the database query and rebuilds every row with its new selection
            // colour.
            fillList();
        }
    }

}

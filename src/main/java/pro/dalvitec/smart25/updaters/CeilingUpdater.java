/*
 * Writes a JSON array of ceiling records into spr_ceiling, keyed by id, carrying location ids,
 * measurements, drawing strings and a status. The constructor logs the section id and the raw
 * array. update() then opens a writable database, walks the elements in order, counts existing
 * rows for each id, and updates or inserts. Each record's section_id and ver are pushed into an
 * UpdaterVersionsListHelper, applied once after the last element, and g.smartSync tracks progress.
 * The first JSONException closes the database and returns false.
 */
package pro.dalvitec.smart25.updaters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class CeilingUpdater {

    Globals g = Globals.getInstance();
    Context mContext;
    /**
     * Static, so one value is shared by every instance; it feeds the SQL text, the update and
     * insert calls and the version helper.
     */
    static String TBL = "spr_ceiling";
    JSONArray data;
    int section_id;

    public CeilingUpdater(Context ctx, JSONArray data, int section_id) {
        this.mContext = ctx;
        this.data = data;
        // data.toString() serialises the whole array, so a large batch produces one equally large
        // log line.
        Log.v(g.LOG_TAG(), String.valueOf(section_id) + ' ' + data.toString());
        this.section_id = section_id;
    }

    public boolean update() {
        g.smartSync.status = "потолки";
        g.smartSync.taskCount = this.data.length();
        g.smartSync.taskNumber = 0;
        DbHelper dbHelper = new DbHelper(this.mContext);
        // db actually receives the database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i = 0; i < this.data.length(); i++) {
            try {
                g.smartSync.taskNumber++;
                JSONObject cur = this.data.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("dt", cur.getString("dt"));
                // Each absent or null integer location column is stored as 0.
                cv.put("construction_id", (cur.isNull("construction_id") ? 0 : cur.getInt("construction_id")));
                cv.put("korpus_id", (cur.isNull("korpus_id") ? 0 : cur.getInt("korpus_id")));
                cv.put("section_id", (cur.isNull("section_id") ? 0 : cur.getInt("section_id")));
                cv.put("floor_id", (cur.isNull("floor_id") ? 0 : cur.getInt("floor_id")));
                cv.put("kv_id", (cur.isNull("kv_id") ? 0 : cur.getInt("kv_id")));
                cv.put("room_id", (cur.isNull("room_id") ? 0 : cur.getInt("room_id")));
                cv.put("number", (cur.isNull("number") ? 0 : cur.getInt("number")));
                // Pairing the literal 0 with getDouble promotes it, so a null perimeter is stored
                // as 0.0; the same holds for area and the two prorab measurements.
                cv.put("perimeter", (cur.isNull("perimeter") ? 0 : cur.getDouble("perimeter")));
                cv.put("area", (cur.isNull("area") ? 0 : cur.getDouble("area")));
                // Null or absent transition, svg and svg_prorab become empty strings.
                cv.put("transition", (cur.isNull("transition") ? "" : cur.getString("transition")));
                cv.put("svg", (cur.isNull("svg") ? "" : cur.getString("svg")));
                cv.put("svg_prorab", (cur.isNull("svg_prorab") ? "" : cur.getString("svg_prorab")));
                cv.put("area_prorab", (cur.isNull("area_prorab") ? 0 : cur.getDouble("area_prorab")));
                cv.put("perimeter_prorab", (cur.isNull("perimeter_prorab") ? 0 : cur.getDouble("perimeter_prorab")));
                cv.put("status", (cur.isNull("status") ? 0 : cur.getInt("status")));
                cv.put("ver", (cur.isNull("ver") ? 0 : cur.getInt("ver")));

                // TBL is concatenated into the SQL text while the id is bound as a string
                // argument.
                Cursor check = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});
                if (check.moveToFirst()) {
                    // Only a count of exactly 1 updates; a count of 0, or any other count, goes to
                    // insert.
                    if (check.getInt(check.getColumnIndexOrThrow("cnt")) == 1) {
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        Log.v(g.LOG_TAG(), "upd ceiling " + cur.getString("id"));
                    } else {
                        // id is added only when inserting, and a null id is stored as 0.
                        cv.put("id", (cur.isNull("id") ? 0 : cur.getInt("id")));
                        db.insert(TBL, null, cv);
                        // This getString cannot throw here, because the same key was already read
                        // to build the lookup above.
                        Log.v(g.LOG_TAG(), "ins ceiling" + cur.getString("id"));
                    }
                }
                check.close();
                // versions are collected per section and applied after the last record
                uslh.pushItem((cur.isNull("section_id") ? 0 : cur.getInt("section_id")), (cur.isNull("ver") ? 0 : cur.getInt("ver")));
                // The key pushed with each ver is the record's own section_id, not the
                // constructor's section_id field. For example, records in sections 4 and 7 push
                // keys 4 and 7. This runs only at the final index, so an empty array never calls
                // applyVersions.
                if (i == this.data.length() - 1) uslh.applyVersions(this.mContext);
            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
                // Each row written before the failing element has already been committed, since no
                // transaction is opened.
                db.close();
                dbHelper.close();
                return false;
            }
        }

        db.close();
        dbHelper.close();

        return true;

    }

}

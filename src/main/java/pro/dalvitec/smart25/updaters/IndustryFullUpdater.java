/*
 * Upserts a batch of detailed delivery records from a JSON array into the local reg_industry_full
 * table, keyed by server id, and reports progress through the smartSync fields. Each row carries
 * location ids, damage fields and nine paired stage fields, dt_N and id_N, all copied with null
 * defaults. The section and version of every row go to an UpdaterVersionsListHelper, which is
 * applied once after the last row. A JSONException returns false, and rows already written are
 * kept.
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

public class IndustryFullUpdater {

    static String TBL = "reg_industry_full";
    Globals g = Globals.getInstance();

    Context mContext;

    JSONArray data;

    int section_id; // id раздела

    public IndustryFullUpdater(Context context, JSONArray data, int section_id) {
        super();
        this.mContext = context;
        this.data = data;
        Log.v(g.LOG_TAG(), String.valueOf(section_id) + " " + data.toString());
        this.section_id = section_id;
    }

    /**
     * Returns true after the last row, or at once for an empty array without calling
     * applyVersions. The database is opened once and closed on each return.
     */
    public boolean update() {

        // The label and counters are shared state. taskNumber is incremented before each row, so
        // it equals taskCount while the last row is written.
        g.smartSync.status = "доставка - полотна";
        g.smartSync.taskCount = data.length();
        g.smartSync.taskNumber = 0;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        JSONObject cur;
        ContentValues cv;

        Cursor cur_check = null;

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i = 0; i < data.length(); i++) {
            try {
                g.smartSync.taskNumber++;
                cur = data.getJSONObject(i);
                cv = new ContentValues();
                cv.put("dt", cur.getString("dt"));
                // Every id-like field is read with getInt here, and a null or absent value becomes
                // 0 rather than SQL NULL.
                cv.put("parent_id", cur.isNull("parent_id") ? 0 : cur.getInt("parent_id"));
                cv.put("industry_id", cur.isNull("industry_id") ? 0 : cur.getInt("industry_id"));
                cv.put("construction_id", cur.isNull("construction_id") ? 0 : cur.getInt("construction_id"));
                cv.put("korpus_id", cur.isNull("korpus_id") ? 0 : cur.getInt("korpus_id"));
                cv.put("section_id", cur.isNull("section_id") ? 0 : cur.getInt("section_id"));
                cv.put("floor_id", cur.isNull("floor_id") ? 0 : cur.getInt("floor_id"));
                cv.put("kv_id", cur.isNull("kv_id") ? 0 : cur.getInt("kv_id"));
                cv.put("room_id", cur.isNull("room_id") ? 0 : cur.getInt("room_id"));
                cv.put("ceiling_id", cur.isNull("ceiling_id") ? 0 : cur.getInt("ceiling_id"));
                cv.put("damage_person_id", cur.isNull("damage_person_id") ? 0 : cur.getInt("damage_person_id"));
                cv.put("damage_status", cur.isNull("damage_status") ? 0 : cur.getInt("damage_status"));
                cv.put("status", cur.isNull("status") ? 0 : cur.getInt("status"));
                // Stage dates with no value are stored as an empty string instead of NULL, while
                // their paired id_N values below fall back to 0.
                cv.put("dt_10", cur.isNull("dt_10") ? "" : cur.getString("dt_10"));
                cv.put("dt_20", cur.isNull("dt_20") ? "" : cur.getString("dt_20"));
                cv.put("dt_30", cur.isNull("dt_30") ? "" : cur.getString("dt_30"));
                cv.put("dt_31", cur.isNull("dt_31") ? "" : cur.getString("dt_31"));
                cv.put("dt_32", cur.isNull("dt_32") ? "" : cur.getString("dt_32"));
                cv.put("dt_40", cur.isNull("dt_40") ? "" : cur.getString("dt_40"));
                cv.put("dt_50", cur.isNull("dt_50") ? "" : cur.getString("dt_50"));
                cv.put("dt_60", cur.isNull("dt_60") ? "" : cur.getString("dt_60"));
                cv.put("dt_100", cur.isNull("dt_100") ? "" : cur.getString("dt_100"));
                cv.put("id_10", cur.isNull("id_10") ? 0 : cur.getInt("id_10"));
                cv.put("id_20", cur.isNull("id_20") ? 0 : cur.getInt("id_20"));
                cv.put("id_30", cur.isNull("id_30") ? 0 : cur.getInt("id_30"));
                cv.put("id_31", cur.isNull("id_31") ? 0 : cur.getInt("id_31"));
                cv.put("id_32", cur.isNull("id_32") ? 0 : cur.getInt("id_32"));
                cv.put("id_40", cur.isNull("id_40") ? 0 : cur.getInt("id_40"));
                cv.put("id_50", cur.isNull("id_50") ? 0 : cur.getInt("id_50"));
                cv.put("id_60", cur.isNull("id_60") ? 0 : cur.getInt("id_60"));
                cv.put("id_100", cur.isNull("id_100") ? 0 : cur.getInt("id_100"));
                cv.put("ver", cur.isNull("ver") ? 0 : cur.getInt("ver"));
                // Exactly one local row with this id leads to an update. Any other count, such as
                // 0 for a new record, inserts the row with the id added to cv.
                cur_check = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});
                if (cur_check.moveToFirst()) {
                    if (cur_check.getInt(cur_check.getColumnIndexOrThrow("cnt")) == 1) {
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        Log.v(g.LOG_TAG(), "upd reg_industry_full " + cur.getString("id"));
                    } else {
                        cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins reg_industry_full" + cur.getString("id"));
                    }
                }
                cur_check.close();
                // A null section_id or ver is pushed as 0, as the puts above store it.
                uslh.pushItem(cur.isNull("section_id") ? 0 : cur.getInt("section_id"), cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // Comes after pushItem, so the last row's version is included before applyVersions
                // runs.
                if (i == data.length() - 1) {
                    uslh.applyVersions(mContext);
                }
            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
                if (cur_check != null) cur_check.close();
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

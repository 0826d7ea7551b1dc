/*
 * Upserts a batch of delivery records from a JSON array into the local reg_industry table by
 * server id and updates the smartSync progress fields. Each row's staff ids, stage dates, material
 * and status are copied with null defaults. Its section and version are then pushed to an
 * UpdaterVersionsListHelper, whose applyVersions runs once after the last row. A JSONException
 * closes the cursor and the database and returns false, and rows already written stay.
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

public class IndustryUpdater {

    static String TBL = "reg_industry";

    Globals g = Globals.getInstance();

    Context mContext;

    JSONArray data;

    int section_id; // id раздела

    public IndustryUpdater(Context context, JSONArray data, int section_id) {
        super();
        this.mContext = context;
        this.data = data;
        Log.v(g.LOG_TAG(), String.valueOf(section_id) + " " + data.toString());
        this.section_id = section_id;
    }

    /**
     * For an empty array the loop never runs, applyVersions is not called, and the result is true.
     */
    public boolean update() {

        g.smartSync.status = "доставка";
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
                // dt is read without a null check, so a row lacking that key throws and ends the
                // batch. The other columns fall back to 0 or an empty string.
                cv.put("dt", cur.getString("dt"));
                cv.put("typ", cur.isNull("typ") ? 0 : cur.getInt("typ"));
                cv.put("construction_id", cur.isNull("construction_id") ? 0 : cur.getInt("construction_id"));
                cv.put("korpus_id", cur.isNull("korpus_id") ? 0 : cur.getInt("korpus_id"));
                cv.put("section_id", cur.isNull("section_id") ? 0 : cur.getInt("section_id"));
                cv.put("prorab_id", cur.isNull("prorab_id") ? 0 : cur.getInt("prorab_id"));
                cv.put("personal_30_id", cur.isNull("personal_30_id") ? 0 : cur.getInt("personal_30_id"));
                cv.put("personal_40_id", cur.isNull("personal_40_id") ? 0 : cur.getInt("personal_40_id"));
                cv.put("prorab_50_id", cur.isNull("prorab_50_id") ? 0 : cur.getInt("prorab_50_id"));
                // Null stage dates and a null description are stored as empty strings, while null
                // ids and status become 0.
                cv.put("dt_30", cur.isNull("dt_30") ? "" : cur.getString("dt_30"));
                cv.put("dt_40", cur.isNull("dt_40") ? "" : cur.getString("dt_40"));
                cv.put("dt_50", cur.isNull("dt_50") ? "" : cur.getString("dt_50"));
                cv.put("description", cur.isNull("description") ? "" : cur.getString("description"));
                cv.put("material_id", cur.isNull("material_id") ? 0 : cur.getInt("material_id"));
                cv.put("status", cur.isNull("status") ? 0 : cur.getInt("status"));
                cv.put("ver", cur.isNull("ver") ? 0 : cur.getInt("ver"));
                // Exactly one matching id updates that row. Any other count inserts, and id is
                // added to cv only then. For example, id 42 absent locally gives count 0 and a new
                // row 42.
                cur_check = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});
                if (cur_check.moveToFirst()) {
                    if (cur_check.getInt(cur_check.getColumnIndexOrThrow("cnt")) == 1) {
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        Log.v(g.LOG_TAG(), "upd reg_industry " + cur.getString("id"));
                    } else {
                        cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins reg_industry" + cur.getString("id"));
                    }
                }
                cur_check.close();
                // A null section_id or ver is pushed as 0, as the puts above store it.
                uslh.pushItem(cur.isNull("section_id") ? 0 : cur.getInt("section_id"), cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // Runs after the final pushItem, so every row's version reaches applyVersions
                // together.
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

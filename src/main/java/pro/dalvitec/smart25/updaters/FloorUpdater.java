/*
 * Upserts a batch of floor records from a JSON array into the local spr_floor table, matching rows
 * by server id, and updates the smartSync progress fields. After each row, its section and version
 * go to an UpdaterVersionsListHelper, and applyVersions is called once after the last row. A
 * JSONException closes the open cursor and the database and returns false, and rows already
 * written are kept.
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

public class FloorUpdater {

    static String TBL = "spr_floor";
    Globals g = Globals.getInstance();

    Context mContext;

    JSONArray data;

    int section_id; // id раздела

    public FloorUpdater(Context context, JSONArray data, int section_id) {
        super();
        this.mContext = context;
        this.data = data;
        Log.v(g.LOG_TAG(), String.valueOf(section_id) + " " + data.toString());
        this.section_id = section_id;
    }

    /**
     * An empty array returns true without writing any row or calling applyVersions.
     */
    public boolean update() {

        g.smartSync.status = "этажи";
        g.smartSync.taskCount = data.length();
        g.smartSync.taskNumber = 0;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        JSONObject cur;
        ContentValues cv;

        // Declared outside the loop so the catch block can close the cursor opened most recently.
        Cursor cur_check = null;

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i = 0; i < data.length(); i++) {
            try {
                g.smartSync.taskNumber++;
                cur = data.getJSONObject(i);
                cv = new ContentValues();
                // Null or absent fields fall back to 0, with area becoming 0.0 as a double. dt has
                // no fallback, so a missing dt aborts the batch.
                cv.put("dt", cur.getString("dt"));
                cv.put("construction_id", cur.isNull("construction_id") ? 0 : cur.getInt("construction_id"));
                cv.put("korpus_id", cur.isNull("korpus_id") ? 0 : cur.getInt("korpus_id"));
                cv.put("section_id", cur.isNull("section_id") ? 0 : cur.getInt("section_id"));
                cv.put("number", cur.isNull("number") ? 0 : cur.getInt("number"));
                cv.put("is_commerce", cur.isNull("is_commerce") ? 0 : cur.getInt("is_commerce"));
                cv.put("status", cur.isNull("status") ? 0 : cur.getInt("status"));
                cv.put("area", cur.isNull("area") ? 0 : cur.getDouble("area"));
                cv.put("ver", cur.isNull("ver") ? 0 : cur.getInt("ver"));
                // Exactly one existing row with this id means an update, and any other count means
                // an insert. For example, id 42 absent locally gives count 0 and a new row with id
                // 42, and the next sync of id 42 updates it.
                cur_check = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});
                if (cur_check.moveToFirst()) {
                    if (cur_check.getInt(cur_check.getColumnIndexOrThrow("cnt")) == 1) {
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        Log.v(g.LOG_TAG(), "upd floor " + cur.getString("ver"));
                    } else {
                        cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins floor " + cur.getString("ver"));
                    }
                }
                cur_check.close();
                // A null section_id or ver is pushed as 0, as the puts above store it.
                uslh.pushItem(cur.isNull("section_id") ? 0 : cur.getInt("section_id"), cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // Versions are applied only after the final row, so an earlier failure leaves them
                // unapplied.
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

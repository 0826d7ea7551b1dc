/*
 * Writes a batch of defect-act records from a JSON array into the local def_akt table, one row at
 * a time, and reports progress through the shared smartSync fields. A row owned by the current
 * account is first matched against a record created on this device that has no server id yet. Any
 * other row is upserted by its server id. Each processed row's section and version are handed to
 * an UpdaterVersionsListHelper, whose applyVersions runs once after the last row. A JSONException
 * stops the batch and returns false, and rows already written stay in place.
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

public class DefAktUpdater {

    static String TBL = "def_akt";
    Globals g = Globals.getInstance();

    Context mContext;

    JSONArray data;

    int section_id; // id раздела

    public DefAktUpdater(Context context, JSONArray data, int section_id) {
        super();
        this.mContext = context;
        this.data = data;
        Log.v(g.LOG_TAG(), String.valueOf(section_id) + " " + data.toString());
        this.section_id = section_id;
    }

    /**
     * Opens the database writable once for the whole batch and closes it on each of its three
     * return paths. An empty array returns true without calling applyVersions.
     */
    public boolean update() {

        g.smartSync.status = "дефектные акты";
        g.smartSync.taskCount = data.length();
        // taskNumber is incremented before each row, so it reads 1 on the first row and equals
        // taskCount on the last.
        g.smartSync.taskNumber = 0;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        JSONObject cur;
        ContentValues cv;

        boolean is_author;
        String query;
        Cursor cur_check;

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i = 0; i < data.length(); i++) {
            try {
                g.smartSync.taskNumber++;
                cur = data.getJSONObject(i);
                cv = new ContentValues();
                cv.put("dt", cur.getString("dt"));
                // isNull is also true for an absent key, so a missing or null id is stored as 0,
                // not SQL NULL. dt has no such guard, and a missing dt throws.
                cv.put("construction_id", cur.isNull("construction_id") ? 0 : cur.getLong("construction_id"));
                cv.put("contract_id", cur.isNull("contract_id") ? 0 : cur.getLong("contract_id"));
                cv.put("korpus_id", cur.isNull("korpus_id") ? 0 : cur.getLong("korpus_id"));
                cv.put("section_id", cur.isNull("section_id") ? 0 : cur.getLong("section_id"));
                cv.put("floor_id", cur.isNull("floor_id") ? 0 : cur.getLong("floor_id"));
                cv.put("kv_id", cur.isNull("kv_id") ? 0 : cur.getLong("kv_id"));
                cv.put("room_id", cur.isNull("room_id") ? 0 : cur.getLong("room_id"));
                cv.put("personal_id", cur.isNull("personal_id") ? 0 : cur.getLong("personal_id"));
                cv.put("description", cur.isNull("description") ? "" : cur.getString("description"));
                // Unlike description, dt_back and f_name keep SQL NULL, because the ternary yields
                // a null String.
                cv.put("dt_back", cur.isNull("dt_back") ? null : cur.getString("dt_back"));
                cv.put("f_name", cur.isNull("f_name") ? null : cur.getString("f_name"));
                cv.put("status", cur.isNull("status") ? 0 : cur.getInt("status"));
                cv.put("media_status", cur.isNull("media_status") ? 0 : cur.getInt("media_status"));
                cv.put("ver", cur.isNull("ver") ? 0 : cur.getInt("ver"));

                is_author = false;
                // the current user's own record without a server id is matched by its local _id
                if ((cur.isNull("personal_id") ? 0 : cur.getLong("personal_id")) == g.acc.id) {
                    Cursor cursor = null;
                    try {
                        Log.v(g.LOG_TAG(), "is_author");
                        // The match needs the same local _id, owner and dt, and an id still NULL.
                        // For example, incoming _id 15 with id 120 finds local row 15 with a NULL
                        // id, gets count 1, and that row takes id 120 and the new values.
                        query = "SELECT COUNT(_id) AS cnt FROM " + TBL + " WHERE _id = ? AND personal_id = ? AND dt = ? AND id IS NULL";
                        cursor = db.rawQuery(query, new String[]{cur.getString("_id"), String.valueOf(g.acc.id), cur.getString("dt")});
                        if (cursor.moveToFirst()) {
                            Log.v(g.LOG_TAG(), "move_to_first");
                            if (cursor.getInt(cursor.getColumnIndexOrThrow("cnt")) == 1) {
                                Log.v(g.LOG_TAG(), "cnt = 1");
                                cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));
                                // Updating by _id lets the local record adopt its server id.
                                // is_author then skips the id-based upsert below, so no second
                                // copy is inserted.
                                db.update(TBL, cv, "_id = ?", new String[]{cur.getString("_id")});
                                Log.v(g.LOG_TAG(), "upd _def_akt " + cur.getString("ver"));
                                is_author = true;
                            } else {
                                Log.v(g.LOG_TAG(), "cnt = 0");
                            }
                        }
                        cursor.close();
                    } catch (JSONException e) {
                        Log.v(g.LOG_TAG(), e.getMessage());
                        e.printStackTrace();
                        if (cursor != null) cursor.close();
                        db.close();
                        dbHelper.close();
                        return false;
                    }
                }

                if (!is_author) {
                    // Exactly one row with this server id is updated. Any other count inserts a
                    // new row, and the id is added to cv only then, since the update already
                    // selects by it.
                    cur_check = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});
                    if (cur_check.moveToFirst()) {
                        if (cur_check.getInt(cur_check.getColumnIndexOrThrow("cnt")) == 1) {
                            db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                            Log.v(g.LOG_TAG(), "upd def_akt " + cur.getString("ver"));
                        } else {
                            cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));
                            db.insert(TBL, null, cv);
                            Log.v(g.LOG_TAG(), "ins def_akt " + cur.getString("ver"));
                        }
                    }
                    cur_check.close();
                }
                // This pushes each row's own section_id. A null section_id or ver is pushed as 0,
                // as the puts above store it.
                uslh.pushItem(cur.isNull("section_id") ? 0 : cur.getInt("section_id"), cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // Reached only after the last row is pushed, so a failure on an earlier row
                // returns before any versions are applied.
                if (i == data.length() - 1) {
                    uslh.applyVersions(mContext);
                }
            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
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

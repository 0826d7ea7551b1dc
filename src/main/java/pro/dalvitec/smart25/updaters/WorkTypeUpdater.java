/*
 * Writes work-type rows from a JSON array into spr_work_type, inserting or updating each one by id
 * and reporting progress through the shared g.smartSync fields. Each row's ver is pushed to an
 * UpdaterVersionsListHelper under section -1, and after the last row the highest value is stored
 * in the versions table. On the first malformed row the method returns false: earlier rows stay
 * written, and no version is recorded unless the failing row was the last. An empty array writes
 * nothing and returns true.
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

public class WorkTypeUpdater {
    Context mContext;
    JSONArray data;
    int section_id;
    Globals g = Globals.getInstance();
    static String TBL = "spr_work_type";

    public WorkTypeUpdater(Context mContext, JSONArray data, int section_id) {
        this.mContext = mContext;
        this.data = data;
        this.section_id = section_id;
    }

    public boolean update() {
        g.smartSync.status = "виды работ";
        g.smartSync.taskCount = data.length();
        g.smartSync.taskNumber = 0;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i=0; i<data.length(); i++) {

            try {
                g.smartSync.taskNumber ++;
                JSONObject cur = data.getJSONObject(i);
                // id is left out here and added only for inserts, so an update never changes the
                // key.
                ContentValues cv = new ContentValues();
                cv.put("dt", cur.getString("dt"));
                cv.put("caption", cur.isNull("caption") ? "" : cur.getString("caption"));
                cv.put("ed", cur.isNull("ed") ? 0 : cur.getInt("ed"));
                cv.put("ver", cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // A count of 1 means the id exists and the row is updated; any other count,
                // including 0, leads to an insert.
                Cursor check = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{
                    cur.getString("id")
                });

                if (check.moveToFirst()) {
                    if (check.getInt(check.getColumnIndexOrThrow("cnt")) == 1) {
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});

                        Log.v(g.LOG_TAG(), "upd " + TBL + " " + cur.getString("ver"));
                    } else {
                        cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));

                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins " + TBL + " " + cur.getString("ver"));
                    }
                }
                check.close();

                uslh.pushItem(-1, cur.isNull("ver") ? 0 : cur.getInt("ver"));
                // applyVersions runs on the last index, once the maximum over all rows is known.
                if (i == data.length()-1) {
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

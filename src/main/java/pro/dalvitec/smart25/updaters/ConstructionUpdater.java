/*
 * Writes a JSON array of construction-site records into spr_construction, keyed by id. update()
 * opens a writable database through DbHelper and, for each element in order, builds the column
 * values, counts rows with that id, then updates or inserts. Each record's ver is pushed into an
 * UpdaterVersionsListHelper, applied once after the last element. g.smartSync reports the status
 * and counters. A JSONException closes the database and returns false.
 */
package pro.dalvitec.smart25.updaters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class ConstructionUpdater {

    Globals g = Globals.getInstance();
    String TBL = "spr_construction";
    Context mContext;
    JSONArray data;
    int section_id;

    public ConstructionUpdater(Context ctx, JSONArray data, int section_id) {
        this.mContext = ctx;
        this.data = data;
        this.section_id = section_id;
    }

    // Only simulates progress, one second per record, without touching the database
    public boolean update_() {
        g.smartSync.status = "площадки";
        g.smartSync.taskCount = this.data.length();
        g.smartSync.taskNumber = 0;
        // taskNumber is left at 0 while this loop sleeps about one second per element.
        for (int i = 0; i < this.data.length(); i++) {
            SystemClock.sleep(1000);
        }
        return true;
    }


    public boolean update() {
        g.smartSync.status = "площадки";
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
                // A null or absent caption becomes an empty string and a null status becomes 0.
                cv.put("caption", (cur.isNull("caption") ? "" : cur.getString("caption")));
                cv.put("status", (cur.isNull("status") ? 0 : cur.getInt("status")));
                // The 0 is promoted to a double by the ternary, so a null area is stored as 0.0.
                cv.put("area", (cur.isNull("area") ? 0 : cur.getDouble("area")));
                cv.put("ver", (cur.isNull("ver") ? 0 : cur.getInt("ver")));

                // getString throws JSONException when id is absent, which ends the run with false.
                Cursor check = db.rawQuery("SELECT COUNT(id) AS cnt FROM spr_construction WHERE id = ?", new String[]{cur.getString("id")});
                if (check.moveToFirst()) {
                    // Only a count of exactly 1 takes the update path; any other count inserts.
                    if (check.getInt(check.getColumnIndexOrThrow("cnt")) == 1) {
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        // getString("ver") throws JSONException when ver is absent, even though cv
                        // already fell back to 0, so such a record ends the run with false. The
                        // same holds for the insert log below.
                        Log.v(g.LOG_TAG(), "upd construction " + cur.getString("ver"));
                    } else {
                        // id enters cv only on insert, with 0 for a null id.
                        cv.put("id", (cur.isNull("id") ? 0 : cur.getInt("id")));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins construction " + cur.getString("ver"));
                    }
                }
                check.close();
                // versions are collected per record and applied after the last one
                uslh.pushItem(-1, (cur.isNull("ver") ? 0 : cur.getInt("ver")));
                // Reached only at the final index, so neither an empty array nor a run that fails
                // early calls applyVersions.
                if (i == this.data.length() - 1) uslh.applyVersions(this.mContext);
            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
                // Rows committed for earlier elements are not rolled back; no transaction is
                // opened.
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

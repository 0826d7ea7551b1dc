/*
 * Writes a JSON array of records into the local ads_full table, matching each record by the pair
 * personal_id and ads_id rather than by id. update() opens a writable database through DbHelper
 * and walks the array in order. For each record it counts existing rows for the pair, then updates
 * or inserts, and pushes the record's ver into an UpdaterVersionsListHelper that is applied once
 * after the final record. Progress is published through g.smartSync status, taskCount and
 * taskNumber. The first JSONException closes the database and returns false.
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

public class AdsFullUpdater {

    Globals g = Globals.getInstance();
    String TBL = "ads_full";
    Context mContext;
    JSONArray data;
    int section_id;

    public AdsFullUpdater(Context ctx, JSONArray data, int section_id) {
        this.mContext = ctx;
        this.data = data;
        this.section_id = section_id;
    }

    // Only simulates progress, one second per record, without touching the database
    public boolean update_() {
        g.smartSync.status = "объявления - отметки";
        g.smartSync.taskCount = this.data.length();
        g.smartSync.taskNumber = 0;
        // taskNumber is never advanced here, so it stays 0; with 30 records the calling thread
        // blocks for about 30 seconds.
        for (int i = 0; i < this.data.length(); i++) {
            SystemClock.sleep(1000);
        }
        return true;
    }


    public boolean update() {
        g.smartSync.status = "объявления - отметки";
        g.smartSync.taskCount = this.data.length();
        g.smartSync.taskNumber = 0;
        DbHelper dbHelper = new DbHelper(this.mContext);
        // db actually receives the database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i = 0; i < this.data.length(); i++) {
            try {
                // Incremented before parsing, so a record that fails still counts: for 3 records
                // it reads 1, 2, 3.
                g.smartSync.taskNumber++;
                JSONObject cur = this.data.getJSONObject(i);
                ContentValues cv = new ContentValues();
                // id, dt and ver go into cv on both paths, so an update also rewrites id. getLong
                // and getString throw JSONException when the key is absent, which ends the whole
                // run with false.
                cv.put("id", cur.getLong("id"));
                cv.put("dt", cur.getString("dt"));
                // isNull is true for an absent key as well as for a JSON null, so both cases store
                // 0.
                cv.put("ver", (cur.isNull("ver") ? 0 : cur.getInt("ver")));

                Cursor check = db.rawQuery(
                        "SELECT COUNT(*) AS cnt " +
                                "FROM ads_full " +
                                "WHERE personal_id = ? " +
                                "AND ads_id = ?",
                        new String[]{cur.getString("personal_id"), cur.getString("ads_id")});
                if (check.moveToFirst()) {
                    // Any count of one or more updates every row with that pair; a count of 0
                    // falls through to insert.
                    if (check.getInt(check.getColumnIndexOrThrow("cnt")) >= 1) {
                        db.update(TBL, cv, "personal_id = ? AND ads_id = ?",
                                new String[]{cur.getString("personal_id"), cur.getString("ads_id")});
                        Log.v(g.LOG_TAG(), "upd ads_full " + cur.optString("ver"));
                    } else {
                        // The pair columns are added to cv only on the insert path, and a null
                        // personal_id or ads_id is stored as 0 there.
                        cv.put("personal_id", (cur.isNull("personal_id") ? 0 : cur.getInt("personal_id")));
                        cv.put("ads_id", (cur.isNull("ads_id") ? 0 : cur.getInt("ads_id")));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins ads_full " + cur.optString("ver"));
                    }
                }
                check.close();
                // versions are collected per record and applied after the last one
                uslh.pushItem(-1, cur.optInt("ver"));
                // Runs only when i reaches the last index, so an empty array never calls it and a
                // failure on an earlier record returns before it. optInt yields 0 for a missing or
                // null ver, matching the 0 written to cv.
                if (i == this.data.length() - 1) uslh.applyVersions(this.mContext);
            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
                // No transaction is opened, so each insert or update has already been committed on
                // its own and earlier records stay written after this return.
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

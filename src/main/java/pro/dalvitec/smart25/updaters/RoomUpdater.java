/*
 * Loads a JSON array of room records into spr_room, updating the row whose id matches or inserting
 * a new one. update() resets the shared sync progress fields and opens a writable database. For
 * each element it builds the column values, counts existing rows with the same id to pick update
 * or insert, writes the row, and pushes the record's section_id and ver to an
 * UpdaterVersionsListHelper. applyVersions is called once, after the last element. The first
 * JSONException closes the database and returns false; otherwise the method returns true.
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

public class RoomUpdater {

    static String TBL = "spr_room";
    Globals g = Globals.getInstance();
    Context mContext;
    JSONArray data;
    int section_id;

    public RoomUpdater(Context context, JSONArray data, int section_id) {
        this.mContext = context;
        this.data = data;
        // Logs section_id and the full incoming array at verbose level.
        Log.v(g.LOG_TAG(), String.valueOf(section_id) + " " + data.toString());
        this.section_id = section_id;
    }


    public boolean update(){
        g.smartSync.status = "помещения";
        g.smartSync.taskCount = data.length();
        g.smartSync.taskNumber = 0;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);
        for(int i=0;i<data.length();i++){
            try {
                g.smartSync.taskNumber++;
                JSONObject cur = data.getJSONObject(i);

                ContentValues cv = new ContentValues();
                // dt is the only field read without an isNull guard, so a record without it throws
                // and ends the run. Every other column here is an int that becomes 0 when missing
                // or null, including typ and the counters from lights to transition.
                cv.put("dt", cur.getString("dt"));
                cv.put("construction_id", cur.isNull("construction_id") ? 0 : cur.getInt("construction_id"));
                cv.put("korpus_id", cur.isNull("korpus_id") ? 0 : cur.getInt("korpus_id"));
                cv.put("section_id", cur.isNull("section_id") ? 0 : cur.getInt("section_id"));
                cv.put("floor_id", cur.isNull("floor_id") ? 0 : cur.getInt("floor_id"));
                cv.put("kv_id", cur.isNull("kv_id") ? 0 : cur.getInt("kv_id"));
                cv.put("typ", cur.isNull("typ") ? 0 : cur.getInt("typ"));
                cv.put("number", cur.isNull("number") ? 0 : cur.getInt("number"));
                cv.put("status", cur.isNull("status") ? 0 : cur.getInt("status"));
                cv.put("lights", cur.isNull("lights") ? 0 : cur.getInt("lights"));
                cv.put("sensors", cur.isNull("sensors") ? 0 : cur.getInt("sensors"));
                cv.put("tubes", cur.isNull("tubes") ? 0 : cur.getInt("tubes"));
                cv.put("fan", cur.isNull("fan") ? 0 : cur.getInt("fan"));
                cv.put("fan_l", cur.isNull("fan_l") ? 0 : cur.getInt("fan_l"));
                cv.put("transition", cur.isNull("transition") ? 0 : cur.getInt("transition"));
                cv.put("ver", cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // COUNT gives a single row. A count of exactly 1 updates the row in place, without
                // touching id; any other count inserts a row with id added.
                Cursor c = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});

                if(c.moveToFirst()){
                    if(c.getInt(c.getColumnIndexOrThrow("cnt")) == 1){
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        // Both logs print the record's id, not ver.
                        Log.v(g.LOG_TAG(), "upd room " + cur.getString("id"));
                    }else{
                        cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins room" + cur.getString("id"));
                    }
                }

                c.close();

                // Keyed by the record's section_id field. A null section_id or ver is pushed as 0,
                // as it is stored above.
                uslh.pushItem(cur.isNull("section_id") ? 0 : cur.getInt("section_id"), cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // Checked on each pass, but true only on the final index; with an empty array the
                // loop never runs and nothing is applied.
                if(i == (data.length() - 1)) uslh.applyVersions(mContext);

            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
                // Earlier rows remain, since the loop has no transaction, and applyVersions is
                // skipped for the whole run.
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

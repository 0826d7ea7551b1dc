/*
 * Copies a JSON array of room journal records into the jrn_room_work_type table, updating the row
 * with a matching id or inserting a new one. update() first resets the shared sync progress fields
 * and opens a writable database. For each element it builds the column values, counts the rows
 * that already have that id, writes the row, and pushes the record's section_id and ver to an
 * UpdaterVersionsListHelper. applyVersions is called once, after the last element. The method
 * returns false at the first JSONException and true otherwise, including for an empty array, where
 * applyVersions is never called.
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

public class JrnRoomWorkTypeUpdater {
    static String TBL = "jrn_room_work_type";
    Globals g = Globals.getInstance();

    JSONArray data;
    int section_id;
    Context mContext;

    public JrnRoomWorkTypeUpdater(Context context, JSONArray data, int section_id) {
        this.mContext = context;
        this.data = data;
        this.section_id = section_id;
    }



    public boolean update(){
        g.smartSync.status = "журнал помещений";
        // taskCount is the array length, and taskNumber is bumped before each element is parsed,
        // so an element that fails still counts; with an empty array both stay 0.
        g.smartSync.taskCount = data.length();
        g.smartSync.taskNumber = 0;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);
        for(int i=0;i<data.length();i++){
            Cursor c = null;
            try {
                g.smartSync.taskNumber++;
                JSONObject cur = data.getJSONObject(i);

                ContentValues cv = new ContentValues();
                // dt is required: getString throws JSONException for a missing key, which ends the
                // run. The id fields below use isNull, which is true for a missing key as well as
                // for JSON null, so either case stores 0.
                cv.put("dt", cur.getString("dt"));
                cv.put("construction_id", cur.isNull("construction_id") ? 0 : cur.getInt("construction_id"));
                cv.put("korpus_id", cur.isNull("korpus_id") ? 0 : cur.getInt("korpus_id"));
                cv.put("section_id", cur.isNull("section_id") ? 0 : cur.getInt("section_id"));
                cv.put("floor_id", cur.isNull("floor_id") ? 0 : cur.getInt("floor_id"));
                cv.put("kv_id", cur.isNull("kv_id") ? 0 : cur.getInt("kv_id"));
                cv.put("room_id", cur.isNull("room_id") ? 0 : cur.getInt("room_id"));
                cv.put("contract_id", cur.isNull("contract_id") ? 0 : cur.getInt("contract_id"));
                cv.put("akt_id", cur.isNull("akt_id") ? 0 : cur.getInt("akt_id"));
                cv.put("work_type_id", cur.isNull("work_type_id") ? 0 : cur.getInt("work_type_id"));
                // dt_open is required like dt, while dt_close keeps a null: a record with
                // "dt_close": null stores SQL NULL, not 0 or an empty string.
                cv.put("dt_open", cur.getString("dt_open"));
                cv.put("dt_close", cur.isNull("dt_close") ? null : cur.getString("dt_close"));
                cv.put("ver", cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // COUNT always yields one row. A count of exactly 1 selects the update; a count of
                // 0, or any other count, takes the insert, and only the insert adds id to the
                // values.
                c = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});

                if(c.moveToFirst()){
                    if(c.getInt(c.getColumnIndexOrThrow("cnt")) == 1){
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        // The log reads ver with getString, so a record with no ver key throws
                        // here after its row is already written, and update() returns false.
                        Log.v(g.LOG_TAG(), "upd " + TBL + " " + cur.getString("ver"));
                    }else{
                        cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins " + TBL + " " + cur.getString("ver"));
                    }
                }

                c.close();

                // Versions are keyed by the record's own section_id, not the constructor argument.
                // A null section_id or ver is pushed as 0, as it is stored above.
                uslh.pushItem(cur.isNull("section_id") ? 0 : cur.getInt("section_id"), cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // Only reached on the last element; a run that fails earlier returns before this
                // and never calls applyVersions.
                if(i == (data.length() - 1)) uslh.applyVersions(mContext);
            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
                // No transaction wraps the loop, so rows written before the failing element stay
                // in the table.
                if (c != null) c.close();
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

/*
 * Loads a JSON array of personal records into spr_personal, updating the row with a matching id or
 * inserting a new one. update() resets the shared sync progress fields and opens a writable
 * database. For each element it builds the column values, counts existing rows with that id,
 * writes the row and keeps the write's result. Only when the write succeeds does it push the
 * record's ver under the key -1 to an UpdaterVersionsListHelper. The versions are applied after
 * the last element. Either a JSONException or a failed write closes the database and returns
 * false.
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

public class PersonalUpdater {
    static String TBL = "spr_personal";
    Globals g = Globals.getInstance();

    JSONArray data;
    int section_id;
    Context mContext;

    public PersonalUpdater(Context context, JSONArray data, int section_id) {
        this.mContext = context;
        this.data = data;
        // Logs section_id and the whole incoming array at verbose level before storing them.
        Log.v(g.LOG_TAG(), String.valueOf(section_id) + " " + data.toString());
        this.section_id = section_id;
    }

    public boolean update(){
        g.smartSync.status = "персонал";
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
                cv.put("dt", cur.getString("dt"));
                cv.put("status", cur.isNull("status") ? 0 : cur.getInt("status"));
                cv.put("group_id", cur.isNull("group_id") ? 0 : cur.getInt("group_id"));
                // rate is read as a double. The text fields from soname to ava default to an empty
                // string rather than NULL, while status, group_id and self_employed default to 0.
                cv.put("rate", cur.isNull("rate") ? 0 : cur.getDouble("rate"));
                cv.put("soname", cur.isNull("soname") ? "" : cur.getString("soname"));
                cv.put("names", cur.isNull("names") ? "" : cur.getString("names"));
                cv.put("otch", cur.isNull("otch") ? "" : cur.getString("otch"));
                cv.put("dt_birth", cur.isNull("dt_birth") ? "" : cur.getString("dt_birth"));
                cv.put("email", cur.isNull("email") ? "" : cur.getString("email"));
                cv.put("self_employed", cur.isNull("self_employed") ? 0 : cur.getInt("self_employed"));
                cv.put("dogovor_number", cur.isNull("dogovor_number") ? "" : cur.getString("dogovor_number"));
                cv.put("ava", cur.isNull("ava") ? "" : cur.getString("ava"));
                cv.put("ver", cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // res stays -1 unless a write runs. db.update returns the number of changed rows,
                // which is 0 or more, and db.insert returns the new row id, or -1 on failure.
                long res = -1;

                Cursor c = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});

                if(c.moveToFirst()){
                    if(c.getInt(c.getColumnIndexOrThrow("cnt")) == 1){
                        res = db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        Log.v(g.LOG_TAG(), "upd " + TBL + " " + cur.getString("ver"));
                    }else{
                        cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));
                        res = db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins " + TBL + " " + cur.getString("ver"));
                    }
                }

                c.close();

                // Only an insert returning -1 stops the run. An update that changes 0 rows leaves
                // res at 0 and passes. For example, an insert that returns row id 7 goes on to
                // pushItem, while an insert that returns -1 closes the database and returns false.
                if(res != -1) {
                    uslh.pushItem(-1, cur.isNull("ver") ? 0 : cur.getInt("ver"));
                    if(i == (data.length() - 1)) uslh.applyVersions(mContext);
                }else{
                    // Returning here skips applyVersions, even for records pushed earlier in this
                    // run. Their rows stay written, since there is no transaction.
                    db.close();
                    dbHelper.close();
                    return false;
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

/*
 * Loads a JSON array of kv records into spr_kv, updating the row whose id matches or inserting a
 * new one. update() resets the shared sync progress fields and opens a writable database. For each
 * element it builds the column values, counts existing rows with the same id, writes the row, and
 * pushes the record's section_id and ver to an UpdaterVersionsListHelper. applyVersions is called
 * after the last element. The first JSONException closes the database and returns false; otherwise
 * the method returns true, including for an empty array.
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

public class KvUpdater {
    static String TBL = "spr_kv";
    Globals g = Globals.getInstance();

    JSONArray data;
    int section_id;
    Context mContext;

    public KvUpdater(Context context, JSONArray data, int section_id) {
        this.mContext = context;
        this.data = data;
        this.section_id = section_id;
    }


    public boolean update() {
        g.smartSync.status = "квартиры";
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

                // dt must be present, since getString throws for a missing key. The remaining ids,
                // number and status are ints, and area is a double; each is 0 when missing or
                // null.
                cv.put("dt", cur.getString("dt"));
                cv.put("construction_id", cur.isNull("construction_id") ? 0 : cur.getInt("construction_id"));
                cv.put("korpus_id", cur.isNull("korpus_id") ? 0 : cur.getInt("korpus_id"));
                cv.put("section_id", cur.isNull("section_id") ? 0 : cur.getInt("section_id"));
                cv.put("floor_id", cur.isNull("floor_id") ? 0 : cur.getInt("floor_id"));
                cv.put("number", cur.isNull("number") ? 0 : cur.getInt("number"));
                cv.put("status", cur.isNull("status") ? 0 : cur.getInt("status"));
                cv.put("area", cur.isNull("area") ? 0 : cur.getDouble("area"));
                cv.put("ver", cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // Exactly 1 matching row selects the update; a count of 0 or more than 1 inserts a
                // new row with the record's id added.
                Cursor c = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});

                if(c.moveToFirst()){
                    if(c.getInt(c.getColumnIndexOrThrow("cnt")) == 1){
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        // These logs print id, read with getString; that read already succeeded in
                        // the query above, so it cannot throw here.
                        Log.v(g.LOG_TAG(), "upd kv " + cur.getString("id"));
                    }else{
                        cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins kv " + cur.getString("id"));
                    }
                }

                c.close();

                // Pushed under the record's own section_id, with a null section_id or ver taken as
                // 0 as it is stored above.
                uslh.pushItem(cur.isNull("section_id") ? 0 : cur.getInt("section_id"), cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // applyVersions runs only when the final element gets this far; an earlier
                // JSONException returns before it.
                if(i == (data.length() - 1)) uslh.applyVersions(mContext);

            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
                // Rows already written stay in the table, because each update or insert runs
                // outside any transaction.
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

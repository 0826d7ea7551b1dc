/*
 * Loads a JSON array of section records into spr_section, updating the row with a matching id or
 * inserting a new one. update() resets the shared sync progress fields and opens a writable
 * database. For each element it builds the column values, counts existing rows with that id,
 * writes the row, and pushes the record's own id and ver to an UpdaterVersionsListHelper.
 * applyVersions is called after the last element. The first JSONException closes the database and
 * returns false; otherwise the method returns true.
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

public class SectionUpdater {

    static String TBL = "spr_section";
    Globals g = Globals.getInstance();
    Context mContext;
    JSONArray data;
    int section_id;

    public SectionUpdater(Context context, JSONArray data, int section_id) {
        this.mContext = context;
        this.data = data;
        // Logs section_id and the whole incoming array at verbose level.
        Log.v(g.LOG_TAG(), String.valueOf(section_id) + " " + data.toString());
        this.section_id = section_id;
    }


    public boolean update(){
        g.smartSync.status = "секции";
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
                cv.put("construction_id", cur.isNull("construction_id") ? 0 : cur.getInt("construction_id"));
                cv.put("korpus_id", cur.isNull("korpus_id") ? 0 : cur.getInt("korpus_id"));
                cv.put("number", cur.isNull("number") ? 0 : cur.getInt("number"));
                cv.put("status", cur.isNull("status") ? 0 : cur.getInt("status"));
                // area is read as a double, and number and status as ints, each defaulting to 0
                // when missing or null.
                cv.put("area", cur.isNull("area") ? 0 : cur.getDouble("area"));
                cv.put("ver", cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // A count of 1 updates the existing row; a count of 0, or any other count, inserts
                // a row carrying the record's id.
                Cursor c = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});

                if(c.moveToFirst()){
                    if(c.getInt(c.getColumnIndexOrThrow("cnt")) == 1){
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        Log.v(g.LOG_TAG(), "upd section " + cur.getString("ver"));
                    }else{
                        cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins section " + cur.getString("ver"));
                    }
                }

                c.close();

                // The key is the record's own id, read with getInt and no isNull guard, unlike the
                // other fields. A null id therefore throws here at the latest, after its row is
                // written, and the run returns false.
                uslh.pushItem(cur.getInt("id"), cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // applyVersions is reached only after the last element succeeds.
                if(i == (data.length() - 1)) uslh.applyVersions(mContext);

            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
                // Rows written before the failure stay, since no transaction wraps the loop.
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

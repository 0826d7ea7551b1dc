/*
 * Loads a JSON array of korpus records into spr_korpus, updating the row with a matching id or
 * inserting a new one. update() resets the shared sync progress fields and opens a writable
 * database. For each element it builds the column values, uses a COUNT query to choose between
 * update and insert, writes the row, and pushes its ver under the key -1 to an
 * UpdaterVersionsListHelper. The versions are applied after the last element. The first
 * JSONException closes the cursor and the database and returns false; otherwise the method returns
 * true.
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

public class KorpusUpdater {
    static String TBL = "spr_korpus";
    Globals g = Globals.getInstance();

    JSONArray data;
    int section_id;
    Context mContext;

    public KorpusUpdater(Context context, JSONArray data, int section_id) {
        this.mContext = context;
        this.data = data;
        this.section_id = section_id;
    }


    public boolean update() {
        g.smartSync.status = "корпуса";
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

                cv.put("dt", cur.getString("dt"));
                // A missing or null caption becomes an empty string, and area becomes 0, read as a
                // double. dt has no such default and must be present.
                cv.put("caption", cur.isNull("caption") ? "" : cur.getString("caption"));
                cv.put("construction_id", cur.isNull("construction_id") ? 0 : cur.getInt("construction_id"));
                cv.put("status", cur.isNull("status") ? 0 : cur.getInt("status"));
                cv.put("area", cur.isNull("area") ? 0 : cur.getDouble("area"));
                cv.put("ver", cur.isNull("ver") ? 0 : cur.getInt("ver"));

                // The aggregate returns one row, so moveToFirst succeeds. A count of 1 means
                // update; any other count means an insert that carries the record's id.
                c = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});

                if(c.moveToFirst()){
                    if(c.getInt(c.getColumnIndexOrThrow("cnt")) == 1){
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        Log.v(g.LOG_TAG(), "upd korpus " + cur.getString("ver"));
                    }else{
                        cv.put("id", cur.isNull("id") ? 0 : cur.getInt("id"));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins korpus " + cur.getString("ver"));
                    }
                }

                c.close();

                // Every record pushes the same key -1, so all korpus versions share one key; a
                // null or missing ver is pushed as 0, matching the stored value.
                uslh.pushItem(-1, cur.isNull("ver") ? 0 : cur.getInt("ver"));

                if(i == (data.length() - 1)) uslh.applyVersions(mContext);

            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
                // c is declared outside the try so this handler can close it. Rows written before
                // the failure stay, since no transaction wraps the loop.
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

/*
 * Copies contract records from a JSON array into the local SQLite table spr_contract, with one row
 * per array element keyed by the element's id. update() opens a writable database and builds the
 * column values, using 0 or an empty string for fields that are absent or null. It then updates
 * the row when the id already exists and inserts it otherwise. Progress goes to the shared Globals
 * sync fields, and the versions of stored rows are collected in an UpdaterVersionsListHelper that
 * is applied after the last element. A JSON error ends the run with false.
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

public class ContractUpdater {
    Context mContext;
    JSONArray data;
    int section_id;
    static String TBL = "spr_contract";

    /**
     * Shared singleton whose smartSync fields receive the progress of update().
     */
    Globals g = Globals.getInstance();

    public ContractUpdater(Context context, JSONArray json, int section_id)
    {
        this.mContext = context;
        this.data = json;
        this.section_id = section_id;
    }

    public boolean update (){
        // taskCount is the array length, and taskNumber is raised before each element is parsed.
        // With 3 elements it reads 1, 2 and 3 as the loop advances, even when an element later
        // fails.
        g.smartSync.status = "договоры";
        g.smartSync.taskCount = data.length();
        g.smartSync.taskNumber = 0;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i=0;i<data.length();i++)
        {
            Cursor c = null;
            try {
                g.smartSync.taskNumber++;
                JSONObject o = data.getJSONObject(i);

                ContentValues val = new ContentValues();

                // dt has no default, so if the key is missing getString throws JSONException and
                // the whole update stops with false.
                val.put("dt"               ,o.getString("dt"));
                // isNull is true both for a missing key and for a JSON null, so either one stores
                // 0. A present value that is not numeric makes getInt throw, and the method
                // returns false.
                val.put("author_id"        ,o.isNull("author_id") ? 0 : o.getInt("author_id"));
                val.put("customer_id"      ,o.isNull("customer_id") ? 0 : o.getInt("customer_id"));
                val.put("customer_caption" ,o.isNull("customer_caption") ? "" : o.getString("customer_caption"));
                val.put("area"             ,o.isNull("area") ? 0 : o.getDouble("area"));
                val.put("status"           ,o.isNull("status") ? 0 : o.getInt("status"));
                val.put("caption"          ,o.isNull("caption") ? "" : o.getString("caption"));
                val.put("dt_doc"           ,o.isNull("dt_doc") ? "" : o.getString("dt_doc"));
                val.put("dt_start"         ,o.isNull("dt_start") ? "" : o.getString("dt_start"));
                val.put("dt_end"           ,o.isNull("dt_end") ? "" : o.getString("dt_end"));
                val.put("section_floor_info", o.isNull("section_floor_info") ? "" : o.getString("section_floor_info"));
                val.put("hold_percent"     ,o.isNull("hold_percent") ? 0 : o.getInt("hold_percent"));
                // number_1s is not read from the JSON; every row written here gets -1, on insert
                // and on update alike.
                val.put("number_1s"        ,-1);
                val.put("no_limit"         ,o.isNull("no_limit") ? 0 : o.getInt("no_limit"));
                val.put("lat"              ,o.isNull("lat") ? 0 : o.getDouble("lat"));
                val.put("lon"              ,o.isNull("lon") ? 0 : o.getDouble("lon"));
                val.put("ver"              ,o.isNull("ver") ? 0 : o.getInt("ver"));

                // update the row if it already exists, otherwise insert it
                String sql = "SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?";
                // The id is bound as a string, and getString also returns the text of a numeric
                // JSON value, so 42 becomes "42". A missing id throws and ends the run.
                c = db.rawQuery(sql, new String[] {o.getString("id")});
                if (c.moveToFirst()) {
                    // A count of 1 means the row exists, so only its columns are overwritten and
                    // its id stays as it is. A count of 0 falls to the insert branch, which is the
                    // only place id is added to the values.
                    if (c.getInt(c.getColumnIndexOrThrow("cnt")) == 1) {
                        db.update(TBL, val," id = ? ", new String[] {o.getString("id")});
                        Log.v(g.LOG_TAG(),"upd " + TBL + " " + o.getString("ver"));
                    }
                    else {
                        val.put("id",o.isNull("id") ? 0 : o.getInt("id"));
                        db.insert(TBL,null, val);
                        Log.v(g.LOG_TAG(),"ins " + TBL + " " + o.getString("ver"));
                    }
                }
                c.close();

                // A null ver is pushed as 0, as it is stored above.
                uslh.pushItem(-1, o.isNull("ver") ? 0 : o.getInt("ver"));
                // applyVersions runs only once the last element has been stored, so an empty array
                // or a failure earlier in the loop leaves the collected versions unapplied.
                if (i == data.length()-1) {
                    uslh.applyVersions(mContext);
                }

            }catch (JSONException e)
            {
                Log.v(g.LOG_TAG(),e.getMessage());
                e.printStackTrace();

                // Rows written before the failing element stay in the table. The cursor, database
                // and helper are closed before false is returned.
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

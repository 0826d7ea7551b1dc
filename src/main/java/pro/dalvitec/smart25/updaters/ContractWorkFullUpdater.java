/*
 * Writes work-document records from a JSON array into reg_contract_work_full, updating the row
 * whose id already exists and inserting it otherwise. Numeric fields that are missing or null
 * become 0, while dt and id are required, so the absence of either ends the run with false. Each
 * stored row passes its section_id and version to an UpdaterVersionsListHelper, which is applied
 * after the last element, and progress goes to the shared Globals sync fields. The result of each
 * write is checked, and a failed write also stops the loop with false.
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

public class ContractWorkFullUpdater {
    Context mContext;
    JSONArray data;
    int section_id;
    static String TBL = "reg_contract_work_full";

    Globals g = Globals.getInstance();

    public ContractWorkFullUpdater(Context context, JSONArray json, int section_id)
    {
        this.mContext = context;
        this.data = json;

        // Logs the constructor's section_id together with the whole incoming array, so this log
        // line grows with the payload.
        Log.v(g.LOG_TAG(),String.valueOf(section_id) + " " + json.toString());

        this.section_id = section_id;
    }

    public boolean update (){
        g.smartSync.status = "работы (документы)";
        g.smartSync.taskCount = data.length();
        // Reset on every call, so a second run restarts the counter from 1.
        g.smartSync.taskNumber = 0;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i=0;i<data.length();i++)
        {
            try {
                g.smartSync.taskNumber++;
                JSONObject o = data.getJSONObject(i);

                ContentValues val = new ContentValues();

                val.put("dt"                ,o.getString("dt"));
                val.put("contract_work_id"  ,o.isNull("contract_work_id") ? 0 : o.getInt("contract_work_id"));
                val.put("construction_id"   ,o.isNull("construction_id") ? 0 : o.getInt("construction_id"));
                val.put("korpus_id"         ,o.isNull("korpus_id") ? 0 : o.getInt("korpus_id"));
                // section_id here comes from each JSON element, not from the section_id passed to
                // the constructor.
                val.put("section_id"        ,o.isNull("section_id") ? 0 : o.getInt("section_id"));
                val.put("floor_id"          ,o.isNull("floor_id") ? 0 : o.getInt("floor_id"));
                val.put("kv_id"             ,o.isNull("kv_id") ? 0 : o.getInt("kv_id"));
                val.put("room_id"           ,o.isNull("room_id") ? 0 : o.getInt("room_id"));
                val.put("personal_id"       ,o.isNull("personal_id") ? 0 : o.getInt("personal_id"));
                val.put("full_cost"         ,o.isNull("full_cost") ? 0 : o.getDouble("full_cost"));
                val.put("cur_cost"          ,o.isNull("cur_cost") ? 0 : o.getDouble("cur_cost"));
                val.put("ver"               ,o.isNull("ver") ? 0 : o.getInt("ver"));

                // Starts at -1, so a write that never runs because the count cursor has no first
                // row is handled like a failed insert.
                long res = -1;

                // update the row if it already exists, otherwise insert it
                String sql = "SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?";
                Cursor c = db.rawQuery(sql, new String[] {o.getString("id")});
                if (c.moveToFirst()) {
                    if (c.getInt(c.getColumnIndexOrThrow("cnt")) == 1) {
                        // update returns the number of changed rows, 0 or more, so this branch
                        // never yields -1. Only a failed insert or a skipped write reaches the
                        // else below.
                        res = db.update(TBL, val," id = ? ", new String[] {o.getString("id")});
                        Log.v(g.LOG_TAG(),"upd " + TBL + " " + o.getString("ver"));
                    }
                    else {
                        val.put("id",o.isNull("id") ? 0 : o.getInt("id"));
                        res = db.insert(TBL,null, val);
                        Log.v(g.LOG_TAG(),"ins " + TBL + " " + o.getString("ver"));
                    }
                }
                c.close();

                // On success the loop goes on. On -1 the database is closed and false is returned,
                // and the rows already written stay in place.
                if (res != -1){
                    // section_id and ver take the same 0 default as the stored values.
                    uslh.pushItem(o.isNull("section_id") ? 0 : o.getInt("section_id"), o.isNull("ver") ? 0 : o.getInt("ver"));
                    // The helper is applied only after the last element succeeds, so an empty
                    // array or an early return applies nothing.
                    if (i == data.length()-1) {
                        uslh.applyVersions(mContext);
                    }
                }
                else {
                    db.close();
                    dbHelper.close();
                    return false;
                }

            }catch (JSONException e)
            {
                Log.v(g.LOG_TAG(),e.getMessage());
                e.printStackTrace();

                // A JSON error on any element, including a missing dt or id, closes the database
                // and returns false.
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

/*
 * Stores work records from a JSON array into reg_contract_work, with one row per element keyed by
 * its id: an existing id is updated and a new one is inserted. The values cover location ids, the
 * work type, quantities, hour settings, status, several dates and further id references, and each
 * one defaults to 0 or an empty string when absent or null. Every successful write pushes the
 * row's section_id and version to an UpdaterVersionsListHelper, which is applied after the last
 * element. A JSON error or a failed write ends the run with false, and progress is reported
 * through the shared Globals sync fields.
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

public class ContractWorkUpdater {
    Context mContext;
    JSONArray data;
    int section_id;
    static String TBL = "reg_contract_work";

    Globals g = Globals.getInstance();

    public ContractWorkUpdater(Context context, JSONArray json, int section_id)
    {
        this.mContext = context;
        this.data = json;

        // Logs the section_id and the entire array, so the size of this line follows the payload.
        Log.v(g.LOG_TAG(),String.valueOf(section_id) + " " + json.toString());

        this.section_id = section_id;
    }

    public boolean update (){
        g.smartSync.status = "работы";
        g.smartSync.taskCount = data.length();
        // Reset on every call; it then counts the elements started, including one that fails.
        g.smartSync.taskNumber = 0;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i=0;i<data.length();i++)
        {
            // Kept outside the try so that the catch block can close a cursor opened before a JSON
            // error.
            Cursor c = null;
            try {
                g.smartSync.taskNumber++;
                JSONObject o = data.getJSONObject(i);

                ContentValues val = new ContentValues();

                // dt is the only column without a default; a missing key throws here and the run
                // returns false.
                val.put("dt"                ,o.getString("dt"));
                val.put("contract_id"       ,o.isNull("contract_id") ? 0 : o.getInt("contract_id"));
                val.put("construction_id"   ,o.isNull("construction_id") ? 0 : o.getInt("construction_id"));
                val.put("korpus_id"         ,o.isNull("korpus_id") ? 0 : o.getInt("korpus_id"));
                // Taken from the element, not from the constructor argument. The same value with
                // the same 0 default is pushed to the version helper below.
                val.put("section_id"        ,o.isNull("section_id") ? 0 : o.getInt("section_id"));
                val.put("floor_id"          ,o.isNull("floor_id") ? 0 : o.getInt("floor_id"));
                val.put("kv_id"             ,o.isNull("kv_id") ? 0 : o.getInt("kv_id"));
                val.put("room_id"           ,o.isNull("room_id") ? 0 : o.getInt("room_id"));
                val.put("work_type_id"      ,o.isNull("work_type_id") ? 0 : o.getInt("work_type_id"));
                val.put("contract_work_type_id"     ,o.isNull("contract_work_type_id") ? 0 : o.getInt("contract_work_type_id"));
                // area, perimeter, piece and kfc keep fractional values because they are read with
                // getDouble.
                val.put("area"              ,o.isNull("area") ? 0 : o.getDouble("area"));
                val.put("perimeter"         ,o.isNull("perimeter") ? 0 : o.getDouble("perimeter"));
                val.put("piece"             ,o.isNull("piece") ? 0 : o.getDouble("piece"));
                val.put("kfc"               ,o.isNull("kfc") ? 0 : o.getDouble("kfc"));
                // full_price is read with getInt, so a fractional JSON number such as 12.5 is
                // stored as 12. The same applies to contract_work_type_hh.
                val.put("full_price"        ,o.isNull("full_price") ? 0 : o.getInt("full_price"));
                val.put("hh"                ,o.isNull("hh") ? 0 : o.getDouble("hh"));
                val.put("hh_calc_type"      ,o.isNull("hh_calc_type") ? 0 : o.getInt("hh_calc_type"));
                val.put("contract_work_type_hh"     ,o.isNull("contract_work_type_hh") ? 0 : o.getInt("contract_work_type_hh"));
                val.put("status"            ,o.isNull("status") ? 0 : o.getInt("status"));
                val.put("open_akt_id"            ,o.isNull("open_akt_id") ? 0 : o.getInt("open_akt_id"));
                // The date fields are copied as text without parsing, and a null or absent date is
                // stored as an empty string rather than SQL NULL.
                val.put("dt_open"           ,o.isNull("dt_open") ? "" : o.getString("dt_open"));
                val.put("dt_take"           ,o.isNull("dt_take") ? "" : o.getString("dt_take"));
                val.put("dt_start"          ,o.isNull("dt_start") ? "" : o.getString("dt_start"));
                val.put("dt_complete"       ,o.isNull("dt_complete") ? "" : o.getString("dt_complete"));
                val.put("dt_confirm"        ,o.isNull("dt_confirm") ? "" : o.getString("dt_confirm"));
                val.put("dt_akt"            ,o.isNull("dt_akt") ? "" : o.getString("dt_akt"));
                val.put("akt_id"            ,o.isNull("akt_id") ? 0 : o.getInt("akt_id"));
                val.put("rp_id"             ,o.isNull("rp_id") ? 0 : o.getInt("rp_id"));
                val.put("nu_id"             ,o.isNull("nu_id") ? 0 : o.getInt("nu_id"));
                val.put("prorab_id"         ,o.isNull("prorab_id") ? 0 : o.getInt("prorab_id"));
                val.put("brigadir_id"         ,o.isNull("brigadir_id") ? 0 : o.getInt("brigadir_id"));
                val.put("ver"               ,o.isNull("ver") ? 0 : o.getInt("ver"));

                // Stays -1 when the count cursor has no first row, so a skipped write leads to the
                // false branch below.
                long res = -1;

                // update the row if it already exists, otherwise insert it
                String sql = "SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?";
                // A missing id makes getString throw. A numeric id is bound in its text form.
                c = db.rawQuery(sql, new String[] {o.getString("id")});
                if (c.moveToFirst()) {
                    // A count of 1 updates the existing row and leaves its id unchanged; any other
                    // count takes the insert branch, which adds id from the element.
                    if (c.getInt(c.getColumnIndexOrThrow("cnt")) == 1) {
                        // update returns the number of affected rows, 0 or more, so this branch
                        // never yields -1.
                        res = db.update(TBL, val," id = ? ", new String[] {o.getString("id")});
                        Log.v(g.LOG_TAG(),"upd " + TBL + " " + o.getString("ver"));
                    }
                    else {
                        val.put("id",o.isNull("id") ? 0 : o.getInt("id"));
                        // insert returns the new row id, or -1 when it fails, and the check below
                        // turns -1 into a false result.
                        res = db.insert(TBL,null, val);
                        Log.v(g.LOG_TAG(),"ins " + TBL + " " + o.getString("ver"));
                    }
                }
                c.close();

                // Rows written before a failed element are kept; the loop stops at the first -1.
                if (res != -1){
                    // section_id and ver take the same 0 default as the stored values.
                    uslh.pushItem(o.isNull("section_id") ? 0 : o.getInt("section_id"), o.isNull("ver") ? 0 : o.getInt("ver"));
                    // Applied only after the last element is written, so an empty array or an
                    // earlier return applies nothing.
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

                // The cursor may still be null if the error came before the query, hence the
                // check.
                if (c != null) c.close();
                db.close();
                dbHelper.close();
                return false;
            }
        }
        // Reached after every element was written, or straight away for an empty array, in which
        // case no versions are applied.
        db.close();
        dbHelper.close();
        return true;
    }

}

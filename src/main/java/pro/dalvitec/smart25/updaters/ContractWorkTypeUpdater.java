/*
 * Loads contract work-type records from a JSON array into spr_contract_work_type, with one
 * update-or-insert per element keyed by id. Prices and hours are stored as doubles and the other
 * fields as ints, with 0 for fields that are absent or null. dt and id have no default, so a
 * missing one ends the run with false. Versions are collected in an UpdaterVersionsListHelper and
 * applied after the last element, and progress is written to the shared Globals sync fields.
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

public class ContractWorkTypeUpdater {
    Context mContext;
    JSONArray data;
    int section_id;
    static String TBL = "spr_contract_work_type";

    Globals g = Globals.getInstance();

    public ContractWorkTypeUpdater(Context context, JSONArray json, int section_id) {
        this.mContext = context;
        this.data = json;
        this.section_id = section_id;
    }

    /**
     * Returns true once every element has been written, or at once for an empty array, and false
     * on the first JSON error.
     */
    public boolean update() {
        g.smartSync.status = "виды работ договоров";
        g.smartSync.taskCount = data.length();
        // Reset on every call; it is then raised once per element, before that element is parsed.
        g.smartSync.taskNumber = 0;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i=0;i<data.length();i++)
        {
            // Declared outside the try so that the catch block can close a cursor opened before
            // the error.
            Cursor c = null;
            try {
                g.smartSync.taskNumber++;
                JSONObject o = data.getJSONObject(i);

                ContentValues val = new ContentValues();

                // A missing dt throws JSONException here before any write for this element takes
                // place.
                val.put("dt"                ,o.getString("dt"));
                val.put("pos"               ,o.isNull("pos") ? 0 : o.getInt("pos"));
                val.put("contract_id"       ,o.isNull("contract_id") ? 0 : o.getInt("contract_id"));
                val.put("work_type_id"      ,o.isNull("work_type_id") ? 0 : o.getInt("work_type_id"));
                val.put("hh"                ,o.isNull("hh") ? 0 : o.getDouble("hh"));
                val.put("price_nu"          ,o.isNull("price_nu") ? 0 : o.getDouble("price_nu"));
                val.put("price"             ,o.isNull("price") ? 0 : o.getDouble("price"));
                val.put("is_locked"         ,o.isNull("is_locked") ? 0 : o.getInt("is_locked"));
                val.put("ver"               ,o.isNull("ver") ? 0 : o.getInt("ver"));

                // update the row if it already exists, otherwise insert it
                String sql = "SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?";
                c = db.rawQuery(sql, new String[] {o.getString("id")});
                if (c.moveToFirst()) {
                    // Only a count of exactly 1 leads to an update, and that update leaves id
                    // unchanged. The insert branch is the only one that adds id from the element.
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

                // -1 is passed where the work updaters pass the row's section_id; a null ver
                // is pushed as 0, as it is stored above.
                uslh.pushItem(-1, o.isNull("ver") ? 0 : o.getInt("ver"));
                // Applied only after the last element has been stored, so nothing is applied for
                // an empty array or after an early return.
                if (i == data.length()-1) {
                    uslh.applyVersions(mContext);
                }

            }catch (JSONException e)
            {
                Log.v(g.LOG_TAG(),e.getMessage());
                e.printStackTrace();

                // Rows written before the failing element remain. The cursor is closed only if it
                // was opened, then the database and helper are closed.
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

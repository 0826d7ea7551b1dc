/*
 * Writes a JSON array of contract personnel assignments into spr_contract_section_personal, keyed
 * by id. update() opens a writable database through DbHelper and, for each element in order,
 * builds the column values, counts rows with that id, then updates or inserts. Each record's ver
 * is pushed into an UpdaterVersionsListHelper, applied once after the last element. g.smartSync
 * tracks progress. A JSONException closes the database and returns false.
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

public class ContractSectionPersonalUpdater {

    Globals g = Globals.getInstance();
    Context mContext;
    static String TBL = "spr_contract_section_personal";
    JSONArray data;
    int section_id;

    public ContractSectionPersonalUpdater(Context ctx, JSONArray data, int section_id) {
        this.mContext = ctx;
        this.data = data;
        this.section_id = section_id;
    }

    public boolean update() {
        g.smartSync.status = "персонал по договорам";
        g.smartSync.taskCount = this.data.length();
        g.smartSync.taskNumber = 0;
        DbHelper dbHelper = new DbHelper(this.mContext);
        // db actually receives the database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i = 0; i < this.data.length(); i++) {
            try {
                g.smartSync.taskNumber++;
                JSONObject cur = this.data.getJSONObject(i);
                ContentValues cv = new ContentValues();
                // dt has no null fallback: getString throws JSONException when dt is absent,
                // ending the run with false.
                cv.put("dt", (cur.getString("dt")));
                // type, the link ids, group_id and ver are each stored as 0 when null or absent.
                cv.put("type", (cur.isNull("type") ? 0 : cur.getInt("type")));
                cv.put("contract_id", (cur.isNull("contract_id") ? 0 : cur.getInt("contract_id")));
                cv.put("section_id", (cur.isNull("section_id") ? 0 : cur.getInt("section_id")));
                cv.put("rp_id", (cur.isNull("rp_id") ? 0 : cur.getInt("rp_id")));
                cv.put("nu_id", (cur.isNull("nu_id") ? 0 : cur.getInt("nu_id")));
                cv.put("prorab_id", (cur.isNull("prorab_id") ? 0 : cur.getInt("prorab_id")));
                cv.put("group_id", (cur.isNull("group_id") ? 0 : cur.getInt("group_id")));
                cv.put("ver", (cur.isNull("ver") ? 0 : cur.getInt("ver")));


                // TBL is concatenated into the SQL text; the id is bound as a string and must be
                // present.
                Cursor check = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});
                if (check.moveToFirst()) {
                    // Only a count of exactly 1 updates; id is not in cv on this path.
                    if (check.getInt(check.getColumnIndexOrThrow("cnt")) == 1) {
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        // getString("ver") throws when ver is absent, even though cv used 0, so
                        // that record aborts the run.
                        Log.v(g.LOG_TAG(), "upd " + TBL + " " + cur.getString("ver"));
                    } else {
                        // A null id is stored as 0 when inserting.
                        cv.put("id", (cur.isNull("id") ? 0 : cur.getInt("id")));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins " + TBL + " " + cur.getString("ver"));
                    }
                }
                check.close();

                // versions are collected per record and applied after the last one
                uslh.pushItem(-1, cur.isNull("ver") ? 0 : cur.getInt("ver"));
                // Runs only at the last index, so an empty array or an earlier failure never calls
                // applyVersions. Versions are pushed with the key -1 rather than a section.
                if (i == this.data.length() - 1) uslh.applyVersions(this.mContext);
            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
                // Rows committed for earlier elements remain, since no transaction is opened.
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

/*
 * Writes a JSON array of contract-to-floor links into spr_contract_section_floor, keyed by id. The
 * constructor logs the section id and the raw array. update() opens a writable database and, per
 * element in order, counts rows with that id, then updates or inserts. Each record's section_id
 * and ver are pushed into an UpdaterVersionsListHelper that is applied after the last element. The
 * first JSONException closes the database and returns false.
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

public class ContractSectionFloorUpdater {

    Globals g = Globals.getInstance();
    Context mContext;
    static String TBL = "spr_contract_section_floor";
    JSONArray data;
    int section_id;

    public ContractSectionFloorUpdater(Context ctx, JSONArray data, int section_id) {
        this.mContext = ctx;
        this.data = data;
        // The whole array is serialised into one log line, so its size grows with the batch.
        Log.v(g.LOG_TAG(), String.valueOf(section_id) + ' ' + data.toString());
        this.section_id = section_id;
    }

    public boolean update() {
        g.smartSync.status = "объекты по договору";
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
                // No dt is read in this updater. Each of the four link columns is stored as 0 when
                // null or absent.
                cv.put("contract_id", (cur.isNull("contract_id") ? 0 : cur.getInt("contract_id")));
                cv.put("korpus_id", (cur.isNull("korpus_id") ? 0 : cur.getInt("korpus_id")));
                cv.put("section_id", (cur.isNull("section_id") ? 0 : cur.getInt("section_id")));
                cv.put("floor_id", (cur.isNull("floor_id") ? 0 : cur.getInt("floor_id")));

                cv.put("ver", (cur.isNull("ver") ? 0 : cur.getInt("ver")));

                // TBL is concatenated into the SQL while the id is bound as a string; an absent id
                // throws JSONException.
                Cursor check = db.rawQuery("SELECT COUNT(id) AS cnt FROM " + TBL + " WHERE id = ?", new String[]{cur.getString("id")});
                if (check.moveToFirst()) {
                    // Only a count of exactly 1 updates, and the id stays out of cv on that path.
                    if (check.getInt(check.getColumnIndexOrThrow("cnt")) == 1) {
                        db.update(TBL, cv, "id = ? ", new String[]{cur.getString("id")});
                        // getString("ver") throws when ver is absent, although cv fell back to 0,
                        // so that record ends the run with false.
                        Log.v(g.LOG_TAG(), "upd " + TBL + " " + cur.getString("ver"));
                    } else {
                        // On insert a null id is stored as 0.
                        cv.put("id", (cur.isNull("id") ? 0 : cur.getInt("id")));
                        db.insert(TBL, null, cv);
                        Log.v(g.LOG_TAG(), "ins " + TBL + " " + cur.getString("ver"));
                    }
                }
                check.close();
                // versions are collected per section and applied after the last record
                uslh.pushItem((cur.isNull("section_id") ? 0 : cur.getInt("section_id")), (cur.isNull("ver") ? 0 : cur.getInt("ver")));
                // The key pushed with each ver is the record's own section_id (0 when null), not
                // the constructor's field. applyVersions runs only at the final index, so an empty
                // array never reaches it.
                if (i == this.data.length() - 1) uslh.applyVersions(this.mContext);
            } catch (JSONException e) {
                Log.v(g.LOG_TAG(), e.getMessage());
                e.printStackTrace();
                // No transaction is opened, so rows written before this element stay committed.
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

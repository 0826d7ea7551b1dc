/*
 * Applies a batch of deletion orders, each naming a local table and a target id, and reports
 * progress through smartSync. Orders whose table is not in the local schema are skipped. Each
 * delete that is carried out pushes its version to an UpdaterVersionsListHelper, which is applied
 * once after the last order.
 */
package pro.dalvitec.smart25.updaters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class DeleteTaskUpdater {

    static String TBL = "delete_task";
    Globals g = Globals.getInstance();

    Context mContext;

    JSONArray data;

    int section_id; // id раздела

    public DeleteTaskUpdater(Context context, JSONArray data, int section_id) {
        super();
        this.mContext = context;
        this.data = data;
        Log.v(g.LOG_TAG(), String.valueOf(section_id) + " " + data.toString());
        this.section_id = section_id;
    }

    /**
     * Looks the name up in sqlite_master through its own readable connection, which is opened and
     * closed on every call. True means a table with exactly that name exists.
     */
    private boolean tableExists(String tbl_name) {

        boolean res = false;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur_check = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tbl_name});
        if (cur_check != null) {
            if (cur_check.getCount() > 0) {
                res = true;
            }
            cur_check.close();
        }
        db.close();
        dbHelper.close();
        return res;
    }

    public boolean update() {

        g.smartSync.status = "служебные";
        g.smartSync.taskCount = data.length();
        g.smartSync.taskNumber = 0;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        JSONObject cur;

        String tbl_name;

        long delete_cnt;

        UpdaterVersionsListHelper uslh = new UpdaterVersionsListHelper(TBL);

        for (int i = 0; i < data.length(); i++) {
            try {
                g.smartSync.taskNumber++;
                cur = data.getJSONObject(i);
                tbl_name = cur.getString("tbl");
                if (tableExists(tbl_name)) {
                    // target_id is read as a long and bound as a string against the id column. A
                    // missing target_id or ver throws JSONException and fails the batch.
                    delete_cnt = db.delete(tbl_name, "id = ?", new String[]{String.valueOf(cur.getLong("target_id"))});
                    // delete returns the number of rows removed. A target that is already gone
                    // gives 0, is still treated as done, and its version is pushed.
                    if (delete_cnt != -1) {
                        Log.v(g.LOG_TAG(), "delete from " + tbl_name + " (id = " + cur.getLong("target_id") + ")");
                        // The version is pushed with -1 in the section position, not a value taken
                        // from the row.
                        uslh.pushItem( -1, cur.getInt("ver"));
                    } else {
                        return false;
                    }
                }

                // This sits outside the table check, so the batch's versions are applied
                // even when the last item names a missing table.
                if (i == data.length() - 1) {
                    uslh.applyVersions(mContext);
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

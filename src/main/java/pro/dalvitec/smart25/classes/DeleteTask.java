/*
 * On a background thread, deletes local section, floor, apartment, room, ceiling and contract-work
 * rows whose section is not in the given JSON array of ids. It then notifies the registered
 * callback on the UI thread. The callback must be registered before execute, because onPostExecute
 * calls it without a check.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import pro.dalvitec.smart25.data.DbHelper;

public class DeleteTask extends AsyncTask<String, String, String> {

    public interface DeleteTaskCallback{
        public void deleteTaskCallBackReturn(boolean result);
    }

    Globals g = Globals.getInstance();

    Context mContext;

    public DeleteTaskCallback deleteTaskCallback;

    JSONArray cs;

    public DeleteTask(Context context, JSONArray c) {
        mContext = context;
        cs = c;
    }

    @Override
    protected String doInBackground(String... strings) {
        Log.v(g.LOG_TAG(),"delete_task");

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String in_txt = "";
        // Builds a comma-separated id list, so [3, 7] gives "3,7". Entries that are not ints are
        // logged and skipped.
        for(int i = 0; i < cs.length(); i++) {
            try {
                in_txt += (in_txt.isEmpty() ? "" : ",") + String.valueOf(cs.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.v(g.LOG_TAG(), in_txt);

        db.execSQL("DELETE FROM spr_section WHERE NOT id IN (" + in_txt + ")");
        db.execSQL("DELETE FROM spr_floor WHERE NOT section_id IN (" + in_txt + ")");
        db.execSQL("DELETE FROM spr_kv WHERE NOT section_id IN (" + in_txt + ")");
        db.execSQL("DELETE FROM spr_room WHERE NOT section_id IN (" + in_txt + ")");
        db.execSQL("DELETE FROM spr_ceiling WHERE NOT section_id IN (" + in_txt + ")");

        // The full and video child rows are deleted for each affected contract work before the
        // parent rows go. Once the parents are deleted, their ids could no longer be selected.
        Cursor c = db.rawQuery("SELECT id FROM reg_contract_work WHERE NOT section_id IN (" + in_txt + ")", null);
        while(c.moveToNext()) {
            db.execSQL("DELETE FROM reg_contract_work_full WHERE contract_work_id = " + c.getString(c.getColumnIndexOrThrow("id")));
            db.execSQL("DELETE FROM reg_contract_work_video WHERE contract_work_id = " + c.getString(c.getColumnIndexOrThrow("id")));
        }
        c.close();
        db.execSQL("DELETE FROM reg_contract_work WHERE NOT section_id IN (" + in_txt + ")");

        // -1 is added only for the versions table, so rows with section_id -1 survive. For [3, 7]
        // the list becomes "3,7,-1", and for an empty array it is just "-1".
        in_txt += (in_txt.isEmpty() ? "" : ",") + "-1";
        db.execSQL("DELETE FROM versions WHERE NOT section_id IN (" + in_txt + ")");

        db.close();
        dbHelper.close();
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // Always reports true, because doInBackground returns no status.
        deleteTaskCallback.deleteTaskCallBackReturn(true);
        super.onPostExecute(s);
    }

    public void registerDeleteTaskCallBack(DeleteTask.DeleteTaskCallback callback){
        this.deleteTaskCallback = callback;
    }
}

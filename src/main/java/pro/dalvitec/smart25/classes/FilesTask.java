/*
 * Collects up to ten local video files that are waiting to be uploaded, starts one Api upload for
 * each, and reports a single pass or fail result through FilesTaskCallback once every upload has
 * answered. doInBackground reads reg_contract_work_video first, then def_akt, and prunes rows
 * whose file no longer exists. It then hands each item to its own Api task, with this object as
 * the receiver. Each reply that reaches checkEnd removes one entry from items, and is_error
 * gathers failures. The final callback fires when items becomes empty.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.data.DbHelper;

public class FilesTask extends AsyncTask<String, String, String> implements Api.ApiCallback{

    /**
     * Cap on the files one run collects across both tables. Each loop stops as soon as items
     * reaches it, so the cap is shared, not per table. The field is static and non-final, so one
     * value holds for every instance.
     */
    static int MAX_TASK_SIZE = 10;

    /**
     * One file queued for upload. typ picks the Api action, where doInBackground uses 2 for
     * reg_contract_work_video and 3 for def_akt. target_id is read from contract_work_id for typ 2
     * and from id for typ 3.
     */
    private class TaskItem {
        int typ;
        String path;
        long _id;
        String f_name;
        long target_id;

        public TaskItem(int typ, String path, long _id, String f_name, long target_id) {
            this.typ = typ;
            this.path = path;
            this._id = _id;
            this.f_name = f_name;
            this.target_id = target_id;
        }
    }

    Context mContext;
    Globals g = Globals.getInstance();

    /**
     * Filled by doInBackground and shrunk by one entry per reply in checkEnd, so its size is also
     * the number of replies still outstanding.
     */
    List<TaskItem> items;
    int task_count = 0;
    /**
     * Reset to false before any upload starts. It is set by any failed or unparseable reply and
     * never cleared afterwards, so a single failure makes the whole batch report false.
     */
    boolean is_error;

    public FilesTask(Context c) {
        mContext = c;
        items = new ArrayList<>();
    }

    @Override
    protected String doInBackground(String... strings) {

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (items.size() < MAX_TASK_SIZE) {
            Cursor c_video = db.rawQuery("SELECT * FROM reg_contract_work_video", null);
            while (c_video.moveToNext()) {
                // The path is the app-specific external Movies directory plus the row's f_name.
                File f = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString() + "/" + c_video.getString(c_video.getColumnIndexOrThrow("f_name")));
                Log.v(g.LOG_TAG(), f.getAbsolutePath());
                if (f.exists()) {
                    items.add(new TaskItem(2, f.getAbsolutePath(), c_video.getLong(c_video.getColumnIndexOrThrow("_id")), c_video.getString(c_video.getColumnIndexOrThrow("f_name")), c_video.getLong(c_video.getColumnIndexOrThrow("contract_work_id"))));
                } else {
                    // The row is dropped so the next run does not look for the file again, and the
                    // loop moves on to the next row.
                    db.execSQL("DELETE FROM reg_contract_work_video WHERE _id = ?", new String[]{c_video.getString(c_video.getColumnIndexOrThrow("_id"))});
                }
                // Checked after each row. For example, if the first ten video rows all have files,
                // the loop stops at ten, the def_akt block is skipped, and the remaining rows wait
                // for a later run.
                if (items.size() >= MAX_TASK_SIZE) break;
            }
            c_video.close();
        }

        if (items.size() < MAX_TASK_SIZE) {
            Cursor c_def_akt = db.rawQuery("SELECT * FROM def_akt WHERE media_status = 10 AND ver > 0", null);
            while (c_def_akt.moveToNext()) {
                File f = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString() + "/" + c_def_akt.getString(c_def_akt.getColumnIndexOrThrow("f_name")));
                Log.v(g.LOG_TAG(), f.getAbsolutePath());
                if (f.exists()) {
                    items.add(new TaskItem(3, f.getAbsolutePath(), c_def_akt.getLong(c_def_akt.getColumnIndexOrThrow("_id")), c_def_akt.getString(c_def_akt.getColumnIndexOrThrow("f_name")), c_def_akt.getLong(c_def_akt.getColumnIndexOrThrow("id"))));
                } else {
                    // A missing video file moves its row to media_status 20 instead of deleting
                    // it, so the query above skips it next time. The row is matched by id, not
                    // _id.
                    db.execSQL("UPDATE def_akt SET media_status = 20 WHERE id = ?", new String[]{c_def_akt.getString(c_def_akt.getColumnIndexOrThrow("id"))});
                }
                if (items.size() >= MAX_TASK_SIZE) break;
            }
            c_def_akt.close();
        }

        // The database is closed before any upload starts. Replies open their own connection.
        db.close();
        dbHelper.close();

        Log.v(g.LOG_TAG(), " отправка - " + String.valueOf(items.size()));
        // When nothing is found, the callback fires at once with true, from inside doInBackground,
        // so it must already be registered.
        if (items.size() == 0) {      //если нечего нет то отдаем возврат
            filesTaskCallback.filesTaskCallBackReturn(true);
        } else {
            task_count = items.size();
            is_error = false;
            for (int i = 0; i < items.size(); i++) {
                String action = "";
                // Only typ 2 and 3 are produced above. Any other typ leaves action as an empty
                // string.
                switch (items.get(i).typ) {
                    case 1:
                        action = "post_akt_photo";
                        break;
                    case 2:
                        action = "post_media";
                        break;
                    case 3:
                        action = "post_def_akt_media";
                        break;
                    case 4:
                        action = "post_industry_media";
                        break;
                }
                // Sent as a list of key/value objects. apiCallBackReturn later reads action, typ,
                // f_name and _id back from the reply to decide what to clean up.
                JSONArray params = new JSONArray();
                try {
                    params.put(new JSONObject().put("key", "f_name").put("value", items.get(i).f_name));
                    params.put(new JSONObject().put("key", "typ").put("value", items.get(i).typ));
                    params.put(new JSONObject().put("key", "_id").put("value", items.get(i)._id));
                    params.put(new JSONObject().put("key", "target_id").put("value", items.get(i).target_id));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.v(g.LOG_TAG(), items.get(i).f_name + " отправка");
                // Each item gets its own Api instance carrying the file path and the account
                // token, and it reports back through apiCallBackReturn.
                Api api = new Api(mContext, g.acc.token, "media", action, params, items.get(i).path, null);
                api.registerApiCallBack(this);
                api.execute();

            }
        }
        return null;
    }

    @Override
    public void apiCallBackReturn(JSONObject result) {
        Log.v(g.LOG_TAG(), result.toString());
        try {
            int res = result.getInt("res");
            if (res == 400) {
                is_error = true;
                checkEnd();
            } else if (res == 200) {
                String action = "";
                // A missing or null action leaves the empty string, which falls to the default
                // branch.
                if (!result.isNull("action"))
                    action = result.getString("action");
                switch (action) {
                    case "post_media":
                        if (result.getInt("typ") == 2) {
                            File f = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString() + "/" + result.getString("f_name"));
                            if (f.exists()) {
                                f.delete();
                            }
                            DbHelper dbHelper = new DbHelper(mContext);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            db.execSQL("DELETE FROM reg_contract_work_video WHERE _id = ?", new String[]{result.getString("_id")});
                            db.close();
                            dbHelper.close();
                        }
                        checkEnd();
                        break;

                    case "post_def_akt_media":
                        checkEnd();
                        break;

                    default:
                        break;
                }
            } else {
                is_error = true;
                checkEnd();
            }
        } catch (JSONException e) {
            // A reply that cannot be parsed counts as an error, yet it still uses up one pending
            // slot so the batch can finish.
            e.printStackTrace();
            Log.v(g.LOG_TAG(), "error " + Objects.requireNonNull(e.getMessage()));
            is_error = true;
            checkEnd();
        }
    }

    /**
     * Removes the first entry no matter which upload replied, so items serves here only as a
     * counter. With three uploads, replies take the size from 3 to 2, 1 and 0, and the callback
     * fires on the third reply with the negation of is_error.
     */
    private void checkEnd() {
        items.remove(0);
        if (items.size() == 0) {      //если нечего нет то отдаем возврат через коллбак
            filesTaskCallback.filesTaskCallBackReturn(!is_error);
        }
    }

    /**
     * Must be registered before execute, because doInBackground may call it directly.
     */
    public FilesTaskCallback filesTaskCallback;

    public void registerFilesTaskCallBack(  FilesTaskCallback filesTaskCallBack) {
        this.filesTaskCallback = filesTaskCallBack;
    }

    // интерфейс-коллбак
    public interface FilesTaskCallback {
        void filesTaskCallBackReturn(boolean result);
    }

}

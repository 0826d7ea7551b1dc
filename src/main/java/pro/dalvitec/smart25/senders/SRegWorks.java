/*
 * Turns every reg_contract_work row whose ver equals -1 into a JSON object of id, status, four
 * date strings and ver, and returns all of them in one array. A helper is created, used and closed
 * within the single call, so the instance keeps nothing beyond its context.
 */
package pro.dalvitec.smart25.senders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class SRegWorks {

    Globals g = Globals.getInstance();
    Context mContext;

    public SRegWorks(Context mContext) {
        this.mContext = mContext;
    }

    public JSONArray getSendData() throws JSONException {


        JSONArray res = new JSONArray();

        DbHelper mDbHelper = new DbHelper(mContext);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();


        String sql = "SELECT * FROM reg_contract_work WHERE ver = ?";
        // The -1 marker is bound as an argument rather than built into the SQL, and only rows
        // carrying that marker are read.
        Cursor mCur =  mDb.rawQuery(sql, new String[]  {"-1"});

        while (mCur.moveToNext()) {
            JSONObject  jObj = new JSONObject();
            jObj.put("id", mCur.getInt(mCur.getColumnIndexOrThrow("id")));
            jObj.put("status", mCur.getInt(mCur.getColumnIndexOrThrow("status")));
            // The dt_start, dt_complete, dt_confirm and dt_akt values are sent as raw strings. Any
            // NULL among them leaves its key out, because put with null removes the mapping.
            jObj.put("dt_start", mCur.getString(mCur.getColumnIndexOrThrow("dt_start")));
            jObj.put("dt_complete", mCur.getString(mCur.getColumnIndexOrThrow("dt_complete")));
            jObj.put("dt_confirm", mCur.getString(mCur.getColumnIndexOrThrow("dt_confirm")));
            jObj.put("dt_akt", mCur.getString(mCur.getColumnIndexOrThrow("dt_akt")));
            jObj.put("ver", mCur.getInt(mCur.getColumnIndexOrThrow("ver")));
            res.put(jObj);
        }
        // The cursor, database and helper are closed once every row has been copied into the
        // array.
        mCur.close();
        mDb.close();
        mDbHelper.close();

        // The full array is logged at verbose level before being returned to the caller.
        Log.v(g.LOG_TAG(), "wrk = " + res.toString());
        return res;
    }


}

/*
 * Reads every def_akt row whose ver equals -1 and copies seventeen of its columns into a JSON
 * object per row, returning the rows as one array and logging it. A new database helper is opened
 * for each call and closed before returning, so no connection is held between calls. Only the
 * context from the constructor is stored.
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

public class SDefAkt {
    Globals g = Globals.getInstance();
    Context mContext;

    public SDefAkt(Context mContext) {
        this.mContext = mContext;
    }

    public JSONArray getSendData() throws JSONException {


        JSONArray res = new JSONArray();

        DbHelper mDbHelper = new DbHelper(mContext);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();


        String sql = "SELECT * FROM def_akt WHERE ver = ?";
        // Only rows marked with ver -1 are fetched. The value is passed as a bound argument, not
        // built into the SQL text.
        Cursor mCur =  mDb.rawQuery(sql, new String[]  {"-1"});

        while (mCur.moveToNext()) {
            JSONObject jObj = new JSONObject();

            // Both _id and id are copied under their own keys, so the receiver gets the two values
            // separately.
            jObj.put("_id", mCur.getLong(mCur.getColumnIndexOrThrow("_id")));
            jObj.put("id", mCur.getLong(mCur.getColumnIndexOrThrow("id")));
            // Text columns such as dt, description, dt_back and f_name pass through unchanged. A
            // NULL from getString makes JSONObject.put drop that key, while the numeric getters
            // give 0 for NULL.
            jObj.put("dt", mCur.getString(mCur.getColumnIndexOrThrow("dt")));
            jObj.put("contract_id", mCur.getLong(mCur.getColumnIndexOrThrow("contract_id")));
            jObj.put("construction_id", mCur.getLong(mCur.getColumnIndexOrThrow("construction_id")));
            jObj.put("korpus_id", mCur.getLong(mCur.getColumnIndexOrThrow("korpus_id")));
            jObj.put("section_id", mCur.getLong(mCur.getColumnIndexOrThrow("section_id")));
            jObj.put("floor_id", mCur.getLong(mCur.getColumnIndexOrThrow("floor_id")));
            jObj.put("kv_id", mCur.getLong(mCur.getColumnIndexOrThrow("kv_id")));
            jObj.put("room_id", mCur.getLong(mCur.getColumnIndexOrThrow("room_id")));
            jObj.put("personal_id", mCur.getLong(mCur.getColumnIndexOrThrow("personal_id")));
            jObj.put("description", mCur.getString(mCur.getColumnIndexOrThrow("description")));
            jObj.put("dt_back", mCur.getString(mCur.getColumnIndexOrThrow("dt_back")));
            jObj.put("f_name", mCur.getString(mCur.getColumnIndexOrThrow("f_name")));
            jObj.put("status", mCur.getInt(mCur.getColumnIndexOrThrow("status")));
            jObj.put("media_status", mCur.getInt(mCur.getColumnIndexOrThrow("media_status")));
            // Because of the WHERE clause, ver here holds the selection marker for every row sent.
            jObj.put("ver", mCur.getLong(mCur.getColumnIndexOrThrow("ver")));

            res.put(jObj);

        }

        // Resources are released only after the loop has read every row.
        mCur.close();
        mDb.close();
        mDbHelper.close();

        // The full array is logged at verbose level under the tag supplied by Globals.
        Log.v(g.LOG_TAG(), "def_akt = " + res.toString());
        return res;
    }

}

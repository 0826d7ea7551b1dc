/*
 * Gathers every reg_industry_full row whose ver is -1 into a JSON array, one object per row. Each
 * object carries id, status and ver together with five paired date and id fields. The database is
 * opened through a fresh helper and closed inside the same call, leaving only the context stored
 * on the instance.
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

public class SRegIndustryFull {
    Globals g = Globals.getInstance();
    Context mContext;

    public SRegIndustryFull(Context mContext) {
        this.mContext = mContext;
    }

    public JSONArray getSendData() throws JSONException {


        JSONArray res = new JSONArray();

        DbHelper mDbHelper = new DbHelper(mContext);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();


        String sql = "SELECT * FROM reg_industry_full WHERE ver = ?";
        // The -1 marker is bound as the single query argument, so only rows flagged with that ver
        // are returned.
        Cursor mCur =  mDb.rawQuery(sql, new String[]  {"-1"});

        while (mCur.moveToNext()) {
            JSONObject  jObj = new JSONObject();
            // The fields come in pairs by suffix. Each dt_NN string has a matching id_NN number,
            // for the five suffixes 31, 32, 40, 50 and 60.
            jObj.put("id", mCur.getLong(mCur.getColumnIndexOrThrow("id")));
            jObj.put("status", mCur.getInt(mCur.getColumnIndexOrThrow("status")));
            // Date values are sent as stored strings without parsing. A NULL value makes put
            // remove the key, so the object omits it.
            jObj.put("dt_31", mCur.getString(mCur.getColumnIndexOrThrow("dt_31")));
            jObj.put("dt_32", mCur.getString(mCur.getColumnIndexOrThrow("dt_32")));
            jObj.put("dt_40", mCur.getString(mCur.getColumnIndexOrThrow("dt_40")));
            jObj.put("dt_50", mCur.getString(mCur.getColumnIndexOrThrow("dt_50")));
            jObj.put("dt_60", mCur.getString(mCur.getColumnIndexOrThrow("dt_60")));
            jObj.put("id_31", mCur.getLong(mCur.getColumnIndexOrThrow("id_31")));
            jObj.put("id_32", mCur.getLong(mCur.getColumnIndexOrThrow("id_32")));
            jObj.put("id_40", mCur.getLong(mCur.getColumnIndexOrThrow("id_40")));
            jObj.put("id_50", mCur.getLong(mCur.getColumnIndexOrThrow("id_50")));
            jObj.put("id_60", mCur.getLong(mCur.getColumnIndexOrThrow("id_60")));
            jObj.put("ver", mCur.getInt(mCur.getColumnIndexOrThrow("ver")));
            res.put(jObj);
        }
        // The cursor is closed before the database and the helper, after all rows are copied.
        mCur.close();
        mDb.close();
        mDbHelper.close();

        // The finished array is logged at verbose level with the Globals log tag.
        Log.v(g.LOG_TAG(), "wrk = " + res.toString());
        return res;
    }

}

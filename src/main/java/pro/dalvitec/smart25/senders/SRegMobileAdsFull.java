/*
 * Builds a JSON array from ads_full rows whose ver is -1, keeping only the id, ads_id, personal_id
 * and ver columns. It opens and closes its own database helper within the call and keeps only the
 * context between calls.
 */
package pro.dalvitec.smart25.senders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.data.DbHelper;

public class SRegMobileAdsFull {
    Globals g = Globals.getInstance();
    Context mContext;

    public SRegMobileAdsFull(Context mContext) {
        this.mContext = mContext;
    }

    public JSONArray getSendData() throws JSONException {


        JSONArray res = new JSONArray();

        DbHelper mDbHelper = new DbHelper(mContext);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();


        // DISTINCT collapses rows that differ only in columns not selected, so each combination of
        // the four fields is sent once.
        String sql = "SELECT DISTINCT id, ads_id, personal_id, ver FROM ads_full WHERE ver = ?";
        Cursor mCur =  mDb.rawQuery(sql, new String[]  {"-1"});

        while (mCur.moveToNext()) {
            JSONObject  jObj = new JSONObject();
            jObj.put("id", mCur.getInt(mCur.getColumnIndexOrThrow("id")));
            jObj.put("ads_id", mCur.getString(mCur.getColumnIndexOrThrow("ads_id")));
            // personal_id is read with getDouble, so it enters the object as a Double rather than
            // an integer type.
            jObj.put("personal_id", mCur.getDouble(mCur.getColumnIndexOrThrow("personal_id")));
            jObj.put("ver", mCur.getInt(mCur.getColumnIndexOrThrow("ver")));
            res.put(jObj);
        }
        mCur.close();
        mDb.close();
        mDbHelper.close();

        // Unlike the other senders shown, this one returns without logging the array.
        return res;
    }

}

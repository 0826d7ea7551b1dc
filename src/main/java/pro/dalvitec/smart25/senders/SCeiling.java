/*
 * Collects every spr_ceiling row whose ver column equals -1 and turns each into a JSON object
 * holding geometry and room fields, returning them together as one array. Each call opens its own
 * database helper and closes it before returning, so the stored context is the only state kept
 * between calls.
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

public class SCeiling {
    Globals g = Globals.getInstance();
    Context mContext;

    public SCeiling(Context mContext) {
        this.mContext = mContext;
    }

    public JSONArray getSendData() throws JSONException {


        JSONArray res = new JSONArray();

        DbHelper mDbHelper = new DbHelper(mContext);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();


        String sql = "SELECT * FROM spr_ceiling WHERE ver = ?";
        // The -1 marker is bound as a query argument, and only rows carrying that ver are
        // selected.
        Cursor mCur =  mDb.rawQuery(sql, new String[]  {"-1"});

        while (mCur.moveToNext()) {
            JSONObject  jObj = new JSONObject();
            // getColumnIndexOrThrow throws IllegalArgumentException if a named column is absent
            // from the result, which aborts the whole call.
            jObj.put("id", mCur.getInt(mCur.getColumnIndexOrThrow("id")));
            jObj.put("svg_prorab", mCur.getString(mCur.getColumnIndexOrThrow("svg_prorab")));
            jObj.put("area_prorab", mCur.getDouble(mCur.getColumnIndexOrThrow("area_prorab")));
            jObj.put("perimeter_prorab", mCur.getDouble(mCur.getColumnIndexOrThrow("perimeter_prorab")));
            jObj.put("room_id", mCur.getLong(mCur.getColumnIndexOrThrow("room_id")));
            jObj.put("ver", mCur.getInt(mCur.getColumnIndexOrThrow("ver")));
            res.put(jObj);
        }
        // The cursor, the database and then the helper are closed. The array holds the copied
        // values, so it stays usable afterwards.
        mCur.close();
        mDb.close();
        mDbHelper.close();

        Log.v(g.LOG_TAG(), "wrk = " + res.toString());
        return res;
    }

}

/*
 * Holds one row of the def_akt table in public fields. It reads and writes that row through a new
 * DbHelper, which each method opens and closes itself. create inserts a new row from the given
 * location ids and the current account. getBy_Id fills the fields by local _id through
 * getFromCursor. back and delete then update the row matched by the loaded id field, so they need
 * a prior load, and delete also removes the row's media file from the app's external Movies
 * directory.
 */
package pro.dalvitec.smart25.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import pro.dalvitec.smart25.data.DbHelper;

public class DefAkt {

    /**
     * The Globals singleton supplies the account id and the date formatter that create uses.
     */
    Globals g = Globals.getInstance();

    Context mContext;

    /**
     * Values written to the status column: create writes STATUS_NEW, back writes STATUS_CLOSED and
     * delete writes STATUS_MARKED.
     */
    public static final int STATUS_NEW = 10;
    public static final int STATUS_CLOSED = 20;
    public static final int STATUS_MARKED = -1000;

    /**
     * Values for the media_status column; create writes MEDIA_STATUS_NEW.
     */
    public static final int MEDIA_STATUS_NEW = 10;
    public static final int MEDIA_STATUS_LOADED = 20;

    /**
     * _id is the local row key that getBy_Id searches by, while id is a separate column that back
     * and delete match on.
     */
    public long _id;

    public long id;
    public String dt;

    public long contractId;
    public long constructionId;
    public long korpusId;
    public long sectionId;
    public long floorId;
    public long kvId;
    public long roomId;
    public long personalId;

    public String description;
    public String dtBack;
    public String fName;
    public int status;
    public int mediaStatus;
    public long ver;

    public DefAkt(Context context) {
        mContext = context;
    }

    public boolean create(String def_description,
                          long contract_id,
                          long construction_id,
                          long korpus_id,
                          long section_id,
                          long floor_id,
                          long kv_id,
                          long room_id,
                          String f_name
    ) {
        boolean res = false;
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("description", def_description);
        cv.put("contract_id",contract_id);
        cv.put("construction_id",construction_id);
        cv.put("korpus_id",korpus_id);
        cv.put("section_id",section_id);
        cv.put("floor_id",floor_id);
        cv.put("kv_id",kv_id);
        cv.put("room_id",room_id);
        // personal_id comes from the current account in Globals, not from a parameter, so g.acc
        // must be set before this is called.
        cv.put("personal_id", g.acc.id);
        cv.put("f_name", f_name);
        cv.put("status", STATUS_NEW);
        cv.put("media_status", MEDIA_STATUS_NEW);
        cv.put("dt", g.sfDt.format(new Date()));
        // ver is set to -1 here and again by each update in back and delete.
        cv.put("ver", -1);
        long def_akt_id = db.insert("def_akt", null, cv);
        // SQLiteDatabase.insert returns -1 on failure, so any other row id counts as success.
        res = (def_akt_id != -1);
        db.close();
        dbHelper.close();

        return res;
    }

    public boolean getBy_Id(long _id) {
        boolean res = false;
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM def_akt WHERE _id = ?", new String[]{String.valueOf(_id)});
        // Only the first matching row is read; if there is none, the fields stay unchanged and
        // false is returned.
        if(cur.moveToFirst()) {
            res = getFromCursor(cur);
        }
        cur.close();
        db.close();
        dbHelper.close();
        return res;
    }

    public boolean getFromCursor(Cursor cur) {
        // A missing column makes getColumnIndexOrThrow throw, and the catch returns false; fields
        // assigned before that column have already been overwritten.
        try {
            _id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
            id = cur.getLong(cur.getColumnIndexOrThrow("id"));
            dt = cur.getString(cur.getColumnIndexOrThrow("dt"));
            contractId = cur.getLong(cur.getColumnIndexOrThrow("contract_id"));
            constructionId = cur.getLong(cur.getColumnIndexOrThrow("construction_id"));
            korpusId = cur.getLong(cur.getColumnIndexOrThrow("korpus_id"));
            sectionId = cur.getLong(cur.getColumnIndexOrThrow("section_id"));
            floorId = cur.getLong(cur.getColumnIndexOrThrow("floor_id"));
            kvId = cur.getLong(cur.getColumnIndexOrThrow("kv_id"));
            roomId = cur.getLong(cur.getColumnIndexOrThrow("room_id"));
            personalId = cur.getLong(cur.getColumnIndexOrThrow("personal_id"));
            description = cur.getString(cur.getColumnIndexOrThrow("description"));
            dtBack = cur.getString(cur.getColumnIndexOrThrow("dt_back"));
            fName = cur.getString(cur.getColumnIndexOrThrow("f_name"));
            status = cur.getInt(cur.getColumnIndexOrThrow("status"));
            mediaStatus = cur.getInt(cur.getColumnIndexOrThrow("media_status"));
            ver = cur.getLong(cur.getColumnIndexOrThrow("ver"));

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean back() {
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", STATUS_CLOSED);
        cv.put("ver", -1);
        // Matches on id, not _id, so the object must be loaded first; with the default id of 0
        // only rows whose id is 0 change. Returns true when at least one row was updated.
        long res = db.update("def_akt", cv, "id = ?", new String[]{String.valueOf(this.id)});
        db.close();
        dbHelper.close();
        return (res > 0);
    }

    public boolean delete() {
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", STATUS_MARKED);
        cv.put("ver", -1);
        long res = db.update("def_akt", cv, "id = ?", new String[]{String.valueOf(this.id)});
        db.close();
        dbHelper.close();

        // The file is looked up by fName under the app's external Movies directory. It is deleted
        // regardless of whether the row update succeeded, and the return value reflects only the
        // update.
        String dir = String.valueOf(mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES));
        File f = new File(dir + "/" + this.fName);
        if(f.exists() && isInside(dir, f)) {
            f.delete();
        }

        return (res > 0);
    }

    /**
     * Compares canonical paths, so a name such as ../x that resolves outside dir is refused. The
     * appended separator stops a sibling like Movies2 from matching Movies, and any IOException
     * counts as outside.
     */
    private static boolean isInside(String dir, File f) {
        try {
            return f.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}

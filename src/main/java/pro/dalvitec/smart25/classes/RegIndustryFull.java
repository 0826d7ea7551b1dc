/*
 * Maps one row of the reg_industry_full table onto public fields and can mark that row delivered.
 * getById opens the database, finds the row whose id column matches, and hands the cursor to
 * getFrom, which copies the columns into fields; a caller holding its own cursor can call getFrom
 * directly. setDelivered writes back using the id field, so a row must be loaded first. Each
 * non-zero STATUS_ value also appears as the suffix of a dt_/id_ column pair read by getFrom.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import pro.dalvitec.smart25.data.DbHelper;

public class RegIndustryFull {
    /**
     * _id and id are separate columns: getById matches on id, and setDelivered updates WHERE id
     * equals this id, not _id.
     */
    public long _id, id, parentId, industryId, constructionId, korpusId, sectionId, floorId, kvId,
            roomId, ceilingId, damagePersonalId;
    public int damageStatus, status;
    public double area, perimeter;
    public long ver;
    public String dt, industryCaption, constructionCaption, korpusCaption, dt10,
            id10Fio, dt20, id20Fio, dt30, id30Fio, dt31, id31Fio, dt32, id32Fio, dt40, id40Fio, dt50,
            id50Fio, dt60, id60Fio, dt100, id100Fio;
    public int floorNumber, sectionNumber, kvNumber, roomTyp, roomNumber;
    public long id10, id20, id30, id31, id32, id40, id50, id60, id100, ceilingNumber;

    /**
     * Values stored in the status column; setDelivered writes STATUS_DELIVERED (60) together with
     * id_60 and dt_60.
     */
    public static final int STATUS_NEW = 0,
            STATUS_READY = 10,
            STATUS_ON_INDUSTRY = 20,
            STATUS_IN_WORK = 30,
            STATUS_CUT_READY = 31,
            STATUS_HARPOON_READY = 32,
            STATUS_COMPLETE = 40,
            STATUS_IN_DELIVERY = 50,
            STATUS_DELIVERED = 60,
            STATUS_DELETED = 100;

    Globals g = Globals.getInstance();

    Context mContext;

    public RegIndustryFull(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Returns true only when a row with this id exists and getFrom read it without error. With no
     * row the fields keep what they held before; if getFrom fails midway, the fields assigned
     * before the failing column are already overwritten. A new DbHelper is created on each call,
     * and the cursor, database and helper are closed before returning.
     */
    public boolean getById(long recordId) {
        boolean result = false;
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM reg_industry_full WHERE id = ?",
                new String[]{String.valueOf(recordId)});
        if (cur.moveToFirst()) {
            result = getFrom(cur);
        }
        cur.close();
        db.close();
        dbHelper.close();
        return result;
    }

    /**
     * Columns are looked up by name, so their order in the cursor does not matter.
     * getColumnIndexOrThrow throws for any absent column; that exception is caught and reported as
     * false. The cursor must already sit on a row, and it is neither moved nor closed here.
     */
    public boolean getFrom(Cursor cur) {
        try {
            _id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
            id = cur.getLong(cur.getColumnIndexOrThrow("id"));
            dt = cur.getString(cur.getColumnIndexOrThrow("dt"));
            parentId = cur.getLong(cur.getColumnIndexOrThrow("parent_id"));
            industryId = cur.getLong(cur.getColumnIndexOrThrow("industry_id"));
            constructionId = cur.getLong(cur.getColumnIndexOrThrow("construction_id"));
            korpusId = cur.getLong(cur.getColumnIndexOrThrow("korpus_id"));
            sectionId = cur.getLong(cur.getColumnIndexOrThrow("section_id"));
            floorId = cur.getLong(cur.getColumnIndexOrThrow("floor_id"));
            kvId = cur.getLong(cur.getColumnIndexOrThrow("kv_id"));
            roomId = cur.getLong(cur.getColumnIndexOrThrow("room_id"));
            ceilingId = cur.getLong(cur.getColumnIndexOrThrow("ceiling_id"));
            damageStatus = cur.getInt(cur.getColumnIndexOrThrow("damage_status"));
            status = cur.getInt(cur.getColumnIndexOrThrow("status"));
            dt10 = cur.getString(cur.getColumnIndexOrThrow("dt_10"));
            dt20 = cur.getString(cur.getColumnIndexOrThrow("dt_20"));
            dt30 = cur.getString(cur.getColumnIndexOrThrow("dt_30"));
            dt31 = cur.getString(cur.getColumnIndexOrThrow("dt_31"));
            dt32 = cur.getString(cur.getColumnIndexOrThrow("dt_32"));
            dt40 = cur.getString(cur.getColumnIndexOrThrow("dt_40"));
            dt50 = cur.getString(cur.getColumnIndexOrThrow("dt_50"));
            dt60 = cur.getString(cur.getColumnIndexOrThrow("dt_60"));
            dt100 = cur.getString(cur.getColumnIndexOrThrow("dt_100"));
            id10 = cur.getLong(cur.getColumnIndexOrThrow("id_10"));
            id20 = cur.getLong(cur.getColumnIndexOrThrow("id_20"));
            id30 = cur.getLong(cur.getColumnIndexOrThrow("id_30"));
            id31 = cur.getLong(cur.getColumnIndexOrThrow("id_31"));
            id32 = cur.getLong(cur.getColumnIndexOrThrow("id_32"));
            id40 = cur.getLong(cur.getColumnIndexOrThrow("id_40"));
            id50 = cur.getLong(cur.getColumnIndexOrThrow("id_50"));
            id60 = cur.getLong(cur.getColumnIndexOrThrow("id_60"));
            id100 = cur.getLong(cur.getColumnIndexOrThrow("id_100"));
            ver = cur.getLong(cur.getColumnIndexOrThrow("ver"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Статус "Доставлено"
    public boolean setDelivered() {
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("UPDATE reg_industry_full SET status = ?, ver = -1, id_60 = ?, dt_60 = ? WHERE id = ?",
                new String[]{String.valueOf(RegIndustryFull.STATUS_DELIVERED), String.valueOf(g.acc.id), g.sfDt.format(new Date()), String.valueOf(id)});
        db.close();
        dbHelper.close();
        return true;
    }
}

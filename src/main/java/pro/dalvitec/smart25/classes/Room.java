/*
 * Loads one room from spr_room together with the captions and numbers of its construction, korpus,
 * section, floor and kv, plus its total ceiling area. getById builds that joined row and passes it
 * to getFromCursor, which fills the public fields and turns typ into a caption from the room_types
 * string array. getFromCursor also accepts any cursor that carries the same column names,
 * including the aliased ones.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.data.DbHelper;

public class Room {
    public long id, _id, constructionId, korpusId, sectionId, floorId, kvId;
    public int typ, number, status, lights, sensors, tubes, fan, fanL, transition;
    public long ver;
    public String dt, constructionCaption, korpusCaption, typCaption;
    public int sectionNumber, floorNumber, kvNumber;
    public double area;
    Globals g = Globals.getInstance();
    Context mContext;

    public Room(Context context) {
        mContext = context;
    }

    public boolean getById(long recordId) {
        boolean result = false;
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The comma joins are inner joins, so a room whose construction, korpus, section, floor or
        // kv row is absent yields no row and getById returns false. Ceiling areas are summed per
        // room in a subquery and LEFT JOINed, with IFNULL turning "no ceilings" into 0. For
        // example, ceilings of 12.5 and 7.5 give an area of 20.0, and none give 0.
        Cursor cur = db.rawQuery("SELECT sr.*, IFNULL(sce.area, 0) AS area, skv.number AS kv_number, sf.number AS floor_number, ss.number AS section_number, sk.caption AS korpus_caption, sc.caption AS construction_caption" +
                        " FROM spr_room sr LEFT JOIN (SELECT SUM(area) AS area, room_id FROM spr_ceiling GROUP BY room_id) sce ON sce.room_id = sr.id," +
                        " spr_construction sc, spr_korpus sk, spr_section ss, spr_floor sf, spr_kv skv" +
                        " WHERE sr.id = ? AND sc.id = sr.construction_id AND sk.id = sr.korpus_id AND ss.id = sr.section_id AND sf.id = sr.floor_id AND skv.id = sr.kv_id",
                new String[]{String.valueOf(recordId)});
        if (cur.moveToFirst()) {
            result = getFromCursor(cur);
        }
        cur.close();
        db.close();
        dbHelper.close();
        return result;
    }

    /**
     * Always returns true. A missing column makes getColumnIndexOrThrow throw instead, and nothing
     * here catches it.
     */
    public boolean getFromCursor(Cursor cur) {
        boolean result = true;
        _id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
        id = cur.getLong(cur.getColumnIndexOrThrow("id"));
        dt = cur.getString(cur.getColumnIndexOrThrow("dt"));
        constructionId = cur.getLong(cur.getColumnIndexOrThrow("construction_id"));
        korpusId = cur.getLong(cur.getColumnIndexOrThrow("korpus_id"));
        sectionId = cur.getLong(cur.getColumnIndexOrThrow("section_id"));
        floorId = cur.getLong(cur.getColumnIndexOrThrow("floor_id"));
        kvId = cur.getLong(cur.getColumnIndexOrThrow("kv_id"));
        typ = cur.getInt(cur.getColumnIndexOrThrow("typ"));
        number = cur.getInt(cur.getColumnIndexOrThrow("number"));
        status = cur.getInt(cur.getColumnIndexOrThrow("status"));
        lights = cur.getInt(cur.getColumnIndexOrThrow("lights"));
        sensors = cur.getInt(cur.getColumnIndexOrThrow("sensors"));
        tubes = cur.getInt(cur.getColumnIndexOrThrow("tubes"));
        fan = cur.getInt(cur.getColumnIndexOrThrow("fan"));
        fanL = cur.getInt(cur.getColumnIndexOrThrow("fan_l"));
        transition = cur.getInt(cur.getColumnIndexOrThrow("transition"));
        ver = cur.getLong(cur.getColumnIndexOrThrow("ver"));
        constructionCaption = cur.getString(cur.getColumnIndexOrThrow("construction_caption"));
        korpusCaption = cur.getString(cur.getColumnIndexOrThrow("korpus_caption"));
        sectionNumber = cur.getInt(cur.getColumnIndexOrThrow("section_number"));
        floorNumber = cur.getInt(cur.getColumnIndexOrThrow("floor_number"));
        kvNumber = cur.getInt(cur.getColumnIndexOrThrow("kv_number"));

        Resources resources = mContext.getResources();
        // typ is used directly as an index into this array, so it must be between 0 and the array
        // length minus one, or the lookup throws.
        String[] stringArray = resources.getStringArray(R.array.room_types);
        typCaption = stringArray[typ];
        area = cur.getDouble(cur.getColumnIndexOrThrow("area"));
        return result;
    }
}

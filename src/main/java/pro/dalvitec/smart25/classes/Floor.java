/*
 * Holds one spr_floor row together with the captions of its construction and korpus and the number
 * of its section. getById runs a join on the four tables and maps the row through getFromCursor,
 * which can also fill a Floor from any cursor already positioned on a matching row.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pro.dalvitec.smart25.data.DbHelper;

public class Floor {
    Context mContext;

    public long id;
    public String dt;
    public long constructionId;
    public long korpusId;
    public long sectionId;
    public int number;
    public int isCommerce;
    public int status;
    public double area;
    public long ver;

    /**
     * Filled only from the joined aliases, not from spr_floor itself.
     */
    public String constructionCaption;
    public String korpusCaption;
    public int sectionNumber;

    public Floor(Context c) {
        mContext = c;
    }

    /**
     * Returns false when no floor has this id, or when its construction, korpus or section row is
     * missing, because the inner join then returns nothing. In that case the fields keep their
     * previous values. It opens and closes its own database connection.
     */
    public boolean getById(long id) {
        boolean res = false;

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cur = db.rawQuery("SELECT sf.*, sc.caption AS construction_caption, sk.caption AS korpus_caption, ss.number AS section_number FROM spr_floor sf, spr_construction sc, spr_korpus sk, spr_section ss WHERE sf.id = ? AND sc.id = sf.construction_id AND sk.id = sf.korpus_id AND ss.id = sf.section_id", new String[]{String.valueOf(id)});
        if (cur.moveToFirst()) {
            res = getFromCursor(cur);
        }
        cur.close();

        db.close();
        dbHelper.close();

        return res;
    }

    /**
     * Reads the cursor's current row into the fields. A missing column throws inside the try, the
     * stack trace is printed, and the method returns false, while any fields read before the
     * failure keep their new values.
     */
    public boolean getFromCursor(Cursor cur) {
        boolean res = false;

        try {
            id = cur.getLong(cur.getColumnIndexOrThrow("id"));
            dt = cur.getString(cur.getColumnIndexOrThrow("dt"));
            constructionId = cur.getLong(cur.getColumnIndexOrThrow("construction_id"));
            korpusId = cur.getLong(cur.getColumnIndexOrThrow("korpus_id"));
            sectionId = cur.getLong(cur.getColumnIndexOrThrow("section_id"));
            number = cur.getInt(cur.getColumnIndexOrThrow("number"));
            isCommerce = cur.getInt(cur.getColumnIndexOrThrow("is_commerce"));
            status = cur.getInt(cur.getColumnIndexOrThrow("status"));
            area = cur.getDouble(cur.getColumnIndexOrThrow("area"));
            ver = cur.getLong(cur.getColumnIndexOrThrow("ver"));

            if (cur.getColumnIndexOrThrow("construction_caption") != -1) {
                constructionCaption = cur.getString(cur.getColumnIndexOrThrow("construction_caption"));
            }

            if (cur.getColumnIndexOrThrow("korpus_caption") != -1) {
                korpusCaption = cur.getString(cur.getColumnIndexOrThrow("korpus_caption"));
            }

            if (cur.getColumnIndexOrThrow("section_number") != -1) {
                sectionNumber = cur.getInt(cur.getColumnIndexOrThrow("section_number"));
            }
            // Reached only when every column read above succeeded.
            res = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }


}

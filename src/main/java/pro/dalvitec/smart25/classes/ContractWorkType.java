/*
 * Holds one work-type entry of a contract, filled from a cursor row either by
 * Contract.getWorkTypes during its join or by getById from spr_contract_work_type alone. Both
 * paths go through getFromCursor, which reports read failures as false instead of throwing.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pro.dalvitec.smart25.data.DbHelper;

public class ContractWorkType {

    public ContractWorkType(Context context) {
        this.mContext = context;
    }
    Context mContext;

    public long _id;
    public long id;
    public String dt;
    public long contractId;
    public long workTypeId;
    public int pos;
    public int isLocked;
    public double hh;
    public double price;
    public double priceNu;
    public long ver;

    /**
     * Filled only when the cursor has a caption column, as in the Contract join; otherwise it
     * stays null.
     */
    public String caption;

    /**
     * A missing required column makes this return false, but the fields read before it stay set.
     */
    public boolean getFromCursor(Cursor cur) {
        try {
            _id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
            id = cur.getLong(cur.getColumnIndexOrThrow("id"));
            dt = cur.getString(cur.getColumnIndexOrThrow("dt"));
            pos = cur.getInt(cur.getColumnIndexOrThrow("pos"));
            contractId = cur.getLong(cur.getColumnIndexOrThrow("contract_id"));
            workTypeId = cur.getLong(cur.getColumnIndexOrThrow("work_type_id"));
            hh = cur.getDouble(cur.getColumnIndexOrThrow("hh"));
            priceNu = cur.getDouble(cur.getColumnIndexOrThrow("price_nu"));
            price = cur.getDouble(cur.getColumnIndexOrThrow("price"));
            isLocked = cur.getInt(cur.getColumnIndexOrThrow("is_locked"));
            ver = cur.getLong(cur.getColumnIndexOrThrow("ver"));
            // getColumnIndex returns -1 for an absent column, so caption is read only when
            // present.
            if(cur.getColumnIndex("caption") > -1) {
                caption = cur.getString(cur.getColumnIndexOrThrow("caption"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns false when no row matches or the row cannot be read; only the first matching row is
     * used.
     */
    public boolean getById(long id) {
        boolean res = false;
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM spr_contract_work_type WHERE id = ?", new String[]{String.valueOf(id)});
        if(cur.moveToFirst()){
            res = getFromCursor(cur);
        }
        cur.close();
        db.close();
        dbHelper.close();
        return res;
    }

}

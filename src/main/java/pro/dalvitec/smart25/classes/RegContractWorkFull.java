/*
 * Holds one reg_contract_work_full row, which links a work from reg_contract_work (contractWorkId)
 * to one person (personalId), along with location ids and cost figures. getById finds a row by its
 * id column and passes the positioned cursor to getFromCursor, which copies each column into the
 * public fields. RegContractWork.getFullByPersonalId uses this pair to return one worker's entry.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pro.dalvitec.smart25.data.DbHelper;

public class RegContractWorkFull {

    public long _id;
    public long id;
    public String dt;
    public long contractWorkId;
    public long constructionId;
    public long korpusId;
    public long sectionId;
    public long floorId;
    public long kvId;
    public long roomId;
    public long personalId;
    public double fullCost;
    public double curCost;
    public long ver;

    Context mContext;

    public RegContractWorkFull(Context context) {
        this.mContext = context;
    }

    // получение строки по Id
    public boolean getById(long id) {
        // Returns false with the fields untouched when no row has this id. The database is opened
        // and closed on each call.
        boolean res = false;

        DbHelper dbHelper = new DbHelper(this.mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cur = db.rawQuery("SELECT * FROM reg_contract_work_full WHERE id = ?", new String[]{String.valueOf(id)});
        if (cur.moveToFirst()) {
            res = this.getFromCursor(cur);
        }
        cur.close();
        db.close();
        dbHelper.close();

        return res;
    }

    // получение данных из курсора
    public boolean getFromCursor(Cursor cur) {

        // Any failure, such as a missing column or a null cursor, is caught, printed and reported
        // as false. Fields assigned before the failure keep their new values, so a false result
        // can leave the object partly filled.
        try {
            this._id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
            this.id = cur.getLong(cur.getColumnIndexOrThrow("id"));
            this.dt = cur.getString(cur.getColumnIndexOrThrow("dt"));
            this.contractWorkId = cur.getLong(cur.getColumnIndexOrThrow("contract_work_id"));
            this.constructionId = cur.getLong(cur.getColumnIndexOrThrow("construction_id"));
            this.korpusId = cur.getLong(cur.getColumnIndexOrThrow("korpus_id"));
            this.sectionId = cur.getLong(cur.getColumnIndexOrThrow("section_id"));
            this.floorId = cur.getLong(cur.getColumnIndexOrThrow("floor_id"));
            this.kvId = cur.getLong(cur.getColumnIndexOrThrow("kv_id"));
            this.roomId = cur.getLong(cur.getColumnIndexOrThrow("room_id"));
            this.personalId = cur.getLong(cur.getColumnIndexOrThrow("personal_id"));
            this.fullCost = cur.getDouble(cur.getColumnIndexOrThrow("full_cost"));
            this.curCost = cur.getDouble(cur.getColumnIndexOrThrow("cur_cost"));
            this.ver = cur.getLong(cur.getColumnIndexOrThrow("ver"));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}

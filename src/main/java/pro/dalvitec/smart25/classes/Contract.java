/*
 * Represents one contract row from the local SQLite table spr_contract, read through DbHelper,
 * plus its work types. getById fills the fields from the first row with a matching id.
 * getWorkTypes queries by the id already loaded, so it must follow getById or getFromCursor, and
 * it appends to work_types without clearing, so a second call duplicates entries. Each query opens
 * and closes its own helper and database.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pro.dalvitec.smart25.data.DbHelper;

public class Contract {

    public Contract(Context context) {
        this.mContext = context;
    }
    /**
     * Used only to create a DbHelper for each query.
     */
    Context mContext;

    public long _id;
    public long id;
    public String dt;
    public long authorId;
    public long customerId;
    public String customerCaption;
    public double area;
    public int status;
    public String caption;
    public String dtDoc;
    public String dtStart;
    public String dtEnd;
    public String sectionFloorInfo;
    public int hold_percent;
    public int number_1s;
    public int noLimit;
    public long ver;

    public List<ContractWorkType> work_types = new ArrayList<>();

    /**
     * Returns false when no row matches, leaving every field unchanged.
     */
    public boolean getById(long id) {
        boolean res = false;
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT scon.* FROM spr_contract scon WHERE id = ?", new String[]{String.valueOf(id)});
        if(cur.moveToFirst()){
            res = getFromCursor(cur);
        }
        cur.close();
        db.close();
        dbHelper.close();
        return res;
    }

    /**
     * getColumnIndexOrThrow throws when a column is missing, and nothing here catches it; when the
     * method returns, the result is always true.
     */
    public boolean getFromCursor(Cursor cur) {
        _id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
        id = cur.getLong(cur.getColumnIndexOrThrow("id"));
        dt = cur.getString(cur.getColumnIndexOrThrow("dt"));
        authorId = cur.getLong(cur.getColumnIndexOrThrow("author_id"));
        customerId = cur.getLong(cur.getColumnIndexOrThrow("customer_id"));
        customerCaption = cur.getString(cur.getColumnIndexOrThrow("customer_caption"));
        area = cur.getDouble(cur.getColumnIndexOrThrow("area"));
        status = cur.getInt(cur.getColumnIndexOrThrow("status"));
        caption = cur.getString(cur.getColumnIndexOrThrow("caption"));
        dtDoc = cur.getString(cur.getColumnIndexOrThrow("dt_doc"));
        dtStart = cur.getString(cur.getColumnIndexOrThrow("dt_start"));
        dtEnd = cur.getString(cur.getColumnIndexOrThrow("dt_end"));
        sectionFloorInfo = cur.getString(cur.getColumnIndexOrThrow("section_floor_info"));
        hold_percent = cur.getInt(cur.getColumnIndexOrThrow("hold_percent"));
        number_1s = cur.getInt(cur.getColumnIndexOrThrow("number_1s"));
        noLimit = cur.getInt(cur.getColumnIndexOrThrow("no_limit"));
        ver = cur.getLong(cur.getColumnIndexOrThrow("ver"));
        return true;
    }

    public boolean getWorkTypes() {
        try {
            DbHelper dbHelper = new DbHelper(mContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The implicit join drops rows whose work_type_id has no spr_work_type row and orders
            // the rest by pos; swt.caption supplies the column ContractWorkType reads optionally.
            Cursor cur = db.rawQuery(
                    "SELECT scwt.*, swt.caption FROM spr_contract_work_type scwt, spr_work_type swt " +
                            "WHERE scwt.contract_id = ? AND swt.id = scwt.work_type_id " +
                            "ORDER by scwt.pos", new String[]{String.valueOf(id)});
            while (cur.moveToNext()) {
                ContractWorkType contractWorkType = new ContractWorkType(mContext);
                // Rows that fail to read are skipped without notice.
                if (contractWorkType.getFromCursor(cur)) {
                    this.work_types.add(contractWorkType);
                }
            }
            cur.close();
            db.close();
            dbHelper.close();
        } catch (Exception ex) {
            // On any failure the method returns false, and work_types may keep the rows added
            // before it.
            ex.printStackTrace();
            return false;
        }
        return true;
    }

}

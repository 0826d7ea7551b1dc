/*
 * Loads one section from spr_section with its korpus and construction captions, and totals the
 * work hours in reg_contract_work for that section under one contract. getById joins the three
 * tables and passes the row to getFromCursor. getHHSum depends on the id set by that load and
 * keeps its five totals in a per-instance cache tagged with a contract id.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pro.dalvitec.smart25.data.DbHelper;

public class Section {
    public long id, _id;
    public long constructionId, korpus_id;
    public int number, status;
    public double area;
    public long ver;
    public String dt, korpus_caption, construction_caption;
    Globals g = Globals.getInstance();
    /**
     * Five totals in the order produced by the getHHSum query: hh_sum, hh_sum_done,
     * hh_sum_completed, hh_sum_accepted and hh_sum_open. hhSumContractId records which contract
     * they came from and is 0 until a query succeeds.
     */
    private double[] hhSum = new double[]{0, 0, 0, 0, 0};
    private long hhSumContractId = 0;

    Context mContext;

    public Section(Context context) {
        mContext = context;
        // With id at 0, getHHSum skips the database and returns the zeroed cache until a record is
        // loaded.
        id = 0;
        _id = 0;
    }

    public boolean getById(long recordId) {
        boolean result = false;
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // These are inner joins, so a section whose korpus or construction row is absent gives no
        // result, and getById returns false.
        Cursor cur = db.rawQuery("SELECT ss.*, sk.caption AS korpus_caption, sc.caption AS construction_caption" +
                        " FROM spr_section ss, spr_korpus sk, spr_construction sc" +
                        " WHERE sk.id = ss.korpus_id AND sc.id = ss.construction_id AND ss.id = ?",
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
     * Always returns true. A missing column throws from getColumnIndexOrThrow and is not caught
     * here.
     */
    public boolean getFromCursor(Cursor cur) {
        boolean result = true;
        _id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
        id = cur.getLong(cur.getColumnIndexOrThrow("id"));
        dt = cur.getString(cur.getColumnIndexOrThrow("dt"));
        constructionId = cur.getLong(cur.getColumnIndexOrThrow("construction_id"));
        korpus_id = cur.getLong(cur.getColumnIndexOrThrow("korpus_id"));
        number = cur.getInt(cur.getColumnIndexOrThrow("number"));
        status = cur.getInt(cur.getColumnIndexOrThrow("status"));
        area = cur.getDouble(cur.getColumnIndexOrThrow("area"));
        ver = cur.getLong(cur.getColumnIndexOrThrow("ver"));
        korpus_caption = cur.getString(cur.getColumnIndexOrThrow("korpus_caption"));
        construction_caption = cur.getString(cur.getColumnIndexOrThrow("construction_caption"));
        return result;
    }

    /**
     * Returns the cached array itself, not a copy, so a caller that changes it also changes the
     * cache. When id is 0 or negative, no query runs and the current contents are returned.
     */
    public double[] getHHSum(long contractId) {
        if (id > 0) {
            // The cache is reused only when all five sums are non-zero. A section with no hours in
            // some status is therefore queried again on every call. The cache is kept for one
            // contractId at a time, so a call with another contract queries again.
            if (hhSumContractId != contractId || hhSum[0] == 0 || hhSum[1] == 0 || hhSum[2] == 0 || hhSum[3] == 0 || hhSum[4] == 0) {
                DbHelper dbHelper = new DbHelper(mContext);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Each CASE adds hh only for rows with the listed status and 0 otherwise, so one
                // pass yields all five totals. For example, a row with hh 2 at status 40 and a row
                // with hh 3 at status 20 give [5, 2, 0, 0, 3]. hh_sum_open takes statuses 15 to 35
                // inclusive.
                String sql = "SELECT SUM(hh) AS hh_sum," +
                        " SUM(CASE WHEN status = 40 THEN hh ELSE 0 END) AS hh_sum_done," +
                        " SUM(CASE WHEN status = 60 THEN hh ELSE 0 END) AS hh_sum_completed," +
                        " SUM(CASE WHEN status = 50 THEN hh ELSE 0 END) AS hh_sum_accepted," +
                        " SUM(CASE WHEN status >= 15 AND status <= 35 THEN hh ELSE 0 END) AS hh_sum_open" +
                        " FROM reg_contract_work WHERE section_id = ? AND contract_id = ?";
                Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(id), String.valueOf(contractId)});
                if (cur.moveToFirst()) {
                    hhSum[0] = cur.getDouble(cur.getColumnIndexOrThrow("hh_sum"));
                    hhSum[1] = cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_done"));
                    hhSum[2] = cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_completed"));
                    hhSum[3] = cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_accepted"));
                    hhSum[4] = cur.getDouble(cur.getColumnIndexOrThrow("hh_sum_open"));
                    // Set only after the sums are read, so the cache is tagged with the contract
                    // whose rows it holds.
                    hhSumContractId = contractId;
                }
                cur.close();
                db.close();
                dbHelper.close();
            }
        }
        return hhSum;
    }
}

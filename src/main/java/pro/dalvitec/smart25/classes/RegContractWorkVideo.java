/*
 * Records a video file name for a contract work by inserting a reg_contract_work_video row that
 * holds the current time and the contract work id passed to the constructor.
 */
package pro.dalvitec.smart25.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import pro.dalvitec.smart25.data.DbHelper;

public class RegContractWorkVideo {

    public long _id;
    public long id;
    public String dt;
    public long contractWorkId;
    public String fName;
    public int status;
    public long ver;


    Context mContext;
    Globals g = Globals.getInstance();

    public RegContractWorkVideo(Context context, long contractWorkId) {
        this.mContext = context;
        this.contractWorkId = contractWorkId;
    }

    // добавляем запись
    public boolean push(String fName) {
        DbHelper dbHelper = new DbHelper(this.mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long res;

        this.dt = g.sfDt.format(new Date());

        // добавляем данные в локальную БД
        ContentValues cv;
        cv = new ContentValues();

        cv.put("dt", this.dt);
        cv.put("contract_work_id", this.contractWorkId);
        cv.put("f_name", fName);

        // push returns false only when insert reports -1. The status and ver columns are not
        // written, and only dt is kept on the object.
        res = db.insert("reg_contract_work_video", null, cv);

        db.close();
        dbHelper.close();

        if (res == -1) {
            return false;
        } else {
            return true;
        }
    }
}

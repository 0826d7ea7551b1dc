/*
 * Holds one row of reg_contract_work and moves it through its status workflow in the local SQLite
 * database. An instance is filled by getById or getFromCursor. The status methods (beginWork,
 * declineWork, backWork, doneWork, acceptWork) each check id and the in-memory status, then run an
 * update keyed by id that writes the new status and ver = -1. The in-memory status is not changed
 * after an update, so a second transition still checks the old status unless the record is
 * reloaded. Every lookup opens its own DbHelper and database and closes them before returning, and
 * getWorkTypeCaption and getWorkersCnt cache their results in fields.
 */
package pro.dalvitec.smart25.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.util.Date;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.data.DbHelper;

public class RegContractWork {
    /**
     * Status codes stored in the status column. Their numeric order matters: checkOrderToSetInWork
     * treats any value of WORK_STATUS_DONE or above (DONE, ACCEPTED, COMPLETED) as finished, and
     * DECLINE, being negative, never counts as finished.
     */
    public static final int WORK_STATUS_DECLINE = -1000;
    public static final int WORK_STATUS_NEW = 10;
    public static final int WORK_STATUS_IN_ORDER = 20;
    public static final int WORK_STATUS_IN_WORK = 30;
    public static final int WORK_STATUS_DONE = 40;
    public static final int WORK_STATUS_ACCEPTED = 50;
    public static final int WORK_STATUS_COMPLETED = 60;
    public static final int WORK_STATUS_IN_REWORK = 35;
    public static final int WORK_STATUS_OPEN = 15;

    public static final int HH_CALC_TYPE_AREA = 10;
    public static final int HH_CALC_TYPE_PERIMETER = 20;
    public static final int HH_CALC_TYPE_MANUAL = 30;

    /**
     * _id and id are both read from the row. Lookups and status updates key on id, while
     * getWorkTypeCaption and getWorkersCnt use _id only to test whether a record has been loaded.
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
    public long workTypeId;
    public long contractWorkTypeId;
    public double area;
    public double perimeter;
    public double piece;
    public double kfc;
    public int full_price;
    public double hh;
    public int hhCalcType;
    public double contractWorkTypeHh;
    public int status;
    public String dtTake;
    public String dtStart;
    public String dtComplete;
    public String dtConfirm;
    public String dtAkt;
    public long rpId;
    public long nuId;
    public long prorabId;
    public long brigadirId;
    public long ver;
    private String workTypeCaption;

    Context mContext;
    /**
     * Shared Globals singleton that supplies the date format sfDt, the log tag and the logged-in
     * account used by beginWork.
     */
    Globals g = Globals.getInstance();
    /**
     * Cached worker count where 0 also means "not loaded", so a real count of zero is queried
     * again on every call to getWorkersCnt.
     */
    private int workersCnt = 0;

    // координаты времянки
    public double[] latLon = {0, 0};

    public RegContractWork(Context context) {
        this.mContext = context;
    }


    // получение данных из курсора
    public boolean getFromCursor(Cursor cur) {
        // A null cursor returns false and changes nothing. Otherwise the cursor must already be on
        // a row; a missing column makes getColumnIndexOrThrow throw IllegalArgumentException, and
        // the fields assigned before it keep their new values.
        if (cur != null) {
            this._id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
            this.id = cur.getLong(cur.getColumnIndexOrThrow("id"));
            this.dt = cur.getString(cur.getColumnIndexOrThrow("dt"));
            this.contractId = cur.getLong(cur.getColumnIndexOrThrow("contract_id"));
            this.constructionId = cur.getLong(cur.getColumnIndexOrThrow("construction_id"));
            this.korpusId = cur.getLong(cur.getColumnIndexOrThrow("korpus_id"));
            this.sectionId = cur.getLong(cur.getColumnIndexOrThrow("section_id"));
            this.floorId = cur.getLong(cur.getColumnIndexOrThrow("floor_id"));
            this.kvId = cur.getLong(cur.getColumnIndexOrThrow("kv_id"));
            this.roomId = cur.getLong(cur.getColumnIndexOrThrow("room_id"));
            this.workTypeId = cur.getLong(cur.getColumnIndexOrThrow("work_type_id"));
            this.contractWorkTypeId = cur.getLong(cur.getColumnIndexOrThrow("contract_work_type_id"));
            this.area = cur.getDouble(cur.getColumnIndexOrThrow("area"));
            this.perimeter = cur.getDouble(cur.getColumnIndexOrThrow("perimeter"));
            this.piece = cur.getDouble(cur.getColumnIndexOrThrow("piece"));
            this.kfc = cur.getDouble(cur.getColumnIndexOrThrow("kfc"));
            this.full_price = cur.getInt(cur.getColumnIndexOrThrow("full_price"));
            this.hh = cur.getDouble(cur.getColumnIndexOrThrow("hh"));
            this.hhCalcType = cur.getInt(cur.getColumnIndexOrThrow("hh_calc_type"));
            this.contractWorkTypeHh = cur.getDouble(cur.getColumnIndexOrThrow("contract_work_type_hh"));
            this.status = cur.getInt(cur.getColumnIndexOrThrow("status"));
            this.dtTake = cur.getString(cur.getColumnIndexOrThrow("dt_take"));
            this.dtStart = cur.getString(cur.getColumnIndexOrThrow("dt_start"));
            this.dtComplete = cur.getString(cur.getColumnIndexOrThrow("dt_complete"));
            this.dtConfirm = cur.getString(cur.getColumnIndexOrThrow("dt_confirm"));
            this.dtAkt = cur.getString(cur.getColumnIndexOrThrow("dt_akt"));
            this.rpId = cur.getLong(cur.getColumnIndexOrThrow("rp_id"));
            this.nuId = cur.getLong(cur.getColumnIndexOrThrow("nu_id"));
            this.prorabId = cur.getLong(cur.getColumnIndexOrThrow("prorab_id"));
            this.brigadirId = cur.getLong(cur.getColumnIndexOrThrow("brigadir_id"));
            this.ver = cur.getLong(cur.getColumnIndexOrThrow("ver"));

            return true;
        } else {
            return false;
        }
    }

    // возвращает имя вида работ
    public String getWorkTypeCaption() {
        // Queries only when a record is loaded (_id not 0) and no caption is cached yet. The row
        // is matched on workTypeId, not _id. When no spr_work_type row matches, null is returned
        // and the next call queries again.
        if (this._id != 0 && this.workTypeCaption == null) {
            DbHelper dbHelper = new DbHelper(this.mContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor cur = db.rawQuery("SELECT caption FROM spr_work_type WHERE id = ?", new String[]{String.valueOf(this.workTypeId)});
            if (cur.moveToFirst()) {
                this.workTypeCaption = cur.getString(cur.getColumnIndexOrThrow("caption"));
            }
            cur.close();
            db.close();
            dbHelper.close();
        }
        return this.workTypeCaption;
    }

    // возвращает запись по Id
    public boolean getById(long id) {
        // Looks up by the id column, not _id, and returns false with the fields untouched when no
        // row matches.
        boolean res = false;
        DbHelper dbHelper = new DbHelper(this.mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM reg_contract_work WHERE id = ?", new String[]{String.valueOf(id)});
        if (cur.moveToFirst()) {
            res = this.getFromCursor(cur);
        }
        cur.close();
        db.close();
        dbHelper.close();
        return res;
    }

    // возвращает структуру данных
    public StructureSet getStructureSet() {
        // Resolves the room's full location by joining spr_room to its kv, floor, section, korpus
        // and construction rows. If roomId matches nothing, or any joined row is missing, only
        // type is set and the other fields keep their defaults.
        StructureSet structureSet = new StructureSet();

        structureSet.type = StructureSet.STRUCTURE_SET_TYPE_ROOM;
        DbHelper dbHelper = new DbHelper(this.mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cur = db.rawQuery("SELECT sc.caption AS construction_caption, sk.caption AS korpus_caption, ss.number AS section_number, sf.number AS floor_number, skv.number AS kv_number, sr.typ, sr.number AS room_number " +
                "FROM spr_room sr, spr_kv skv, spr_floor sf, spr_section ss, spr_korpus sk, spr_construction sc " +
                "WHERE sr.id = ? " +
                "AND skv.id = sr.kv_id " +
                "AND sf.id = sr.floor_id " +
                "AND ss.id = sr.section_id " +
                "AND sk.id = sr.korpus_id " +
                "AND sc.id = sr.construction_id", new String[]{String.valueOf(this.roomId)});
        if (cur.moveToFirst()) {
            structureSet.constructionCaption = cur.getString(cur.getColumnIndexOrThrow("construction_caption"));
            structureSet.korpusCaption = cur.getString(cur.getColumnIndexOrThrow("korpus_caption"));
            structureSet.sectionNumber = cur.getString(cur.getColumnIndexOrThrow("section_number"));
            structureSet.floorNumber = cur.getString(cur.getColumnIndexOrThrow("floor_number"));
            structureSet.kvNumber = cur.getString(cur.getColumnIndexOrThrow("kv_number"));
            // typ is used directly as an index into the room_types string array, so a stored typ
            // outside that array's bounds throws ArrayIndexOutOfBoundsException.
            structureSet.roomTyp = mContext.getResources().getStringArray(R.array.room_types)[cur.getInt(cur.getColumnIndexOrThrow("typ"))];
            structureSet.roomNumber = cur.getString(cur.getColumnIndexOrThrow("room_number"));
        }
        cur.close();
        db.close();
        dbHelper.close();

        return structureSet;
    }

    // получить полную запись по PersonalId
    public RegContractWorkFull getFullByPersonalId(long personalId) {
        // Always returns a non-null object. When no reg_contract_work_full row links this work to
        // personalId, its fields stay at their defaults, for example id 0.
        RegContractWorkFull regContractWorkFull = new RegContractWorkFull(this.mContext);

        DbHelper dbHelper = new DbHelper(this.mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Matches contract_work_id against this work's id, not _id, so the record must be loaded
        // before this is called.
        Cursor cur = db.rawQuery("SELECT id FROM reg_contract_work_full WHERE contract_work_id = ? AND  personal_id = ?", new String[]{String.valueOf(this.id), String.valueOf(personalId)});

        if (cur.moveToFirst()) {
            regContractWorkFull.getById(cur.getLong(cur.getColumnIndexOrThrow("id")));
        }
        cur.close();
        db.close();
        dbHelper.close();

        return regContractWorkFull;
    }

    // получить кол-во рабочих
    public int getWorkersCnt() {

        if (this.workersCnt == 0 ) {
            // With no loaded record (_id not positive), a toast is shown and 0 is returned.
            // Otherwise the count covers every reg_contract_work_full row tied to this work's id.
            if (this._id > 0) {
                DbHelper dbHelper = new DbHelper(this.mContext);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                Cursor cur = db.rawQuery("SELECT COUNT(id) AS cnt FROM reg_contract_work_full WHERE contract_work_id = ?", new String[]{String.valueOf(this.id)});
                if (cur.moveToFirst()) {
                    this.workersCnt = cur.getInt(cur.getColumnIndexOrThrow("cnt"));
                }
                cur.close();
                db.close();
                dbHelper.close();
            } else {
                Toast.makeText(this.mContext, "Работа не найдена!", Toast.LENGTH_SHORT).show();
                this.workersCnt = 0;
            }
        }
        return this.workersCnt;
    }

    // приступить к работе
    public boolean beginWork() {
        // Moves the work from WORK_STATUS_IN_ORDER to WORK_STATUS_IN_WORK. It returns false
        // without a message when id is not positive, shows a toast on a status mismatch, and
        // refuses while the current account already has work in progress.
        boolean bStatusCheck;
        long res = -1;
        boolean ok = true;

        if (this.id > 0) {
            // статус = ИНЗАКАЗЕ?
            if (this.status == WORK_STATUS_IN_ORDER) {
                bStatusCheck = true;
            } else {
                bStatusCheck = false;
                Toast.makeText(this.mContext, "Несоответствие статусов!", Toast.LENGTH_SHORT).show();
                ok = false;
            }
            if (bStatusCheck) {
                // проверка на другие принятые работы в БД
                DbHelper dbHelper = new DbHelper(this.mContext);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // The literal 30 equals WORK_STATUS_IN_WORK. The count covers every in-progress
                // work the logged-in account (g.acc.id) is assigned to, so a second work cannot be
                // started through this method while one is in progress.
                Cursor cur = db.rawQuery("SELECT COUNT(rcwf.id) AS cnt FROM reg_contract_work_full rcwf, reg_contract_work rcw " +
                        "WHERE rcw.id = rcwf.contract_work_id AND rcw.status = 30 AND rcwf.personal_id = ?", new String[]{String.valueOf(g.acc.id)});
                if (cur.moveToFirst()) {
                    if (cur.getInt(cur.getColumnIndexOrThrow("cnt")) > 0) {
                        Toast.makeText(this.mContext, "У вас есть незавершенные работы!", Toast.LENGTH_SHORT).show();
                        // This early return closes the cursor and the database itself, because it
                        // skips the close calls further down.
                        cur.close();
                        db.close();
                        dbHelper.close();
                        return false;
                    }
                }
                cur.close();


                // обновляем запись
                ContentValues cv = new ContentValues();
                // doneWork later parses dt_start with the same g.sfDt format to measure worked
                // time, so both places must use one format.
                cv.put("dt_start", g.sfDt.format(new Date()));
                cv.put("status", WORK_STATUS_IN_WORK);
                cv.put("ver", -1);

                res = db.update("reg_contract_work", cv, "id = ?", new String[]{String.valueOf((this.id))});

                db.close();
                dbHelper.close();
            }

        }
        // db.update returns the number of rows changed, so res stays -1 only when no update ran
        // (id not positive or wrong status). An update that matches zero rows still returns true.
        if (res == -1) {
            return false;
        } else {
            return ok;
        }
    }

    // отказаться от работы
    public boolean declineWork() {
        // Sets WORK_STATUS_DECLINE from IN_ORDER, IN_WORK or IN_REWORK. No date column is written.
        long res = -1;
        boolean ok = true;

        if (this.id > 0) {
            // статус = ИНЗАКАЗЕ / ВРАБОТЕ / ДОРАБОТАТЬ ?
            if (this.status == WORK_STATUS_IN_ORDER || this.status == WORK_STATUS_IN_WORK || this.status == WORK_STATUS_IN_REWORK) {

                DbHelper dbHelper = new DbHelper(this.mContext);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // обновляем запись
                ContentValues cv = new ContentValues();
                cv.put("status", WORK_STATUS_DECLINE);
                cv.put("ver", -1);

                res = db.update("reg_contract_work", cv, "id = ?", new String[]{String.valueOf((this.id))});

                db.close();
                dbHelper.close();
            } else {
                Toast.makeText(mContext, "Несоответствие статусов!", Toast.LENGTH_SHORT).show();
                ok = false;
            }
        }
        if (res == -1) {
            return false;
        } else {
            return ok;
        }
    }

    // на доработку
    public boolean backWork() {
        // Sends a WORK_STATUS_DONE work back to WORK_STATUS_IN_REWORK and sets dt_complete to an
        // empty string. dt_start is kept, so a later doneWork measures worked time from the
        // original start.
        long res = -1;
        boolean ok = true;

        if (this.id > 0) {
            // статус = ВЫПОЛНЕНО?
            if (this.status == WORK_STATUS_DONE) {

                DbHelper dbHelper = new DbHelper(this.mContext);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // обновляем запись
                ContentValues cv = new ContentValues();
                cv.put("dt_complete", "");
                cv.put("status", WORK_STATUS_IN_REWORK);
                cv.put("ver", -1);

                res = db.update("reg_contract_work", cv, "id = ?", new String[]{String.valueOf((this.id))});

                db.close();
                dbHelper.close();
            } else {
                Toast.makeText(this.mContext, "Несоответствие статусов!", Toast.LENGTH_SHORT).show();
                ok = false;
            }
        }
        if (res == -1) {
            return false;
        } else {
            return ok;
        }
    }

    //выполнено
    public boolean doneWork() {
        // Marks an IN_WORK or IN_REWORK work as WORK_STATUS_DONE. Unless the contract has noLimit
        // set, it first requires that more time has passed since dt_start than the per-worker
        // share of hh. A refusal shows the remaining time and returns false.
        boolean bStatusCheck;
        boolean bDoneCheck;
        long res = -1;
        boolean ok = true;

        if (this.id > 0) {
            // статус = ВРАБОТЕ / ДОРАБОТАТЬ ?
            if (this.status == WORK_STATUS_IN_REWORK || this.status == WORK_STATUS_IN_WORK) {
                bStatusCheck = true;
            } else {
                bStatusCheck = false;
                Toast.makeText(this.mContext, "Несоответствие статусов!", Toast.LENGTH_SHORT).show();
                ok = false;
            }
            if (bStatusCheck) {
                DbHelper dbHelper = new DbHelper(this.mContext);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // зафиксируем время Выполнено
                try {
                    // Required seconds are hh / 10, split over the assigned workers and multiplied
                    // by 3600. For example, hh = 40 with 2 workers gives 40 / 10 = 4, then 4 / 2 =
                    // 2, then 2 * 3600 = 7200 s.
                    Date dt_start = g.sfDt.parse(this.dtStart);
                    if (dt_start != null) {
                        // сколько нужно отработать в секундах
                        long mustWorkSecs = Math.round((this.hh / 10) / this.getWorkersCnt() * 60 * 60);
                        // сколько отработано в секундах
                        int workedSecs = Math.round((new Date().getTime() - dt_start.getTime()) / 1000);
                        // diffSecs is the remaining time. With mustWorkSecs = 7200 and 5400 s
                        // elapsed since dt_start, it is 1800.
                        long diffSecs = mustWorkSecs - workedSecs;
                        Log.v(g.LOG_TAG(), String.valueOf(diffSecs));
                        // если есть ограничение по рабочему времени
                        Contract curContract = new Contract(mContext);
                        curContract.getById(this.contractId);
                        // noLimit == 0 means the time limit applies. Equal times are still refused
                        // because the test is workedSecs <= mustWorkSecs.
                        if (curContract.noLimit == 0 && workedSecs <= mustWorkSecs) {
                            bDoneCheck = false;
                            // Minutes are diffSecs / 60 with integer division, and seconds are the
                            // remainder. For example, 130 s shows as 2 мин. 10 сек.
                            Toast.makeText(this.mContext, "Должно пройти " + (int) Math.floor(diffSecs / 60) + " мин. " + (int) (diffSecs - Math.floor(diffSecs / 60) * 60) + " cек.", Toast.LENGTH_SHORT).show();
                            db.close();
                            dbHelper.close();
                            return false;
                        } else {
                            bDoneCheck = true;
                        }

                    } else {
                        throw new AssertionError(); // не может там быть null-а
                    }
                } catch (ParseException e) {
                    // Both handlers close the database before rethrowing, because the exception
                    // leaves the method before the close calls below. A ParseException from
                    // dt_start is wrapped in RuntimeException.
                    db.close();
                    dbHelper.close();
                    throw new RuntimeException(e);
                } catch (RuntimeException e) {
                    db.close();
                    dbHelper.close();
                    throw e;
                }

                if (bDoneCheck) {
                    // обновляем запись
                    ContentValues cv = new ContentValues();
                    // dt_complete is set only here and cleared by backWork.
                    cv.put("dt_complete", g.sfDt.format(new Date()));
                    cv.put("status", WORK_STATUS_DONE);
                    cv.put("ver", -1);

                    res = db.update("reg_contract_work", cv, "id = ?", new String[]{String.valueOf((this.id))});
                    db.close();
                    dbHelper.close();
                }
            }
        }

        if (res == -1) {
            return false;
        } else {
            return ok;
        }
    }

    // принять
    public boolean acceptWork() {
        // Moves a WORK_STATUS_DONE work to WORK_STATUS_ACCEPTED and stamps dt_confirm with the
        // current time.
        boolean bStatusCheck;
        long res = -1;
        boolean ok = true;

        if (this.id > 0) {
            // статус = ВЫПОЛНЕНО?
            if (this.status == WORK_STATUS_DONE) {
                bStatusCheck = true;
            } else {
                Toast.makeText(mContext, "Несоответствие статусов!", Toast.LENGTH_SHORT).show();
                bStatusCheck = false;
                ok = false;
            }
            if (bStatusCheck) {
                DbHelper dbHelper = new DbHelper(this.mContext);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // обновляем запись
                ContentValues cv = new ContentValues();
                cv.put("dt_confirm", g.sfDt.format(new Date()));
                cv.put("status", WORK_STATUS_ACCEPTED);
                cv.put("ver", -1);

                res = db.update("reg_contract_work", cv, "id = ?", new String[]{String.valueOf((this.id))});
                db.close();
                dbHelper.close();
            }
        }
        if (res == -1) {
            return false;
        } else {
            return ok;
        }
    }

    // возвращает позицн. в порядке
    public int getPos() {
        // Returns the pos of this work's contract work type in spr_contract_work_type, or -1 when
        // no row matches contractWorkTypeId.
        int res = -1;

        DbHelper dbHelper = new DbHelper(this.mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT pos FROM spr_contract_work_type WHERE id = ?",
                new String[]{String.valueOf(this.contractWorkTypeId)});

        if (cur.moveToFirst()) {
            res = cur.getInt(cur.getColumnIndexOrThrow("pos"));
        }
        cur.close();
        db.close();
        dbHelper.close();

        return res;
    }

    // проверка перед началом работы
    public boolean checkOrderToSetInWork() {
        // Allows the start only when the work at the previous position (pos - 1) in the same
        // contract and room has reached WORK_STATUS_DONE or higher. Positions 1 and below, a
        // missing type (-1) and a missing previous work all pass.
        boolean res = false;

        // получаем позицию в порядке из видов работ
        int curPos = this.getPos();

        Log.v(g.LOG_TAG(), "pos = " + curPos);

        if (curPos > 1) {
            // проверяем выполнена ли работа в предыдущей позиции
            DbHelper dbHelper = new DbHelper(this.mContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor check = db.rawQuery("SELECT rcw.status " +
                            "FROM reg_contract_work rcw, spr_contract_work_type scwt " +
                            "WHERE rcw.contract_id = ? AND rcw.room_id = ?" +
                            " AND scwt.id = rcw.contract_work_type_id AND scwt.pos = ?",
                    new String[]{String.valueOf(this.contractId), String.valueOf(this.roomId), String.valueOf(curPos - 1)});
            if (check.moveToFirst()) {
                // Only the first matching row is checked. With pos 3, a pos-2 work at status 40,
                // 50 or 60 passes, while 30 (in work) or -1000 (declined) fails.
                if (check.getInt(check.getColumnIndexOrThrow("status")) >= WORK_STATUS_DONE) {
                    res = true;
                }
            }
            // здесь мы - если запись не найдена
            if (check.getCount() == 0) {
                res = true;
            }
            check.close();
            db.close();
            dbHelper.close();
        } else {
            res = true;
        }
        return res;
    }

    /**
     * Loads the contract's lat and lon into latLon. When no spr_contract row matches contractId,
     * the previous values are kept, which are {0, 0} at first.
     */
    public void getLatLon() {
        // находим координаты времянки из объекта
        DbHelper dbHelper = new DbHelper(this.mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT lat, lon FROM spr_contract WHERE id = ?",
                new String[]{String.valueOf(this.contractId)});
        if (cur.moveToFirst()) {
            Log.v(g.LOG_TAG(), "ok");
            this.latLon[0] = cur.getDouble(cur.getColumnIndexOrThrow("lat"));
            this.latLon[1] = cur.getDouble(cur.getColumnIndexOrThrow("lon"));
        }
        cur.close();
        db.close();
        dbHelper.close();
    }
}

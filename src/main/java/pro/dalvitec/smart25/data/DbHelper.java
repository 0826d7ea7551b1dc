/*
 * Defines and migrates the app's local SQLite database through Android's SQLiteOpenHelper, which
 * calls onCreate when the file has no schema yet and onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate builds every table by calling one private create_ method per table.
 * Each create_ method drops its table before issuing CREATE TABLE, so calling it always leaves an
 * empty table with the current columns. onUpgrade reuses the same create_ methods to rebuild only
 * the tables whose layout changed since the device's stored version. clearDb empties every table
 * but keeps its structure, and no method here inserts or reads rows.
 */
package pro.dalvitec.smart25.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import pro.dalvitec.smart25.classes.Globals;

/**
 * SQLiteOpenHelper wraps onCreate and onUpgrade in one transaction when a database is first
 * requested, so an exception from any statement in them rolls the whole step back and leaves the
 * stored version unchanged.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices holding an older file, and a
     * new migration block should test oldVersion against the previous value, as the ads block
     * tests <= 32 for version 33. A value below a device's stored version reaches the default
     * onDowngrade, which throws because this class does not override it.
     */
    private static final int DATABASE_VERSION = 33;

    /**
     * File name inside the app's private database directory; a different name makes
     * SQLiteOpenHelper build a new empty file through onCreate instead of upgrading the existing
     * one.
     */
    private static final String DATABASE_NAME = "palka.db";

    Context mContext;

    /**
     * Shared Globals instance, read in this class only for the log tag in onUpgrade.
     */
    Globals g = Globals.getInstance();

    /**
     * Construction does not open the file: SQLiteOpenHelper opens or creates it, running onCreate
     * or onUpgrade, only when a database is first requested. The null cursor factory selects the
     * default cursors.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Runs only for a file with no schema, so on its own it must produce the latest layout of all
     * 24 tables; existing installs never come back here and see schema changes only through
     * onUpgrade. The call order carries no dependency, since no table declares a foreign key.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        create_spr_personal(db);
        create_versions(db);
        create_delete_task(db);
        create_spr_construction(db);
        create_spr_korpus(db);
        create_spr_section(db);
        create_spr_floor(db);
        create_spr_kv(db);
        create_spr_room(db);
        create_spr_ceiling(db);
        create_spr_contract(db);
        create_spr_contract_section_personal(db);
        create_spr_contract_work_type(db);
        create_spr_work_type(db);
        create_reg_contract_work(db);
        create_reg_contract_work_full(db);
        create_spr_contract_section_floor(db);
        create_reg_contract_work_video(db);
        create_reg_industry(db);
        create_reg_industry_full(db);
        create_def_akt(db);
        create_reg_contract_plan(db);
        create_ads(db);
        create_ads_full(db);
    }

    /**
     * Deletes all rows from the same 24 tables onCreate builds, including versions, while keeping
     * their schemas and the version number SQLiteOpenHelper stored. AUTOINCREMENT counters in
     * sqlite_sequence are not reset, so new _id values continue above the highest one ever used.
     * No transaction is opened here, so if a delete throws partway, the tables before it stay
     * emptied.
     */
    public void clearDb(SQLiteDatabase db) {
        clearTable("spr_personal", db);
        clearTable("versions", db);
        clearTable("delete_task", db);
        clearTable("spr_construction", db);
        clearTable("spr_korpus", db);
        clearTable("spr_section", db);
        clearTable("spr_floor", db);
        clearTable("spr_kv", db);
        clearTable("spr_room", db);
        clearTable("spr_ceiling", db);
        clearTable("spr_contract", db);
        clearTable("spr_contract_section_personal", db);
        clearTable("spr_contract_work_type", db);
        clearTable("spr_work_type", db);
        clearTable("reg_contract_work", db);
        clearTable("reg_contract_work_full", db);
        clearTable("spr_contract_section_floor", db);
        clearTable("reg_contract_work_video", db);
        clearTable("def_akt", db);
        clearTable("reg_industry", db);
        clearTable("reg_industry_full", db);
        clearTable("reg_contract_plan", db);
        clearTable("ads", db);
        clearTable("ads_full", db);
    }

    /**
     * Blocks test only oldVersion and run in ascending order, so an old file passes through every
     * later block in turn. Because SQLiteOpenHelper calls this method only when oldVersion is
     * below 33, oldVersion here is always at most 32.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Log.v(g.LOG_TAG(),"Обновляемся с версии " + oldVersion + " на версию " + newVersion);
        // каждый шаг миграции применяется ко всем более старым версиям
        if (oldVersion <= 1){
            // Recreating versions leaves it empty, so every row it held in such an old file is
            // discarded along with spr_contract.
            dropTable("spr_contract",db);
            dropTable("versions",db);
            create_versions(db);
            create_spr_contract(db);
        }
        // The create_ calls without a preceding dropTable still discard any existing rows, because
        // each create_ method drops its own table first.
        if (oldVersion <= 3){
            dropTable("spr_contract",db);
            create_spr_contract(db);
            create_spr_contract_section_personal(db);
            create_spr_contract_work_type(db);
            create_spr_work_type(db);
        }
        if (oldVersion <= 4) {
            dropTable("spr_contract_section_personal",db);
            create_spr_contract_section_personal(db);
        }
        if (oldVersion <= 6) {
            dropTable("reg_contract_work",db);
            create_reg_contract_work(db);
        }
        if (oldVersion <= 7) {
            dropTable("spr_contract_section_floor",db);
            create_spr_contract_section_floor(db);
        }
        if (oldVersion <= 9) {
            dropTable("reg_contract_work_full",db);
            create_reg_contract_work_full(db);
        }
        if (oldVersion <= 10) {
            dropTable("reg_contract_work_full",db);
            create_reg_contract_work_full(db);
        }
        if (oldVersion <= 11) {
            dropTable("reg_contract_work",db);
            create_reg_contract_work(db);
        }
        if (oldVersion <= 12) {
            dropTable("reg_contract_work_video",db);
            create_reg_contract_work_video(db);
        }
        if (oldVersion <= 13) {
            dropTable("reg_contract_work_video",db);
            create_reg_contract_work_video(db);
        }
        if (oldVersion <= 17) {
            dropTable("def_akt",db);
            create_def_akt(db);
        }
        if (oldVersion <= 18) {
            dropTable("reg_contract_work", db);
            create_reg_contract_work(db);
        }
        if (oldVersion <= 19) {
            dropTable("reg_industry", db);
            dropTable("reg_industry_full", db);
            create_reg_industry(db);
            create_reg_industry_full(db);
        }
        // Rebuilding empties spr_contract for any device on version 21 or older.
        if (oldVersion <= 21) {
            dropTable("spr_contract", db);
            create_spr_contract(db);
            // The versions row whose tbl is spr_contract is removed in the same step, so versions
            // keeps no entry for a table whose rows were just discarded; the name goes through
            // execSQL's bind arguments, and the match is exact and case-sensitive.
            db.execSQL("DELETE FROM versions WHERE tbl = ?", new String[]{"spr_contract"});
        }
        if (oldVersion <= 22) { // таблица плана работ
            dropTable("reg_contract_plan",db);
            create_reg_contract_plan(db);
        }
        if (oldVersion <= 23) { // таблица плана работ
            dropTable("reg_contract_plan",db);
            create_reg_contract_plan(db);
        }
        // Since oldVersion is at most 32 here, this block runs on every upgrade to version 33,
        // emptying ads and ads_full on all existing installs.
        if (oldVersion <= 32) { // объявления
            dropTable("ads",db);
            create_ads(db);
            dropTable("ads_full",db);
            create_ads_full(db);
            // Same versions cleanup as for spr_contract, with one placeholder for each of the two
            // names in the array.
            db.execSQL("DELETE FROM versions WHERE tbl IN (?, ?)", new String[]{"ads", "ads_full"});
        }
    }

    /**
     * Table names cannot be bound as SQL parameters, so tbl is concatenated into the statement;
     * every call in this class passes a fixed literal. IF EXISTS makes it a no-op on a missing
     * table, which lets create_ methods call it on a fresh file.
     */
    private void dropTable(String tbl, SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + tbl);
    }

    /**
     * A null where clause removes every row and the returned row count is ignored; unlike
     * dropTable, this throws when the table does not exist.
     */
    private void clearTable(String tbl, SQLiteDatabase db){
        db.delete(tbl, null, null);
    }

    /**
     * _id INTEGER PRIMARY KEY AUTOINCREMENT is the local rowid and is never reused after a delete,
     * while the separate id column is not generated and holds whatever value the inserting code
     * writes.
     */
    private void create_ads(SQLiteDatabase db){
        dropTable("ads",db);
        String SQL = "CREATE TABLE ads (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER, " +
                "dt TEXT, " +
                "caption TEXT, " +
                "add_text TEXT, " +
                "status INTEGER, " +
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * ads_id and personal_id are plain integers with no declared foreign key, so SQLite does not
     * check them against ads or spr_personal and keeps these rows when matching rows elsewhere are
     * deleted.
     */
    private void create_ads_full(SQLiteDatabase db){
        dropTable("ads_full",db);
        String SQL = "CREATE TABLE ads_full (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER, " +
                "dt TEXT, " +
                "ads_id INTEGER, " +
                "personal_id INTEGER, " +
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * Unlike most tables here, reg_contract_plan has no id or ver column, so rows are told apart
     * only by _id; hh_plan is REAL, so fractional values keep their decimals.
     */
    private void create_reg_contract_plan(SQLiteDatabase db){
        dropTable("reg_contract_plan",db);
        String SQL = "CREATE TABLE reg_contract_plan (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dt TEXT, " +
                "contract_id INTEGER, " +
                "hh_plan REAL)";
        db.execSQL(SQL);
    }

    /**
     * ver is declared TEXT here while other tables use INTEGER, so with SQLite type affinity a
     * number written to it is stored as text, and ordering on it is textual, putting '10' before
     * '9'.
     */
    private void create_def_akt(SQLiteDatabase db){
        dropTable("def_akt",db);
        String SQL = "CREATE TABLE def_akt (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER, " +
                "dt TEXT, " +
                "contract_id INTEGER, " +
                "construction_id INTEGER, " +
                "korpus_id INTEGER, " +
                "section_id INTEGER, " +
                "floor_id INTEGER, " +
                "kv_id INTEGER, " +
                "room_id INTEGER, " +
                "personal_id INTEGER, " +
                "description TEXT, " +
                "dt_back TEXT, " +
                "f_name TEXT, " +
                "status INTEGER, " +
                "media_status INTEGER, " +
                "ver TEXT)";
        db.execSQL(SQL);
    }
    /**
     * Has no id or ver; contract_work_id is not a declared foreign key, so deleting a
     * reg_contract_work row leaves its rows here untouched.
     */
    private void create_reg_contract_work_video(SQLiteDatabase db){
        dropTable("reg_contract_work_video",db);
        String SQL = "CREATE TABLE reg_contract_work_video (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dt TEXT, " +
                "contract_work_id INTEGER, " +
                "f_name TEXT)";
        db.execSQL(SQL);
    }

    /**
     * id is NOT NULL, so an insert without it fails with a constraint error, while the location
     * columns, personal_id and both cost columns are nullable.
     */
    private void create_reg_contract_work_full(SQLiteDatabase db){
        dropTable("reg_contract_work_full",db);
        String SQL = "CREATE TABLE reg_contract_work_full (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "contract_work_id INTEGER, " +
                "construction_id INTEGER, " +
                "korpus_id INTEGER, " +
                "section_id INTEGER, " +
                "floor_id INTEGER, " +
                "kv_id INTEGER, " +
                "room_id INTEGER, " +
                "personal_id INTEGER, " +
                "full_cost REAL, " +
                "cur_cost REAL, " +
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * Emptied by three separate upgrade blocks (<= 6, <= 11, <= 18). SQLite has no date type, so
     * dt through dt_akt are TEXT, and any sorting or range query on them depends on the text
     * format the writing code uses.
     */
    private void create_reg_contract_work(SQLiteDatabase db){
        dropTable("reg_contract_work",db);
        String SQL = "CREATE TABLE reg_contract_work (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "contract_id INTEGER, " + // договор
                "construction_id INTEGER, " + // объект
                "korpus_id INTEGER, " + // корпус
                "section_id INTEGER, " + // секция
                "floor_id INTEGER, " + // этаж
                "kv_id INTEGER, " + // кв
                "room_id INTEGER, " + // комната
                "work_type_id INTEGER, " +
                "contract_work_type_id INTEGER, " +
                "area REAL, " + // площадь
                "perimeter REAL, " + // периметр
                "piece REAL, " + // штук
                "kfc REAL, " + // коэф сложности
                "full_price INTEGER, " +
                "hh REAL, " + //общая цена работ
                "hh_calc_type INTEGER, " + //тип расчета работ
                "contract_work_type_hh REAL, " + //Цена за единицу из сведений
                "status INTEGER, " +
                "open_akt_id INTEGER, " + //id открытого пакета документов
                "dt_open TEXT, " +
                "dt_take TEXT, " +
                "dt_start TEXT, " +
                "dt_complete TEXT, " +
                "dt_confirm TEXT, " +
                "dt_akt TEXT, " +
                "akt_id INTEGER, " +
                "rp_id INTEGER, " +
                "nu_id INTEGER, " +
                "prorab_id INTEGER, " +
                "brigadir_id INTEGER, " +
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * Added for files older than version 4 by the <= 3 upgrade block; id is NOT NULL but has no
     * UNIQUE constraint.
     */
    private void create_spr_work_type(SQLiteDatabase db){
        dropTable("spr_work_type",db);
        String SQL = "CREATE TABLE spr_work_type (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "caption TEXT, " +
                "ed INTEGER, " +
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * Unlike its neighbours it has no dt column; no UNIQUE constraint covers contract_id,
     * korpus_id, section_id and floor_id, so the schema accepts duplicate combinations.
     */
    private void create_spr_contract_section_floor(SQLiteDatabase db){
        dropTable("spr_contract_section_floor",db);
        String SQL = "CREATE TABLE spr_contract_section_floor (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "contract_id INTEGER, " +
                "korpus_id INTEGER, " +
                "section_id INTEGER, " +
                "floor_id INTEGER, " +
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * No UNIQUE constraint covers id or the pair contract_id and work_type_id, so the table itself
     * does not stop duplicates; hh, price_nu and price are REAL.
     */
    private void create_spr_contract_work_type(SQLiteDatabase db){
        dropTable("spr_contract_work_type",db);
        String SQL = "CREATE TABLE spr_contract_work_type (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "pos INTEGER, " +
                "contract_id INTEGER, " +
                "work_type_id INTEGER, " +
                "hh REAL, " +
                "price_nu REAL, " +
                "price REAL, " +
                "is_locked INTEGER, " +
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * Created by the <= 3 block and rebuilt again by the <= 4 block, so a file at version 3 or
     * older passes through both and ends up empty.
     */
    private void create_spr_contract_section_personal(SQLiteDatabase db){
        dropTable("spr_contract_section_personal",db);
        String SQL = "CREATE TABLE spr_contract_section_personal (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "type INTEGER, " + // тип контрагента
                "contract_id INTEGER, " +
                "section_id INTEGER, " +
                "rp_id INTEGER, " +
                "nu_id INTEGER, " +
                "prorab_id INTEGER, " +
                "group_id INTEGER, " +
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * Rebuilt by three upgrade blocks (<= 1, <= 3, <= 21); a column added here reaches existing
     * installs only through a new block, as the <= 21 block did together with its versions
     * cleanup.
     */
    private void create_spr_contract(SQLiteDatabase db){
        dropTable("spr_contract",db);
        String SQL = "CREATE TABLE spr_contract (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "author_id INTEGER, " +
                "customer_id INTEGER, " +
                "customer_caption TEXT, " +
                "area REAL, " +
                "status INTEGER, " +
                "caption TEXT, " +
                "dt_doc TEXT, " +
                "dt_start TEXT, " +
                "dt_end TEXT, " +
                "section_floor_info TEXT, " +
                "hold_percent INTEGER, " +
                "number_1s INTEGER, " +
                "no_limit INTEGER, " +
                "lat REAL, " +
                "lon REAL, " +
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * Names a table as text in tbl plus a target_id; nothing in this class reads it, and clearDb
     * empties it with the others.
     */
    private void create_delete_task(SQLiteDatabase db){
        dropTable("delete_task",db);
        String SQL = "CREATE TABLE delete_task (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "tbl TEXT, " +
                "target_id INTEGER, " +
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * versions has no id column; the upgrade blocks delete from it by exact tbl string, so stored
     * names must match the table names character for character for those deletes to find them.
     */
    private void create_versions(SQLiteDatabase db){
        dropTable("versions",db);
        String SQL = "CREATE TABLE versions (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "tbl TEXT, " +
                "section_id INTEGER, " +
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * id has no NOT NULL here, unlike most tables, so rows without it are accepted; SQL keywords
     * are case-insensitive, so the mixed-case Create TABLE parses normally.
     */
    private void create_spr_personal(SQLiteDatabase db){
        dropTable("spr_personal",db);
        db.execSQL("DROP TABLE IF EXISTS spr_personal");
        String SQL = "Create TABLE spr_personal (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER, " +
                "dt TEXT, " +
                "status INTEGER, " +
                "group_id INTEGER, " +
                "rate REAL, " +
                "soname TEXT, "+
                "names TEXT, "+
                "otch TEXT, "+
                "dt_birth TEXT, "+
                "email TEXT, "+
                "self_employed INTEGER, "+
                "dogovor_number TEXT, "+
                "ava TEXT, "+
                "ver INTEGER)";
        db.execSQL(SQL);
    }

    /**
     * area is NOT NULL with no default, so every insert must supply it; the trailing semicolon is
     * accepted because execSQL runs a single statement.
     */
    private void create_spr_construction(SQLiteDatabase db){
        dropTable("spr_construction",db);
        String SQL = "CREATE TABLE spr_construction (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "caption TEXT, " +
                "status INTEGER, " +
                "area REAL NOT NULL, " +
                "ver INTEGER);";
        db.execSQL(SQL);
    }

    /**
     * status has no NOT NULL here, while construction_id is nullable and area must be given on
     * every insert.
     */
    private void create_spr_korpus(SQLiteDatabase db){
        dropTable("spr_korpus",db);
        String SQL = "CREATE TABLE spr_korpus (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "caption TEXT, " +
                "construction_id INTEGER, " +
                "status INTEGER , " +
                "area REAL NOT NULL, " +
                "ver INTEGER);";
        db.execSQL(SQL);
    }

    /**
     * number falls back to 0 when an insert omits it, while construction_id, korpus_id, status and
     * area have no default and must be given.
     */
    private void create_spr_section(SQLiteDatabase db){
        dropTable("spr_section",db);
        String SQL = "CREATE TABLE spr_section (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "construction_id INTEGER NOT NULL, " +
                "korpus_id INTEGER NOT NULL, " +
                "number INTEGER NOT NULL DEFAULT 0, " +
                "status INTEGER NOT NULL, " +
                "area REAL NOT NULL, " +
                "ver INTEGER); ";
        db.execSQL(SQL);
    }

    /**
     * status is declared REAL, so with REAL affinity an integer 1 is stored as 1.0; getInt on a
     * cursor still reads it back as 1.
     */
    private void create_spr_floor(SQLiteDatabase db){
        dropTable("spr_floor",db);
        String SQL = "CREATE TABLE spr_floor (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "construction_id INTEGER NOT NULL, " +
                "korpus_id INTEGER NOT NULL, " +
                "section_id INTEGER NOT NULL, " +
                "number INTEGER NOT NULL DEFAULT 0, " +
                "is_commerce INTEGER NOT NULL, " +
                "area REAL NOT NULL, " +
                "status REAL NOT NULL, " +
                "ver INTEGER);";
        db.execSQL(SQL);
    }

    /**
     * Every location id down to floor_id is NOT NULL, as are area and status, so a row must carry
     * its full position and those values to be inserted.
     */
    private void create_spr_kv(SQLiteDatabase db){
        dropTable("spr_kv",db);
        String SQL = "CREATE TABLE spr_kv (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "construction_id INTEGER NOT NULL, " +
                "korpus_id INTEGER NOT NULL, " +
                "section_id INTEGER NOT NULL, " +
                "floor_id INTEGER NOT NULL, " +
                "number INTEGER NOT NULL DEFAULT 0, " +
                "area REAL NOT NULL, " +
                "status INTEGER NOT NULL, " +
                "ver INTEGER);";
        db.execSQL(SQL);
    }

    /**
     * typ is NOT NULL without a default and must be supplied, status defaults to 0, and lights
     * through transition are nullable INTEGER columns.
     */
    private void create_spr_room(SQLiteDatabase db){
        dropTable("spr_room",db);
        String SQL = "CREATE TABLE spr_room (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "construction_id INTEGER NOT NULL, " +
                "korpus_id INTEGER NOT NULL, " +
                "section_id INTEGER NOT NULL, " +
                "floor_id INTEGER NOT NULL, " +
                "kv_id INTEGER NOT NULL, " +
                "typ INTEGER NOT NULL, " +
                "number INTEGER NOT NULL DEFAULT 0, " +
                "status INTEGER NOT NULL DEFAULT 0, " +
                "lights INTEGER, " +
                "sensors INTEGER, " +
                "tubes INTEGER, " +
                "fan INTEGER, " +
                "fan_l INTEGER, " +
                "transition INTEGER," +
                "ver INTEGER);";
        db.execSQL(SQL);
    }

    /**
     * number is nullable here, unlike the other location tables, while perimeter and area default
     * to 0; transition is TEXT, whereas spr_room declares a column of the same name as INTEGER.
     */
    private void create_spr_ceiling(SQLiteDatabase db){
        dropTable("spr_ceiling",db);
        String SQL = "CREATE TABLE spr_ceiling (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "construction_id INTEGER NOT NULL, " +
                "korpus_id INTEGER NOT NULL, " +
                "section_id INTEGER NOT NULL, " +
                "floor_id INTEGER NOT NULL, "+
                "kv_id INTEGER NOT NULL, " +
                "room_id INTEGER NOT NULL, " +
                "number INTEGER, " +
                "perimeter REAL NOT NULL DEFAULT 0, " +
                "area REAL NOT NULL DEFAULT 0, " +
                "transition TEXT, " +
                "svg TEXT, " +
                "svg_prorab TEXT, " +
                "area_prorab REAL, " +
                "perimeter_prorab REAL, " +
                "status INTEGER, " +
                "ver INTEGER);";
        db.execSQL(SQL);
    }

    /**
     * Rebuilt together with reg_industry_full by the <= 19 block; personal_30_id, personal_40_id
     * and prorab_50_id share their suffixes with dt_30, dt_40 and dt_50.
     */
    private void create_reg_industry(SQLiteDatabase db){
        dropTable("reg_industry",db);
        String SQL = "CREATE TABLE reg_industry (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "typ INTEGER, " +
                "construction_id INTEGER NOT NULL, " +
                "korpus_id INTEGER NOT NULL, " +
                "section_id INTEGER NOT NULL, " +
                "prorab_id INTEGER, " +
                "personal_30_id INTEGER, " +
                "personal_40_id INTEGER, " +
                "prorab_50_id INTEGER, " +
                "dt_30 TEXT, " +
                "dt_40 TEXT, " +
                "dt_50 TEXT, " +
                "description TEXT, " +
                "material_id INTEGER, " +
                "status INTEGER, " +
                "ver INTEGER);";
        db.execSQL(SQL);
    }

    /**
     * Holds nine column pairs sharing the suffixes 10, 20, 30, 31, 32, 40, 50, 60 and 100, each a
     * dt_ TEXT with an id_ INTEGER. construction_id through floor_id must be set, while kv_id,
     * room_id and ceiling_id may be left null.
     */
    private void create_reg_industry_full(SQLiteDatabase db){
        dropTable("reg_industry_full",db);
        String SQL = "CREATE TABLE reg_industry_full (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL, " +
                "dt TEXT, " +
                "parent_id INTEGER, " +
                "industry_id INTEGER, " +
                "construction_id INTEGER NOT NULL, " +
                "korpus_id INTEGER NOT NULL, " +
                "section_id INTEGER NOT NULL, " +
                "floor_id INTEGER NOT NULL, " +
                "kv_id INTEGER, " +
                "room_id INTEGER, " +
                "ceiling_id INTEGER, " +
                "damage_person_id INTEGER, " +
                "damage_status INTEGER, " +
                "dt_10 TEXT, " +
                "dt_20 TEXT, " +
                "dt_30 TEXT, " +
                "dt_31 TEXT, " +
                "dt_32 TEXT, " +
                "dt_40 TEXT, " +
                "dt_50 TEXT, " +
                "dt_60 TEXT, " +
                "dt_100 TEXT, " +
                "id_10 INTEGER, " +
                "id_20 INTEGER, " +
                "id_30 INTEGER, " +
                "id_31 INTEGER, " +
                "id_32 INTEGER, " +
                "id_40 INTEGER, " +
                "id_50 INTEGER, " +
                "id_60 INTEGER, " +
                "id_100 INTEGER, " +
                "status INTEGER, " +
                "ver INTEGER);";
        db.execSQL(SQL);
    }

}

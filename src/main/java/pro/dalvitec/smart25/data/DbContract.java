/*
 * Declares the table and column names of a relational schema as string constants, with one nested
 * holder class per table, so other code can use identifiers instead of repeating literals. Each of
 * the twenty-five holders implements Android's BaseColumns, re-exposes its "_id" name as _ID, and
 * carries its own name in TABLE_NAME; in every holder that value equals the holder's identifier.
 * The location holders form a chain from spr_construction down to spr_room, and each level stores
 * the ids of every level above it. Many other tables repeat those same location columns. There are
 * no methods, mutable state or required call order, only constants.
 */
package pro.dalvitec.smart25.data;

import android.provider.BaseColumns;

/**
 * The holders are reached statically, for example DbContract.spr_kv.TABLE_NAME gives "spr_kv". No
 * instance of the outer or nested classes is needed to read any value.
 */
public class DbContract {

    /**
     * Private, so code outside DbContract cannot create an instance; the outer class has no fields
     * of its own, only nested holders.
     */
    private DbContract() {
    }

    /**
     * Every field in the holders is a static final String set from a literal or from
     * BaseColumns._ID, which makes each one a compile-time constant. Java copies such values into
     * the classes that use them, so after a value changes here, every referencing class must be
     * recompiled or it keeps the old string.
     */
    public static final class ads implements BaseColumns {
        /**
         * Redeclaring _ID hides the inherited BaseColumns field with the same value, "_id". It is
         * a different string from ID below, whose value is "id", so the two name two separate
         * columns and must not be swapped.
         */
        public final static String _ID = BaseColumns._ID;

        /**
         * ID, VER and DT recur with identical strings in most holders. A holder that lacks one of
         * them has no constant for that column, as spr_contract_section_floor has none for DT.
         */
        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String CAPTION = "caption";
        public final static String ADD_TEXT = "add_text";
        /**
         * STATUS holds "status", the same string as in many other holders; nothing here restricts
         * which values that column may store.
         */
        public final static String STATUS = "status";

        public final static String TABLE_NAME = "ads";
    }

    /**
     * Besides id, ver and dt, the only columns are ADS_ID and PERSONAL_ID. No link between those
     * values and the ads or spr_personal tables is declared here.
     */
    public static final class ads_full implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String ADS_ID = "ads_id";
        public final static String PERSONAL_ID = "personal_id";

        public final static String TABLE_NAME = "ads_full";
    }

    /**
     * def_akt holds all six location ids used by the hierarchy holders, from CONSTRUCTION_ID to
     * ROOM_ID, and adds PERSONAL_ID and CONTRACT_ID.
     */
    public static final class def_akt implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";
        public final static String DT_BACK = "dt_back";

        public final static String PERSONAL_ID = "personal_id";
        public final static String CONSTRUCTION_ID = "construction_id";
        public final static String KORPUS_ID = "korpus_id";
        public final static String SECTION_ID = "section_id";
        public final static String FLOOR_ID = "floor_id";
        public final static String KV_ID = "kv_id";
        public final static String ROOM_ID = "room_id";
        public final static String CONTRACT_ID = "contract_id";

        public final static String DESCRIPTION = "description";
        public final static String F_NAME = "f_name";
        public final static String STATUS = "status";
        /**
         * MEDIA_STATUS ("media_status") and STATUS ("status") are distinct strings, so they name
         * two independent columns.
         */
        public final static String MEDIA_STATUS = "media_status";

        public final static String TABLE_NAME = "def_akt";
    }

    /**
     * TBL here has the value "tbl", the same as versions.TBL. The two constants therefore yield
     * equal strings even though they belong to different tables.
     */
    public static final class delete_task implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String TBL = "tbl";
        public final static String TARGET_ID = "target_id";

        public final static String TABLE_NAME = "delete_task";
    }

    /**
     * Declares only _ID, CONTRACT_WORK_ID, DT and F_NAME, with no ID or VER, so code that needs an
     * id or ver column for this table has no constant to reference.
     */
    public static final class reg_contract_work_video implements BaseColumns {

        public final static String _ID = BaseColumns._ID;

        public final static String CONTRACT_WORK_ID = "contract_work_id";
        public final static String DT = "dt";
        public final static String F_NAME = "f_name";

        public final static String TABLE_NAME = "reg_contract_work_video";
    }

    /**
     * The location ids appear in a different order here than in reg_contract_work. Declaration
     * order of constants carries no meaning in Java, so it need not match any other holder.
     */
    public static final class reg_contract_work_full implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String CONTRACT_WORK_ID = "contract_work_id";
        public final static String SECTION_ID = "section_id";
        public final static String KV_ID = "kv_id";
        public final static String FLOOR_ID = "floor_id";
        public final static String KORPUS_ID = "korpus_id";
        public final static String ROOM_ID = "room_id";
        public final static String CONSTRUCTION_ID = "construction_id";

        public final static String PERSONAL_ID = "personal_id";
        /**
         * FULL_COST and CUR_COST are two separate column names; no relation between their values
         * is defined here.
         */
        public final static String FULL_COST = "full_cost";
        public final static String CUR_COST = "cur_cost";

        public final static String TABLE_NAME = "reg_contract_work_full";
    }

    /**
     * Like reg_contract_work_video, this holder declares no ID or VER; it has only _ID,
     * CONTRACT_ID, DT and HH_PLAN.
     */
    public static final class reg_contract_plan implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String CONTRACT_ID = "contract_id";
        public final static String DT = "dt";
        public final static String HH_PLAN = "hh_plan";

        public final static String TABLE_NAME = "reg_contract_plan";
    }

    /**
     * The widest holder: six location ids, CONTRACT_ID, work-type ids, quantity names, four staff
     * ids, six names beginning with DT_ and two akt ids.
     */
    public static final class reg_contract_work implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String CONTRACT_ID = "contract_id";
        public final static String CONSTRUCTION_ID = "construction_id";
        public final static String KORPUS_ID = "korpus_id";
        public final static String SECTION_ID = "section_id";
        public final static String FLOOR_ID = "floor_id";
        public final static String KV_ID = "kv_id";
        public final static String ROOM_ID = "room_id";
        public final static String WORK_TYPE_ID = "work_type_id";

        /**
         * Each pair here uses different strings, for example HH is "hh" while
         * CONTRACT_WORK_TYPE_HH is "contract_work_type_hh". Picking the wrong constant of a pair
         * targets another column with no compile error.
         */
        public final static String CONTRACT_WORK_TYPE_ID = "contract_work_type_id";
        public final static String HH = "hh";
        public final static String HH_CALC_TYPE = "hh_calc_type";
        public final static String CONTRACT_WORK_TYPE_HH = "contract_work_type_hh";
        public final static String KFC = "kfc";
        public final static String AREA = "area";
        public final static String PERIMETER = "perimeter";
        public final static String FULL_PRICE = "full_price";
        public final static String NU_ID = "nu_id";

        public final static String RP_ID = "rp_id";
        public final static String PRORAB_ID = "prorab_id";
        public final static String BRIGADIR_ID = "brigadir_id";

        /**
         * Six separate DT_ names. Since they are plain strings, nothing here enforces any ordering
         * between the values stored in them.
         */
        public final static String DT_OPEN = "dt_open";
        public final static String DT_TAKE = "dt_take";
        public final static String DT_START = "dt_start";
        public final static String DT_COMPLETE = "dt_complete";
        public final static String DT_CONFIRM = "dt_confirm";
        public final static String DT_AKT = "dt_akt";

        public final static String OPEN_AKT_ID = "open_akt_id";
        public final static String AKT_ID = "akt_id";

        public final static String PIECE = "piece";
        public final static String STATUS = "status";
        public final static String TABLE_NAME = "reg_contract_work";
    }


    /**
     * Holds both PRICE ("price") and PRICE_NU ("price_nu"), plus POS and IS_LOCKED; DT is declared
     * after the link ids but means the same "dt" as elsewhere.
     */
    public static final class spr_contract_work_type implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";

        public final static String CONTRACT_ID = "contract_id";
        public final static String WORK_TYPE_ID = "work_type_id";
        public final static String DT = "dt";
        public final static String HH = "hh";
        public final static String POS = "pos";
        public final static String IS_LOCKED = "is_locked";
        public final static String PRICE = "price";
        public final static String PRICE_NU = "price_nu";

        public final static String TABLE_NAME = "spr_contract_work_type";
    }

    /**
     * Short reference holder: besides id, ver and dt it has only CAPTION and ED.
     */
    public static final class spr_work_type implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String CAPTION = "caption";
        public final static String ED = "ed";

        public final static String TABLE_NAME = "spr_work_type";
    }

    /**
     * CUSTOMER_ID and CUSTOMER_CAPTION are separate columns, so a customer caption can be stored
     * on the contract row itself. LAT and LON are likewise two plain column names.
     */
    public static final class spr_contract implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String CUSTOMER_ID = "customer_id";

        public final static String DT_START = "dt_start";
        public final static String DT_END = "dt_end";
        public final static String DT_DOC = "dt_doc";
        public final static String CAPTION = "caption";
        public final static String AREA = "area";
        public final static String NO_LIMIT = "no_limit";
        public final static String AUTHOR_ID = "author_id";
        public final static String HOLD_PERCENT = "hold_percent";
        public final static String LAT = "lat";
        public final static String LON = "lon";

        public final static String STATUS = "status";
        public final static String SECTION_FLOOR_INFO = "section_floor_info";
        /**
         * NUMBER_1S keeps its value exactly as "number_1s".
         */
        public final static String NUMBER_1S = "number_1s";
        public final static String CUSTOMER_CAPTION = "customer_caption";

        public final static String TABLE_NAME = "spr_contract";
    }

    /**
     * Declares ID and VER but no DT. Its four link columns reuse the strings found in the location
     * holders and in spr_contract.
     */
    public static final class spr_contract_section_floor implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";

        public final static String CONTRACT_ID = "contract_id";
        public final static String SECTION_ID = "section_id";
        public final static String FLOOR_ID = "floor_id";
        public final static String KORPUS_ID = "korpus_id";

        public final static String TABLE_NAME = "spr_contract_section_floor";
    }

    public static final class spr_contract_section_personal implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        /**
         * TYPE has the value "type", while spr_room and reg_industry spell theirs TYP with value
         * "typ". The constants are not interchangeable.
         */
        public final static String TYPE = "type";
        public final static String DT = "dt";

        public final static String CONTRACT_ID = "contract_id";
        public final static String SECTION_ID = "section_id";

        public final static String GROUP_ID = "group_id";
        public final static String PRORAB_ID = "prorab_id";
        public final static String RP_ID = "rp_id";
        public final static String NU_ID = "nu_id";

        public final static String TABLE_NAME = "spr_contract_section_personal";
    }

    /**
     * Has VER and SECTION_ID but no ID or DT. TBL shares the value "tbl" with delete_task.TBL.
     */
    public static final class versions implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String TBL = "tbl";
        public final static String SECTION_ID = "section_id";
        public final static String VER = "ver";

        public final static String TABLE_NAME = "versions";
    }

    /**
     * The person columns SONAME, NAMES and OTCH are three separate strings. GROUP_ID ("group_id")
     * is the same string as in spr_contract_section_personal.
     */
    public static final class spr_personal implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String SONAME = "soname";
        public final static String NAMES = "names";
        public final static String OTCH = "otch";

        public final static String DT_BIRTH = "dt_birth";
        public final static String RATE = "rate";

        public final static String EMAIL = "email";
        public final static String DOGOVOR_NUMBER = "dogovor_number";
        public final static String GROUP_ID = "group_id";
        public final static String AVA = "ava";
        public final static String STATUS = "status";
        public final static String SELF_EMPLOYED = "self_employed";

        public final static String TABLE_NAME = "spr_personal";
    }

    /**
     * Top of the location chain: unlike the lower levels, it has no parent-id column, only
     * CAPTION, AREA and STATUS besides id, ver and dt.
     */
    public static final class spr_construction implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String CAPTION = "caption";
        public final static String AREA = "area";
        public final static String STATUS = "status";

        public final static String TABLE_NAME = "spr_construction";
    }

    /**
     * One level below spr_construction, it carries a single ancestor id, CONSTRUCTION_ID.
     */
    public static final class spr_korpus implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String CONSTRUCTION_ID = "construction_id";
        public final static String CAPTION = "caption";
        public final static String AREA = "area";
        public final static String STATUS = "status";

        public final static String TABLE_NAME = "spr_korpus";
    }

    /**
     * Carries two ancestor ids, KORPUS_ID and CONSTRUCTION_ID. From this level down, NUMBER
     * replaces CAPTION as the identifying text column.
     */
    public static final class spr_section implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String KORPUS_ID = "korpus_id";
        public final static String CONSTRUCTION_ID = "construction_id";
        public final static String NUMBER = "number";
        public final static String AREA = "area";
        public final static String STATUS = "status";

        public final static String TABLE_NAME = "spr_section";
    }

    /**
     * Carries three ancestor ids (section, korpus, construction). IS_COMMERCE appears in no other
     * holder.
     */
    public static final class spr_floor implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String SECTION_ID = "section_id";
        public final static String KORPUS_ID = "korpus_id";
        public final static String CONSTRUCTION_ID = "construction_id";
        public final static String NUMBER = "number";

        public final static String AREA = "area";
        public final static String STATUS = "status";
        public final static String IS_COMMERCE = "is_commerce";

        public final static String TABLE_NAME = "spr_floor";
    }

    /**
     * Carries four ancestor ids, adding FLOOR_ID to those of spr_floor.
     */
    public static final class spr_kv implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String FLOOR_ID = "floor_id";
        public final static String SECTION_ID = "section_id";
        public final static String KORPUS_ID = "korpus_id";
        public final static String CONSTRUCTION_ID = "construction_id";
        public final static String NUMBER = "number";
        public final static String AREA = "area";
        public final static String STATUS = "status";

        public final static String TABLE_NAME = "spr_kv";
    }

    /**
     * Carries five ancestor ids, from KV_ID up to CONSTRUCTION_ID. A room row therefore holds its
     * construction id directly, without going through the kv, floor, section and korpus rows.
     */
    public static final class spr_room implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String KV_ID = "kv_id";
        public final static String FLOOR_ID = "floor_id";
        public final static String SECTION_ID = "section_id";
        public final static String KORPUS_ID = "korpus_id";
        public final static String CONSTRUCTION_ID = "construction_id";
        /**
         * TYP is spelled "typ", matching reg_industry.TYP but not
         * spr_contract_section_personal.TYPE ("type").
         */
        public final static String TYP = "typ";
        public final static String NUMBER = "number";
        public final static String LIGHTS = "lights";
        public final static String TUBES = "tubes";
        public final static String SENSORS = "sensors";
        public final static String FAN = "fan";
        public final static String FAN_L = "fan_l";
        public final static String STATUS = "status";
        /**
         * TRANSITION has the value "transition", the same as spr_ceiling.TRANSITION.
         */
        public final static String TRANSITION = "transition";

        public final static String TABLE_NAME = "spr_room";
    }

    /**
     * Holds all six location ids plus CONTRACT_ID, WORK_TYPE_ID and AKT_ID, with separate DT_OPEN
     * and DT_CLOSE names next to DT.
     */
    public static final class jrn_room_work_type implements BaseColumns {

        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String KV_ID = "kv_id";
        public final static String SECTION_ID = "section_id";
        public final static String FLOOR_ID = "floor_id";
        public final static String KORPUS_ID = "korpus_id";
        public final static String ROOM_ID = "room_id";
        public final static String CONSTRUCTION_ID = "construction_id";

        public final static String CONTRACT_ID = "contract_id";
        public final static String WORK_TYPE_ID = "work_type_id";
        public final static String AKT_ID = "akt_id";
        public final static String DT_OPEN = "dt_open";
        public final static String DT_CLOSE = "dt_close";

        public final static String TABLE_NAME = "jrn_room_work_type";
    }

    /**
     * Adds ROOM_ID to the five ancestor ids of spr_room, placing ceilings one level below rooms in
     * the chain.
     */
    public static final class spr_ceiling implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String KV_ID = "kv_id";
        public final static String FLOOR_ID = "floor_id";
        public final static String SECTION_ID = "section_id";
        public final static String KORPUS_ID = "korpus_id";
        public final static String CONSTRUCTION_ID = "construction_id";
        public final static String ROOM_ID = "room_id";
        public final static String NUMBER = "number";
        public final static String AREA = "area";
        public final static String PERIMETER = "perimeter";
        public final static String TRANSITION = "transition";
        public final static String SVG = "svg";
        public final static String STATUS = "status";

        /**
         * AREA_PRORAB, PERIMETER_PRORAB and SVG_PRORAB each parallel an unsuffixed column above.
         * For example, "area" and "area_prorab" are two columns, so both values can be stored on
         * one row.
         */
        public final static String AREA_PRORAB = "area_prorab";
        public final static String PERIMETER_PRORAB = "perimeter_prorab";
        public final static String SVG_PRORAB = "svg_prorab";

        public final static String TABLE_NAME = "spr_ceiling";
    }

    /**
     * Holds three location ids only (construction, section, korpus) with no floor, kv or room.
     */
    public static final class reg_industry implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String CONSTRUCTION_ID = "construction_id";
        public final static String SECTION_ID = "section_id";
        public final static String KORPUS_ID = "korpus_id";

        public final static String MATERIAL_ID = "material_id";

        /**
         * The numeric suffixes pair dates with people: DT_30 with PERSONAL_30_ID, DT_40 with
         * PERSONAL_40_ID, DT_50 with PRORAB_50_ID. PRORAB_ID is a fourth column, separate from
         * PRORAB_50_ID.
         */
        public final static String DT_30 = "dt_30";
        public final static String DT_40 = "dt_40";
        public final static String DT_50 = "dt_50";

        public final static String PERSONAL_30_ID = "personal_30_id";
        public final static String PERSONAL_40_ID = "personal_40_id";
        public final static String PRORAB_50_ID = "prorab_50_id";
        public final static String PRORAB_ID = "prorab_id";

        public final static String TYP = "typ";
        public final static String STATUS = "status";
        public final static String DESCRIPTION = "description";

        public final static String TABLE_NAME = "reg_industry";
    }

    /**
     * Holds the six location ids plus CEILING_ID, PARENT_ID and INDUSTRY_ID, so a row can refer to
     * a ceiling and to a reg_industry row.
     */
    public static final class reg_industry_full implements BaseColumns {
        public final static String _ID = BaseColumns._ID;

        public final static String ID = "id";
        public final static String VER = "ver";
        public final static String DT = "dt";

        public final static String PARENT_ID = "parent_id";
        public final static String INDUSTRY_ID = "industry_id";
        public final static String SECTION_ID = "section_id";
        public final static String CONSTRUCTION_ID = "construction_id";
        public final static String KORPUS_ID = "korpus_id";
        public final static String KV_ID = "kv_id";
        public final static String FLOOR_ID = "floor_id";
        public final static String ROOM_ID = "room_id";
        public final static String CEILING_ID = "ceiling_id";

        /**
         * Nine suffixes (10, 20, 30, 31, 32, 40, 50, 60, 100) each get a DT_ and an ID_ name,
         * giving eighteen columns. DT_30, DT_40 and DT_50 use the same strings as in reg_industry.
         */
        public final static String DT_10 = "dt_10";
        public final static String DT_20 = "dt_20";
        public final static String DT_30 = "dt_30";
        public final static String DT_31 = "dt_31";
        public final static String DT_32 = "dt_32";
        public final static String DT_40 = "dt_40";
        public final static String DT_50 = "dt_50";
        public final static String DT_60 = "dt_60";
        public final static String DT_100 = "dt_100";

        public final static String ID_10 = "id_10";
        public final static String ID_20 = "id_20";
        public final static String ID_30 = "id_30";
        public final static String ID_31 = "id_31";
        public final static String ID_32 = "id_32";
        public final static String ID_40 = "id_40";
        public final static String ID_50 = "id_50";
        public final static String ID_60 = "id_60";
        public final static String ID_100 = "id_100";

        /**
         * STATUS and DAMAGE_STATUS are distinct strings, so the two statuses are stored in
         * separate columns. DAMAGE_PERSON_ID is a further person id, separate from the nine ID_
         * columns.
         */
        public final static String STATUS = "status";
        public final static String DAMAGE_PERSON_ID = "damage_person_id";
        public final static String DAMAGE_STATUS = "damage_status";

        public final static String TABLE_NAME = "reg_industry_full";
    }
}

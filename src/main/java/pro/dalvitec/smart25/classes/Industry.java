/*
 * Holds one industry record parsed from a JSON object, along with the numeric codes for its type
 * and status. getByJSON overwrites every scalar field, turns nullable keys into 0 or an empty
 * string, and clears the three lists before refilling them, so one instance can be reused for
 * several records. The photo and available lists come from comma-separated strings, and full comes
 * from a nested array of IndustryFull entries.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Industry {

    Context mContext;
    
    /**
     * Codes for the typ field.
     */
    public static final int INDUSTRY_TYP_FIRST              = 1;
    public static final int INDUSTRY_TYP_INDUSTRY_MARRIAGE  = 2;
    public static final int INDUSTRY_TYP_MEASURING_MARRIAGE = 3;
    public static final int INDUSTRY_TYP_DELIVERY_DAMAGE    = 4;
    public static final int INDUSTRY_TYP_LOST               = 5;
    public static final int INDUSTRY_TYP_MONTAGE_DAMAGE     = 6;
    public static final int INDUSTRY_TYP_ORDER_IN_OUTFIT    = 7;
    public static final int INDUSTRY_TYP_OTHER              = 8;
    public static final int INDUSTRY_TYP_SERVICE_GUARANTEE  = 9;

    /**
     * Codes for the status field, spaced by ten up to COMPLETED, with ARCHIVE at 100.
     */
    public static final int INDUSTRY_STATUS_NEW             = 0;
    public static final int INDUSTRY_STATUS_WAITING         = 10;
    public static final int INDUSTRY_STATUS_PROCEED         = 20;
    public static final int INDUSTRY_STATUS_IN_WORK         = 30;
    public static final int INDUSTRY_STATUS_COMPLETED       = 40;
    public static final int INDUSTRY_STATUS_ARCHIVE         = 100;

    /**
     * One element of the full array, holding the ids and numbers of a floor, kv, room and ceiling
     * plus an area. getByJSON treats every key as required.
     */
    public class IndustryFull {
        public long id;
        public long floorId;
        public long kvId;
        public long roomId;
        public long ceilingId;
        public int status;
        public int ceilingNumber;
        public int roomNumber;
        public int roomTyp;
        public int kvNumber;
        public int floorNumber;
        public double area;

    }

    public long id;
    public String dt;
    public int typ;
    public long industryId;
    public long constructionId;
    public long korpusId;
    public long sectionId;
    public long prorabId;
    public int status;
    public String floorInfo;
    public long personal30Id;
    public long personal40Id;
    public long prorab50Id;
    public String dt30;
    public String dt40;
    public String dt50;
    public String description;
    public long materialId;
    public long ver;
    public String author;
    public List<IndustryFull> full = new ArrayList<>();
    /**
     * Room ids parsed from the comma-separated available string.
     */
    public List<Long> available = new ArrayList<>();
    /**
     * Entries from the comma-separated photo string, kept as strings.
     */
    public List<String> photo = new ArrayList<>();

    public Industry(Context c) {
        mContext = c;
    }

    /**
     * The keys id, dt, typ, status and ver are required, and a missing one throws JSONException,
     * which makes the method return false. isNull is true for absent keys as well as null ones, so
     * any other missing field becomes 0 or an empty string.
     */
    public boolean getByJSON(JSONObject objects_industry) {
        try {
            id = objects_industry.getLong("id");
            dt = objects_industry.getString("dt");
            typ = objects_industry.getInt("typ");
            industryId = objects_industry.isNull("industry_id") ? 0 : objects_industry.getLong("industry_id");
            constructionId = objects_industry.isNull("construction_id") ? 0 : objects_industry.getLong("construction_id");
            korpusId = objects_industry.isNull("korpusId") ? 0 : objects_industry.getLong("korpusId");
            sectionId = objects_industry.isNull("section_id") ? 0 : objects_industry.getLong("section_id");
            prorabId = objects_industry.isNull("prorab_id") ? 0 : objects_industry.getLong("prorab_id");
            status = objects_industry.getInt("status");
            personal30Id = objects_industry.isNull("personal30_id") ? 0 : objects_industry.getLong("personal30_id");
            personal40Id = objects_industry.isNull("personal40_id") ? 0 : objects_industry.getLong("personal40_id");
            prorab50Id = objects_industry.isNull("prorab50_id") ? 0 : objects_industry.getLong("prorab50_id");
            dt30 = objects_industry.isNull("dt30") ? "" : objects_industry.getString("dt30");
            dt40 = objects_industry.isNull("dt40") ? "" : objects_industry.getString("dt40");
            dt50 = objects_industry.isNull("dt50") ? "" : objects_industry.getString("dt50");
            description = objects_industry.isNull("description") ? "" : objects_industry.getString("description");
            materialId = objects_industry.isNull("material_id") ? 0 : objects_industry.getLong("material_id");
            ver = objects_industry.getLong("ver");
            author = objects_industry.isNull("author") ? "" : objects_industry.getString("author");
            floorInfo = objects_industry.isNull("floor_info") ? "" : objects_industry.getString("floor_info");

            // For example, the value a,b gives two entries, a and b.
            photo.clear();
            if (!objects_industry.isNull("photo"))
                photo.addAll(Arrays.asList(objects_industry.getString("photo").split(",")));

            available.clear();
            // An empty string is skipped before parsing, because Long.parseLong cannot read an
            // empty piece. The value 12,15 gives [12, 15].
            if (!objects_industry.isNull("available") && !objects_industry.getString("available").equals("")) {
                for (String room_id : objects_industry.getString("available").split(",")) {
                    available.add(Long.parseLong(room_id));
                }
            }

            full.clear();
            // Each array element must be an object with every key read below present, or the whole
            // parse fails.
            if (!objects_industry.isNull("full")) {
                JSONArray fullJSON = objects_industry.getJSONArray("full");
                for (int i = 0; i < fullJSON.length(); i++) {
                    JSONObject curFull = fullJSON.getJSONObject(i);
                    IndustryFull industryFull = new IndustryFull();
                    industryFull.id = curFull.getLong("id");
                    industryFull.floorId = curFull.getLong("floor_id");
                    industryFull.kvId = curFull.getLong("kv_id");
                    industryFull.roomId = curFull.getLong("room_id");
                    industryFull.ceilingId = curFull.getLong("ceiling_id");
                    industryFull.status = curFull.getInt("status");
                    industryFull.ceilingNumber = curFull.getInt("ceiling_number");
                    industryFull.roomNumber = curFull.getInt("room_number");
                    industryFull.roomTyp = curFull.getInt("room_typ");
                    industryFull.kvNumber = curFull.getInt("kv_number");
                    industryFull.floorNumber = curFull.getInt("floor_number");
                    industryFull.area = curFull.getDouble("area");
                    full.add(industryFull);
                }
            }

            return true;
        } catch (JSONException e) {
            // On failure, any fields and lists filled before the bad key keep their new contents.
            e.printStackTrace();
            return false;
        }
    }
}

// Stand-in for the app's server (Smart25): module "sync" (the background sync of service/Smart25Service).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * sync/sync. In: form fields {@code versions} ([{tbl, section_id, ver}], the client's last ver per
 * (local table, section)) and {@code package} (the phone's pending rows). Out: the package applied
 * (every written row gets a new ver, so it comes back below), then every visible row with a ver above
 * the client's for its (table, section), ascending ver, at most 500; {@code rows} is the count of all
 * such rows (above 500 the app asks again at once), plus cs, zp, ks_task, targets, rate, plan.
 * Visible: the sections the user is linked to in spr_contract_section_personal (as prorab_id,
 * rp_id, nu_id or personal_id) or has works in (reg_contract_work_full.personal_id).
 */
public final class SyncModule implements Module {

    static final int PAGE = 500;

    /** The data keys in the app's processing order (SyncTask). */
    static final String[] KEYS = {"spr_personal", "spr_construction", "spr_korpus", "spr_work_type", "spr_contract",
            "spr_contract_work_type", "spr_contract_section_personal", "spr_section", "spr_floor", "spr_kv", "spr_room",
            "spr_ceiling", "reg_contract_work", "reg_contract_work_full", "reg_industry", "reg_industry_full",
            "spr_contract_section_floor", "def_akt", "reg_mobile_ads", "reg_mobile_ads_full", "delete_task"};

    /** Tables whose versions the app keeps per row section_id (spr_section: per row id; the rest: -1). */
    static final Set<String> BY_SECTION = Set.of("spr_floor", "spr_kv", "spr_room", "spr_ceiling",
            "reg_contract_work", "reg_contract_work_full", "reg_industry", "reg_industry_full",
            "spr_contract_section_floor", "def_akt");

    /** The versions.tbl the app writes for a data key. */
    static String versionTable(String key) {
        switch (key) {
            case "reg_mobile_ads": return "ads";
            case "reg_mobile_ads_full": return "ads_full";
            default: return key;
        }
    }

    static long sectionKey(String key, JSONObject row) {
        if (key.equals("spr_section")) return row.optLong("id");
        return BY_SECTION.contains(key) ? row.optLong("section_id") : -1;
    }

    @Override
    public JSONObject handle(Request req) throws Exception {
        if (!"sync".equals(req.action)) {
            return StubServer.error("неизвестное действие: " + req.action);
        }
        Store store = req.store;
        JSONObject user = req.user;
        long uid = req.userId();
        if (req.code < store.settings().optInt("min_code", 0)) {
            return new JSONObject().put("res", 3000).put("error", "Обновите приложение!");
        }
        if (user.optInt("locked") != 0) {
            return new JSONObject().put("res", 900).put("error", "Временная блокировка");
        }

        Map<String, Long> versions = new HashMap<>();
        if (!req.param("versions").isEmpty()) {
            JSONArray arr = new JSONArray(req.param("versions"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject v = arr.getJSONObject(i);
                versions.put(v.optString("tbl") + "|" + v.optLong("section_id"), v.optLong("ver"));
            }
        }
        if (!req.param("package").isEmpty()) {
            applyPackage(store, uid, new JSONObject(req.param("package")));
        }

        // what the user may see
        Set<Long> sections = new TreeSet<>();
        for (JSONObject l : store.rows("spr_contract_section_personal")) {
            if (l.optLong("prorab_id") == uid || l.optLong("rp_id") == uid || l.optLong("nu_id") == uid
                    || l.optLong("personal_id") == uid) {
                sections.add(l.optLong("section_id"));
            }
        }
        for (JSONObject f : store.findBy("reg_contract_work_full", "personal_id", uid)) {
            sections.add(f.optLong("section_id"));
        }
        sections.removeIf(s -> store.find("spr_section", s) == null);
        Set<Long> contracts = new TreeSet<>();
        for (JSONObject l : store.rows("spr_contract_section_personal")) {
            if (sections.contains(l.optLong("section_id"))) contracts.add(l.optLong("contract_id"));
        }
        for (JSONObject w : store.rows("reg_contract_work")) {
            if (sections.contains(w.optLong("section_id"))) contracts.add(w.optLong("contract_id"));
        }

        // rows above the client's versions, ascending ver
        List<Object[]> pending = new ArrayList<>();
        for (String key : KEYS) {
            for (JSONObject row : store.rows(key)) {
                if (!visible(key, row, uid, sections, contracts)) continue;
                Long known = versions.get(versionTable(key) + "|" + sectionKey(key, row));
                if (row.optLong("ver") > (known == null ? 0 : known)) pending.add(new Object[]{key, row});
            }
        }
        pending.sort(Comparator.comparingLong(p -> ((JSONObject) p[1]).optLong("ver")));
        Map<String, JSONArray> out = new LinkedHashMap<>();
        for (String key : KEYS) out.put(key, new JSONArray());
        for (int i = 0; i < pending.size() && i < PAGE; i++) {
            String key = (String) pending.get(i)[0];
            out.get(key).put(outRow(key, (JSONObject) pending.get(i)[1], uid));
        }
        JSONObject data = new JSONObject();
        for (Map.Entry<String, JSONArray> e : out.entrySet()) {
            if (e.getValue().length() > 0) data.put(e.getKey(), e.getValue());
        }

        JSONObject reply = new JSONObject()
                .put("res", 200)
                .put("action", "sync")
                .put("cs", new JSONArray(sections))
                .put("data", data)
                .put("rows", pending.size());
        addAccount(store, user, reply);
        return reply;
    }

    static boolean visible(String key, JSONObject row, long uid, Set<Long> sections, Set<Long> contracts) {
        switch (key) {
            case "spr_contract": return contracts.contains(row.optLong("id"));
            case "spr_contract_work_type": return contracts.contains(row.optLong("contract_id"));
            case "spr_section": return sections.contains(row.optLong("id"));
            case "spr_contract_section_personal": return sections.contains(row.optLong("section_id"));
            case "reg_mobile_ads_full": return row.optLong("personal_id") == uid;
            default: return !BY_SECTION.contains(key) || sections.contains(row.optLong("section_id"));
        }
    }

    /** A copy of a stored row as the app gets it. */
    static JSONObject outRow(String key, JSONObject row, long uid) throws Exception {
        JSONObject o = new JSONObject(row.toString());
        if (key.equals("spr_personal")) {
            o.remove("token");
        } else if (key.equals("def_akt")) {
            // the author's phone matches its own new rows on (_id, personal_id, dt); others get 0
            o.put("_id", o.optLong("personal_id") == uid ? o.optLong("_id") : 0);
        }
        return o;
    }

    // ------------------------------------------------------------------ package

    static void applyPackage(Store store, long uid, JSONObject pkg) throws Exception {
        JSONArray a;
        if ((a = pkg.optJSONArray("reg_works")) != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject p = a.getJSONObject(i);
                JSONObject row = store.find("reg_contract_work", p.optLong("id"));
                if (row == null) continue;
                row.put("status", p.getInt("status"));
                for (String k : new String[]{"dt_start", "dt_complete", "dt_confirm", "dt_akt"}) {
                    if (p.has(k)) row.put(k, p.getString(k));
                }
                store.touch(row);
            }
        }
        if ((a = pkg.optJSONArray("spr_ceiling")) != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject p = a.getJSONObject(i);
                JSONObject row = store.find("spr_ceiling", p.optLong("id"));
                if (row == null) continue;
                String svg = p.optString("svg_prorab");
                row.put("svg_prorab", svg);
                row.put("area_prorab", p.optDouble("area_prorab", 0));
                row.put("perimeter_prorab", p.optDouble("perimeter_prorab", 0));
                // a drawn ceiling is status 2 (DrawActivity); the room is 50 once all its ceilings are
                if (!svg.isEmpty() && row.optInt("status") < 2) row.put("status", 2);
                store.touch(row);
                long roomId = row.optLong("room_id");
                JSONObject room = store.find("spr_room", roomId);
                if (room != null && room.optInt("status") < 50
                        && store.select("spr_ceiling", c -> c.optLong("room_id") == roomId && c.optInt("status") < 2).isEmpty()) {
                    room.put("status", 50);
                    store.touch(room);
                }
            }
        }
        if ((a = pkg.optJSONArray("def_akt")) != null) {
            for (int i = 0; i < a.length(); i++) {
                applyDefAkt(store, uid, a.getJSONObject(i));
            }
        }
        if ((a = pkg.optJSONArray("reg_industry_full")) != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject p = a.getJSONObject(i);
                JSONObject row = store.find("reg_industry_full", p.optLong("id"));
                if (row == null) continue;
                row.put("status", p.getInt("status"));
                for (String s : new String[]{"31", "32", "40", "50", "60"}) {
                    if (!p.optString("dt_" + s).isEmpty()) row.put("dt_" + s, p.getString("dt_" + s));
                    if (p.optLong("id_" + s) != 0) row.put("id_" + s, p.getLong("id_" + s));
                }
                store.touch(row);
            }
        }
        if ((a = pkg.optJSONArray("reg_mobile_ads_full")) != null) {
            for (int i = 0; i < a.length(); i++) {
                long adsId = (long) Double.parseDouble(a.getJSONObject(i).optString("ads_id", "0"));
                List<JSONObject> seen = store.select("reg_mobile_ads_full",
                        r -> r.optLong("personal_id") == uid && r.optLong("ads_id") == adsId);
                if (seen.isEmpty()) {
                    store.insert("reg_mobile_ads_full", new JSONObject().put("ads_id", adsId).put("personal_id", uid));
                } else {
                    store.touch(seen.get(0));
                }
            }
        }
    }

    /** A phone-made act (id 0) gets a server id and keeps the phone's _id and dt; a known act takes the new status. */
    static void applyDefAkt(Store store, long uid, JSONObject p) throws Exception {
        long id = p.optLong("id");
        if (id != 0) {
            JSONObject row = store.find("def_akt", id);
            if (row == null) return;
            row.put("status", p.getInt("status"));
            if (!p.optString("dt_back").isEmpty()) row.put("dt_back", p.getString("dt_back"));
            store.touch(row);
            return;
        }
        long localId = p.getLong("_id");
        String dt = p.getString("dt");
        List<JSONObject> same = store.select("def_akt", r -> r.optLong("personal_id") == uid
                && r.optLong("_id") == localId && dt.equals(r.optString("dt")));
        if (!same.isEmpty()) {
            store.touch(same.get(0)); // sent again before the echo arrived
            return;
        }
        JSONObject row = new JSONObject().put("_id", localId).put("dt", dt).put("personal_id", uid);
        for (String k : new String[]{"contract_id", "construction_id", "korpus_id", "section_id", "floor_id", "kv_id", "room_id"}) {
            row.put(k, p.optLong(k));
        }
        row.put("description", p.optString("description"));
        if (!p.optString("dt_back").isEmpty()) row.put("dt_back", p.getString("dt_back"));
        if (!p.optString("f_name").isEmpty()) row.put("f_name", p.getString("f_name"));
        row.put("status", p.optInt("status", 10));
        row.put("media_status", p.optInt("media_status", 10));
        store.insert("def_akt", row);
    }

    // ------------------------------------------------------------------ account fields

    static void addAccount(Store store, JSONObject user, JSONObject reply) throws Exception {
        long uid = user.getLong("id");
        String today = Store.today();

        // target: the user's latest worker link (type 1, personal_id)
        long target = 0;
        long best = -1;
        for (JSONObject l : store.rows("spr_contract_section_personal")) {
            if (l.optInt("type") == 1 && l.optLong("personal_id") == uid && l.optLong("id") > best
                    && store.find("spr_section", l.optLong("section_id")) != null) {
                best = l.optLong("id");
                target = l.optLong("section_id");
            }
        }
        Set<Long> targetContracts = new TreeSet<>();
        for (JSONObject l : store.rows("spr_contract_section_personal")) {
            if (l.optInt("type") == 1 && l.optLong("personal_id") == uid && l.optLong("section_id") == target) {
                targetContracts.add(l.optLong("contract_id"));
            }
        }
        if (targetContracts.isEmpty()) targetContracts.add(0L);
        reply.put("target_section_id", target);
        reply.put("target_contract_ids", new JSONArray(targetContracts));

        // pay: accepted works (50, 60) earned, works in hand (20..40) planned, held by the contract's percent
        double zp = 0, plan = 0, hold = 0, hhToday = 0;
        for (JSONObject f : store.findBy("reg_contract_work_full", "personal_id", uid)) {
            JSONObject w = store.find("reg_contract_work", f.optLong("contract_work_id"));
            if (w == null) continue;
            int st = w.optInt("status");
            double cost = f.optDouble("cur_cost", 0);
            if (st >= 50) {
                zp += cost;
                JSONObject c = store.find("spr_contract", w.optLong("contract_id"));
                hold += cost * (c == null ? 0 : c.optInt("hold_percent")) / 100.0;
            } else if (st >= 20) {
                plan += cost;
            }
            if (st >= 40 && w.optString("dt_complete").startsWith(today)) {
                int workers = store.findBy("reg_contract_work_full", "contract_work_id", w.optLong("id")).size();
                hhToday += w.optDouble("hh", 0) / Math.max(1, workers);
            }
        }
        reply.put("zp", new JSONArray().put(new JSONObject()
                .put("zp", Math.round(zp)).put("plan_zp", Math.round(plan)).put("hold_zp", Math.round(hold))));
        reply.put("ks_task", ContractKsModule.taskCount(store, uid));
        if (!user.optString("league").isEmpty()) {
            reply.put("rate_json", new JSONObject().put("rate", user.optDouble("rate", 0)).put("league", user.getString("league")));
        }
        reply.put("hh_complete", Math.round(hhToday * 100) / 100.0);
        reply.put("time", Store.now());
        reply.put("plan_dt", today);

        JSONArray roles = user.optJSONArray("roles");
        boolean foreman = false;
        for (int i = 0; roles != null && i < roles.length(); i++) {
            if (roles.optInt(i) == 50) foreman = true;
        }
        if (foreman) {
            Set<Long> own = new TreeSet<>();
            for (JSONObject l : store.rows("spr_contract_section_personal")) {
                if (l.optInt("type") == 3 && l.optLong("prorab_id") == uid) own.add(l.optLong("contract_id"));
            }
            JSONArray plans = new JSONArray();
            for (long cid : own) {
                JSONObject c = store.find("spr_contract", cid);
                plans.put(new JSONObject().put("contract_id", cid).put("plan", c == null ? 0 : c.optDouble("hh_plan", 0)));
            }
            reply.put("prorab_plan", plans);
        }
    }
}

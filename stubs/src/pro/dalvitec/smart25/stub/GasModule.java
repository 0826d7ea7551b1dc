// Stand-in for the app's server (Smart25): module "gas" (gas cylinders held by foremen, and their defects).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Cylinders are "gas" rows: owner_id holds it; status 500 = on hand, 10 = being passed to driver_id (the
 * receiver sees it as incoming until he accepts or declines it); photos: file names under media gas/ and
 * gas/thumb/. Defects are "gas_def" rows (status 10 new, 100 confirmed) with up to three photos.
 */
public final class GasModule implements Module {

    static final int ON_HAND = 500, IN_TRANSFER = 10;

    @Override
    public JSONObject handle(Request req) throws Exception {
        Store s = req.store;
        long uid = req.userId();
        switch (req.action) {
            case "get_gas_info": {
                JSONArray my = new JSONArray();
                for (JSONObject g : s.findBy("gas", "owner_id", uid)) {
                    my.put(row(s, g, g.optLong("driver_id")));
                }
                JSONArray incoming = new JSONArray();
                for (JSONObject g : s.select("gas", g -> g.optInt("status") == IN_TRANSFER && g.optLong("driver_id") == uid)) {
                    incoming.put(row(s, g, g.optLong("owner_id")));
                }
                JSONObject reply = new JSONObject().put("my_gas_list", my).put("incoming_gas_list", incoming);
                if (req.paramLong("return_personal", 0) == 0) {
                    JSONArray people = new JSONArray();
                    for (JSONObject p : s.select("spr_personal", p -> p.optLong("id") != uid)) {
                        people.put(new JSONObject().put("id", p.getLong("id"))
                                .put("soname", p.optString("soname")).put("names", p.optString("names")));
                    }
                    reply.put("personal_list", people);
                }
                return reply;
            }
            case "prorab_apply_incoming_gas": {
                long constructionId = req.paramLong("construction_id", 0);
                if (s.find("spr_construction", constructionId) == null) return StubServer.error("Объект не найден!");
                List<JSONObject> gas = list(s, req.param("ids"), g -> g.optInt("status") == IN_TRANSFER && g.optLong("driver_id") == uid);
                if (gas == null) return StubServer.error("Баллон не найден!");
                for (JSONObject g : gas) {
                    s.touch(g.put("owner_id", uid).put("driver_id", 0).put("status", ON_HAND).put("construction_id", constructionId));
                }
                return new JSONObject();
            }
            case "prorab_decline": {
                JSONObject g = s.find("gas", req.paramLong("id", 0));
                if (g == null || g.optInt("status") != IN_TRANSFER || g.optLong("driver_id") != uid) return StubServer.error("Баллон не найден!");
                s.touch(g.put("driver_id", 0).put("status", ON_HAND));
                return new JSONObject();
            }
            case "prorab_transmit": {
                JSONObject driver = s.find("spr_personal", req.paramLong("driver_id", 0));
                if (driver == null || driver.optLong("id") == uid) return StubServer.error("Получатель не найден!");
                List<JSONObject> gas = list(s, req.param("ids"), g -> g.optInt("status") == ON_HAND && g.optLong("owner_id") == uid);
                if (gas == null) return StubServer.error("Баллон не найден!");
                for (JSONObject g : gas) {
                    s.touch(g.put("driver_id", driver.getLong("id")).put("status", IN_TRANSFER));
                }
                return new JSONObject();
            }
            case "prorab_transmit_cancel": {
                JSONObject g = s.find("gas", req.paramLong("id", 0));
                if (g == null || g.optInt("status") != IN_TRANSFER || g.optLong("owner_id") != uid) return StubServer.error("Баллон не найден!");
                s.touch(g.put("driver_id", 0).put("status", ON_HAND));
                return new JSONObject();
            }
            case "gas_info": {
                JSONObject g = s.find("gas", req.paramLong("gas_id", 0));
                if (g == null) return StubServer.error("Баллон не найден!");
                JSONArray photos = g.optJSONArray("photos");
                return new JSONObject().put("info", new JSONObject().put("id", g.getLong("id"))
                                .put("description", g.optString("description")).put("sn", g.optString("sn"))
                                .put("dt", g.optString("dt")))
                        .put("photos", photos == null ? new JSONArray() : photos);
            }
            case "get_gas_def_list": {
                List<JSONObject> defs = s.findBy("gas_def", "gas_id", req.paramLong("id", 0));
                defs.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
                JSONArray list = new JSONArray();
                for (JSONObject d : defs) {
                    JSONObject o = new JSONObject().put("id", d.getLong("id")).put("dt", d.optString("dt"))
                            .put("status", d.optInt("status")).put("comment", d.optString("comment"));
                    for (int i = 1; i <= 3; i++) o.put("photo_" + i, d.opt("photo_" + i));
                    list.put(o);
                }
                return new JSONObject().put("list", list);
            }
            case "gas_def_create": {
                JSONObject g = s.find("gas", req.paramLong("id", 0));
                if (g == null) return StubServer.error("Баллон не найден!");
                if (req.param("comment").isEmpty()) return StubServer.error("Введите комментарий!");
                JSONObject d = s.insert("gas_def", new JSONObject().put("gas_id", g.getLong("id"))
                        .put("personal_id", uid).put("status", 10).put("comment", req.param("comment")));
                for (int i = 1; i <= 3; i++) {
                    Request.Part f = req.file("file" + i);
                    if (f != null) d.put("photo_" + i, s.saveMediaWithThumb("gas", "gas_def_" + d.getLong("id") + "_" + i + ".jpg", f.bytes));
                }
                return new JSONObject();
            }
            default:
                return StubServer.error("неизвестное действие: " + req.action);
        }
    }

    /** A list row: gas_id, status, description, sn and the other side's name as driver_fio. */
    private static JSONObject row(Store s, JSONObject g, long otherId) throws Exception {
        JSONObject other = s.find("spr_personal", otherId);
        return new JSONObject().put("gas_id", g.getLong("id")).put("status", g.optInt("status"))
                .put("description", g.optString("description")).put("sn", g.optString("sn"))
                .put("driver_fio", other == null ? "" : other.optString("soname") + " " + other.optString("names"));
    }

    /** The cylinders of a CSV of ids, or null when one is unknown or fails the test (or none is named). */
    private static List<JSONObject> list(Store s, String ids, Predicate<JSONObject> ok) {
        List<JSONObject> res = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) continue;
            JSONObject g = s.find("gas", Long.parseLong(id.trim()));
            if (g == null || !ok.test(g)) return null;
            res.add(g);
        }
        return res.isEmpty() ? null : res;
    }
}

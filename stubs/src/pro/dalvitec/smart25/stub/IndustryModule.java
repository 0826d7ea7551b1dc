// Stand-in for the app's server (Smart25): module "industry" (a foreman's industry requests, "заявки").
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Requests are reg_industry rows, their ceilings reg_industry_full rows (both carried by sync); photos are
 * reg_industry_photo rows, the files under media zav/ (full size) and industry/thumb/.
 * The "industry" object of the replies uses the key spellings of the app's Industry.getByJSON (korpusId,
 * personal30_id, dt30, ...).
 */
public final class IndustryModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        Store s = req.store;
        switch (req.action) {
            case "get_zav_list": {
                JSONArray list = new JSONArray();
                List<JSONObject> rows = s.findBy("reg_industry", "section_id", req.paramLong("section_id", 0));
                rows.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
                for (JSONObject r : rows) list.put(industry(s, r, false));
                return new JSONObject().put("list", list);
            }
            case "create_zav": {
                JSONObject section = s.find("spr_section", req.paramLong("section_id", 0));
                long typ = req.paramLong("typ", 0);
                if (section == null) return StubServer.error("Секция не найдена!");
                if (typ < 1 || typ > 9) return StubServer.error("Неизвестный тип заявки!");
                JSONObject row = s.insert("reg_industry", new JSONObject()
                        .put("dt", Store.now()).put("typ", typ)
                        .put("construction_id", section.optLong("construction_id"))
                        .put("korpus_id", section.optLong("korpus_id"))
                        .put("section_id", section.optLong("id"))
                        .put("prorab_id", req.userId()).put("description", "").put("status", 0));
                return new JSONObject().put("industry_id", row.getLong("id"));
            }
            case "get_industry_available": {
                JSONObject r = own(req);
                if (r == null) return StubServer.error("Заявка не найдена!");
                JSONObject industry = industry(s, r, false);
                StringBuilder available = new StringBuilder();
                for (long roomId : available(s, r)) {
                    if (available.length() > 0) available.append(",");
                    available.append(roomId);
                }
                return new JSONObject().put("industry", industry.put("available", available.toString()));
            }
            case "get_industry_view": {
                JSONObject r = s.find("reg_industry", req.paramLong("industry_id", 0));
                if (r == null) return StubServer.error("Заявка не найдена!");
                return new JSONObject().put("industry", industry(s, r, true));
            }
            case "industry_upload_photo": {
                JSONObject r = own(req);
                Request.Part file = req.file("file");
                if (r == null) return StubServer.error("Заявка не найдена!");
                if (file == null) return StubServer.error("Нет файла!");
                JSONObject photo = s.insert("reg_industry_photo", new JSONObject()
                        .put("industry_id", r.getLong("id")).put("typ", req.paramLong("typ", 1)));
                String name = "zav_" + r.getLong("id") + "_" + photo.getLong("id") + ".jpg";
                s.saveMedia("zav", name, file.bytes);
                s.saveMedia("industry/thumb", name, file.bytes);
                photo.put("f_name", name);
                return new JSONObject().put("f_name", name);
            }
            case "industry_delete_photo": {
                JSONObject r = own(req);
                if (r == null) return StubServer.error("Заявка не найдена!");
                List<JSONObject> photos = s.select("reg_industry_photo", p -> p.optLong("industry_id") == r.optLong("id")
                        && p.optString("f_name").equals(req.param("f_name")));
                if (photos.isEmpty()) return StubServer.error("Фото не найдено!");
                s.rows("reg_industry_photo").removeAll(photos);
                return new JSONObject();
            }
            case "save_industry": {
                JSONObject r = own(req);
                if (r == null) return StubServer.error("Заявка не найдена!");
                if (r.optInt("status") != 0) return StubServer.error("Заявка уже сохранена!");
                JSONArray rooms = new JSONArray(req.param("doc_full").isEmpty() ? "[]" : req.param("doc_full"));
                List<Long> available = available(s, r);
                if (rooms.length() == 0) return StubServer.error("Выберите помещения!");
                for (int i = 0; i < rooms.length(); i++) {
                    if (!available.contains(rooms.getLong(i))) return StubServer.error("Помещение недоступно!");
                }
                String now = Store.now();
                for (int i = 0; i < rooms.length(); i++) {
                    JSONObject room = s.find("spr_room", rooms.getLong(i));
                    for (JSONObject ceiling : s.findBy("spr_ceiling", "room_id", room.getLong("id"))) {
                        s.insert("reg_industry_full", new JSONObject().put("dt", now).put("parent_id", 0)
                                .put("industry_id", r.getLong("id"))
                                .put("construction_id", room.optLong("construction_id"))
                                .put("korpus_id", room.optLong("korpus_id"))
                                .put("section_id", room.optLong("section_id"))
                                .put("floor_id", room.optLong("floor_id")).put("kv_id", room.optLong("kv_id"))
                                .put("room_id", room.getLong("id")).put("ceiling_id", ceiling.getLong("id"))
                                .put("damage_person_id", 0).put("damage_status", 0)
                                .put("dt_10", now).put("id_10", req.userId()).put("status", 10));
                    }
                }
                s.update("reg_industry", r.getLong("id"), new JSONObject()
                        .put("description", req.param("description")).put("status", 10));
                return new JSONObject();
            }
            default:
                return StubServer.error("неизвестное действие: " + req.action);
        }
    }

    /** The request named by industry_id, if it is the user's own. */
    private static JSONObject own(Request req) {
        JSONObject r = req.store.find("reg_industry", req.paramLong("industry_id", 0));
        return r != null && r.optLong("prorab_id") == req.userId() ? r : null;
    }

    /**
     * Rooms of the request's section that can be ticked: for a first order (typ 1) the rooms with ceilings
     * that no live request holds yet; for the other types (defects, damage, ...) the rooms already ordered.
     */
    private static List<Long> available(Store s, JSONObject r) {
        TreeSet<Long> ordered = new TreeSet<>();
        for (JSONObject f : s.findBy("reg_industry_full", "section_id", r.optLong("section_id"))) {
            if (f.optInt("status") < 100) ordered.add(f.optLong("room_id"));
        }
        List<Long> res = new ArrayList<>();
        for (JSONObject room : s.findBy("spr_room", "section_id", r.optLong("section_id"))) {
            long id = room.optLong("id");
            if (s.findBy("spr_ceiling", "room_id", id).isEmpty()) continue;
            if (ordered.contains(id) == (r.optInt("typ") != 1)) res.add(id);
        }
        return res;
    }

    /** A reg_industry row in the shape Industry.getByJSON reads; with its ceilings when withFull. */
    private static JSONObject industry(Store s, JSONObject r, boolean withFull) throws Exception {
        long id = r.getLong("id");
        JSONObject prorab = s.find("spr_personal", r.optLong("prorab_id"));
        List<JSONObject> full = s.findBy("reg_industry_full", "industry_id", id);
        TreeSet<Integer> floors = new TreeSet<>();
        JSONArray fullJson = new JSONArray();
        for (JSONObject f : full) {
            JSONObject floor = s.find("spr_floor", f.optLong("floor_id"));
            JSONObject kv = s.find("spr_kv", f.optLong("kv_id"));
            JSONObject room = s.find("spr_room", f.optLong("room_id"));
            JSONObject ceiling = s.find("spr_ceiling", f.optLong("ceiling_id"));
            if (floor == null || kv == null || room == null || ceiling == null) continue;
            floors.add(floor.optInt("number"));
            double area = ceiling.optDouble("area_prorab", 0) > 0 ? ceiling.optDouble("area_prorab") : ceiling.optDouble("area", 0);
            fullJson.put(new JSONObject().put("id", f.getLong("id")).put("floor_id", floor.getLong("id"))
                    .put("kv_id", kv.getLong("id")).put("room_id", room.getLong("id"))
                    .put("ceiling_id", ceiling.getLong("id")).put("status", f.optInt("status"))
                    .put("ceiling_number", ceiling.optInt("number")).put("room_number", room.optInt("number"))
                    .put("room_typ", room.optInt("typ")).put("kv_number", kv.optInt("number"))
                    .put("floor_number", floor.optInt("number")).put("area", area));
        }
        StringBuilder photo = new StringBuilder();
        for (JSONObject p : s.findBy("reg_industry_photo", "industry_id", id)) {
            if (photo.length() > 0) photo.append(",");
            photo.append(p.optString("f_name"));
        }
        StringBuilder floorInfo = new StringBuilder();
        for (int n : floors) {
            if (floorInfo.length() > 0) floorInfo.append(", ");
            floorInfo.append(n);
        }
        JSONObject res = new JSONObject().put("id", id).put("dt", r.optString("dt")).put("typ", r.optInt("typ"))
                .put("status", r.optInt("status")).put("ver", r.optLong("ver")).put("industry_id", id)
                .put("construction_id", r.optLong("construction_id")).put("korpusId", r.optLong("korpus_id"))
                .put("section_id", r.optLong("section_id")).put("prorab_id", r.optLong("prorab_id"))
                .put("personal30_id", r.optLong("personal_30_id")).put("personal40_id", r.optLong("personal_40_id"))
                .put("prorab50_id", r.optLong("prorab_50_id"))
                .put("dt30", r.optString("dt_30", null)).put("dt40", r.optString("dt_40", null))
                .put("dt50", r.optString("dt_50", null)).put("description", r.optString("description"))
                .put("material_id", r.optLong("material_id"))
                .put("author", prorab == null ? "" : prorab.optString("soname") + " " + prorab.optString("names"))
                .put("floor_info", floorInfo.toString())
                .put("photo", photo.length() == 0 ? null : photo.toString());
        if (withFull) res.put("full", fullJson);
        return res;
    }
}

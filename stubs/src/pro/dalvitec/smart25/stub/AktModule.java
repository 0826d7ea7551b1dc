// Stand-in for the app's server (Smart25): module "akt" (acts of a section, and the KS settings / zero act of a contract).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Tables: akt {contract_id, section_id, personal_id, type, is_last, status, work_type_ids[], rooms[], photo[]}
 * (status 10 new, 20 saved, 50 e-mailed, 100 waiting, 200 returned, 1000 accepted); zero_akt, one a contract
 * {contract_id, ks_day, customer_responsible, is_visa, is_edo, type, percents{contract work type id: percent},
 * status (0 empty, 10 saved, 20 sent for confirmation, 30 confirmed), photo[]}; akt_email {akt_id or
 * zero_akt_id, email, data}: the sends. Photos: full size under media akt/, thumbnails under akt/thumb/
 * (acts) or zero_akt/thumb/ (zero acts).
 */
public final class AktModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        Store s = req.store;
        switch (req.action) {
            case "get_akt_list": {
                long contractId = req.paramLong("contract_id", 0), sectionId = req.paramLong("section_id", 0);
                if (s.find("spr_contract", contractId) == null) throw new IllegalArgumentException("Договор не найден!");
                long nuId = 0;
                for (JSONObject l : s.findBy("spr_contract_section_personal", "contract_id", contractId)) {
                    if (l.optInt("type") == 3 && l.optLong("section_id") == sectionId) nuId = l.optLong("nu_id");
                }
                JSONArray akts = new JSONArray();
                for (JSONObject a : s.select("akt", a -> a.optLong("contract_id") == contractId && a.optLong("section_id") == sectionId)) {
                    JSONObject author = s.find("spr_personal", a.optLong("personal_id"));
                    akts.put(new JSONObject().put("id", a.getLong("id")).put("status", a.getInt("status"))
                            .put("personal_id", a.getLong("personal_id")).put("type", a.getInt("type"))
                            .put("dt", a.getString("dt").substring(0, 10))
                            .put("work_types", String.join(", ", captions(s, a.getJSONArray("work_type_ids"))))
                            .put("author", author == null ? "" : author.optString("soname") + " " + author.optString("names"))
                            .put("work_type_str", join(a.getJSONArray("work_type_ids"))));
                }
                return new JSONObject().put("list", new JSONArray().put(new JSONObject().put("contract_id", contractId)
                        .put("ks_settings_status", ksStatus(s, contractId)).put("nu_id", nuId).put("akt", akts)));
            }
            case "create_akt": {
                long contractId = req.paramLong("contract_id", 0), sectionId = req.paramLong("section_id", 0);
                if (s.find("spr_contract", contractId) == null || s.find("spr_section", sectionId) == null) {
                    throw new IllegalArgumentException("Договор или секция не найдены!");
                }
                if (ksStatus(s, contractId) < 20) throw new IllegalArgumentException("Настройки КС не подтверждены!");
                JSONArray wt = new JSONArray();
                for (int i = 0; i < req.paramLong("work_type_cnt", 0); i++) wt.put(req.paramLong("work_type_" + i, 0));
                if (wt.length() == 0) throw new IllegalArgumentException("Выберите виды работ!");
                JSONObject a = s.insert("akt", new JSONObject().put("contract_id", contractId).put("section_id", sectionId)
                        .put("personal_id", req.userId()).put("type", req.paramLong("type", 0))
                        .put("is_last", req.paramLong("is_last", 0)).put("status", 10).put("work_type_ids", wt)
                        .put("rooms", new JSONArray()).put("photo", new JSONArray()));
                return new JSONObject().put("akt_id", a.getLong("id"));
            }
            case "save_full": {
                JSONObject a = ownAkt(req);
                JSONArray rooms = new JSONArray(req.param("doc_full"));
                if (rooms.length() == 0) throw new IllegalArgumentException("Не выбрано ни одного помещения!");
                s.touch(a.put("rooms", rooms).put("status", 20));
                return new JSONObject();
            }
            case "delete_akt": {
                JSONObject a = ownAkt(req);
                if (a.getInt("status") >= 1000 || a.getInt("status") == 100) throw new IllegalArgumentException("Акт нельзя удалить!");
                s.rows("akt").remove(a);
                return new JSONObject();
            }
            case "get_akt_full": {
                JSONObject a = s.find("akt", req.paramLong("akt_id", 0));
                if (a == null) throw new IllegalArgumentException("Акт не найден!");
                JSONArray wt = new JSONArray();
                for (String c : captions(s, a.getJSONArray("work_type_ids"))) wt.put(new JSONObject().put("caption", c));
                return new JSONObject().put("list", rooms(s, a.getJSONArray("rooms")))
                        .put("ks_settings_status", ksStatus(s, a.getLong("contract_id")))
                        .put("wt_list", wt).put("photo_list", a.getJSONArray("photo"));
            }
            case "send_akt_to_email": {
                JSONObject a = ownAkt(req);
                s.insert("akt_email", new JSONObject().put("akt_id", a.getLong("id")).put("email", req.param("email"))
                        .put("data", req.param("data")));
                s.touch(a.put("status", 50));
                return new JSONObject();
            }
            case "send_akt_to_confirm": {
                JSONObject a = ownAkt(req);
                if (a.getInt("status") != 50 && a.getInt("status") != 200) throw new IllegalArgumentException("Акт не отправлен на email!");
                if (ksStatus(s, a.getLong("contract_id")) < 20) throw new IllegalArgumentException("Настройки КС не подтверждены!");
                s.touch(a.put("status", 100));
                return new JSONObject();
            }
            case "akt_upload_photo": {
                JSONObject a = ownAkt(req);
                Request.Part f = req.file("file");
                if (f == null) throw new IllegalArgumentException("Нет файла!");
                a.getJSONArray("photo").put(s.saveMediaWithThumb("akt", "akt" + a.getLong("id") + "_" + f.fileName, f.bytes));
                s.touch(a);
                return new JSONObject();
            }
            case "akt_delete_photo": {
                JSONObject a = ownAkt(req);
                removeString(a.getJSONArray("photo"), req.param("f_name"));
                s.touch(a);
                return new JSONObject();
            }
            case "get_ks_settings_info": {
                JSONObject z = zeroAkt(s, s.findBy("zero_akt", "contract_id", req.paramLong("contract_id", 0)));
                JSONObject ks = new JSONObject().put("status", z.optInt("status"))
                        .put("type_details", typeDetails(s, z));
                for (String k : new String[]{"ks_day", "customer_responsible", "is_visa", "is_edo", "type"}) {
                    ks.put(k, z.opt(k) == null ? JSONObject.NULL : z.get(k));
                }
                return new JSONObject().put("ks", ks).put("contract_group_id", z.getLong("id")).put("photo", zeroPhoto(z));
            }
            case "apply_ks_settings": {
                JSONObject z = groupOf(req);
                if (z.optInt("status") >= 20) throw new IllegalArgumentException("Настройки КС уже отправлены!");
                z.put("ks_day", req.param("ks_day").isEmpty() ? JSONObject.NULL : req.paramLong("ks_day", 0))
                        .put("customer_responsible", req.param("customer_responsible"))
                        .put("is_visa", req.paramLong("is_visa", 0)).put("is_edo", req.paramLong("is_edo", 0))
                        .put("type", req.paramLong("type", 10)).put("status", 10);
                JSONObject percents = z.optJSONObject("percents") == null ? new JSONObject() : z.getJSONObject("percents");
                JSONArray details = new JSONArray(req.param("type_details"));
                for (int i = 0; i < details.length(); i++) {
                    JSONObject d = details.getJSONObject(i);
                    percents.put(String.valueOf(d.getLong("id")), (long) d.optDouble("percent", 0));
                }
                s.touch(z.put("percents", percents));
                if (req.params.containsKey("email")) {
                    s.insert("akt_email", new JSONObject().put("zero_akt_id", z.getLong("id")).put("email", req.param("email")));
                }
                return new JSONObject().put("status", 10);
            }
            case "zero_akt_upload_photo": {
                JSONObject z = groupOf(req);
                Request.Part f = req.file("file");
                if (f == null) throw new IllegalArgumentException("Нет файла!");
                String name = s.saveMedia("akt", "zero_akt" + z.getLong("id") + "_" + f.fileName, f.bytes);
                s.saveMedia("zero_akt/thumb", name, f.bytes);
                s.touch(z.put("photo", z.getJSONArray("photo").put(name)));
                return new JSONObject().put("photo", zeroPhoto(z));
            }
            case "zero_akt_delete_photo": {
                JSONObject z = zeroAkt(s, s.select("zero_akt", r -> r.optLong("id") == req.paramLong("zero_akt_id", 0)));
                if (z.optInt("status") >= 20) throw new IllegalArgumentException("Настройки КС уже отправлены!");
                removeString(z.getJSONArray("photo"), req.param("f_name"));
                s.touch(z);
                return new JSONObject().put("photo", zeroPhoto(z));
            }
            case "send_zero_akt_to_confirm": {
                JSONObject z = groupOf(req);
                if (z.optInt("status") != 10 || z.getJSONArray("photo").length() == 0) {
                    throw new IllegalArgumentException("Загрузите фото подписанного акта!");
                }
                s.touch(z.put("status", 20));
                return new JSONObject().put("status", 20);
            }
            default:
                return StubServer.error("неизвестное действие: " + req.action);
        }
    }

    /** The act named by akt_id, if the user wrote it. */
    private static JSONObject ownAkt(Request req) {
        JSONObject a = req.store.find("akt", req.paramLong("akt_id", 0));
        if (a == null) throw new IllegalArgumentException("Акт не найден!");
        if (a.optLong("personal_id") != req.userId()) throw new IllegalArgumentException("Это не ваш акт!");
        return a;
    }

    private static JSONObject groupOf(Request req) {
        return zeroAkt(req.store, req.store.select("zero_akt", r -> r.optLong("id") == req.paramLong("contract_group_id", 0)));
    }

    private static JSONObject zeroAkt(Store s, List<JSONObject> found) {
        if (found.isEmpty()) throw new IllegalArgumentException("Настройки КС не найдены!");
        return found.get(0);
    }

    /** The contract's KS settings status; 0 when it has none. */
    static int ksStatus(Store s, long contractId) {
        List<JSONObject> z = s.findBy("zero_akt", "contract_id", contractId);
        return z.isEmpty() ? 0 : z.get(0).optInt("status");
    }

    /** One row a contract work type: {id, work_type_id, caption, percent}. */
    private static JSONArray typeDetails(Store s, JSONObject z) throws Exception {
        JSONObject percents = z.optJSONObject("percents");
        List<JSONObject> cwt = s.findBy("spr_contract_work_type", "contract_id", z.getLong("contract_id"));
        cwt.sort(Comparator.comparingInt(r -> r.optInt("pos")));
        JSONArray res = new JSONArray();
        for (JSONObject r : cwt) {
            JSONObject wt = s.find("spr_work_type", r.optLong("work_type_id"));
            res.put(new JSONObject().put("id", r.getLong("id")).put("work_type_id", r.optLong("work_type_id"))
                    .put("caption", wt == null ? "" : wt.optString("caption"))
                    .put("percent", percents == null ? 0 : percents.optLong(String.valueOf(r.getLong("id")), 0)));
        }
        return res;
    }

    private static JSONArray zeroPhoto(JSONObject z) throws Exception {
        JSONArray res = new JSONArray();
        JSONArray p = z.getJSONArray("photo");
        for (int i = 0; i < p.length(); i++) res.put(new JSONObject().put("f_name", p.getString(i)).put("parent_id", z.getLong("id")));
        return res;
    }

    /** The act's rooms as AktFullObjects reads them, grouped by floor, then flat. */
    private static JSONArray rooms(Store s, JSONArray ids) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject r = s.find("spr_room", ids.getLong(i));
            if (r == null) continue;
            JSONObject kv = s.find("spr_kv", r.optLong("kv_id")), fl = s.find("spr_floor", r.optLong("floor_id"));
            double area = 0;
            for (JSONObject c : s.findBy("spr_ceiling", "room_id", r.getLong("id"))) {
                area += c.optDouble("area_prorab", 0) > 0 ? c.optDouble("area_prorab") : c.optDouble("area", 0);
            }
            rows.add(new JSONObject().put("floor_id", r.optLong("floor_id")).put("floor_number", fl == null ? 0 : fl.optLong("number"))
                    .put("kv_id", r.optLong("kv_id")).put("kv_number", kv == null ? 0 : kv.optLong("number"))
                    .put("room_id", r.getLong("id")).put("room_number", r.optLong("number")).put("room_typ", r.optInt("typ"))
                    .put("area", area));
        }
        rows.sort(Comparator.<JSONObject>comparingLong(r -> r.optLong("floor_number")).thenComparingLong(r -> r.optLong("floor_id"))
                .thenComparingLong(r -> r.optLong("kv_number")).thenComparingLong(r -> r.optLong("kv_id"))
                .thenComparingInt(r -> r.optInt("room_typ")).thenComparingLong(r -> r.optLong("room_number")));
        return new JSONArray(rows);
    }

    private static List<String> captions(Store s, JSONArray workTypeIds) {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < workTypeIds.length(); i++) {
            JSONObject wt = s.find("spr_work_type", workTypeIds.optLong(i));
            if (wt != null) res.add(wt.optString("caption"));
        }
        return res;
    }

    private static String join(JSONArray a) {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) res.add(String.valueOf(a.optLong(i)));
        return String.join(",", res);
    }

    static void removeString(JSONArray a, String value) {
        for (int i = a.length() - 1; i >= 0; i--) {
            if (value.equals(a.optString(i))) a.remove(i);
        }
    }
}

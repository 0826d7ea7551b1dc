// Stand-in for the app's server (Smart25): module "voucher" (a foreman's expense vouchers of a contract).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Table voucher {contract_id, caption, description, cost, article_id, personal_id, author_id, status (10 new,
 * 15 returned, 20 confirmed), stop_description, photo[]}; voucher_article {caption} (ids 6.. as the app sends
 * them). create_voucher names no section, so a contract's vouchers are listed in each of its sections.
 * Photos: full size under media akt/, thumbnails under voucher/thumb/.
 */
public final class VoucherModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        Store s = req.store;
        switch (req.action) {
            case "get_voucher_list": {
                JSONArray list = new JSONArray();
                for (JSONObject v : s.findBy("voucher", "contract_id", req.paramLong("contract_id", 0))) list.put(out(s, v));
                return new JSONObject().put("list", list);
            }
            case "create_voucher": {
                long cost = req.paramLong("cost", 0);
                JSONObject article = s.find("voucher_article", req.paramLong("article_id", 0));
                if (s.find("spr_contract", req.paramLong("contract_id", 0)) == null) throw new IllegalArgumentException("Договор не найден!");
                if (req.param("caption").trim().isEmpty() || cost <= 0 || article == null) {
                    throw new IllegalArgumentException("Заполните форму!");
                }
                s.insert("voucher", new JSONObject().put("contract_id", req.paramLong("contract_id", 0))
                        .put("caption", req.param("caption")).put("description", req.param("description")).put("cost", cost)
                        .put("article_id", article.getLong("id")).put("personal_id", req.paramLong("personal_id", req.userId()))
                        .put("author_id", req.userId()).put("status", 10).put("stop_description", JSONObject.NULL)
                        .put("photo", new JSONArray()));
                return new JSONObject();
            }
            case "get_voucher_info": {
                JSONObject v = voucher(req);
                return new JSONObject().put("voucher", out(s, v)).put("photo_list", v.getJSONArray("photo"));
            }
            case "delete_voucher": {
                JSONObject v = own(req);
                s.rows("voucher").remove(v);
                return new JSONObject();
            }
            case "voucher_upload_photo": {
                JSONObject v = own(req);
                Request.Part f = req.file("file");
                if (f == null) throw new IllegalArgumentException("Нет файла!");
                String name = s.saveMedia("akt", "voucher" + v.getLong("id") + "_" + f.fileName, f.bytes);
                s.saveMedia("voucher/thumb", name, f.bytes);
                s.touch(v.put("photo", v.getJSONArray("photo").put(name)));
                return new JSONObject();
            }
            case "voucher_delete_photo": {
                JSONObject v = own(req);
                AktModule.removeString(v.getJSONArray("photo"), req.param("f_name"));
                s.touch(v);
                return new JSONObject();
            }
            default:
                return StubServer.error("неизвестное действие: " + req.action);
        }
    }

    private static JSONObject voucher(Request req) {
        JSONObject v = req.store.find("voucher", req.paramLong("voucher_id", 0));
        if (v == null) throw new IllegalArgumentException("Чек не найден!");
        return v;
    }

    /** The voucher named by voucher_id, if the user wrote it and it is not confirmed. */
    private static JSONObject own(Request req) {
        JSONObject v = voucher(req);
        if (v.optLong("author_id") != req.userId() || v.optInt("status") == 20) throw new IllegalArgumentException("Чек нельзя изменить!");
        return v;
    }

    /** A voucher as the list and the view read it. */
    private static JSONObject out(Store s, JSONObject v) throws Exception {
        JSONObject p = s.find("spr_personal", v.optLong("personal_id"));
        JSONObject a = s.find("voucher_article", v.optLong("article_id"));
        String description = v.optString("description");
        return new JSONObject().put("id", v.getLong("id")).put("status", v.getInt("status"))
                .put("dt", v.getString("dt").substring(0, 10)).put("stop_description", v.opt("stop_description") == null ? JSONObject.NULL : v.get("stop_description"))
                .put("article_caption", a == null ? "" : a.optString("caption")).put("caption", v.optString("caption"))
                .put("description", description.isEmpty() ? JSONObject.NULL : description)
                .put("fio", p == null ? "" : p.optString("soname") + " " + p.optString("names"))
                .put("cost", v.optLong("cost")).put("author_id", v.optLong("author_id"));
    }
}

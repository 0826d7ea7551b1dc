// Stand-in for the app's server (Smart25): module "contract_ks" (KsActivity) and the sync's ks_task count.
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * KS (КС) data a prorab must enter: table reg_contract_ks {contract_id, contract_group_id, prorab_id, type,
 * type_details, ks_day_prorab, customer_responsible}; the entered values: table reg_contract_ks_full {parent_id,
 * contract_group_id, personal_id, value}. get_contract_ks_list: the user's rows with their value (full_id, value);
 * apply_contract_ks_value (contract_group_id, parent_id, value[, contract_ks_full_id]): stores the value.
 */
public final class ContractKsModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        Store store = req.store;
        long uid = req.userId();
        switch (req.action) {
            case "get_contract_ks_list": {
                JSONArray list = new JSONArray();
                for (JSONObject ks : store.findBy("reg_contract_ks", "prorab_id", uid)) {
                    JSONObject c = store.find("spr_contract", ks.getLong("contract_id"));
                    JSONObject full = full(store, ks.getLong("id"));
                    list.put(new JSONObject().put("id", ks.getLong("id"))
                            .put("contract_group_id", ks.getLong("contract_group_id"))
                            .put("contract_caption", c == null ? "" : c.optString("caption"))
                            .put("customer_caption", c == null ? "" : c.optString("customer_caption"))
                            .put("construction_caption", ZpModule.constructionCaption(store, ks.getLong("contract_id")))
                            .put("section_floor_info", c == null ? "" : c.optString("section_floor_info"))
                            .put("type", ks.getInt("type"))
                            .put("type_details", ks.optString("type_details", "[]"))
                            .put("ks_day_prorab", ks.optString("ks_day_prorab"))
                            .put("customer_responsible", ks.optString("customer_responsible"))
                            .put("full_id", full == null ? JSONObject.NULL : full.getLong("id"))
                            .put("value", full == null ? JSONObject.NULL : full.get("value")));
                }
                return new JSONObject().put("list", list);
            }
            case "apply_contract_ks_value": {
                JSONObject ks = store.find("reg_contract_ks", req.paramLong("parent_id", 0));
                if (ks == null || ks.optLong("prorab_id") != uid
                        || ks.optLong("contract_group_id") != req.paramLong("contract_group_id", 0)) {
                    return StubServer.error("Данные КС не найдены");
                }
                if (!req.param("value").matches("\\d+")) return StubServer.error("Введите объём в процентах");
                int value = Integer.parseInt(req.param("value"));
                JSONObject full = full(store, ks.getLong("id"));
                if (full != null && full.getLong("id") == req.paramLong("contract_ks_full_id", 0)) {
                    full.put("value", value).put("personal_id", uid);
                    store.touch(full);
                } else if (full == null) {
                    store.insert("reg_contract_ks_full", new JSONObject().put("parent_id", ks.getLong("id"))
                            .put("contract_group_id", ks.getLong("contract_group_id")).put("personal_id", uid).put("value", value));
                } else {
                    return StubServer.error("Данные КС уже внесены");
                }
                return new JSONObject();
            }
            default:
                return StubServer.error("неизвестное действие: " + req.action);
        }
    }

    /** The entered value of a KS row, or null. */
    static JSONObject full(Store store, long parentId) {
        List<JSONObject> rows = store.findBy("reg_contract_ks_full", "parent_id", parentId);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /** sync's ks_task: the user's KS rows with no value entered yet. */
    static int taskCount(Store store, long uid) {
        int n = 0;
        for (JSONObject ks : store.findBy("reg_contract_ks", "prorab_id", uid)) {
            if (full(store, ks.optLong("id")) == null) n++;
        }
        return n;
    }
}

// Stand-in for the app's server (Smart25): module "zp" (ZpActivity, HoldActivity).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pay rows live in table reg_zp: {personal_id, contract_id, dt (date-time), cost (whole roubles), dt_payout (null
 * until paid), typ}. typ 1 is pay, 2 a hold taken from pay, 3 a hold moved away (negative), 4 a hold moved in.
 * get_zp_by_personal: the user's rows, newest first. get_hold_by_personal: the user's holds (typ 2..4) per contract.
 */
public final class ZpModule implements Module {

    static final String TABLE = "reg_zp";

    @Override
    public JSONObject handle(Request req) throws Exception {
        switch (req.action) {
            case "get_zp_by_personal": {
                List<JSONObject> rows = req.store.findBy(TABLE, "personal_id", req.userId());
                rows.sort(Comparator.comparing((JSONObject r) -> r.optString("dt")).reversed());
                JSONArray list = new JSONArray();
                for (JSONObject r : rows) {
                    list.put(new JSONObject().put("dt", r.getString("dt")).put("cost", r.getLong("cost"))
                            .put("dt_payout", r.isNull("dt_payout") ? JSONObject.NULL : r.getString("dt_payout"))
                            .put("typ", r.getInt("typ")));
                }
                return new JSONObject().put("list", list);
            }
            case "get_hold_by_personal": {
                long uid = req.userId();
                Set<Long> contracts = new LinkedHashSet<>();
                for (JSONObject r : req.store.findBy(TABLE, "personal_id", uid)) {
                    if (r.getInt("typ") >= 2) contracts.add(r.getLong("contract_id"));
                }
                JSONArray list = new JSONArray();
                for (long cid : contracts) {
                    JSONObject c = req.store.find("spr_contract", cid);
                    if (c == null) continue;
                    list.put(new JSONObject()
                            .put("construction_caption", constructionCaption(req.store, cid))
                            .put("dt_doc", c.getString("dt_doc"))
                            .put("caption", c.getString("caption"))
                            .put("section_floor_info", c.optString("section_floor_info"))
                            .put("hold_sum", sum(req.store, cid, uid, 2, 4, false))
                            .put("hold_sum_payed", sum(req.store, cid, uid, 2, 4, true)));
                }
                return new JSONObject().put("list", list);
            }
            default:
                return StubServer.error("неизвестное действие: " + req.action);
        }
    }

    /** Sum of cost of reg_zp rows of a contract (and a person, unless personalId is 0) with typ in [from, to]. */
    static long sum(Store store, long contractId, long personalId, int typFrom, int typTo, boolean payedOnly) {
        long s = 0;
        for (JSONObject r : store.findBy(TABLE, "contract_id", contractId)) {
            int typ = r.optInt("typ");
            if ((personalId == 0 || r.optLong("personal_id") == personalId) && typ >= typFrom && typ <= typTo
                    && (!payedOnly || !r.isNull("dt_payout"))) {
                s += r.optLong("cost");
            }
        }
        return s;
    }

    /** The caption of the construction of a contract's first linked section. */
    static String constructionCaption(Store store, long contractId) {
        for (JSONObject l : store.findBy("spr_contract_section_personal", "contract_id", contractId)) {
            JSONObject s = store.find("spr_section", l.optLong("section_id"));
            JSONObject c = s == null ? null : store.find("spr_construction", s.optLong("construction_id"));
            if (c != null) return c.optString("caption");
        }
        return "";
    }
}

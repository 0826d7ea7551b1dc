// Stand-in for the app's server (Smart25): the pay actions of module "contract" (PayoutActivity, PayoutContractActivity).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * From table reg_zp (see ZpModule), for the contracts the user runs as prorab (type-3 links):
 * get_contract_zp_list: per contract, pay (typ 1) and holds (typ 2..4) accrued and paid;
 * get_contract_personal_zp_list (contract_id): the same per person, holds split into taken, moved away, moved in.
 */
public final class ContractPayModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        Store store = req.store;
        switch (req.action) {
            case "get_contract_zp_list": {
                JSONArray list = new JSONArray();
                for (long cid : prorabContracts(store, req.userId())) {
                    list.put(new JSONObject().put("contract_id", cid)
                            .put("construction_caption", ZpModule.constructionCaption(store, cid))
                            .put("all_sum", ZpModule.sum(store, cid, 0, 1, 1, false))
                            .put("all_sum_payed", ZpModule.sum(store, cid, 0, 1, 1, true))
                            .put("hold_sum", ZpModule.sum(store, cid, 0, 2, 4, false))
                            .put("hold_sum_payed", ZpModule.sum(store, cid, 0, 2, 4, true)));
                }
                return new JSONObject().put("list", list);
            }
            case "get_contract_personal_zp_list": {
                long cid = req.paramLong("contract_id", 0);
                if (!prorabContracts(store, req.userId()).contains(cid)) return StubServer.error("Нет доступа к договору");
                Set<Long> ids = new TreeSet<>();
                for (JSONObject r : store.findBy(ZpModule.TABLE, "contract_id", cid)) ids.add(r.getLong("personal_id"));
                List<JSONObject> people = new ArrayList<>();
                for (long pid : ids) {
                    JSONObject p = store.find("spr_personal", pid);
                    if (p != null) people.add(p);
                }
                people.sort(Comparator.comparing((JSONObject p) -> p.optString("soname")).thenComparing(p -> p.optString("names")));
                JSONArray list = new JSONArray();
                for (JSONObject p : people) {
                    long pid = p.getLong("id");
                    list.put(new JSONObject().put("personal_id", pid)
                            .put("soname", p.optString("soname")).put("names", p.optString("names")).put("otch", p.optString("otch"))
                            .put("all_sum", ZpModule.sum(store, cid, pid, 1, 1, false))
                            .put("all_sum_payed", ZpModule.sum(store, cid, pid, 1, 1, true))
                            .put("hold_sum", ZpModule.sum(store, cid, pid, 2, 2, false))
                            .put("hold_minus_sum", ZpModule.sum(store, cid, pid, 3, 3, false))
                            .put("hold_plus_sum", ZpModule.sum(store, cid, pid, 4, 4, false))
                            .put("hold_sum_payed", ZpModule.sum(store, cid, pid, 2, 2, true))
                            .put("hold_minus_sum_payed", ZpModule.sum(store, cid, pid, 3, 3, true))
                            .put("hold_plus_sum_payed", ZpModule.sum(store, cid, pid, 4, 4, true)));
                }
                return new JSONObject().put("list", list);
            }
            default:
                return new SectionContractModule().handle(req);
        }
    }

    /** The contracts the user is prorab of (type-3 links). */
    static Set<Long> prorabContracts(Store store, long uid) {
        Set<Long> res = new TreeSet<>();
        for (JSONObject l : store.findBy("spr_contract_section_personal", "prorab_id", uid)) {
            if (l.optInt("type") == 3) res.add(l.optLong("contract_id"));
        }
        return res;
    }
}

// Stand-in for the app's server (Smart25): module "work" (AvailableProceedActivity takes open works).
package pro.dalvitec.smart25.stub;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * work/take_work: reg_contract_work_ids and personal_ids (CSV) in. Every work must be open (status 15);
 * each goes to status 20 with dt_take, and gets one reg_contract_work_full row per person with an
 * equal share of its full_price.
 */
public final class WorkModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        if (!"take_work".equals(req.action)) {
            return StubServer.error("неизвестное действие: " + req.action);
        }
        Store store = req.store;
        List<JSONObject> works = new ArrayList<>();
        for (long id : ids(req.param("reg_contract_work_ids"))) {
            JSONObject w = store.find("reg_contract_work", id);
            if (w == null) return StubServer.error("Работа не найдена!");
            if (w.optInt("status") != 15) return StubServer.error("Работа уже взята в работу!");
            works.add(w);
        }
        List<Long> people = ids(req.param("personal_ids"));
        for (long id : people) {
            if (store.find("spr_personal", id) == null) return StubServer.error("Исполнитель не найден!");
        }
        if (works.isEmpty() || people.isEmpty()) return StubServer.error("Нет работ или исполнителей!");
        for (JSONObject w : works) {
            w.put("status", 20);
            w.put("dt_take", Store.now());
            store.touch(w);
            double share = w.optDouble("full_price", 0) / people.size();
            for (long personId : people) {
                JSONObject f = new JSONObject().put("contract_work_id", w.getLong("id")).put("personal_id", personId)
                        .put("full_cost", share).put("cur_cost", share);
                for (String k : new String[]{"construction_id", "korpus_id", "section_id", "floor_id", "kv_id", "room_id"}) {
                    f.put(k, w.optLong(k));
                }
                store.insert("reg_contract_work_full", f);
            }
        }
        return new JSONObject().put("res", 200);
    }

    static List<Long> ids(String csv) {
        List<Long> res = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (!s.trim().isEmpty()) res.add((long) Double.parseDouble(s.trim()));
        }
        return res;
    }
}

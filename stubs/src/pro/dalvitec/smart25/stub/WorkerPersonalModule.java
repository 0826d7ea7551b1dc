// Stand-in for the app's server (Smart25): module "personal", the worker's actions (AvailableProceedActivity).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;
import java.util.TreeSet;

/**
 * personal/get_personal_list_by_contract_ids: ids (contract ids, CSV) and section_id in; out
 * {@code list} [{id, soname, names}], the workers linked (type 1) to those contracts in that section.
 */
public final class WorkerPersonalModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        if (!"get_personal_list_by_contract_ids".equals(req.action)) {
            return StubServer.error("неизвестное действие: " + req.action);
        }
        Set<Long> contracts = new TreeSet<>();
        for (String s : req.param("ids").split(",")) {
            if (!s.trim().isEmpty()) contracts.add((long) Double.parseDouble(s.trim()));
        }
        long sectionId = req.paramLong("section_id", 0);
        Set<Long> ids = new TreeSet<>();
        for (JSONObject l : req.store.rows("spr_contract_section_personal")) {
            if (l.optInt("type") == 1 && l.optLong("section_id") == sectionId && contracts.contains(l.optLong("contract_id"))) {
                ids.add(l.optLong("personal_id"));
            }
        }
        JSONArray list = new JSONArray();
        for (long id : ids) {
            JSONObject p = req.store.find("spr_personal", id);
            if (p != null) list.put(new JSONObject().put("id", id).put("soname", p.optString("soname")).put("names", p.optString("names")));
        }
        return new JSONObject().put("res", 200).put("list", list);
    }
}

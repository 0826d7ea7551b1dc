// Stand-in for the app's server (Smart25): module "contract", actions of the foreman's section screens.
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Map;

/**
 * contract/get_docs {contract_id}: the contract's documents (spr_contract_doc: f_name, caption; the files
 * are served from media/contract_doc/<contractId>/).
 * contract/get_contract_work_calendar {contract_id}: per person of the contract (by id) {fio, plan: his
 * league's hours a day, days: {date: hours done that day}} for the 15 days before today.
 */
public final class SectionContractModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        Store store = req.store;
        long contractId = req.paramLong("contract_id", 0);
        if (store.find("spr_contract", contractId) == null) return StubServer.error("Договор не найден!");
        switch (req.action) {
            case "get_docs": {
                JSONArray list = new JSONArray();
                for (JSONObject d : store.findBy("spr_contract_doc", "contract_id", contractId)) {
                    list.put(new JSONObject().put("f_name", d.optString("f_name")).put("caption", d.optString("caption")));
                }
                return new JSONObject().put("res", 200).put("list", list);
            }
            case "get_contract_work_calendar": {
                LocalDate today = LocalDate.now();
                String from = today.minusDays(15).toString();
                Map<Long, Map<String, Double>> done = ContractPlanModule.doneHours(store, contractId);
                JSONObject list = new JSONObject();
                for (JSONObject p : ContractPlanModule.people(store, contractId)) {
                    JSONObject days = new JSONObject();
                    Map<String, Double> mine = done.get(p.getLong("id"));
                    if (mine != null) {
                        for (Map.Entry<String, Double> e : mine.entrySet()) {
                            if (e.getKey().compareTo(from) >= 0 && e.getKey().compareTo(today.toString()) < 0) {
                                days.put(e.getKey(), ContractPlanModule.round(e.getValue()));
                            }
                        }
                    }
                    list.put(String.valueOf(p.getLong("id")), new JSONObject()
                            .put("fio", p.optString("soname") + " " + p.optString("names"))
                            .put("plan", ContractPlanModule.leagueHh(ContractPlanModule.league(p)))
                            .put("days", days));
                }
                return new JSONObject().put("res", 200).put("list", list);
            }
            default:
                return StubServer.error("неизвестное действие: " + req.action);
        }
    }
}

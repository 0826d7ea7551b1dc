// Stand-in for the app's server (Smart25): module "plan" (RatingActivity).
package pro.dalvitec.smart25.stub;

import org.json.JSONObject;

/**
 * get_personal_rating_data (personal_id): {list: {"yyyy-MM-dd": hours}, hh_plan}. A person's hours of a day are
 * the hh of the works done that day (status 40 and above, by dt_complete) shared among the works' workers;
 * the daily plan is the hours of the person's league (A 10, B 9, C 8, D 7, else 6).
 */
public final class PlanModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        if (!"get_personal_rating_data".equals(req.action)) {
            return new ContractPlanModule().handle(req);
        }
        Store store = req.store;
        JSONObject person = store.find("spr_personal", req.paramLong("personal_id", 0));
        if (person == null) return StubServer.error("Сотрудник не найден");
        JSONObject days = new JSONObject();
        for (JSONObject f : store.findBy("reg_contract_work_full", "personal_id", person.getLong("id"))) {
            JSONObject w = store.find("reg_contract_work", f.optLong("contract_work_id"));
            if (w == null || w.optInt("status") < 40 || w.optString("dt_complete").length() < 10) continue;
            int workers = store.findBy("reg_contract_work_full", "contract_work_id", w.optLong("id")).size();
            String day = w.getString("dt_complete").substring(0, 10);
            days.put(day, days.optDouble(day, 0) + w.optDouble("hh", 0) / Math.max(1, workers));
        }
        int idx = "ABCD".indexOf(person.optString("league", "-"));
        int plan = person.optString("league").length() == 1 && idx >= 0 ? 10 - idx : 6;
        return new JSONObject().put("list", days).put("hh_plan", plan);
    }
}

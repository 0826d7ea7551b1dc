// Stand-in for the app's server (Smart25): module "plan", action get_contract_plan_data (ContractPlanActivity).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * plan/get_contract_plan_data {contract_id}. The contract's hours (its works, refused ones left out) are
 * planned evenly from dt_start to dt_end; done hours are the works in status 40 and above, split evenly
 * among their workers. The contract's people (worker links, type 1, and its works' workers) give the
 * daily resource: each works the hours of his league a day (A 10 … E 6, Globals.leagueToHh).
 */
public final class ContractPlanModule implements Module {

    static final int[] LEAGUE_HH = {10, 9, 8, 7, 6};

    /** The person's league, "" when he has none. */
    static String league(JSONObject p) {
        return p.isNull("league") ? "" : p.optString("league");
    }

    static int leagueHh(String league) {
        int idx = "ABCD".indexOf(league);
        return LEAGUE_HH[league.length() == 1 && idx >= 0 ? idx : 4];
    }

    /** The contract's people: its worker links (type 1) and the workers of its works, by id. */
    static List<JSONObject> people(Store store, long contractId) {
        Set<Long> ids = new TreeSet<>();
        for (JSONObject l : store.select("spr_contract_section_personal",
                r -> r.optInt("type") == 1 && r.optLong("contract_id") == contractId)) {
            ids.add(l.optLong("personal_id"));
        }
        for (JSONObject w : works(store, contractId)) {
            for (JSONObject f : store.findBy("reg_contract_work_full", "contract_work_id", w.optLong("id"))) {
                ids.add(f.optLong("personal_id"));
            }
        }
        List<JSONObject> res = new ArrayList<>();
        for (long id : ids) {
            JSONObject p = store.find("spr_personal", id);
            if (p != null) res.add(p);
        }
        return res;
    }

    static List<JSONObject> works(Store store, long contractId) {
        return store.select("reg_contract_work", r -> r.optLong("contract_id") == contractId && r.optInt("status") != -1000);
    }

    /** Done hours by personal id and completion day: each done work's hh split evenly among its workers. */
    static Map<Long, Map<String, Double>> doneHours(Store store, long contractId) {
        Map<Long, Map<String, Double>> res = new LinkedHashMap<>();
        for (JSONObject w : works(store, contractId)) {
            String day = w.optString("dt_complete");
            if (w.optInt("status") < 40 || day.length() < 10) continue;
            List<JSONObject> full = store.findBy("reg_contract_work_full", "contract_work_id", w.optLong("id"));
            for (JSONObject f : full) {
                res.computeIfAbsent(f.optLong("personal_id"), k -> new LinkedHashMap<>())
                        .merge(day.substring(0, 10), w.optDouble("hh", 0) / full.size(), Double::sum);
            }
        }
        return res;
    }

    static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    @Override
    public JSONObject handle(Request req) throws Exception {
        if (!"get_contract_plan_data".equals(req.action)) {
            return StubServer.error("неизвестное действие: " + req.action);
        }
        Store store = req.store;
        long contractId = req.paramLong("contract_id", 0);
        JSONObject c = store.find("spr_contract", contractId);
        if (c == null) return StubServer.error("Договор не найден!");
        LocalDate today = LocalDate.now();
        LocalDate start = LocalDate.parse(c.getString("dt_start"));
        LocalDate end = LocalDate.parse(c.getString("dt_end"));
        long daysTotal = Math.max(1, ChronoUnit.DAYS.between(start, end));
        long passed = Math.min(daysTotal, Math.max(0, ChronoUnit.DAYS.between(start, today)));
        long daysLeft = Math.max(0, ChronoUnit.DAYS.between(today, end));
        long workDaysLeft = 0;
        for (LocalDate d = today.plusDays(1); !d.isAfter(end); d = d.plusDays(1)) {
            if (d.getDayOfWeek() != DayOfWeek.SUNDAY) workDaysLeft++;
        }

        double total = 0, fact = 0, fact10 = 0;
        for (JSONObject w : works(store, contractId)) {
            total += w.optDouble("hh", 0);
            if (w.optInt("status") >= 40) fact += w.optDouble("hh", 0);
        }
        Map<Long, Map<String, Double>> done = doneHours(store, contractId);
        String from10 = today.minusDays(10).toString();
        for (Map<String, Double> days : done.values()) {
            for (Map.Entry<String, Double> e : days.entrySet()) {
                if (e.getKey().compareTo(from10) >= 0 && e.getKey().compareTo(today.toString()) < 0) fact10 += e.getValue();
            }
        }
        List<JSONObject> people = people(store, contractId);
        double resource = 0;
        for (JSONObject p : people) resource += leagueHh(league(p));
        double planToDate = total * passed / daysTotal;
        double plan10 = total * 10 / daysTotal;
        double todayPlan = workDaysLeft > 0 ? (total - fact) / workDaysLeft : total - fact;
        double perWorker = people.isEmpty() ? leagueHh("") : resource / people.size();

        JSONObject data = new JSONObject()
                .put("days_left", daysLeft)
                .put("work_days_left", workDaysLeft)
                .put("delta_days", resource > 0 ? Math.round((planToDate - fact) / resource) : 0)
                .put("delta_days_progress", resource > 0 ? round((plan10 - fact10) / resource) : 0)
                .put("fact_10", round(fact10))
                .put("plan_10", round(plan10))
                .put("plan_progress", round(plan10 - fact10))
                .put("today_plan", round(todayPlan))
                .put("workers", people.size())
                .put("resource", resource)
                .put("resource_percent_10", todayPlan > 0 ? round(resource / todayPlan * 100) : 100)
                .put("def", todayPlan > resource ? (int) Math.ceil((todayPlan - resource) / perWorker) : 0);

        people.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("group_id")).thenComparing(p -> p.optString("soname")));
        JSONArray personal = new JSONArray();
        for (JSONObject p : people) {
            JSONObject group = store.find("spr_group", p.optLong("group_id"));
            double hh = 0;
            Map<String, Double> days = done.get(p.getLong("id"));
            if (days != null) for (double v : days.values()) hh += v;
            personal.put(new JSONObject()
                    .put("group_id", p.optLong("group_id"))
                    .put("group_caption", group == null ? "" : group.optString("caption"))
                    .put("personal_id", p.getLong("id"))
                    .put("soname", p.optString("soname"))
                    .put("names", p.optString("names"))
                    .put("rate", league(p).isEmpty() ? JSONObject.NULL
                            : new JSONObject().put("rate", p.optDouble("rate", 0)).put("league", league(p)))
                    .put("hh_sum", round(hh)));
        }
        return new JSONObject().put("res", 200).put("data", data).put("personal_data", personal);
    }
}

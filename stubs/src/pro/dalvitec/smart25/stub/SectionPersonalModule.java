// Stand-in for the app's server (Smart25): module "personal", the foreman's section staff (SectionPersonalActivity).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * personal/get_section_personal {section_id}: per contract of the section, its brigades (the section's
 * brigade links, type 4) with their people (spr_personal.group_id) and cur_cnt / other_cnt: the person's
 * worker links (type 1) on this contract and section / on other sections.
 * personal/apply_contract_section_personal and off_contract_section_personal {contract_id, section_id,
 * personal_id}: add a free person's worker link; remove it (and tell the phones by delete_task).
 */
public final class SectionPersonalModule implements Module {

    static List<JSONObject> links(Store store, long personalId) {
        return store.select("spr_contract_section_personal", r -> r.optInt("type") == 1 && r.optLong("personal_id") == personalId);
    }

    @Override
    public JSONObject handle(Request req) throws Exception {
        Store store = req.store;
        long sectionId = req.paramLong("section_id", 0);
        if (store.find("spr_section", sectionId) == null) return StubServer.error("Секция не найдена!");
        if ("get_section_personal".equals(req.action)) {
            Set<Long> contracts = new TreeSet<>();
            for (JSONObject l : store.findBy("spr_contract_section_personal", "section_id", sectionId)) {
                if (l.optInt("type") == 3) contracts.add(l.optLong("contract_id"));
            }
            JSONArray list = new JSONArray();
            for (long contractId : contracts) {
                Set<Long> groups = new TreeSet<>();
                for (JSONObject l : store.select("spr_contract_section_personal", r -> r.optInt("type") == 4
                        && r.optLong("contract_id") == contractId && r.optLong("section_id") == sectionId)) {
                    groups.add(l.optLong("group_id"));
                }
                JSONArray groupList = new JSONArray();
                for (long groupId : groups) {
                    JSONObject group = store.find("spr_group", groupId);
                    JSONArray personal = new JSONArray();
                    for (JSONObject p : store.findBy("spr_personal", "group_id", groupId)) {
                        int cur = 0, other = 0;
                        for (JSONObject l : links(store, p.getLong("id"))) {
                            if (l.optLong("section_id") != sectionId) other++;
                            else if (l.optLong("contract_id") == contractId) cur++;
                        }
                        personal.put(new JSONObject().put("id", p.getLong("id")).put("soname", p.optString("soname"))
                                .put("names", p.optString("names")).put("cur_cnt", cur).put("other_cnt", other));
                    }
                    groupList.put(new JSONObject()
                            .put("group", new JSONObject().put("caption", group == null ? "" : group.optString("caption")))
                            .put("personal", personal));
                }
                list.put(new JSONObject().put("contract_id", contractId).put("group_list", groupList));
            }
            return new JSONObject().put("res", 200).put("list", list);
        }

        long contractId = req.paramLong("contract_id", 0);
        JSONObject p = store.find("spr_personal", req.paramLong("personal_id", 0));
        if (store.find("spr_contract", contractId) == null || p == null) return StubServer.error("Сотрудник/договор не найдены!");
        List<JSONObject> mine = links(store, p.getLong("id"));
        switch (req.action) {
            case "apply_contract_section_personal":
                if (!mine.isEmpty()) return StubServer.error("Сотрудник уже назначен на секцию!");
                store.insert("spr_contract_section_personal", new JSONObject().put("type", 1).put("contract_id", contractId)
                        .put("section_id", sectionId).put("rp_id", 0).put("nu_id", 0).put("prorab_id", 0)
                        .put("group_id", p.optLong("group_id")).put("personal_id", p.getLong("id")));
                return new JSONObject().put("res", 200);
            case "off_contract_section_personal":
                mine.removeIf(l -> l.optLong("contract_id") != contractId || l.optLong("section_id") != sectionId);
                if (mine.isEmpty()) return StubServer.error("Сотрудник не назначен на секцию!");
                for (JSONObject l : mine) {
                    store.rows("spr_contract_section_personal").remove(l);
                    store.insert("delete_task", new JSONObject().put("tbl", "spr_contract_section_personal").put("target_id", l.getLong("id")));
                }
                return new JSONObject().put("res", 200);
            default:
                return StubServer.error("неизвестное действие: " + req.action);
        }
    }
}

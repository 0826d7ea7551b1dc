// Stand-in for the app's server (Smart25): module "section" (SectionContactsActivity).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;
import java.util.TreeSet;

/**
 * section/get_contacts {section_id}: per contract linked to the section, its caption, section_floor_info and
 * contacts: the people its foreman links (type 3) name as prorab, nu and rp, with phone and e-mail.
 */
public final class SectionContactsModule implements Module {

    static final String[][] ROLES = {{"prorab_id", "Прораб"}, {"nu_id", "Начальник участка"}, {"rp_id", "Руководитель проекта"}};

    @Override
    public JSONObject handle(Request req) throws Exception {
        if (!"get_contacts".equals(req.action)) {
            return StubServer.error("неизвестное действие: " + req.action);
        }
        long sectionId = req.paramLong("section_id", 0);
        if (req.store.find("spr_section", sectionId) == null) return StubServer.error("Секция не найдена!");
        Set<Long> contracts = new TreeSet<>();
        for (JSONObject l : req.store.findBy("spr_contract_section_personal", "section_id", sectionId)) {
            contracts.add(l.optLong("contract_id"));
        }
        JSONArray list = new JSONArray();
        for (long contractId : contracts) {
            JSONObject c = req.store.find("spr_contract", contractId);
            if (c == null) continue;
            JSONArray contacts = new JSONArray();
            Set<Long> seen = new TreeSet<>();
            for (JSONObject l : req.store.select("spr_contract_section_personal", r -> r.optInt("type") == 3
                    && r.optLong("contract_id") == contractId && r.optLong("section_id") == sectionId)) {
                for (String[] role : ROLES) {
                    JSONObject p = req.store.find("spr_personal", l.optLong(role[0]));
                    if (p == null || !seen.add(p.getLong("id"))) continue;
                    contacts.put(new JSONObject()
                            .put("caption", role[1] + ": " + p.optString("soname") + " " + p.optString("names") + " " + p.optString("otch"))
                            .put("contact", p.optString("phone"))
                            .put("description", p.optString("email")));
                }
            }
            list.put(new JSONObject()
                    .put("caption", c.optString("caption"))
                    .put("section_floor_info", c.optString("section_floor_info"))
                    .put("contacts", contacts));
        }
        return new JSONObject().put("res", 200).put("list", list);
    }
}

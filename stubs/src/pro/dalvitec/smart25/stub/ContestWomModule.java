// Stand-in for the app's server (Smart25): module "contest_wom" (ContestActivity).
package pro.dalvitec.smart25.stub;

import org.json.JSONObject;

/**
 * The monthly contest: table reg_contest_wom_full {m, y, prorab_id, personal_id (null until a nominee is chosen),
 * status (10 open)}, one row per prorab and month. get_contest_wom_by_personal: the user's open row as
 * {contest: {id, m, y, personal_id}} or {contest: null}; select_personal (personal_id, contest_wom_full_id) records
 * the nominee once.
 */
public final class ContestWomModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        Store store = req.store;
        switch (req.action) {
            case "get_contest_wom_by_personal": {
                JSONObject open = null;
                for (JSONObject r : store.findBy("reg_contest_wom_full", "prorab_id", req.userId())) {
                    if (r.optInt("status") == 10) open = r;
                }
                if (open == null) return new JSONObject().put("contest", JSONObject.NULL);
                return new JSONObject().put("contest", new JSONObject().put("id", open.getLong("id"))
                        .put("m", open.getInt("m")).put("y", open.getInt("y"))
                        .put("personal_id", open.isNull("personal_id") ? JSONObject.NULL : open.getLong("personal_id")));
            }
            case "select_personal": {
                JSONObject row = store.find("reg_contest_wom_full", req.paramLong("contest_wom_full_id", 0));
                if (row == null || row.optLong("prorab_id") != req.userId() || row.optInt("status") != 10) {
                    return StubServer.error("Конкурс не найден");
                }
                if (!row.isNull("personal_id")) return StubServer.error("Сотрудник уже выбран");
                JSONObject p = store.find("spr_personal", req.paramLong("personal_id", 0));
                if (p == null) return StubServer.error("Сотрудник не найден");
                row.put("personal_id", p.getLong("id")).put("dt_select", Store.now());
                store.touch(row);
                return new JSONObject();
            }
            default:
                return StubServer.error("неизвестное действие: " + req.action);
        }
    }
}

// Stand-in for the app's server (Smart25): module "ref" (referrals).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Comparator;
import java.util.List;

/**
 * Table "ref": one referral a row (personal_id = who brought them, status 10 new .. 100 done, dt,
 * soname, names, otch, tel, email, dt_birth, pass_series, pass_nomer, pass_dt, files; status 20 rows
 * also personal_award, planed_income, income; status 50 rows dt_pay_award).
 * ref/get_ref_list: {@code data}, the user's referrals, newest first.
 * ref/save_ref: a new status 10 referral from the form fields, its scans file1..fileN under media ref/.
 */
public final class RefModule implements Module {

    private static final String[] FIELDS = {"soname", "names", "otch", "tel", "email", "dt_birth", "pass_series", "pass_dt"};

    @Override
    public JSONObject handle(Request req) throws Exception {
        Store store = req.store;
        switch (req.action) {
            case "get_ref_list": {
                List<JSONObject> mine = store.findBy("ref", "personal_id", req.userId());
                mine.sort(Comparator.comparing((JSONObject r) -> r.optString("dt")).reversed());
                return new JSONObject().put("res", 200).put("data", new JSONArray(mine));
            }
            case "save_ref": {
                JSONObject row = new JSONObject().put("personal_id", req.userId()).put("status", 10);
                for (String f : FIELDS) row.put(f, req.param(f));
                row.put("pass_nomer", req.param("pass_number"));
                JSONArray files = new JSONArray();
                for (Request.Part p : req.files) files.put(store.saveMedia("ref", p.fileName, p.bytes));
                row.put("files", files);
                store.insert("ref", row);
                return new JSONObject().put("res", 200);
            }
            default:
                return StubServer.error("неизвестное действие: " + req.action);
        }
    }
}

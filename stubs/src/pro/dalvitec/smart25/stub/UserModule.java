// Stand-in for the app's server (Smart25): module "user".
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * user/get_user_data: the token's user as {@code personal} (what Globals.acc.setAcc reads, and a few more).
 * user/set_ava: the part "file" stored under media ava/ as the user's ava, which the reply returns.
 */
public final class UserModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        if ("set_ava".equals(req.action)) {
            Request.Part file = req.file("file");
            if (file == null) return StubServer.error("нет файла");
            req.user.put("ava", req.store.saveMedia("ava", file.fileName, file.bytes));
            req.store.touch(req.user);
            return new JSONObject().put("res", 200).put("ava", req.user.getString("ava"));
        }
        if (!"get_user_data".equals(req.action)) {
            return StubServer.error("неизвестное действие: " + req.action);
        }
        JSONObject u = req.user;
        JSONObject personal = new JSONObject()
                .put("id", u.getLong("id"))
                .put("soname", u.optString("soname"))
                .put("names", u.optString("names"))
                .put("otch", u.optString("otch"))
                .put("ava", u.optString("ava"))
                .put("roles", u.has("roles") ? u.getJSONArray("roles") : new JSONArray())
                .put("email", u.optString("email"))
                .put("phone", u.optString("phone"))
                .put("rate", u.optDouble("rate", 0))
                .put("ktu", u.optDouble("ktu", 0))
                .put("guid", u.optString("guid"));
        return new JSONObject().put("res", 200).put("personal", personal);
    }
}

// Stand-in for the app's server (Smart25): module "personal".
package pro.dalvitec.smart25.stub;

import org.json.JSONObject;

/**
 * personal/get_guid: the token's user's guid (QrActivity draws it as a QR code); the worker's and the section's
 * personal actions are in WorkerPersonalModule and SectionPersonalModule.
 */
public final class PersonalModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        if ("get_guid".equals(req.action)) {
            return new JSONObject().put("res", 200).put("guid", req.user.optString("guid"));
        }
        if ("get_personal_list_by_contract_ids".equals(req.action)) {
            return new WorkerPersonalModule().handle(req);
        }
        return new SectionPersonalModule().handle(req);
    }
}

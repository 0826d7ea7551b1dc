// Stand-in for the app's server (Smart25): module "media" (FilesTask uploads, CurWorkActivity's video list).
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * media/post_media: a work video (f_name, typ, _id, target_id = contract work id, part file) is stored
 * under media video/ and listed for the work; the reply echoes typ, f_name and _id, which FilesTask reads.
 * media/post_def_akt_media: a defect act's video (target_id = def_akt id) is stored under video/ and the
 * act gets media_status 20 and a new ver, so the next sync carries it back.
 * media/get_contract_work_media: contract_work_id in; out {@code list} [{dt, author, f_name}].
 */
public final class MediaModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        Store store = req.store;
        switch (req.action) {
            case "post_media":
            case "post_def_akt_media": {
                Request.Part file = req.file("file");
                if (file == null) return StubServer.error("файл не передан!");
                long targetId = req.paramLong("target_id", 0);
                String table = req.action.equals("post_media") ? "reg_contract_work" : "def_akt";
                JSONObject target = store.find(table, targetId);
                if (target == null) return StubServer.error("запись не найдена!");
                String fName = store.saveMedia("video", req.param("f_name").isEmpty() ? file.fileName : req.param("f_name"), file.bytes);
                if (table.equals("def_akt")) {
                    target.put("f_name", fName);
                    target.put("media_status", 20);
                    store.touch(target);
                } else {
                    store.insert("reg_contract_work_video", new JSONObject().put("contract_work_id", targetId)
                            .put("personal_id", req.userId()).put("f_name", fName));
                }
                return new JSONObject().put("res", 200).put("typ", req.paramLong("typ", 0))
                        .put("f_name", req.param("f_name")).put("_id", req.paramLong("_id", 0));
            }
            case "get_contract_work_media": {
                long workId = req.paramLong("contract_work_id", 0);
                JSONArray list = new JSONArray();
                for (JSONObject v : store.findBy("reg_contract_work_video", "contract_work_id", workId)) {
                    JSONObject p = store.find("spr_personal", v.optLong("personal_id"));
                    list.put(new JSONObject().put("dt", v.optString("dt"))
                            .put("author", p == null ? "" : p.optString("soname") + " " + p.optString("names"))
                            .put("f_name", v.optString("f_name")));
                }
                return new JSONObject().put("res", 200).put("list", list);
            }
            default:
                return StubServer.error("неизвестное действие: " + req.action);
        }
    }
}

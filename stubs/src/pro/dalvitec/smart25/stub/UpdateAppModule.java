// Stand-in for the app's server (Smart25): module "update_app".
package pro.dalvitec.smart25.stub;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * update_app/update_app: {@code new_ver}, the highest n among the files "Smart v 2.5.<n>.apk" in
 * store().apkDir() (which GET under the API URL serves); no new_ver when there is none.
 */
public final class UpdateAppModule implements Module {

    private static final Pattern APK = Pattern.compile("Smart v 2\\.5\\.(\\d+)\\.apk");

    @Override
    public JSONObject handle(Request req) throws Exception {
        if (!"update_app".equals(req.action)) {
            return StubServer.error("неизвестное действие: " + req.action);
        }
        JSONObject reply = new JSONObject().put("res", 200);
        try (Stream<Path> files = Files.list(req.store.apkDir())) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Matcher m = APK.matcher(f.getFileName().toString());
                if (m.matches() && Integer.parseInt(m.group(1)) > reply.optInt("new_ver")) {
                    reply.put("new_ver", Integer.parseInt(m.group(1)));
                }
            }
        }
        return reply;
    }
}

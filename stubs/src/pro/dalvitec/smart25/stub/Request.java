// Stand-in for the app's server (Smart25): one parsed API request (headers and multipart body).
package pro.dalvitec.smart25.stub;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/** A POST to the API URL: headers module/action/token/code, form fields and file parts. */
public final class Request {

    /** A file part: its part name (file, file1..fileN), the basename of its filename, its bytes. */
    public static final class Part {
        public final String name;
        public final String fileName;
        public final byte[] bytes;

        public Part(String name, String fileName, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    public final Store store;
    public final String module;
    public final String action;
    public final String token;
    /** The user (a spr_personal row) named by the token; null when the token is unknown. */
    public final JSONObject user;
    /** The "code" header (the app's build code); 0 when absent or not a number. */
    public final int code;
    public final Map<String, String> params;
    public final List<Part> files;

    public Request(Store store, String module, String action, String token, JSONObject user, int code,
                   Map<String, String> params, List<Part> files) {
        this.store = store;
        this.module = module;
        this.action = action;
        this.token = token;
        this.user = user;
        this.code = code;
        this.params = params;
        this.files = files;
    }

    /** A form field, or "" when absent. */
    public String param(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** A form field as a long (the app sends doubles as "1500.0"); def when absent or empty. */
    public long paramLong(String key, long def) {
        String v = param(key).trim();
        if (v.isEmpty()) return def;
        return (long) Double.parseDouble(v);
    }

    /** The file part with this part name, or null. */
    public Part file(String name) {
        for (Part p : files) {
            if (p.name.equals(name)) return p;
        }
        return null;
    }

    /** The user's id, or 0 when the token is unknown. */
    public long userId() {
        return user == null ? 0 : user.optLong("id");
    }
}

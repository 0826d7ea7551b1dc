// Stand-in for the app's server (Smart25): a small HTTP server on 127.0.0.1 for tests and the start runner.
package pro.dalvitec.smart25.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's server, replaced: {@code baseUrl()+"/api"} takes the multipart POSTs of classes/Api
 * (headers module, action, token, code) and dispatches on the module header;
 * GET {@code baseUrl()+"/api/<file>"} serves update APKs from {@code store().apkDir()};
 * GET {@code baseUrl()+"/media/<path>"} serves files from {@code store().mediaDir()}.
 * Usage: {@code StubServer s = StubServer.start(0); ... s.baseUrl() ... s.stop();}
 */
public final class StubServer {

    private final Store store;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Module name (header "module") -> module. Add a module with one line here, or register(). */
    private final Map<String, Module> modules = new LinkedHashMap<>();

    private StubServer(Store store, int port) throws IOException {
        this.store = store;
        modules.put("user", new UserModule());
        modules.put("sync", new SyncModule());
        modules.put("zp", new ZpModule());
        modules.put("plan", new PlanModule());
        modules.put("contract_ks", new ContractKsModule());
        modules.put("reg_payout", new RegPayoutModule());
        modules.put("contest_wom", new ContestWomModule());
        modules.put("personal", new PersonalModule());
        modules.put("ref", new RefModule());
        modules.put("update_app", new UpdateAppModule());
        modules.put("contract", new ContractPayModule());
        modules.put("section", new SectionContactsModule());
        modules.put("work", new WorkModule());
        modules.put("media", new MediaModule());
        modules.put("akt", new AktModule());
        modules.put("voucher", new VoucherModule());
        modules.put("industry", new IndustryModule());
        modules.put("gas", new GasModule());

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/api", this::api);
        http.createContext("/media", this::media);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on 127.0.0.1 with the default seed (see Store.defaultSeed); port 0 takes a free port. */
    public static StubServer start(int port) throws IOException, JSONException {
        return start(port, Store.defaultSeed());
    }

    public static StubServer start(int port, Path seed) throws IOException, JSONException {
        return new StubServer(new Store(seed), port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>"; the API URL is baseUrl()+"/api", the media URL baseUrl()+"/media". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public Store store() {
        return store;
    }

    /** Adds or replaces a module (header "module" value -> handler). */
    public void register(String name, Module module) {
        synchronized (modules) {
            modules.put(name, module);
        }
    }

    /** Stops the server and deletes its temp data dir. */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        store.deleteFiles();
    }

    // ------------------------------------------------------------------ /api

    private void api(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/api/") && path.length() > 5) {
                serveFile(ex, store.apkDir(), path.substring(5));
            } else if ("POST".equals(ex.getRequestMethod()) && (path.equals("/api") || path.equals("/api/"))) {
                sendJson(ex, call(ex));
            } else {
                sendStatus(ex, 404);
            }
        } catch (Exception e) {
            sendStatus(ex, 500);
        } finally {
            ex.close();
        }
    }

    private JSONObject call(HttpExchange ex) throws JSONException {
        String module = header(ex, "module");
        String action = header(ex, "action");
        JSONObject reply;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            List<Request.Part> files = new ArrayList<>();
            readMultipart(ex, params, files);
            String token = header(ex, "token");
            int code;
            try {
                code = Integer.parseInt(header(ex, "code").trim());
            } catch (NumberFormatException e) {
                code = 0;
            }
            Module m;
            synchronized (modules) {
                m = modules.get(module);
            }
            synchronized (store) {
                JSONObject user = store.userByToken(token);
                if (user == null) {
                    // sync/sync: 500 is the app's logged-out path; everywhere else a plain error
                    reply = "sync".equals(module) && "sync".equals(action)
                            ? new JSONObject().put("res", 500).put("error", "неизвестный токен")
                            : error("неизвестный токен");
                } else if (m == null) {
                    reply = error("неизвестный модуль: " + module);
                } else {
                    reply = m.handle(new Request(store, module, action, token, user, code, params, files));
                    if (reply == null) reply = new JSONObject();
                }
            }
        } catch (Exception e) {
            reply = error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        if (!reply.has("res")) reply.put("res", 200);
        if (!reply.has("action")) reply.put("action", action);
        return reply;
    }

    /** {res:400, error} (StubServer adds action). */
    public static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("res", 400).put("error", message);
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    /** Form fields into params; parts with a filename into files (basename of the filename). */
    private static void readMultipart(HttpExchange ex, Map<String, String> params, List<Request.Part> files)
            throws IOException {
        String ct = header(ex, "Content-Type");
        MediaType type = ct.isEmpty() ? null : MediaType.parse(ct);
        if (type == null || !"multipart".equals(type.type()) || type.parameter("boundary") == null) return;
        try (InputStream in = ex.getRequestBody();
             BufferedSource source = Okio.buffer(Okio.source(in));
             MultipartReader reader = new MultipartReader(source, type.parameter("boundary"))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                try (MultipartReader.Part p = part) {
                    Headers h = p.headers();
                    String cd = h.get("Content-Disposition");
                    if (cd == null) continue;
                    Matcher nm = NAME.matcher(cd);
                    if (!nm.find()) continue;
                    String name = unquote(nm.group(1));
                    Matcher fm = FILE_NAME.matcher(cd);
                    if (fm.find()) {
                        files.add(new Request.Part(name, Store.baseName(unquote(fm.group(1))), p.body().readByteArray()));
                    } else {
                        params.put(name, p.body().readUtf8());
                    }
                }
            }
        }
    }

    /** Undoes okhttp's escaping of quoted header values. */
    private static String unquote(String s) {
        return s.replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r");
    }

    // ------------------------------------------------------------------ /media

    private void media(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/media/")) {
                serveFile(ex, store.mediaDir(), path.substring(7));
            } else {
                sendStatus(ex, 404);
            }
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static void serveFile(HttpExchange ex, Path root, String relative) throws IOException {
        Path f = root.resolve(relative).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            sendStatus(ex, 404);
            return;
        }
        String n = f.getFileName().toString().toLowerCase();
        String type = n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".png") ? "image/png"
                : n.endsWith(".mp4") ? "video/mp4"
                : n.endsWith(".pdf") ? "application/pdf"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f, out);
        }
    }

    private static void sendJson(HttpExchange ex, JSONObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendStatus(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }
}

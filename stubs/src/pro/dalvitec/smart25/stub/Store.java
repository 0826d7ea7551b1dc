// Stand-in for the app's server (Smart25): its in-memory data, loaded from stubs/seed.json, and its files.
package pro.dalvitec.smart25.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Tables are lists of JSONObject rows keyed by table name (the sync's data keys, e.g.
 * "reg_contract_work", "reg_mobile_ads"). Users are the spr_personal rows; their server-only keys
 * are token, roles, locked, phone, guid, ktu, league, ks_task.
 * One global ver counter: seed rows get vers in load order, every later write the next one.
 * All methods lock the store; StubServer runs each module call under the same lock.
 */
public final class Store {

    /** The folders under media/ that the app asks for. */
    public static final String[] MEDIA_FOLDERS = {"ava", "akt", "akt/thumb", "voucher/thumb", "zero_akt/thumb",
            "industry/thumb", "zav", "gas", "gas/thumb", "video", "contract_doc"};

    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    private JSONObject settings = new JSONObject();
    private long ver = 0;
    private final Path dataDir;

    /** Loads the seed file into a new store with a fresh temp data dir (media/ and apk/). */
    public Store(Path seed) throws IOException, JSONException {
        dataDir = Files.createTempDirectory("smart25-stub-");
        for (String f : MEDIA_FOLDERS) {
            Files.createDirectories(mediaDir().resolve(f));
        }
        Files.createDirectories(apkDir());
        // the files the seed names (documents, photos), shipped beside it in the layout of media/
        Path files = seed.toAbsolutePath().getParent().resolve("media");
        if (Files.isDirectory(files)) {
            try (Stream<Path> s = Files.walk(files)) {
                for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    Path to = mediaDir().resolve(files.relativize(f).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(f, to);
                }
            }
        }
        JSONObject root = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        if (root.has("settings")) settings = root.getJSONObject("settings");
        JSONObject t = root.optJSONObject("tables");
        if (t != null) {
            Iterator<String> names = t.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONArray arr = t.getJSONArray(name);
                for (int i = 0; i < arr.length(); i++) {
                    insert(name, arr.getJSONObject(i));
                }
            }
        }
    }

    /** stubs/seed.json: the system property smart25.seed, else stubs/seed.json under the working dir. */
    public static Path defaultSeed() {
        String p = System.getProperty("smart25.seed");
        if (p != null && !p.isEmpty()) return Paths.get(p);
        Path here = Paths.get("stubs", "seed.json");
        return Files.exists(here) ? here : Paths.get("..", "stubs", "seed.json");
    }

    // ------------------------------------------------------------------ dates

    /** Date "yyyy-MM-dd" (Globals.sfD). */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Date-time "yyyy-MM-dd HH:mm:ss" (Globals.sfDt). */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // ------------------------------------------------------------------ rows

    public synchronized JSONObject settings() {
        return settings;
    }

    /** The live list of a table's rows (created empty when missing). */
    public synchronized List<JSONObject> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    public synchronized List<String> tableNames() {
        return new ArrayList<>(tables.keySet());
    }

    /** The row with this id, or null. */
    public synchronized JSONObject find(String table, long id) {
        for (JSONObject r : rows(table)) {
            if (r.optLong("id") == id) return r;
        }
        return null;
    }

    /** The rows whose numeric field key equals value. */
    public synchronized List<JSONObject> findBy(String table, String key, long value) {
        return select(table, r -> r.optLong(key) == value);
    }

    public synchronized List<JSONObject> select(String table, Predicate<JSONObject> where) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject r : rows(table)) {
            if (where.test(r)) res.add(r);
        }
        return res;
    }

    /** The user (spr_personal row) with this token, or null. */
    public synchronized JSONObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JSONObject r : rows("spr_personal")) {
            if (token.equals(r.optString("token"))) return r;
        }
        return null;
    }

    public synchronized long currentVer() {
        return ver;
    }

    /** The next value of the global ver counter. */
    public synchronized long nextVer() {
        return ++ver;
    }

    /**
     * Adds a row: an id (max id + 1) when it has none or 0, dt (now) when it has none, and the next
     * ver. Returns the stored row (the same object).
     */
    public synchronized JSONObject insert(String table, JSONObject row) throws JSONException {
        List<JSONObject> list = rows(table);
        if (row.optLong("id") == 0) {
            long max = 0;
            for (JSONObject r : list) max = Math.max(max, r.optLong("id"));
            row.put("id", max + 1);
        }
        if (!row.has("dt")) row.put("dt", now());
        row.put("ver", nextVer());
        list.add(row);
        return row;
    }

    /** Gives a changed row the next ver (call after editing it in place). */
    public synchronized JSONObject touch(JSONObject row) throws JSONException {
        row.put("ver", nextVer());
        return row;
    }

    /** Copies every key of changes into the row with this id and gives it the next ver; null if none. */
    public synchronized JSONObject update(String table, long id, JSONObject changes) throws JSONException {
        JSONObject row = find(table, id);
        if (row == null) return null;
        Iterator<String> keys = changes.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (!k.equals("id")) row.put(k, changes.get(k));
        }
        return touch(row);
    }

    /** Rows of a table with ver above the given one, ascending ver. */
    public synchronized List<JSONObject> since(String table, long afterVer) {
        List<JSONObject> res = select(table, r -> r.optLong("ver") > afterVer);
        res.sort(Comparator.comparingLong(r -> r.optLong("ver")));
        return res;
    }

    // ------------------------------------------------------------------ files

    public Path dataDir() {
        return dataDir;
    }

    /** media/ (ava/, akt/, akt/thumb/, voucher/thumb/, ... contract_doc/<contractId>/). */
    public Path mediaDir() {
        return dataDir.resolve("media");
    }

    /** apk/: update APK files served by GET under the API URL. */
    public Path apkDir() {
        return dataDir.resolve("apk");
    }

    /** Saves bytes as media/<folder>/<basename of name>; returns the stored file name. */
    public synchronized String saveMedia(String folder, String name, byte[] bytes) throws IOException {
        String base = baseName(name);
        if (base.isEmpty() || base.equals("..")) throw new IOException("bad file name");
        Path dir = mediaDir().resolve(folder).normalize();
        if (!dir.startsWith(mediaDir())) throw new IOException("bad folder");
        Files.createDirectories(dir);
        Files.write(dir.resolve(base), bytes);
        return base;
    }

    /** Saves bytes under media/<folder>/ and a copy as its thumbnail under media/<folder>/thumb/. */
    public synchronized String saveMediaWithThumb(String folder, String name, byte[] bytes) throws IOException {
        String base = saveMedia(folder, name, bytes);
        saveMedia(folder + "/thumb", base, bytes);
        return base;
    }

    /** The last path segment of a client file name (the app sends full local paths). */
    public static String baseName(String name) {
        if (name == null) return "";
        String n = name.replace('\\', '/');
        return n.substring(n.lastIndexOf('/') + 1);
    }

    /** Deletes the temp data dir. */
    public synchronized void deleteFiles() {
        try (Stream<Path> s = Files.walk(dataDir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // a temp dir; nothing else to do
        }
    }
}

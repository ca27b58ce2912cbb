/*
 * Stand-in for the app's backend (the MAIN_URL host): /api/get.php and /api/set.php dispatched on
 * "f", plus the file routes the app downloads from; tests point the crash reporter's host
 * (EnvParams.CRASH_URL) at its /server.php too. Answers come from seed.json and from what the
 * app uploaded earlier (kept in memory, files under a data dir). Not a production server.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

    private static final int PAGE = 500;
    private static final long SESSION_SECONDS = 24 * 3600;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject mSeed;
    private final File mDataDir;
    private final Map<String, long[]> mSessions = new HashMap<>();   // id -> {user, created s}
    private final Map<String, Integer> mIds = new HashMap<>();       // device key -> server id
    private final Map<String, List<JsonObject>> mUploads = new HashMap<>();
    private final Map<String, String> mRefusals = new HashMap<>();        // action -> error text (code 5)
    private int mNextId = 100000;

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** One request: parameters (query + form/multipart), uploaded files and the base URL. */
    private static class Req {
        final Map<String, String> p = new HashMap<>();
        final List<String> projects = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();
        String base;
    }

    private BackendServer(int port, JsonObject seed, File dataDir) throws IOException {
        mSeed = seed;
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public static BackendServer start(int port) throws IOException {
        return start(port, null, null);
    }

    /** seedFile null = the seed.json resource; dataDir null = a new directory under java.io.tmpdir. */
    public static BackendServer start(int port, File seedFile, File dataDir) throws IOException {
        InputStream in = seedFile != null ? Files.newInputStream(seedFile.toPath())
                : BackendServer.class.getResourceAsStream("/stub/backend/seed.json");
        JsonObject seed;
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        if (dataDir == null) {
            dataDir = Files.createTempDirectory("sfa-backend").toFile();
        }
        return new BackendServer(port, seed, dataDir);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public File getDataDir() {
        return mDataDir;
    }

    /**
     * What the app uploaded with action f (e.g. "SaveVisit", "SavePhoto", "SaveKilometers", "SaveLog",
     * "SaveGpsCheck", "SaveGpsWorkBreak", "SaveError", "SaveDb", "SaveNewLocalizations",
     * "SaveMessagesConfirm", "DeletePhotos"): one JSON object per item as sent, plus "_user" and,
     * where made, "_server_id" (report, photo or shop id) and "_file" (stored file path). Oldest first.
     */
    public synchronized List<JsonObject> getUploads(String action) {
        return new ArrayList<>(list(action));
    }

    /** From now on action f is answered with error code 5 and this text; null text answers it again. */
    public synchronized void refuse(String action, String text) {
        if (text == null) mRefusals.remove(action);
        else mRefusals.put(action, text);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = start(port, args.length > 1 ? new File(args[1]) : null,
                args.length > 2 ? new File(args[2]) : null);
        System.out.println("Backend on http://127.0.0.1:" + s.getPort() + ", data in " + s.getDataDir());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Req r = new Req();
            r.base = "http://" + ex.getRequestHeaders().getFirst("Host");
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String part : query.split("&")) {
                    int i = part.indexOf('=');
                    if (i > 0) {
                        String k = URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8);
                        String v = URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
                        if (k.equals("project[]")) r.projects.add(v);
                        else r.p.putIfAbsent(k, v);
                    }
                }
            }
            if (path.equals("/api/get.php") || path.equals("/api/set.php")) {
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct != null && ct.startsWith("multipart/")) {
                    parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), r);
                } else if (body.length > 0) {
                    // The app writes form bodies without URL-encoding; Gson escapes & and = in strings.
                    for (String part : new String(body, StandardCharsets.UTF_8).split("&")) {
                        int i = part.indexOf('=');
                        if (i > 0) r.p.put(part.substring(0, i), part.substring(i + 1));
                    }
                }
                JsonElement out;
                try {
                    out = api(r, r.p.getOrDefault("f", ""), path.endsWith("set.php"));
                } catch (ApiError e) {
                    out = error(e.code, e.getMessage());
                }
                reply(ex, 200, "application/json; charset=utf-8", mGson.toJson(out).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/server.php")) {
                // Crash and debug reports: the form fields with the device data of the query.
                JsonObject o = new JsonObject();
                for (String part : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int i = part.indexOf('=');
                    if (i > 0) o.addProperty(part.substring(0, i), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
                }
                r.p.forEach(o::addProperty);
                synchronized (this) {
                    store("crash", 0, o, null);
                }
                reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] data = file(path, r);
                reply(ex, data == null ? 404 : 200, type(path), data == null ? new byte[0] : data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
        ex.close();
    }

    private static String type(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length + 2;   // after boundary and CRLF
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    r.files.put(name, content);
                    r.p.put(name + "_filename", fileName);
                } else {
                    r.p.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        i += key.length() + 4;
        return head.substring(i, head.indexOf('"', i));
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- files

    private synchronized byte[] file(String path, Req r) throws IOException {
        if (path.equals("/files/logo.png")) return png(0x1E5AA8);
        if (path.equals("/files/logo.pcx")) return pcx();
        if (path.startsWith("/files/products/")) {
            String id = path.substring(16).replace(".png", "");
            for (JsonObject o : rows("products")) {
                if (String.valueOf(i(o, "id")).equals(id) && bool(o, "img")) return png(0x20A040 + i(o, "id") * 997);
            }
            return null;
        }
        if (path.startsWith("/upload/image/")) {
            String name = path.substring(14);
            File f = new File(mDataDir, "upload/image/" + name);
            if (!name.contains("/") && f.isFile()) return Files.readAllBytes(f.toPath());
            return mSeed.toString().contains("upload/image/" + name) ? png(0xC08040) : null;
        }
        if (path.equals("/api/file.php")) {
            for (JsonObject o : rows("files")) {
                if (fileHash(o).equals(r.p.get("file"))) return s(o, "content").getBytes(StandardCharsets.UTF_8);
            }
            return null;
        }
        if (path.startsWith("/apk/") && path.substring(5).equals(s(mSeed, "apk"))) {
            return new byte[]{0x50, 0x4B, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }
        return null;
    }

    /** A 16x16 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            raw.write(0);
            for (int x = 0; x < 16; x++) {
                raw.write(rgb >> 16 & 255);
                raw.write(rgb >> 8 & 255);
                raw.write(rgb & 255);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** An 8x8 one-bit PCX (header + uncompressed-looking RLE rows). */
    private static byte[] pcx() {
        ByteBuffer b = ByteBuffer.allocate(128 + 16).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 10).put((byte) 5).put((byte) 1).put((byte) 1);
        b.putShort((short) 0).putShort((short) 0).putShort((short) 7).putShort((short) 7);
        b.putShort((short) 72).putShort((short) 72);
        b.position(65);
        b.put((byte) 1).putShort((short) 2).putShort((short) 1);
        return b.array();
    }

    // ---------------------------------------------------------------- API

    private synchronized JsonElement api(Req r, String f, boolean set) throws Exception {
        if (f.equals("LoginUser") && !set) return login(r);
        int user = session(r);
        if (mRefusals.containsKey(f)) throw new ApiError(5, mRefusals.get(f));
        if (set) return save(r, f, user);
        long mtime = lng(r.p.get("mtime"));
        switch (f) {
            case "GetFields":
                return items("fields", null, 0, false);
            case "GetCitiesPages":
                return single("cities_pages", pages(items("towns", null, mtime, true)));
            case "GetCities":
                return page(items("towns", null, mtime, true), r);
            case "GetProvinces":
                return items("provinces", null, mtime, true);
            case "GetSubprovinces":
                return items("subprovinces", null, mtime, true);
            case "GetUnits":
                return items("units", null, mtime, true);
            case "GetLocalizationCategories":
                return items("localization_categories", null, mtime, true);
            case "GetClients2":
                return clients(user);
            case "GetProjectIds":
                return projects(user);
            case "GetProjectOptions":
                return options(r, project(user, r, "project"));
            case "GetGratis":
                return items("gratis", project(user, r, "project"), mtime, true);
            case "GetPOS":
                return items("pos", project(user, r, "project"), mtime, true);
            case "GetProducts": {
                JsonArray a = new JsonArray();
                for (JsonObject o : rows("products")) {
                    if (i(o, "project") == project(user, r, "project") && fresh(o, mtime)) a.add(product(o, r));
                }
                return a;
            }
            case "GetQuestions":
                return items("questions", project(user, r, "project"), mtime, true);
            case "GetDistributors":
                return items("distributors", project(user, r, "project"), mtime, true);
            case "GetRabats":
                return items("rabats", project(user, r, "project"), 0, false);
            case "GetNetworks":
                return items("networks", project(user, r, "project"), 0, true);
            case "GetNetworkRules":
                return items("network_rules", project(user, r, "project"), 0, true);
            case "GetLocalizationsPages":
                return single("localization_pages", pages(localizations(project(user, r, "project"))));
            case "GetLocalizations":
                return page(localizations(project(user, r, "project")), r);
            case "GetQuestionAnswersPages":
                return single("answers_pages", pages(items("question_answers", project(user, r, "project"), 0, true)));
            case "GetQuestionAnswers":
                return page(items("question_answers", project(user, r, "project"), 0, true), r);
            case "GetStore":
                return store(user, project(user, r, "project"));
            case "GetTodayReports":
                return todayReports(user);
            case "GetHistory":
                return history(project(user, r, "project"), (int) lng(required(r, "localization")));
            case "GetWeekSchedule":
                return schedule(user);
            case "GetTargetsEval":
                return targets(user, r);
            case "GetPromo":
                return items("promos", project(user, r, "project"), 0, false);
            case "GetMessages":
                return messages(user);
            case "GetRepoFiles":
                return repoFiles(r, project(user, r, "project"));
            case "GetReportsToFix":
                return reportsToFix(user, r);
            case "GetProjectReportAnswers":
                return reportAnswers(user);
            case "GetMustProductsThresholds":
                return items("thresholds", project(user, r, "project_id"), 0, false);
            default:
                throw new ApiError(2, "Nieznana funkcja: " + f);
        }
    }

    private JsonElement login(Req r) throws ApiError {
        String login = required(r, "user");
        String pass = required(r, "pass");
        JsonObject u = null;
        for (JsonObject o : rows("users")) {
            if (s(o, "login").equals(login)) u = o;
        }
        if (u == null || !md5(s(u, "password")).equalsIgnoreCase(pass)) {
            return error(3, "Nieprawidłowy login lub hasło");
        }
        int id = i(u, "id");
        String sid = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(sid, new long[]{id, now()});
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("timestamp", now());
        o.addProperty("session_id", sid);
        for (String k : new String[]{"name", "surname", "no_ph", "helpdesk_phone", "helpdesk_email",
                "localization_priority", "localization_view_mode"}) {
            if (u.has(k)) o.add(k, u.get(k));
        }
        o.add("invoice_data", mSeed.get("company"));
        o.addProperty("logo_url", "/files/logo.png");
        o.addProperty("logo_pcx_url", "/files/logo.pcx");
        o.addProperty("reload_logo", false);
        o.addProperty("no_invoice", i(u, "no_invoice") + documents(id, 0, 0).size());
        o.addProperty("no_bill", i(u, "no_bill") + documents(id, 0, 1).size());
        o.addProperty("no_wz", i(u, "no_wz") + documents(id, 0, 2).size());
        o.addProperty("no_gratis_wz", Math.max(i(u, "no_gratis_wz"), lastWz(id, "wz_gratis_no_full")));
        o.addProperty("no_pos_wz", Math.max(i(u, "no_pos_wz"), lastWz(id, "wz_pos_no_full")));
        String latest = s(u, "latest_version");
        if (!latest.isEmpty() && compareVersions(r.p.getOrDefault("version", ""), latest) < 0) {
            o.addProperty("url", r.base + "/apk/" + s(mSeed, "apk"));
        }
        return o;
    }

    private int session(Req r) throws ApiError {
        String sid = r.p.get("session_id");
        if (sid == null && r.p.containsKey("data")) {
            try {
                JsonElement d = data(r);
                if (d.isJsonObject() && d.getAsJsonObject().has("session_id")) sid = s(d.getAsJsonObject(), "session_id");
            } catch (ApiError ignored) {
                // reported by the action itself
            }
        }
        if (sid == null || sid.isEmpty()) throw new ApiError(1, "Brak parametru session_id");
        long[] s = mSessions.get(sid);
        String claimed = r.p.containsKey("ph") ? r.p.get("ph") : r.p.get("user_id");
        if (s == null || now() - s[1] > SESSION_SECONDS || (claimed != null && !claimed.equals(String.valueOf(s[0])))) {
            throw new ApiError(5, "Sesja wygasła – zaloguj się ponownie");
        }
        return (int) s[0];
    }

    private int project(int user, Req r, String param) throws ApiError {
        int id = (int) lng(required(r, param));
        if (!userProjects(user).contains(id)) throw new ApiError(5, "Brak dostępu do projektu " + id);
        return id;
    }

    private static String required(Req r, String name) throws ApiError {
        String v = r.p.get(name);
        if (v == null || v.isEmpty()) throw new ApiError(1, "Brak parametru " + name);
        return v;
    }

    private List<Integer> userProjects(int user) {
        List<Integer> out = new ArrayList<>();
        for (JsonObject u : rows("users")) {
            if (i(u, "id") == user) {
                for (JsonElement e : arr(u, "projects")) out.add(e.getAsInt());
            }
        }
        return out;
    }

    private JsonArray clients(int user) {
        Set<Integer> ids = new HashSet<>();
        for (JsonObject p : rows("projects")) {
            if (userProjects(user).contains(i(p, "id"))) ids.add(i(p, "id_client"));
        }
        JsonArray out = new JsonArray();
        for (JsonObject c : rows("clients")) {
            if (!ids.contains(i(c, "id"))) continue;
            JsonObject o = existing(c);
            for (String k : new String[]{"regions", "subregions", "localization_types"}) {
                JsonArray a = new JsonArray();
                for (JsonElement e : arr(c, k)) a.add(existing(e.getAsJsonObject()));
                o.add(k, a);
            }
            out.add(o);
        }
        return out;
    }

    private JsonArray projects(int user) {
        JsonArray out = new JsonArray();
        for (JsonObject p : rows("projects")) {
            int id = i(p, "id");
            if (!userProjects(user).contains(id)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.add("name", p.get("name"));
            o.add("id_client", p.get("id_client"));
            o.add("fields", arr(p, "fields"));
            if (p.has("invoice_options")) {
                JsonObject io = p.getAsJsonObject("invoice_options").deepCopy();
                io.addProperty("no_invoice", i(io, "no_invoice") + documents(user, id, 0).size());
                io.addProperty("no_bill", i(io, "no_bill") + documents(user, id, 1).size());
                io.addProperty("no_wz", i(io, "no_wz") + documents(user, id, 2).size());
                o.add("invoice_options", io);
            }
            out.add(o);
        }
        return out;
    }

    private JsonObject options(Req r, int project) {
        JsonObject o = find("projects", project).getAsJsonObject("options").deepCopy();
        if (s(o, "print_report_logo").startsWith("/")) o.addProperty("print_report_logo", r.base + s(o, "print_report_logo"));
        return o;
    }

    private JsonObject product(JsonObject p, Req r) {
        JsonObject o = existing(p);
        if (bool(p, "img")) o.addProperty("img", r.base + "/files/products/" + i(p, "id") + ".png");
        else o.remove("img");
        return o;
    }

    private JsonArray localizations(int project) {
        JsonArray out = new JsonArray();
        for (JsonObject l : rows("localizations")) {
            if (i(l, "project") != project) continue;
            JsonObject o = existing(l);
            o.addProperty("history_synced", false);
            o.addProperty("flat_no", s(l, "flat_no"));   // always text: the week schedule reads it so
            JsonArray rules = new JsonArray();
            for (JsonElement e : arr(l, "listing_rules")) rules.add(existing(e.getAsJsonObject()));
            o.add("listing_rules", rules);
            out.add(o);
        }
        return out;
    }

    private JsonObject store(int user, int project) {
        Map<String, Double> used = new HashMap<>();
        for (JsonObject v : visits(user, project, 0)) {
            for (JsonObject d : docsOf(v, deletedDocs(user))) {
                for (JsonElement e : arr(d, "document_lines")) {
                    used.merge("products:" + i(e.getAsJsonObject(), "product_id"), dbl(e.getAsJsonObject(), "qty"), Double::sum);
                }
            }
            for (JsonElement e : arr(v, "gratises")) used.merge("gratis:" + i(e.getAsJsonObject(), "id"), dbl(e.getAsJsonObject(), "qty"), Double::sum);
            for (JsonElement e : arr(v, "poses")) used.merge("pos:" + i(e.getAsJsonObject(), "id"), dbl(e.getAsJsonObject(), "qty"), Double::sum);
        }
        JsonObject out = new JsonObject();
        for (String k : new String[]{"products", "gratis", "pos"}) out.add(k, new JsonArray());
        for (JsonObject st : rows("stock")) {
            if (i(st, "user") != user || i(st, "project") != project) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", i(st, "id"));
            o.addProperty("qty", dbl(st, "qty") - used.getOrDefault(s(st, "type") + ":" + i(st, "id"), 0.0));
            out.getAsJsonArray(s(st, "type")).add(o);
        }
        return out;
    }

    private JsonArray todayReports(int user) {
        JsonArray out = new JsonArray();
        for (JsonObject p : rows("plan")) {
            if (i(p, "user") != user || visit(user, i(p, "id")) != null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id_report", i(p, "id"));
            o.addProperty("id_project", i(p, "project"));
            o.addProperty("id_localization", i(p, "localization"));
            o.addProperty("status", 0);
            o.addProperty("is_geo", i(p, "is_geo"));
            o.addProperty("note", s(p, "note"));
            o.addProperty("v_order", i(p, "v_order"));
            o.addProperty("r_date", LocalDate.now().minusDays(i(p, "days_ago")).format(DAY));
            out.add(o);
        }
        return out;
    }

    private JsonObject history(int project, int loc) {
        JsonArray invoices = new JsonArray();
        JsonArray orders = new JsonArray();
        for (JsonObject h : rows("history")) {
            if (i(h, "project") != project || i(h, "localization") != loc) continue;
            for (JsonElement e : arr(h, "past_invoices")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                long draw = now() - i(o, "days_ago") * 86400L;
                o.addProperty("draw_date", draw);
                o.addProperty("sell_date", draw);
                o.addProperty("payment_date", draw + i(o, "payment_days") * 86400L);
                o.addProperty("overdue", !bool(o, "is_paid") && draw + i(o, "payment_days") * 86400L < now());
                invoices.add(o);
            }
            for (JsonElement e : arr(h, "past_orders")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.addProperty("order_date", now() - i(o, "days_ago") * 86400L);
                orders.add(o);
            }
        }
        for (JsonObject v : visits(0, project, loc)) {
            for (JsonObject d : docsOf(v, deletedDocs(i(v, "_user")))) {
                JsonObject o = new JsonObject();
                for (String k : new String[]{"receipt", "number_full", "draw_date", "sell_date", "payment_date", "payment_way",
                        "net_amount", "gross_amount", "inv_name", "inv_street", "inv_street_no", "inv_flat_no", "inv_zipcode",
                        "inv_city_name", "taxno"}) {
                    if (d.has(k)) o.add(k, d.get(k));
                }
                boolean paid = i(d, "payment_term") == 0;
                o.addProperty("is_paid", paid);
                o.addProperty("overdue", !paid && lng(s(d, "payment_date")) < now());
                o.add("document_lines", pastLines(arr(d, "document_lines")));
                invoices.add(o);
            }
            for (JsonElement e : arr(v, "orders")) {
                JsonObject so = e.getAsJsonObject();
                JsonArray lines = pastLines(arr(so, "fullProductItems"));
                double net = 0, gross = 0;
                for (JsonElement l : lines) {
                    net += dbl(l.getAsJsonObject(), "netto_discount");
                    gross += dbl(l.getAsJsonObject(), "brutto_discount");
                }
                JsonObject d = find("distributors", i(so, "id_distrib"));
                JsonObject o = new JsonObject();
                o.addProperty("order_date", i(v, "_time"));
                o.addProperty("order_number", "ZAM/" + i(v, "_server_id") + "/" + i(so, "id_order"));
                o.addProperty("net_amount", money(net));
                o.addProperty("gross_amount", money(gross));
                o.addProperty("order_company", d == null ? "" : s(d, "name"));
                o.addProperty("order_email", bool(so, "email"));
                o.addProperty("order_email_success", bool(so, "email"));
                o.addProperty("order_notes", s(so, "notes"));
                o.add("document_lines", lines);
                orders.add(o);
            }
        }
        JsonObject out = new JsonObject();
        out.add("past_invoices", invoices);
        out.add("overdue_invoices", new JsonArray());
        out.add("past_orders", orders);
        return out;
    }

    /** Uploaded document or order lines as PastDocumentLine (amounts never null). */
    private JsonArray pastLines(JsonArray lines) {
        JsonArray out = new JsonArray();
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("product_id", i(l, "product_id"));
            o.addProperty("product_name", s(l, "product_name"));
            o.addProperty("unit_name", s(l, "unit_name"));
            o.addProperty("qty", i(l, "qty"));
            o.addProperty("vat_rate", i(l, "vat_rate"));
            for (String k : new String[]{"netto_discount", "brutto_discount", "discount_price"}) {
                o.addProperty(k, money(dbl(l, k)));
            }
            out.add(o);
        }
        return out;
    }

    private JsonArray schedule(int user) {
        JsonArray out = new JsonArray();
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        for (JsonObject w : rows("schedule")) {
            if (i(w, "user") != user) continue;
            int weekDay = i(w, "week_day");   // 1 = Sunday ... 7 = Saturday
            LocalDate day = monday.plusDays(weekDay == 1 ? 6 : weekDay - 2);
            boolean reported = false;
            for (JsonObject v : visits(user, i(w, "project"), i(w, "localization"))) {
                reported |= day(i(v, "_time")).equals(day);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", i(w, "id"));
            o.addProperty("id_project", i(w, "project"));
            o.addProperty("id_localization", i(w, "localization"));
            o.addProperty("freq", i(w, "freq"));
            o.addProperty("hours", dbl(w, "hours"));
            o.addProperty("is_reported", reported ? 1 : 0);
            o.addProperty("date", day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
            o.addProperty("week_day", weekDay);
            out.add(o);
        }
        return out;
    }

    private JsonObject targets(int user, Req r) {
        LocalDate today = LocalDate.now();
        int total = today.lengthOfMonth();
        int passed = today.getDayOfMonth();
        JsonArray list = new JsonArray();
        for (JsonObject t : rows("targets")) {
            int project = i(t, "project");
            if (i(t, "user") != user || !r.projects.contains(String.valueOf(project))) continue;
            boolean visits = i(t, "kind") == 1;
            double d = 0, w = 0, m = 0;
            for (JsonObject v : visits(user, project, 0)) {
                LocalDate day = day(i(v, "_time"));
                double val = visits ? 1 : sales(v);
                if (day.getYear() == today.getYear() && day.getMonth() == today.getMonth()) m += val;
                if (!day.isBefore(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))) && !day.isAfter(today)) w += val;
                if (day.equals(today)) d += val;
            }
            double target = dbl(t, "target");
            double perDay = target / total;
            JsonObject o = new JsonObject();
            o.addProperty("id", i(t, "id"));
            o.addProperty("id_project", project);
            o.addProperty("tar_name", s(t, "name"));
            o.addProperty("tar_message", s(t, "message"));
            o.addProperty("tar_date", today.format(DAY));
            o.addProperty("tar_kind", i(t, "kind"));
            o.addProperty("tar_crit", i(t, "crit"));
            o.addProperty("tar_target", num(target, visits));
            o.addProperty("tar_total", num(m, visits));
            // The app's TargetBar takes both as parts of the bar (0.25 = 25%, weightSum 1).
            o.addProperty("tar_percent_val", target > 0 ? m / target : 0);
            o.addProperty("tar_percent", String.format(Locale.ROOT, "%.0f%%", target > 0 ? m * 100 / target : 0));
            o.addProperty("tar_expected_val", (double) passed / total);
            o.addProperty("tar_days_passed", passed);
            o.addProperty("tar_days_total", total);
            o.addProperty("tar_d_value", num(d, visits));
            o.addProperty("tar_d_exp", num(perDay, false));
            o.addProperty("tar_d_ok", d >= perDay);
            o.addProperty("tar_d_range_comp", true);
            o.addProperty("tar_w_value", num(w, visits));
            o.addProperty("tar_w_ok", w >= perDay * Math.min(7, today.getDayOfWeek().getValue()));
            o.addProperty("tar_w_range_comp", true);
            o.addProperty("tar_m_value", num(m, visits));
            o.addProperty("tar_m_ok", m >= perDay * passed);
            o.addProperty("tar_m_range_comp", true);
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("targets", list);
        for (JsonObject tm : rows("targets_messages")) {
            if (i(tm, "user") != user) continue;
            JsonObject o = new JsonObject();
            o.addProperty("date", today.format(DAY));
            o.addProperty("msg", s(tm, "msg") + " Zostało dni: " + (total - passed) + ".");
            o.addProperty("days_passed", passed);
            o.addProperty("days_total", total);
            o.addProperty("shown", false);
            out.add("message", o);
        }
        return out;
    }

    private double sales(JsonObject v) {
        double sum = 0;
        for (JsonElement e : arr(v, "orders")) {
            for (JsonElement l : arr(e.getAsJsonObject(), "fullProductItems")) sum += dbl(l.getAsJsonObject(), "netto_discount");
        }
        for (JsonObject d : docsOf(v, deletedDocs(i(v, "_user")))) sum += dbl(d, "net_amount");
        return sum;
    }

    private JsonArray messages(int user) {
        Set<Integer> confirmed = new HashSet<>();
        for (JsonObject c : list("SaveMessagesConfirm")) confirmed.add(i(c, "id_messenger_targets"));
        JsonArray out = new JsonArray();
        LocalDate today = LocalDate.now();
        for (JsonObject m : rows("messages")) {
            if (i(m, "user") != user || confirmed.contains(i(m, "id_messenger_targets"))
                    || i(m, "days_from") > 0 || i(m, "days_to") < 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id_messenger", i(m, "id_messenger"));
            o.addProperty("id_user", user);
            o.addProperty("username", s(m, "username"));
            o.addProperty("subject", s(m, "subject"));
            o.addProperty("content", s(m, "content"));
            o.addProperty("dateFrom", today.plusDays(i(m, "days_from")).atStartOfDay().format(STAMP));
            o.addProperty("dateTo", today.plusDays(i(m, "days_to")).atTime(23, 59, 59).format(STAMP));
            o.addProperty("id_messenger_targets", i(m, "id_messenger_targets"));
            out.add(o);
        }
        return out;
    }

    private JsonArray repoFiles(Req r, int project) {
        JsonArray out = new JsonArray();
        for (JsonObject f : rows("files")) {
            if (i(f, "project") != project) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id_repofile", i(f, "id_repofile"));
            o.addProperty("rf_name", s(f, "name"));
            o.addProperty("rf_desc", s(f, "desc"));
            o.addProperty("rf_size", s(f, "content").getBytes(StandardCharsets.UTF_8).length);
            o.addProperty("id_project", project);
            o.addProperty("p_name", s(find("projects", project), "name"));
            o.addProperty("id_filecategory", i(f, "category_id"));
            o.addProperty("fc_name", s(f, "category"));
            o.addProperty("mtime", LocalDate.now().atTime(8, 0).format(STAMP));
            o.addProperty("rf_url", r.base + "/api/file.php?file=" + fileHash(f));
            out.add(o);
        }
        return out;
    }

    private List<JsonObject> openFixes(int user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : rows("reports_to_fix")) {
            if (i(f, "user") == user && visit(user, i(f, "id_report")) == null) out.add(f);
        }
        return out;
    }

    private JsonArray reportsToFix(int user, Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject f : openFixes(user)) {
            int project = i(f, "project");
            JsonObject o = new JsonObject();
            o.addProperty("id_report", i(f, "id_report"));
            o.addProperty("id_project", project);
            o.addProperty("id_localization", i(f, "localization"));
            o.addProperty("status", -1);
            o.addProperty("is_geo", i(f, "is_geo"));
            o.addProperty("note", s(f, "note"));
            o.addProperty("r_date", LocalDate.now().minusDays(i(f, "days_ago")).format(DAY));
            for (String k : new String[]{"questions", "products", "pos", "gratis"}) {
                JsonArray a = new JsonArray();
                for (JsonElement e : arr(f, k)) {
                    for (JsonObject item : rows(k)) {
                        if (i(item, "project") == project && i(item, "id") == e.getAsInt()) {
                            a.add(k.equals("products") ? product(item, r) : existing(item));
                        }
                    }
                }
                o.add(k, a);
            }
            out.add(o);
        }
        return out;
    }

    private JsonArray reportAnswers(int user) {
        JsonArray out = new JsonArray();
        for (JsonObject f : openFixes(user)) {
            JsonObject o = new JsonObject();
            o.addProperty("localization_id", i(f, "localization"));
            o.addProperty("project_id", i(f, "project"));
            o.addProperty("id_report", i(f, "id_report"));
            JsonObject answers = f.has("answers") ? f.getAsJsonObject("answers") : new JsonObject();
            for (String k : new String[]{"question", "photo", "product", "gratis", "pos"}) {
                JsonArray a = arr(answers, k).deepCopy();
                // photos the app deleted while correcting are gone on the server too
                a.asList().removeIf(e -> deletedPhotoIds().contains(i(e.getAsJsonObject(), "id_photo")));
                o.add(k, a);
            }
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- uploads

    private JsonElement save(Req r, String f, int user) throws Exception {
        switch (f) {
            case "SaveDb": {
                byte[] db = r.files.get("data");
                if (db == null) throw new ApiError(1, "Brak pliku data");
                JsonObject o = new JsonObject();
                o.addProperty("app", r.p.get("app"));
                o.addProperty("size", db.length);
                store(f, user, o, write("db/" + user + "/" + System.currentTimeMillis() + ".db", db));
                return ok(null);
            }
            case "SavePhoto": {
                byte[] photo = r.files.get("photo");
                if (photo == null) throw new ApiError(1, "Brak pliku photo");
                JsonObject o = data(r).getAsJsonObject();
                int report = reportId(user, i(o, "id_report"));
                list(f).removeIf(p -> i(p, "_report") == report && s(p, "collection").equals(s(o, "collection"))
                        && i(p, "_id") == i(o, "_id"));
                int id = mNextId++;
                String name = "r" + report + "_" + id + (r.p.getOrDefault("photo_filename", "").endsWith(".png") ? ".png" : ".jpg");
                o.addProperty("_report", report);
                o.addProperty("answer_text", "upload/image/" + name);
                o.addProperty("_server_id", id);
                store(f, user, o, write("upload/image/" + name, photo));
                return ok(id);
            }
            case "DeletePhotos":
                for (JsonElement e : items(data(r))) {
                    JsonObject o = e.getAsJsonObject();
                    int report = reportId(user, i(o, "id_report"));
                    list("SavePhoto").removeIf(p -> i(p, "_server_id") == i(o, "id_photo") || (i(p, "_report") == report
                            && s(p, "collection").equals(s(o, "collection")) && i(p, "_id") == i(o, "_id")));
                    store(f, user, o, null);
                }
                return ok(null);
            case "SaveNewLocalizations":
                for (JsonElement e : items(data(r))) {
                    JsonObject o = e.getAsJsonObject();
                    int project = i(o, "id_proj");
                    checkProject(user, project);
                    o.addProperty("_server_id", shop(user, project, i(o, "id"), s(o, "uuid"), o));
                    store(f, user, o, null);
                }
                return ok(null);
            case "SaveVisit": {
                JsonObject v = data(r).getAsJsonObject();
                int project = i(v, "id_proj");
                checkProject(user, project);
                int device = i(v, "id_report");
                int id = reportId(user, device);
                v.addProperty("_server_id", id);
                v.addProperty("_loc", shop(user, project, i(v, "id_loc"), s(v, "uuid"), v));
                v.addProperty("_time", visitTime(v));
                list(f).removeIf(o -> i(o, "_user") == user && i(o, "_server_id") == id);
                store(f, user, v, null);
                for (JsonObject g : list("SaveGpsCheck")) {
                    if (i(g, "_user") == user && i(g, "id_report") == device) g.addProperty("_report", id);
                }
                return ok(id);
            }
            case "SaveLog":
                for (JsonElement e : items(data(r))) {
                    JsonObject o = e.getAsJsonObject();
                    o.addProperty("_user", user);
                    if (!list(f).contains(o)) list(f).add(o);
                }
                return ok(null);
            case "SaveKilometers": {
                JsonObject o = data(r).getAsJsonObject();
                o.addProperty("_start", "1".equals(r.p.get("start")));
                store(f, user, o, null);
                return ok(null);
            }
            case "SaveGpsWorkBreak":
            case "SaveGpsCheck":
            case "SaveMessagesConfirm":
            case "SaveError":
                for (JsonElement e : items(data(r))) store(f, user, e.getAsJsonObject(), null);
                return ok(null);
            default:
                throw new ApiError(2, "Nieznana funkcja: " + f);
        }
    }

    private JsonElement data(Req r) throws ApiError {
        String raw = required(r, "data");
        for (int pass = 0; pass < 2; pass++) {
            try {
                JsonElement e = JsonParser.parseString(raw);
                if (e.isJsonObject() || e.isJsonArray()) return e;
            } catch (RuntimeException ignored) {
                // retried URL-decoded
            }
            try {
                raw = URLDecoder.decode(raw, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                break;
            }
        }
        throw new ApiError(4, "Nieprawidłowy JSON w polu data");
    }

    private static JsonArray items(JsonElement data) {
        if (data.isJsonArray()) return data.getAsJsonArray();
        JsonArray a = new JsonArray();
        a.add(data);
        return a;
    }

    private void checkProject(int user, int project) throws ApiError {
        if (!userProjects(user).contains(project)) throw new ApiError(5, "Nieznany projekt " + project);
    }

    private void store(String action, int user, JsonObject o, File file) {
        o.addProperty("_user", user);
        if (file != null) o.addProperty("_file", file.getAbsolutePath());
        list(action).add(o);
    }

    private File write(String relPath, byte[] data) throws IOException {
        File f = new File(mDataDir, relPath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Server report id: planned and to-correct reports keep theirs, device (negative) ids get new ones. */
    private int reportId(int user, int device) {
        if (device > 0) return device;
        return mIds.computeIfAbsent("r:" + user + ":" + device, k -> mNextId++);
    }

    /** Server id of a shop; a device shop (negative id) is created once, keyed by its uuid and device id. */
    private int shop(int user, int project, int device, String uuid, JsonObject src) {
        if (device > 0) return device;
        String byId = "l:" + user + ":" + project + ":" + device;
        String byUuid = "u:" + user + ":" + uuid;
        Integer id = uuid.isEmpty() ? mIds.get(byId) : mIds.getOrDefault(byUuid, mIds.get(byId));
        if (id == null) {
            id = nextId("localizations");
            JsonObject l = new JsonObject();
            for (String k : new String[]{"name", "street", "street_no", "flat_no", "zipcode", "contact_person", "phone",
                    "email", "description", "id_network", "id_province", "id_region", "id_subprovince", "id_subregion",
                    "taxno", "inv_name", "inv_street", "inv_street_no", "inv_flat_no", "inv_zipcode", "l_lat", "l_lng",
                    "id_localization_type", "id_localization_category", "client_localization_number"}) {
                if (src.has(k) && !src.get(k).isJsonNull()) l.add(k, src.get(k));
            }
            if (src.has("id_loc_type")) l.add("id_localization_type", src.get("id_loc_type"));
            if (src.has("id_loc_cat")) l.add("id_localization_category", src.get("id_loc_cat"));
            if (src.has("cl_loc_no")) l.add("client_localization_number", src.get("cl_loc_no"));
            if (s(l, "name").isEmpty()) l.addProperty("name", "Nowy sklep");
            if (!l.has("street")) l.addProperty("street", "");
            int city = town(i(src, "id_city"), s(src, "city"));
            l.addProperty("id_city", city == 0 ? town(0, "Nieznane") : city);
            l.addProperty("inv_city", town(i(src, "inv_city"), s(src, "inv_city_name")));
            l.addProperty("project", project);
            l.addProperty("id", id);
            l.addProperty("out_of_plan", 1);
            l.addProperty("created_by", user);
            l.addProperty("mtime", now());
            mSeed.getAsJsonArray("localizations").add(l);
        }
        mIds.put(byId, id);
        if (!uuid.isEmpty()) mIds.put(byUuid, id);
        return id;
    }

    /** A known town id, else the town named so (created when new), else 0. */
    private int town(int id, String name) {
        if (id > 0 && find("towns", id) != null) return id;
        if (name.isEmpty()) return 0;
        for (JsonObject t : rows("towns")) {
            if (s(t, "name").equalsIgnoreCase(name.trim())) return i(t, "id");
        }
        JsonObject t = new JsonObject();
        t.addProperty("id", nextId("towns"));
        t.addProperty("name", name.trim());
        t.addProperty("mtime", now());
        mSeed.getAsJsonArray("towns").add(t);
        return i(t, "id");
    }

    private int nextId(String key) {
        int max = 0;
        for (JsonObject o : rows(key)) max = Math.max(max, i(o, "id"));
        return max + 1;
    }

    private long visitTime(JsonObject v) {
        for (String k : new String[]{"report_end_timestamp", "report_start_timestamp", "report_visit_date"}) {
            long t = lng(s(v, k));
            if (t > 0) return t > 100000000000L ? t / 1000 : t;
        }
        return now();
    }

    // ---------------------------------------------------------------- derived data

    /** Uploaded visits; 0 for user, project or localization = any. */
    private List<JsonObject> visits(int user, int project, int loc) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : list("SaveVisit")) {
            if ((user == 0 || i(v, "_user") == user) && (project == 0 || i(v, "id_proj") == project)
                    && (loc == 0 || i(v, "_loc") == loc)) out.add(v);
        }
        return out;
    }

    private JsonObject visit(int user, int id) {
        for (JsonObject v : visits(user, 0, 0)) {
            if (i(v, "_server_id") == id) return v;
        }
        return null;
    }

    private Set<String> deletedDocs(int user) {
        Set<String> out = new HashSet<>();
        for (JsonObject v : visits(user, 0, 0)) {
            for (JsonElement e : arr(v, "deleted_documents")) {
                out.add(i(e.getAsJsonObject(), "receipt") + "|" + s(e.getAsJsonObject(), "number_full"));
            }
        }
        return out;
    }

    private List<JsonObject> docsOf(JsonObject v, Set<String> deleted) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(v, "documents")) {
            JsonObject d = e.getAsJsonObject();
            if (!deleted.contains(i(d, "receipt") + "|" + s(d, "number_full"))) out.add(d);
        }
        return out;
    }

    /** The user's uploaded, not deleted documents of one type; project 0 = all. */
    private List<JsonObject> documents(int user, int project, int receipt) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : visits(user, project, 0)) {
            for (JsonObject d : docsOf(v, deletedDocs(user))) {
                if (i(d, "receipt") == receipt) out.add(d);
            }
        }
        return out;
    }

    /** Highest number at the end of e.g. "WZG/07/24/03/042" among the user's visits. */
    private int lastWz(int user, String key) {
        int max = 0;
        for (JsonObject v : visits(user, 0, 0)) {
            String[] parts = s(v, key).split("/");
            max = Math.max(max, (int) lng(parts[parts.length - 1]));
        }
        return max;
    }

    private Set<Integer> deletedPhotoIds() {
        Set<Integer> out = new HashSet<>();
        for (JsonObject d : list("DeletePhotos")) out.add(i(d, "id_photo"));
        return out;
    }

    // ---------------------------------------------------------------- JSON helpers

    private List<JsonObject> list(String action) {
        return mUploads.computeIfAbsent(action, k -> new ArrayList<>());
    }

    private List<JsonObject> rows(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(mSeed, key)) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject find(String key, int id) {
        for (JsonObject o : rows(key)) {
            if (i(o, "id") == id) return o;
        }
        return null;
    }

    /** Seed rows (of one project unless null) changed since mtime, with "exists" when asked. */
    private JsonArray items(String key, Integer project, long mtime, boolean exists) {
        JsonArray out = new JsonArray();
        for (JsonObject o : rows(key)) {
            if ((project == null || i(o, "project") == project) && fresh(o, mtime)) {
                out.add(exists ? existing(o) : o);
            }
        }
        return out;
    }

    private static boolean fresh(JsonObject o, long mtime) {
        return mtime <= 0 || lng(s(o, "mtime")) >= mtime;
    }

    private static JsonObject existing(JsonObject o) {
        JsonObject c = o.deepCopy();
        c.addProperty("exists", true);
        return c;
    }

    private static int pages(JsonArray a) {
        return (a.size() + PAGE - 1) / PAGE;
    }

    private static JsonArray page(JsonArray a, Req r) {
        int p = (int) lng(r.p.get("page"));
        JsonArray out = new JsonArray();
        for (int i = (p - 1) * PAGE; i >= 0 && i < Math.min(a.size(), p * PAGE); i++) out.add(a.get(i));
        return out;
    }

    private static JsonObject single(String key, int value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject ok(Integer id) {
        JsonObject item = new JsonObject();
        if (id != null) item.addProperty("id", id);
        item.addProperty("code", 0);
        item.addProperty("text", "OK");
        JsonObject o = new JsonObject();
        o.add("response", item);
        return o;
    }

    private static JsonObject error(int code, String text) {
        JsonObject item = new JsonObject();
        item.addProperty("code", code);
        item.addProperty("text", text);
        JsonObject o = new JsonObject();
        o.add("error", item);
        return o;
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static int i(JsonObject o, String k) {
        return (int) Math.round(dbl(o, k));
    }

    private static double dbl(JsonObject o, String k) {
        try {
            return Double.parseDouble(s(o, k).replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : e.getAsDouble() != 0);
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static long lng(String v) {
        try {
            return v == null ? 0 : (long) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String num(double v, boolean whole) {
        return whole ? String.valueOf(Math.round(v)) : money(v);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static LocalDate day(long seconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault()).toLocalDate();
    }

    private static String fileHash(JsonObject f) {
        return md5("file" + i(f, "id_repofile"));
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            long u = k < x.length ? lng(x[k]) : 0;
            long v = k < y.length ? lng(y[k]) : 0;
            if (u != v) return Long.compare(u, v);
        }
        return 0;
    }
}

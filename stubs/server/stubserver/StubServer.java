/*
 * A stand-in for the app's own server, which can't be had, written only from the app's calls
 * (RetrofitService, LoginActivity, UpdateCheckTask, app.action) and what it reads from the answers.
 * Each answer is computed from the request and the data folder, which the server also writes to.
 * Listens on 127.0.0.1 only. Data folder (seed: stubs/server/data):
 *   users.json [{id, pw, name, cst, hos_logo, hos2, retired}]
 *   initset.json {"default": InitSet, "<cst>": lists replacing the default's}
 *   patients.json [{tabs: "inpatient,surgery", jumin: plain number, map: row}]
 *   documents.json [{file, uploads, replacedBy?, map: row}], tempshares.json [{file, done?, map: row}]
 *   updates.json, saverecords.json, tempsaves.json (appended)
 *   docs/ (form data), uploads/<docNo>/, tempfiles/, download/, update/
 * Start: java stubserver.StubServer <port> [dataDir]   (no dataDir: a fresh copy of the seed)
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    private static final String APK = "application/vnd.android.package-archive";
    // keys of the app's session that are not kept in a stored document
    private static final List<String> SESSION_KEYS = Arrays.asList("tab", "serverInfo", "formVersion", "저장형태");

    private final HttpServer server;
    private final ExecutorService pool;
    private final File dataDir;

    private StubServer(HttpServer server, ExecutorService pool, File dataDir) {
        this.server = server;
        this.pool = pool;
        this.dataDir = dataDir;
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer stub = new StubServer(http, pool, dataDir.getAbsoluteFile());
        http.createContext("/", stub::handle);
        http.setExecutor(pool);
        http.start();
        return stub;
    }

    // A new temp folder holding a copy of stubs/server/data (relative to the current directory).
    public static File freshDataDir() throws IOException {
        Path seed = new File("stubs/server/data").toPath();
        Path target = Files.createTempDirectory("stubserver-data");
        try (Stream<Path> paths = Files.walk(seed)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = target.resolve(seed.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        return target.toFile();
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public File dataDir() {
        return dataDir;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : freshDataDir());
        System.out.println("stub server on http://" + stub.address() + "/ data " + stub.dataDir());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------------------------------------

    // An answer: a status, a content type and either bytes or a file.
    private record Answer(int code, String type, byte[] body, File file) {
    }

    private static final class Part {
        String name = "", fileName;
        byte[] data;
    }

    private static Answer json(JsonElement e) {
        return new Answer(200, JSON, GSON.toJson(e).getBytes(UTF_8), null);
    }

    private static Answer result(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return json(o);
    }

    private static Answer text(int code, String s) {
        return new Answer(code, TEXT, s.getBytes(UTF_8), null);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            Answer answer = null;
            if (method.equals("GET")) {
                answer = get(path, form(ex.getRequestURI().getRawQuery()));
            } else if (method.equals("POST") && path.startsWith("/jaitsign/")) {
                synchronized (this) { // one request at a time reads and writes the data files
                    answer = post(path.substring(10), ex.getRequestHeaders().getFirst("Content-Type"), body);
                }
            }
            send(ex, answer != null ? answer : text(404, "없음: " + method + " " + path));
        } catch (Exception e) {
            System.err.println("[stub-server] " + ex.getRequestURI() + ": " + e);
            send(ex, text(500, "서버 오류: " + e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Answer a) throws IOException {
        ex.getResponseHeaders().set("Content-Type", a.type());
        long length = a.file() != null ? a.file().length() : a.body().length;
        ex.sendResponseHeaders(a.code(), length > 0 ? length : -1);
        if (length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                if (a.file() != null) Files.copy(a.file().toPath(), out);
                else out.write(a.body());
            }
        }
    }

    private Answer get(String path, Map<String, String> query) throws IOException {
        if (path.startsWith("/update/")) return file("update", path.substring(8), null);
        if (path.startsWith("/docs/")) return file("docs", path.substring(6), null);
        if (path.equals("/jaitsign/DownloadSharedFile")) return file("download", query.getOrDefault("fileName", ""), APK);
        return null;
    }

    // A file of the folder: 404 for a missing one.
    private Answer file(String folder, String name, String type) throws IOException {
        File f = new File(new File(dataDir, folder), name);
        if (!f.isFile()) return text(404, "파일 없음: " + name);
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
        Map<String, String> types = Map.of("apk", APK, "json", JSON, "txt", TEXT, "xml", "application/xml; charset=utf-8");
        return new Answer(200, type != null ? type : types.getOrDefault(ext, "application/octet-stream"), null, f);
    }

    private Answer post(String api, String contentType, byte[] body) throws IOException {
        Map<String, String> form = form(new String(body, UTF_8));
        switch (api) {
            case "Login": return login(form.get("id"), form.get("pw"));
            case "InitSet": return json(initSet(form.get("cst")));
            case "PatientList": return json(patientList(form.get("tab")));
            case "DownloadFromServer": return downloadList(body);
            case "Doctemshare_Update": return update(api, body, "tempshares.json", "shareNo", "실패: 임시공유 없음");
            case "DocComple_Update": return update(api, body, "documents.json", "docNo", "실패: 문서 없음");
            case "DecryptJuminAll": return decrypt(form.get("jumin"));
            case "Upload": return upload(multipart(contentType, body));
            case "SaveRecord": return save("saverecords.json", body);
            case "TempSave": return save("tempsaves.json", body);
            case "TempFileUpload": return tempFile(multipart(contentType, body));
            default: return null;
        }
    }

    private Answer login(String id, String pw) throws IOException {
        for (JsonElement e : array("users.json")) {
            JsonObject user = e.getAsJsonObject();
            if (!str(user, "id").equals(id) || !str(user, "pw").equals(pw)) continue;
            if (user.has("retired") && user.get("retired").getAsBoolean()) return result("idnumber", "retire");
            JsonObject answer = new JsonObject();
            answer.addProperty("idnumber", id);
            for (String key : new String[]{"name", "cst", "hos_logo", "hos2"}) answer.addProperty(key, str(user, key));
            answer.addProperty("updatelink", "http://" + address() + "/update/");
            answer.addProperty("ip", address());
            return json(answer);
        }
        return result("idnumber", ""); // unknown id or wrong password
    }

    // The default set, with the lists the cst's own entry has put in their place.
    private JsonObject initSet(String cst) throws IOException {
        JsonElement all = read("initset.json");
        JsonObject sets = all != null && all.isJsonObject() ? all.getAsJsonObject() : new JsonObject();
        JsonObject set = sets.has("default") ? sets.getAsJsonObject("default").deepCopy() : new JsonObject();
        if (cst != null && sets.has(cst)) sets.getAsJsonObject(cst).entrySet().forEach(e -> set.add(e.getKey(), e.getValue()));
        for (String key : new String[]{"initdata", "deptcode", "wardcode", "doctorcode", "formcode"}) {
            if (!set.has(key)) set.add(key, new JsonArray());
        }
        return set;
    }

    // Rows {"map": {...}}: patients of the tab, stored documents (newest first) or open shares.
    private JsonArray patientList(String tab) throws IOException {
        JsonArray rows = new JsonArray();
        boolean record = "record".equals(tab), share = "tempshare".equals(tab);
        JsonArray stored = array(record ? "documents.json" : share ? "tempshares.json" : "patients.json");
        for (int i = 0; i < stored.size(); i++) {
            JsonObject o = stored.get(record ? stored.size() - 1 - i : i).getAsJsonObject();
            boolean shown = record ? !o.has("replacedBy") : share ? !o.has("done")
                    : tab != null && Arrays.asList(str(o, "tabs").split("\\s*,\\s*")).contains(tab);
            if (!shown) continue;
            JsonObject row = new JsonObject();
            row.add("map", o.getAsJsonObject("map").deepCopy());
            rows.add(row);
        }
        return rows;
    }

    private Answer downloadList(byte[] body) throws IOException {
        if (contents(body) == null) return result("resultString", "실패: 요청 형식 오류");
        JsonArray files = new JsonArray();
        Path root = new File(dataDir, "download").toPath();
        if (Files.isDirectory(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                    JsonObject f = new JsonObject();
                    f.addProperty("fileName", root.relativize(p).toString().replace(File.separatorChar, '/'));
                    f.addProperty("fileSize", Files.size(p));
                    files.add(f);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("resultString", "성공");
        answer.add("files", files);
        return json(answer);
    }

    // Doctemshare_Update / DocComple_Update: the row in contents.formInfo names a stored share or
    // document by its key; the update is kept and the answer points at its form data under docs/.
    private Answer update(String api, byte[] body, String table, String key, String missing) throws IOException {
        JsonElement contents = contents(body), info = null;
        if (contents != null && contents.isJsonObject() && contents.getAsJsonObject().has("formInfo")) {
            info = parse(contents.getAsJsonObject().get("formInfo").getAsString());
        }
        if (info == null || !info.isJsonObject() || !info.getAsJsonObject().has("map")) return result("result", "실패: 요청 형식 오류");
        JsonObject map = info.getAsJsonObject().getAsJsonObject("map"), found = null;
        for (JsonElement e : array(table)) {
            JsonObject o = e.getAsJsonObject();
            if (!str(map, key).isEmpty() && str(map, key).equals(str(o.getAsJsonObject("map"), key))) found = o;
        }
        if (found == null) return result("result", missing);
        if (found.has("done")) return result("result", "실패: 이미 완료된 임시공유 (" + str(found, "done") + ")");
        JsonObject entry = new JsonObject();
        entry.addProperty("api", api);
        entry.addProperty("time", now());
        entry.addProperty(key, str(map, key));
        entry.add("map", map);
        JsonArray updates = array("updates.json");
        updates.add(entry);
        write("updates.json", updates);
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "성공");
        // A record's form data is fetched by URL; a shared temp save is opened as a file, which on
        // this machine is the stored one itself.
        answer.addProperty("formPath", api.equals("Doctemshare_Update")
                ? new File(dataDir, "docs/" + str(found, "file")).getAbsolutePath()
                : "http://" + address() + "/docs/" + str(found, "file"));
        answer.addProperty("fileName", str(found, "file"));
        return json(answer);
    }

    private Answer decrypt(String token) throws IOException {
        for (JsonElement e : array("patients.json")) {
            JsonObject p = e.getAsJsonObject();
            if (token != null && !token.isEmpty() && token.equals(str(p.getAsJsonObject("map"), "JUMIN_NO_ALL"))) {
                return text(200, str(p, "jumin"));
            }
        }
        return text(200, "실패");
    }

    // Text parts are the form data; file parts: data (required), chart, image, audio.
    private Answer upload(List<Part> parts) throws IOException {
        Part data = null;
        JsonObject map = new JsonObject();
        for (Part p : parts) {
            if (p.fileName == null && p.name.equals("contents")) { // the form data, as one JSON object
                JsonElement fields = parse(new String(p.data, UTF_8));
                if (fields != null && fields.isJsonObject()) fields.getAsJsonObject().entrySet().forEach(f -> map.add(f.getKey(), f.getValue()));
            } else if (p.fileName == null) map.addProperty(p.name, new String(p.data, UTF_8));
            else if (p.name.equals("data") && data == null) data = p;
        }
        if (data == null) return result("result", "실패: 데이터 파일 없음");
        JsonArray docs = array("documents.json");
        int docNo = 1;
        for (JsonElement e : docs) docNo = Math.max(docNo, toInt(str(e.getAsJsonObject().getAsJsonObject("map"), "docNo")) + 1);
        String previous = str(map, "docNo"), shareNo = "임시공유".equals(str(map, "저장형태")) ? str(map, "shareNo") : "";
        // the app URL-encodes file names
        String file = docNo + "_" + decode(data.fileName);
        write(new File(dataDir, "docs/" + file), data.data);
        JsonArray uploads = new JsonArray();
        for (Part p : parts) {
            if (p.fileName == null || p == data) continue;
            String name = "uploads/" + docNo + "/" + p.name + "_" + (uploads.size() + 1) + "_" + decode(p.fileName);
            write(new File(dataDir, name), p.data);
            uploads.add(name);
        }
        SESSION_KEYS.forEach(map::remove);
        map.addProperty("docNo", String.valueOf(docNo));
        map.addProperty("작성자", str(map, "userId"));
        map.addProperty("작성일시", now());
        if (str(map, "docId").isEmpty()) map.addProperty("docId", str(map, "sign_code"));
        for (String key : new String[]{"DEPT", "WARD"}) if (!map.has(key)) map.addProperty(key, "");
        for (JsonElement e : docs) { // a re-edited record replaces the one it was opened from
            JsonObject old = e.getAsJsonObject();
            if (!previous.isEmpty() && previous.equals(str(old.getAsJsonObject("map"), "docNo")) && !old.has("replacedBy")) {
                old.addProperty("replacedBy", String.valueOf(docNo));
            }
        }
        JsonObject doc = new JsonObject();
        doc.addProperty("file", file);
        doc.add("uploads", uploads);
        doc.add("map", map);
        docs.add(doc);
        write("documents.json", docs);
        if (!shareNo.isEmpty()) { // a shared temp save that was written out is done
            JsonArray shares = array("tempshares.json");
            for (JsonElement e : shares) {
                if (shareNo.equals(str(e.getAsJsonObject().getAsJsonObject("map"), "shareNo"))) e.getAsJsonObject().addProperty("done", String.valueOf(docNo));
            }
            write("tempshares.json", shares);
        }
        return result("result", "성공 " + docNo);
    }

    private Answer save(String table, byte[] body) throws IOException {
        JsonElement contents = contents(body);
        if (contents == null) return result("result", "실패: 요청 형식 오류");
        JsonObject entry = new JsonObject();
        entry.addProperty("time", now());
        entry.add("contents", contents);
        JsonArray saved = array(table);
        saved.add(entry);
        write(table, saved);
        return result("result", "성공");
    }

    private Answer tempFile(List<Part> parts) throws IOException {
        for (Part p : parts) {
            if (p.name.equals("file") && p.fileName != null) {
                write(new File(dataDir, "tempfiles/" + decode(p.fileName)), p.data);
                return result("result", "성공");
            }
        }
        return result("result", "실패: 파일 없음");
    }

    // ---------------------------------------------------------------------------------------------

    // The body {"contents": "<json string>"} with the string parsed; null when it is not so.
    private static JsonElement contents(byte[] body) {
        JsonElement outer = parse(new String(body, UTF_8));
        if (outer == null || !outer.isJsonObject() || !outer.getAsJsonObject().has("contents")) return null;
        JsonElement c = outer.getAsJsonObject().get("contents");
        return c.isJsonPrimitive() ? parse(c.getAsString()) : c;
    }

    private static JsonElement parse(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonNull() ? null : e;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // application/x-www-form-urlencoded (a POST body or a query string)
    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) { // a stray "%" (e.g. in a multipart body): kept as is
            return s;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*(name|filename)=(?:\"([^\"]*)\"|([^;\\s]*))", Pattern.CASE_INSENSITIVE);

    // multipart/form-data: parts after "--boundary" lines, headers up to an empty line.
    private static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!m.find()) return parts;
        String boundary = m.group(1) != null ? m.group(1) : m.group(2);
        byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1), next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start), end = indexOf(body, next, headerEnd + 4);
            if (headerEnd < 0 || end < 0) break;
            Part part = new Part();
            for (String line : new String(body, start, headerEnd - start, UTF_8).split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                Matcher n = NAME.matcher(line.substring(line.indexOf(':') + 1).trim());
                while (n.find()) {
                    String value = n.group(2) != null ? n.group(2) : n.group(3);
                    if (n.group(1).equalsIgnoreCase("name")) part.name = value;
                    else part.fileName = value;
                }
            }
            part.data = Arrays.copyOfRange(body, headerEnd + 4, end);
            parts.add(part);
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private JsonElement read(String name) throws IOException {
        File f = new File(dataDir, name);
        return f.isFile() ? parse(Files.readString(f.toPath())) : null;
    }

    private JsonArray array(String name) throws IOException {
        JsonElement e = read(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private void write(String name, JsonElement e) throws IOException {
        write(new File(dataDir, name), PRETTY.toJson(e).getBytes(UTF_8));
    }

    private static void write(File f, byte[] bytes) throws IOException {
        Files.createDirectories(f.getParentFile().toPath());
        Files.write(f.toPath(), bytes);
    }
}

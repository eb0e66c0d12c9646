// Stand-in replacement of the school's server, used only for running and testing the app (loopback, data from stubs/data).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Answers the app's requests (Api, LectionManager, DownloaderActivity) from the plain files in
 * stubs/data (or -Dstubs.data=DIR). Archives are built at start into a temp dir with the password
 * the app computes. Accounts, paid e-mails, blocks and teacher letters exist only through the
 * Java hooks below; the server starts with none.
 */
public class SchoolServer implements HttpHandler {
    /** The password QuestionBank and LectionExtractor use. */
    private static final String PASSWORD = sha256Hex(sha256Hex("ARCHIVE_KEY_PART_1") + sha256Hex("ARCHIVE_KEY_PART_2"));

    static class Account {
        String password, name, maxBlockText = "";
        boolean blocked, letter, maxBlock, completed, synced;
        int deviceLimit = 2, level = 0, lections = 2, trainings = 2;
        final Set<String> devices = new LinkedHashSet<String>();
        final Map<String, JSONObject> results = new LinkedHashMap<String, JSONObject>();
        JSONArray actions = new JSONArray(), duties = new JSONArray();
    }

    private final File data;
    private File tmp;
    private HttpServer http;
    private ExecutorService pool;
    private String base;
    private JSONObject version, config;
    private JSONArray bank;
    private final Map<String, File> files = new HashMap<String, File>();
    private final TreeMap<Integer, String> lections = new TreeMap<Integer, String>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> paid = new HashMap<String, String>(); // e-mail -> login ("" until registered)
    private final List<JSONObject> questions = new ArrayList<JSONObject>();
    private final SecureRandom rnd = new SecureRandom();

    public SchoolServer(File dataDir) {
        this.data = dataDir;
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the default data dir. */
    public static SchoolServer start(int port) throws Exception {
        SchoolServer s = new SchoolServer(defaultDataDir());
        s.listen(port);
        return s;
    }

    public static void main(String[] args) throws Exception {
        SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("SchoolServer (stand-in) listening on " + s.base + " with data " + s.data);
        Thread.currentThread().join();
    }

    static File defaultDataDir() throws Exception {
        String p = System.getProperty("stubs.data");
        if (p != null) return new File(p);
        File f = new File("stubs/data");
        if (f.isDirectory()) return f;
        // target/test-classes -> project root
        File classes = new File(SchoolServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return new File(classes.getParentFile().getParentFile(), "stubs/data");
    }

    /** Builds the archives and starts listening on loopback. */
    public synchronized void listen(int port) throws Exception {
        version = new JSONObject(read(new File(data, "version.json")));
        config = new JSONObject(read(new File(data, "config.json")));
        bank = new JSONArray(read(new File(data, "questions/questions.json")));
        new JSONObject(read(new File(data, "questions/themes.json")));
        new JSONObject(read(new File(data, "questions/exams.json")));
        tmp = Files.createTempDirectory("school-server").toFile();
        final File dir = tmp;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(dir)));
        Map<String, File> common = new TreeMap<String, File>();
        common.put("version.json", new File(data, "version.json"));
        for (String n : Arrays.asList("questions.json", "themes.json", "exams.json"))
            common.put("questions/" + n, new File(data, "questions/" + n));
        walk(new File(data, "questions/images"), "questions/images/", common);
        Map<String, File> basic = new TreeMap<String, File>(common);
        File lectDir = new File(data, "lections");
        walk(lectDir, "lections/", basic);
        String v = version.getString("version");
        zip("files/basic/" + v + ".asd", basic);
        zip("files/extended/" + v + ".asd", common);
        Pattern htm = Pattern.compile("(\\d+)\\.htm");
        String[] names = lectDir.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher m = htm.matcher(name);
            if (!m.matches()) continue;
            int n = Integer.parseInt(m.group(1));
            Map<String, File> e = new TreeMap<String, File>();
            e.put(name, new File(lectDir, name));
            walk(new File(lectDir, n + ".files"), n + ".files/", e);
            File q = new File(lectDir, "question.png");
            if (q.isFile()) e.put("question.png", q);
            lections.put(n, zip("files/lection" + n + ".asd", e));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "school-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---------- test hooks ----------

    public synchronized void addAccount(String login, String password, String name) {
        Account a = new Account();
        a.password = password;
        a.name = name;
        accounts.put(login, a);
    }

    public synchronized void setDeviceLimit(String login, int n) { acc(login).deviceLimit = n; }

    public synchronized void blockUser(String login) { acc(login).blocked = true; }

    /** text null lifts the block. */
    public synchronized void setMaxBlock(String login, String text) {
        Account a = acc(login);
        a.maxBlock = text != null;
        a.maxBlockText = text == null ? "" : text;
    }

    public synchronized void setTeacherLetter(String login, boolean available) { acc(login).letter = available; }

    public synchronized void markPaid(String email) {
        if (!paid.containsKey(email)) paid.put(email, "");
    }

    /** Teacher (type "teacher", with login) and guest (type "guest", with email) questions, oldest first. */
    public synchronized List<JSONObject> questions() { return new ArrayList<JSONObject>(questions); }

    /** What the user's syncs stored (the login backup plus "actions"), or null before the first sync. */
    public synchronized JSONObject synced(String login) {
        Account a = accounts.get(login);
        if (a == null || !a.synced) return null;
        try {
            return backup(a).put("actions", new JSONArray(a.actions.toString()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private Account acc(String login) {
        Account a = accounts.get(login);
        if (a == null) throw new IllegalArgumentException("no account " + login);
        return a;
    }

    // ---------- HTTP ----------

    @Override
    public void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            File f = files.get(path);
            if (f != null) {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, f.length());
                OutputStream os = ex.getResponseBody();
                Files.copy(f.toPath(), os);
                os.close();
                return;
            }
            Map<String, String> p = new HashMap<String, String>();
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(readAll(ex.getRequestBody()), "UTF-8"), p);
            JSONObject reply;
            synchronized (this) {
                reply = route(path, p);
            }
            send(ex, reply == null ? 404 : 200, reply == null ? err(404, "not found: " + path) : reply);
        } catch (Exception e) {
            try {
                send(ex, 500, err(500, String.valueOf(e)));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private JSONObject route(String path, Map<String, String> p) throws Exception {
        if (path.equals("rating") || path.equals("ratingExtended")) {
            String link = "files/" + (path.equals("rating") ? "basic/" : "extended/") + version.getString("version") + ".asd";
            return new JSONObject().put("version", version.getString("version")).put("date", version.getString("date"))
                    .put("size", files.get(link).length()).put("https_link", base + "/" + link);
        }
        if (path.equals("status")) {
            JSONObject r = new JSONObject();
            for (Map.Entry<Integer, String> e : lections.entrySet())
                r.put(String.valueOf(e.getKey()), new JSONObject().put("https_link", base + "/" + e.getValue())
                        .put("date", version.getString("date")));
            return r;
        }
        if (path.equals("config")) return ok(new JSONObject(config.toString()));
        if (path.equals("registration")) return register(p);
        if (path.equals("login") || path.equals("loginExtended")) return login(p);
        if (path.equals("guestQuestion")) {
            String email = s(p, "email"), text = s(p, "question_text");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(3, "bad email");
            if (text.trim().isEmpty()) return err(3, "empty question");
            return storeQuestion(new JSONObject().put("type", "guest").put("email", email), text,
                    "Ответ придёт на адрес " + email + ".");
        }
        boolean known = path.matches("sync|syncExtended|levels|levelsExtended|answer|question");
        if (!known) return null;
        String login = tokens.get(s(p, "token"));
        if (login == null) return err(2, "unknown token");
        Account a = accounts.get(login);
        if (path.startsWith("sync")) return sync(a, p);
        if (path.startsWith("levels"))
            return ok(new JSONObject().put("max_block", a.maxBlock).put("max_block_text", a.maxBlockText));
        if (path.equals("answer")) return answer(s(p, "answer_code"));
        String text = s(p, "question_text");
        if (text.trim().isEmpty()) return err(3, "empty question");
        return storeQuestion(new JSONObject().put("type", "teacher").put("login", login).put("question", s(p, "question")),
                text, "Преподаватель ответит в приложении, " + a.name + ".");
    }

    private JSONObject register(Map<String, String> p) throws Exception {
        for (String k : Arrays.asList("name", "surname", "city", "school", "email"))
            if (s(p, k).trim().isEmpty()) return err(1, "missing " + k);
        String email = s(p, "email").trim();
        if (!paid.containsKey(email)) return err(3, "unpaid");
        String login = paid.get(email);
        if (login.isEmpty()) {
            int n = accounts.size() + 1;
            while (accounts.containsKey("student" + n)) n++;
            login = "student" + n;
            addAccount(login, randomHex(4), (s(p, "name") + " " + s(p, "surname")).trim());
            paid.put(email, login);
        }
        return ok(new JSONObject().put("login", login).put("password", accounts.get(login).password));
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        Account a = accounts.get(s(p, "login"));
        if (a == null || !a.password.equals(s(p, "password"))) return err(4, "wrong login or password");
        if (a.blocked) return err(6, "blocked");
        String dev = s(p, "device_description");
        if (!a.devices.contains(dev) && a.devices.size() >= a.deviceLimit) return err(5, "device limit");
        a.devices.add(dev);
        String token = randomHex(16);
        tokens.put(token, s(p, "login"));
        return ok(backup(a).put("token", token).put("name", a.name));
    }

    private JSONObject backup(Account a) throws JSONException {
        return new JSONObject().put("history", new JSONArray(a.results.values()))
                .put("duties", new JSONArray(a.duties.toString())).put("currentLevel", a.level)
                .put("visibleLections", a.lections).put("visibleTrainings", a.trainings)
                .put("isCompleted", a.completed).put("serverUuids", new JSONArray(a.results.keySet()));
    }

    private JSONObject sync(Account a, Map<String, String> p) throws Exception {
        JSONArray results, actions, duties;
        int level, lections, trainings;
        try {
            results = new JSONArray(p.containsKey("data") ? p.get("data") : "[]");
            actions = new JSONArray(p.containsKey("actions") ? p.get("actions") : "[]");
            duties = p.containsKey("duties") ? new JSONArray(p.get("duties")) : a.duties;
            level = num(p, "currentLevel", a.level);
            lections = num(p, "visibleLections", a.lections);
            trainings = num(p, "visibleTrainings", a.trainings);
        } catch (Exception e) {
            return err(3, "bad sync data: " + e.getMessage());
        }
        a.level = level;
        a.lections = lections;
        a.trainings = trainings;
        if (p.containsKey("isCompleted")) a.completed = p.get("isCompleted").matches("1|true");
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.optJSONObject(i);
            if (r != null && r.optString("uuid", "").length() > 0) a.results.put(r.getString("uuid"), r);
        }
        for (int i = 0; i < actions.length(); i++) a.actions.put(actions.get(i));
        a.duties = duties;
        a.synced = true;
        return ok(new JSONObject().put("serverUuids", new JSONArray(a.results.keySet())).put("reviewsAvailable", a.letter));
    }

    /** code "theme-ticket-question-answer"; theme 0 or an exam number matches by ticket and question alone. */
    private JSONObject answer(String code) throws Exception {
        String[] f = code.split("-");
        int[] n = new int[4];
        try {
            if (f.length != 4) throw new NumberFormatException();
            for (int i = 0; i < 4; i++) n[i] = Integer.parseInt(f[i].trim());
        } catch (NumberFormatException e) {
            return err(3, "bad answer_code");
        }
        JSONObject q = null;
        for (int i = 0; i < bank.length(); i++) {
            JSONObject c = bank.getJSONObject(i);
            if (c.getInt("ticket") == n[1] && c.getInt("question") == n[2] && (q == null || c.getInt("theme_id") == n[0])) q = c;
        }
        if (q == null) return err(3, "no such question");
        JSONArray ans = q.getJSONArray("answers");
        int right = q.getInt("correct"), given = n[3];
        StringBuilder h = new StringBuilder();
        h.append("<p><b>Билет ").append(n[1]).append(", вопрос ").append(n[2]).append("</b></p><p>")
                .append(esc(q.getString("text"))).append("</p>");
        File img = new File(data, "questions/images/" + q.getInt("theme_id") + "_" + q.getInt("id") + ".jpg");
        if (img.isFile())
            h.append("<p><img src=\"data:image/jpeg;base64,")
                    .append(Base64.getEncoder().encodeToString(Files.readAllBytes(img.toPath()))).append("\"></p>");
        if (given >= 1 && given <= ans.length())
            h.append("<p>Ваш ответ: ").append(given).append(". ").append(esc(ans.getString(given - 1)))
                    .append(given == right ? " — <b>верно</b>" : " — <b>неверно</b>").append("</p>");
        else h.append("<p>Ответ не дан.</p>");
        h.append("<p>Правильный ответ: ").append(right).append(". ").append(esc(ans.getString(right - 1))).append("</p>")
                .append("<p><i>Комментарий:</i> ").append(esc(q.getString("comment"))).append("</p>");
        return ok(new JSONObject().put("comment", h.toString()));
    }

    private JSONObject storeQuestion(JSONObject q, String text, String tail) throws JSONException {
        q.put("question_text", text).put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        questions.add(q);
        return ok(new JSONObject().put("title", "Вопрос №" + questions.size() + " принят")
                .put("message", "Ваш вопрос (" + text.length() + " зн.) передан преподавателю. " + tail));
    }

    // ---------- helpers ----------

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject err(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws Exception {
        byte[] b = body.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private static void form(String s, Map<String, String> out) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static String s(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private static int num(Map<String, String> p, String k, int def) {
        return p.containsKey(k) ? Integer.parseInt(p.get(k).trim()) : def;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String sha256Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static void walk(File dir, String prefix, Map<String, File> out) {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) walk(f, prefix + f.getName() + "/", out);
            else out.put(prefix + f.getName(), f);
        }
    }

    private static void deleteTree(File f) {
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) deleteTree(c);
        f.delete();
    }

    /** Writes a zip with standard zip encryption and the app's password; entry names as given ("/"-separated, no dir entries). */
    private String zip(String link, Map<String, File> entries) throws Exception {
        File out = new File(tmp, link);
        out.getParentFile().mkdirs();
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out));
        for (Map.Entry<String, File> e : entries.entrySet()) {
            byte[] b = Files.readAllBytes(e.getValue().toPath());
            CRC32 crc = new CRC32();
            crc.update(b);
            ZipParameters p = new ZipParameters();
            p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            p.setEncryptFiles(true);
            p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            p.setPassword(PASSWORD);
            p.setFileNameInZip(e.getKey());
            p.setSourceExternalStream(true);
            p.setSourceFileCRC((int) crc.getValue());
            z.putNextEntry(null, p);
            z.write(b);
            z.closeEntry();
        }
        z.finish();
        z.close();
        files.put(link, out);
        return link;
    }
}

/*
 * StubServer: a stand-in for the operator's HTTPS server that the TV app (by.beldevan.tv) talks to,
 * for local runs and tests. It keeps real in-memory state (pairs, tokens, sessions, logged sets,
 * best weights, lesson progress, stream tokens, SSE subscribers) seeded from stubs/data.json.
 * It is not the real server: only the calls the app makes, plus a few phone-side calls that the
 * app never makes but runs and tests need (/api/phone/...).
 *
 * Start from /work/main (port 443 needs root):
 *   java -cp ~/.m2/repository/com/google/zxing/core/3.5.4/core-3.5.4.jar:~/.m2/repository/org/json/json/20260814/json-20260814.jar \
 *     stubs/StubServer.java [--port 443] [--data stubs/data.json] [--apk-dir stubs/apk] [--pair-ttl 300]
 * TLS key: server.p12 next to data.json (stubs/make-cert.sh). The app's JVM trusts stubs/trust.p12
 * and maps host-one.example/host-two.example to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts.
 * Media placeholders are served from media/ next to data.json (stubs/make-media.sh).
 */

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    static long PAIR_TTL_MS = 5 * 60_000L; // --pair-ttl SECONDS
    static final long STREAM_TOKEN_TTL_MS = 60_000L, KEEPALIVE_S = 15;
    static final String CLOSE = new String("close"); // SSE queue marker: end the stream
    static final SecureRandom RND = new SecureRandom();
    static final Object LOCK = new Object();

    static class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    static class Pair { String id, code, secret, token, owner; long expires; }

    static class Account {
        String owner, role;
        final Map<String, Double> bests = new HashMap<>();
        final Set<String> doneLessons = new HashSet<>();
    }

    static class Screen {
        String token; Account acc; boolean revoked, allowBrowse; JSONObject state;
        final List<BlockingQueue<String>> subs = new CopyOnWriteArrayList<>();
    }

    static class Session {
        String id, kind, workoutId, title; Account acc; Instant startedAt, finishedAt;
        final Map<String, String> itemExercise = new HashMap<>();
        final LinkedHashMap<String, JSONObject> sets = new LinkedHashMap<>();
        final List<String> newRecords = new ArrayList<>();
    }

    static class StreamToken { Screen screen; long expires; }

    static class Req {
        HttpExchange ex; String method, path; Map<String, String> query = new HashMap<>(); String rawBody;
        JSONObject body() {
            try { return rawBody.isBlank() ? new JSONObject() : new JSONObject(rawBody); }
            catch (JSONException e) { throw new ApiError(400, "Тело запроса не JSON"); }
        }
        String q(String k) { return query.get(k); }
    }

    // ---- data (read once) and state
    static JSONObject account;
    static final Map<String, JSONObject> exercises = new LinkedHashMap<>(), catalog = new LinkedHashMap<>(),
            myWorkouts = new LinkedHashMap<>(), courses = new LinkedHashMap<>();
    static File mediaDir, apkDir;
    static final Map<String, Pair> pairs = new HashMap<>();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Screen> screens = new HashMap<>();
    static final Map<String, Session> sessions = new LinkedHashMap<>();
    static final Map<String, StreamToken> streamTokens = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = 443; String dataPath = "stubs/data.json", apkPath = "stubs/apk";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> dataPath = args[i + 1];
                case "--apk-dir" -> apkPath = args[i + 1];
                case "--pair-ttl" -> PAIR_TTL_MS = Long.parseLong(args[i + 1]) * 1000;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        File dataFile = new File(dataPath).getAbsoluteFile();
        JSONObject data = new JSONObject(Files.readString(dataFile.toPath()));
        account = data.getJSONObject("account");
        index(data.getJSONArray("exercises"), exercises);
        index(data.getJSONArray("catalog"), catalog);
        index(account.optJSONArray("myWorkouts"), myWorkouts);
        index(data.getJSONArray("courses"), courses);
        mediaDir = new File(dataFile.getParentFile(), "media");
        apkDir = new File(apkPath).getAbsoluteFile();

        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataFile.getParentFile(), "server.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool()); // SSE connections hold a thread each
        server.start();
        System.out.println("StubServer on https://*:" + port + " data=" + dataFile + " apk-dir=" + apkDir);
    }

    static void index(JSONArray arr, Map<String, JSONObject> into) {
        if (arr != null) for (int i = 0; i < arr.length(); i++) into.put(arr.getJSONObject(i).getString("id"), arr.getJSONObject(i));
    }

    // ---- HTTP plumbing
    static void handle(HttpExchange ex) {
        int status = 200;
        try {
            Req r = new Req();
            r.ex = ex; r.method = ex.getRequestMethod(); r.path = ex.getRequestURI().getPath();
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) for (String kv : rq.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) r.query.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
            }
            r.rawBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (r.method.equals("GET") && r.path.equals("/api/tv/stream")) { stream(r); return; }
            if (r.method.equals("GET") && (r.path.startsWith("/media/") || r.path.startsWith("/tv/app."))) {
                files(r); return;
            }
            Object res;
            synchronized (LOCK) { res = route(r); }
            sendJson(ex, 200, res);
        } catch (ApiError e) {
            status = e.status;
            sendJson(ex, e.status, new JSONObject().put("message", e.getMessage()));
        } catch (JSONException e) {
            status = 400;
            sendJson(ex, 400, new JSONObject().put("message", "Неверный запрос: " + e.getMessage()));
        } catch (Exception e) {
            status = 500;
            e.printStackTrace();
            sendJson(ex, 500, new JSONObject().put("message", "Ошибка сервера: " + e));
        } finally {
            System.out.println(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            ex.close();
        }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static void sendJson(HttpExchange ex, int status, Object body) {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        } catch (IOException ignored) { }
    }

    static Matcher m(Req r, String method, String regex) {
        if (!r.method.equals(method)) return null;
        Matcher x = Pattern.compile(regex).matcher(r.path);
        return x.matches() ? x : null;
    }

    static Object route(Req r) {
        Matcher x;
        // pairing (TV side)
        if (m(r, "POST", "/api/tv/pair") != null) return createPair(r);
        if ((x = m(r, "POST", "/api/tv/pair/([^/]+)/renew")) != null) return renewPair(x.group(1), r.body().optString("s"), r);
        if ((x = m(r, "GET", "/api/tv/pair/([^/]+)")) != null) return pollPair(x.group(1), r.q("s"));
        // browsing and playing
        if (m(r, "GET", "/api/tv/home") != null) return home(auth(r));
        if (m(r, "GET", "/api/tv/guest/home") != null) return guestHome();
        if ((x = m(r, "GET", "/api/tv/exercise/([^/]+)")) != null) { auth(r); return exercise(x.group(1)).getJSONObject("media"); }
        if (m(r, "POST", "/api/tv/play/start") != null) return playStart(auth(r).acc, r.body());
        if (m(r, "POST", "/api/tv/play/quick") != null) {
            Screen s = auth(r); JSONObject b = r.body();
            return quick(b, b.optBoolean("start") ? s.acc : null, false);
        }
        if (m(r, "POST", "/api/tv/guest/play") != null) return guestPlay(r.body());
        if (m(r, "POST", "/api/tv/play/log-set") != null) return logSet(auth(r).acc, r.body());
        if (m(r, "POST", "/api/tv/play/finish") != null) return finish(auth(r).acc, r.body());
        // video courses
        if ((x = m(r, "GET", "/api/tv/video-courses/([^/]+)")) != null) return courseDetail(course(x.group(1)), auth(r).acc);
        if ((x = m(r, "GET", "/api/tv/video-courses/([^/]+)/lessons/([^/]+)")) != null) return lessonDetail(x.group(1), x.group(2), auth(r).acc);
        if ((x = m(r, "POST", "/api/tv/video-courses/([^/]+)/lessons/([^/]+)/complete")) != null) return completeLesson(x.group(1), x.group(2), auth(r).acc);
        if ((x = m(r, "POST", "/api/tv/video-courses/([^/]+)/lessons/([^/]+)/workout")) != null) return lessonWorkout(x.group(1), x.group(2), auth(r).acc);
        // live channel
        if (m(r, "POST", "/api/tv/stream-token") != null) return streamToken(auth(r));
        // phone side (never called by the app)
        if (m(r, "POST", "/api/phone/pair") != null) return phonePair(r.body());
        if (m(r, "POST", "/api/phone/cast") != null) return phoneCast(r.body());
        if (m(r, "POST", "/api/phone/config") != null) return phoneConfig(r.body());
        if (m(r, "POST", "/api/phone/unpair") != null) return phoneUnpair(r.body());
        if (m(r, "GET", "/api/phone/sessions") != null) return phoneSessions(r.q("token"));
        throw new ApiError(404, "Не найдено: " + r.method + " " + r.path);
    }

    static Screen auth(Req r) {
        String t = r.ex.getRequestHeaders().getFirst("X-TV-Token");
        Screen s = t == null ? null : screens.get(t);
        if (s == null || s.revoked) throw new ApiError(401, "Телевизор не привязан");
        return s;
    }

    static String rndHex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String iso(long ms) { return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString(); }

    static String iso(Instant t) { return t == null ? null : t.truncatedTo(ChronoUnit.SECONDS).toString(); }

    // ---- pairing
    static JSONObject createPair(Req r) {
        Pair p = new Pair();
        p.id = rndHex(8); p.secret = rndHex(16);
        newCode(p);
        pairs.put(p.id, p);
        return pairJson(p, r);
    }

    static void newCode(Pair p) {
        long now = System.currentTimeMillis();
        String code;
        do { code = String.format("%06d", RND.nextInt(1_000_000)); }
        while (findPending(code, now) != null);
        p.code = code; p.expires = now + PAIR_TTL_MS;
    }

    static Pair findPending(String code, long now) {
        for (Pair p : pairs.values()) if (p.token == null && p.expires > now && p.code.equals(code)) return p;
        return null;
    }

    static Pair pair(String id, String secret) {
        Pair p = pairs.get(id);
        if (p == null) throw new ApiError(404, "Пара не найдена");
        if (!p.secret.equals(secret)) throw new ApiError(403, "Неверный секрет пары");
        return p;
    }

    static JSONObject renewPair(String id, String secret, Req r) {
        Pair p = pair(id, secret);
        if (p.token != null) throw new ApiError(409, "Экран уже привязан");
        newCode(p);
        return pairJson(p, r);
    }

    static JSONObject pairJson(Pair p, Req r) {
        String host = Optional.ofNullable(r.ex.getRequestHeaders().getFirst("Host")).orElse("host-one.example");
        return new JSONObject().put("pairId", p.id).put("code", p.code).put("pollSecret", p.secret)
                .put("expiresAt", iso(p.expires)).put("qr", qrRows("https://" + host + "/pair?code=" + p.code));
    }

    /** QR matrix as text rows, one char per module: '1' dark, '0' light; no quiet zone (the app pads it). */
    static JSONArray qrRows(String text) {
        try {
            BitMatrix bm = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.MARGIN, 0, EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M));
            JSONArray rows = new JSONArray();
            for (int y = 0; y < bm.getHeight(); y++) {
                StringBuilder sb = new StringBuilder();
                for (int x = 0; x < bm.getWidth(); x++) sb.append(bm.get(x, y) ? '1' : '0');
                rows.put(sb.toString());
            }
            return rows;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static JSONObject pollPair(String id, String secret) {
        Pair p = pair(id, secret);
        JSONObject o = new JSONObject();
        if (p.token != null) return o.put("status", "paired").put("token", p.token).put("owner", p.owner);
        return o.put("status", p.expires <= System.currentTimeMillis() ? "expired" : "pending");
    }

    static JSONObject phonePair(JSONObject b) {
        String code = b.optString("code").replaceAll("\\s", "");
        if (code.isEmpty()) throw new ApiError(400, "Нужен code");
        Pair p = findPending(code, System.currentTimeMillis());
        if (p == null) throw new ApiError(404, "Код не найден или устарел");
        String owner = b.optString("owner").isBlank() ? account.getString("owner") : b.getString("owner").trim();
        Account acc = accounts.computeIfAbsent(owner, StubServer::newAccount);
        Screen s = new Screen();
        s.token = "tv_" + rndHex(20); s.acc = acc; s.allowBrowse = account.optBoolean("allowBrowse", true);
        screens.put(s.token, s);
        p.token = s.token; p.owner = owner;
        return new JSONObject().put("ok", true).put("token", s.token).put("owner", owner).put("pairId", p.id);
    }

    static Account newAccount(String owner) {
        Account a = new Account();
        a.owner = owner; a.role = account.optString("role", "CLIENT");
        JSONObject bests = account.optJSONObject("bests");
        if (bests != null) for (String k : bests.keySet()) a.bests.put(k, bests.getDouble(k));
        return a;
    }

    // ---- home
    static JSONObject home(Screen s) {
        JSONArray courseCards = new JSONArray();
        for (JSONObject c : courses.values()) {
            JSONObject d = courseDetail(c, s.acc);
            courseCards.put(new JSONObject().put("id", c.getString("id")).put("title", c.getString("title"))
                    .putOpt("coverUrl", c.opt("coverUrl")).putOpt("coach", c.opt("coach"))
                    .put("lessons", d.getInt("lessons")).put("done", d.getInt("done"))
                    .putOpt("nextLessonId", d.opt("continueLessonId")));
        }
        return new JSONObject().put("role", s.acc.role).put("owner", s.acc.owner).put("allowBrowse", s.allowBrowse)
                .put("myWorkouts", cards(myWorkouts.values(), s.acc)).put("catalog", cards(catalog.values(), s.acc))
                .put("videoCourses", courseCards);
    }

    static JSONObject guestHome() {
        return new JSONObject().put("role", "GUEST").put("allowBrowse", true).put("catalog", cards(catalog.values(), null));
    }

    static JSONArray cards(Collection<JSONObject> src, Account acc) {
        JSONArray out = new JSONArray();
        for (JSONObject c : src) {
            JSONObject o = new JSONObject().put("id", c.getString("id")).put("kind", c.getString("kind")).put("title", c.getString("title"));
            for (String k : List.of("subtitle", "minutes", "thumbnailUrl", "level", "badge", "description")) o.putOpt(k, c.opt(k));
            JSONArray items = c.getJSONArray("items");
            LinkedHashSet<String> muscles = new LinkedHashSet<>();
            for (int i = 0; i < items.length(); i++)
                exercise(items.getJSONObject(i).getString("exerciseId")).getJSONArray("muscles").forEach(mu -> muscles.add((String) mu));
            o.put("exercisesCount", items.length()).put("muscles", new JSONArray(muscles)).put("completedToday", completedToday(acc, c));
            out.put(o);
        }
        return out;
    }

    static boolean completedToday(Account acc, JSONObject card) {
        if (acc == null) return false;
        LocalDate today = LocalDate.now();
        for (Session s : sessions.values())
            if (s.acc == acc && s.finishedAt != null && s.workoutId.equals(card.getString("id")) && s.kind.equals(card.getString("kind"))
                    && LocalDate.ofInstant(s.finishedAt, ZoneId.systemDefault()).equals(today)) return true;
        return false;
    }

    static JSONObject exercise(String id) {
        JSONObject e = exercises.get(id);
        if (e == null) throw new ApiError(404, "Упражнение не найдено");
        return e;
    }

    // ---- playable workouts
    /** Builds a TvPlayableWorkout; items are {exerciseId, sets, reps?, weight?, timeSec?, restSec, notes?}. */
    static JSONObject playable(String kind, String id, String title, Object subtitle, int minutes, List<JSONObject> items, Session s) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject it = items.get(i), ex = exercise(it.getString("exerciseId"));
            String itemId = "i" + (i + 1);
            int sets = it.optInt("sets", 3);
            JSONObject set = new JSONObject().putOpt("reps", it.opt("reps")).putOpt("weight", it.opt("weight")).putOpt("timeSec", it.opt("timeSec"));
            JSONArray plan = new JSONArray(), done = new JSONArray();
            for (int k = 0; k < sets; k++) { plan.put(new JSONObject(set.toMap())); done.put(false); }
            out.put(new JSONObject(set.toMap()).put("itemId", itemId).put("exerciseId", ex.getString("id")).put("name", ex.getString("name"))
                    .putOpt("notes", it.opt("notes")).put("sets", sets).put("restSec", it.optInt("restSec", 45))
                    .put("plan", plan).put("done", done).put("media", ex.getJSONObject("media")));
            if (s != null) s.itemExercise.put(itemId, ex.getString("id"));
        }
        return new JSONObject().put("kind", kind).put("id", id).putOpt("sessionId", s == null ? null : s.id).put("title", title)
                .putOpt("subtitle", subtitle).put("minutes", minutes > 0 ? minutes : estimateMinutes(items))
                .put("autoPlayDefault", false).put("canRecord", s != null).put("items", out);
    }

    static int estimateMinutes(List<JSONObject> items) {
        int sec = 0;
        for (JSONObject it : items)
            sec += it.optInt("sets", 3) * (it.optInt("timeSec", it.optInt("reps", 10) * 3) + it.optInt("restSec", 45));
        return Math.max(1, (sec + 59) / 60);
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static Session newSession(Account acc, String kind, String workoutId, String title) {
        Session s = new Session();
        s.id = "s_" + rndHex(8); s.acc = acc; s.kind = kind; s.workoutId = workoutId; s.title = title; s.startedAt = Instant.now();
        sessions.put(s.id, s);
        return s;
    }

    static JSONObject card(String kind, String id) {
        JSONObject c = "workout".equals(kind) ? myWorkouts.get(id) : "catalog".equals(kind) ? catalog.get(id) : null;
        if (c == null) throw new ApiError(404, "Тренировка не найдена");
        return c;
    }

    static JSONObject playStart(Account acc, JSONObject b) {
        JSONObject c = card(b.optString("kind"), b.optString("id"));
        Session s = newSession(acc, c.getString("kind"), c.getString("id"), c.getString("title"));
        return playable(c.getString("kind"), c.getString("id"), c.getString("title"), c.opt("subtitle"), c.optInt("minutes"), list(c.getJSONArray("items")), s);
    }

    static JSONObject guestPlay(JSONObject b) {
        switch (b.optString("kind")) {
            case "catalog" -> {
                JSONObject c = card("catalog", b.optString("id"));
                return playable("catalog", c.getString("id"), c.getString("title"), c.opt("subtitle"), c.optInt("minutes"), list(c.getJSONArray("items")), null);
            }
            case "quick" -> { return quick(b, null, true); }
            default -> throw new ApiError(400, "kind должен быть catalog или quick");
        }
    }

    /**
     * Quick workout: exercises of the place ("gym" takes every exercise, any other place only its own)
     * that work any of the muscles (none given = all), shuffled with Random(seed), one per 4 minutes.
     * acc == null: no session (guest, or a preview with start=false).
     */
    static JSONObject quick(JSONObject b, Account acc, boolean guest) {
        int minutes = Math.max(4, Math.min(120, b.optInt("minutes", 15)));
        String place = b.optString("place", "home");
        Set<String> muscles = new LinkedHashSet<>();
        JSONArray ma = b.optJSONArray("muscles");
        if (ma != null) for (int i = 0; i < ma.length(); i++) muscles.add(ma.getString(i));
        List<JSONObject> pool = new ArrayList<>();
        for (JSONObject e : exercises.values()) {
            boolean placeOk = place.equals("gym") || e.optString("place").equals(place);
            boolean muscleOk = muscles.isEmpty() || e.getJSONArray("muscles").toList().stream().anyMatch(muscles::contains);
            if (placeOk && muscleOk) pool.add(e);
        }
        if (pool.isEmpty()) throw new ApiError(400, "Нет упражнений для этих мышц и места");
        Collections.shuffle(pool, new Random(b.optLong("seed")));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject e : pool.subList(0, Math.min(pool.size(), Math.max(1, minutes / 4)))) {
            JSONObject d = e.optJSONObject("defaults") == null ? new JSONObject() : e.getJSONObject("defaults");
            items.add(new JSONObject(d.toMap()).put("exerciseId", e.getString("id")).put("sets", d.optInt("sets", 3)));
        }
        String kind = guest ? "guest_quick" : "quick", id = "quick-" + b.optLong("seed"), title = "Быстрая тренировка · " + minutes + " мин";
        Session s = acc == null ? null : newSession(acc, kind, id, title);
        return playable(kind, id, title, muscles.isEmpty() ? "Всё тело" : String.join(" · ", muscles), minutes, items, s);
    }

    static Session session(Account acc, JSONObject b) {
        Session s = sessions.get(b.optString("sessionId"));
        if (s == null || s.acc != acc) throw new ApiError(404, "Сессия не найдена");
        return s;
    }

    static void storeSet(Session s, JSONObject in) {
        String itemId = in.getString("itemId");
        int n = in.getInt("setNumber");
        JSONObject set = new JSONObject().put("itemId", itemId).put("exerciseId", s.itemExercise.get(itemId)).put("setNumber", n)
                .putOpt("reps", in.opt("reps")).putOpt("weight", in.opt("weight")).putOpt("timeSeconds", in.opt("timeSeconds"))
                .put("at", iso(Instant.now()));
        s.sets.put(itemId + ":" + n, set);
    }

    static JSONObject logSet(Account acc, JSONObject b) {
        storeSet(session(acc, b), b);
        return new JSONObject().put("ok", true);
    }

    static JSONObject finish(Account acc, JSONObject b) {
        Session s = session(acc, b);
        JSONArray sets = b.optJSONArray("sets");
        if (sets != null) for (int i = 0; i < sets.length(); i++) storeSet(s, sets.getJSONObject(i));
        Map<String, Double> top = new LinkedHashMap<>();
        for (JSONObject set : s.sets.values()) {
            String ex = set.optString("exerciseId", null);
            if (ex != null && set.opt("weight") instanceof Number w) top.merge(ex, w.doubleValue(), Math::max);
        }
        JSONArray records = new JSONArray();
        top.forEach((ex, w) -> {
            if (w > acc.bests.getOrDefault(ex, 0.0)) {
                acc.bests.put(ex, w);
                records.put(exercise(ex).getString("name"));
                s.newRecords.add(exercise(ex).getString("name"));
            }
        });
        s.finishedAt = Instant.now();
        return new JSONObject().put("ok", true).put("recorded", true).put("newRecords", records);
    }

    // ---- video courses
    static JSONObject course(String id) {
        JSONObject c = courses.get(id);
        if (c == null) throw new ApiError(404, "Курс не найден");
        return c;
    }

    /** All lessons of a course in order, each as {module, lesson}. */
    static List<JSONObject[]> lessons(JSONObject course) {
        List<JSONObject[]> out = new ArrayList<>();
        for (JSONObject mod : list(course.getJSONArray("modules")))
            for (JSONObject les : list(mod.getJSONArray("lessons"))) out.add(new JSONObject[]{mod, les});
        return out;
    }

    static String state(JSONObject les, Account acc) {
        String opens = les.optString("opensOn", null);
        if (opens != null && LocalDate.parse(opens).isAfter(LocalDate.now())) return "locked";
        return acc.doneLessons.contains(les.getString("id")) ? "done" : "open";
    }

    static JSONObject courseDetail(JSONObject c, Account acc) {
        int done = 0, total = 0; String cont = null;
        JSONArray mods = new JSONArray();
        for (JSONObject mod : list(c.getJSONArray("modules"))) {
            JSONArray ls = new JSONArray();
            for (JSONObject les : list(mod.getJSONArray("lessons"))) {
                String st = state(les, acc);
                total++;
                if (st.equals("done")) done++;
                if (st.equals("open") && cont == null) cont = les.getString("id");
                JSONObject media = les.optJSONObject("media");
                ls.put(new JSONObject().put("id", les.getString("id")).put("title", les.getString("title")).put("state", st)
                        .putOpt("reason", st.equals("locked") ? "Откроется " + les.getString("opensOn") : null)
                        .putOpt("opensOn", les.opt("opensOn"))
                        .put("hasVideo", media != null && "video".equals(media.optString("type")))
                        .put("hasWorkout", les.has("workout")));
            }
            mods.put(new JSONObject().put("id", mod.getString("id")).put("title", mod.getString("title")).put("lessons", ls));
        }
        return new JSONObject().put("id", c.getString("id")).put("title", c.getString("title"))
                .putOpt("description", c.opt("description")).putOpt("coverUrl", c.opt("coverUrl")).putOpt("coach", c.opt("coach"))
                .put("lessons", total).put("done", done).putOpt("continueLessonId", cont)
                .put("progress", new JSONObject().put("done", done).put("total", total)).put("modules", mods);
    }

    /** Finds the lesson; a locked one answers 403. Returns {module, lesson, next lesson or null}. */
    static JSONObject[] openLesson(String courseId, String lessonId, Account acc) {
        List<JSONObject[]> all = lessons(course(courseId));
        for (int i = 0; i < all.size(); i++) {
            JSONObject les = all.get(i)[1];
            if (!les.getString("id").equals(lessonId)) continue;
            if (state(les, acc).equals("locked")) throw new ApiError(403, "Урок откроется " + les.getString("opensOn"));
            return new JSONObject[]{all.get(i)[0], les, i + 1 < all.size() ? all.get(i + 1)[1] : null};
        }
        throw new ApiError(404, "Урок не найден");
    }

    static JSONObject lessonDetail(String courseId, String lessonId, Account acc) {
        JSONObject[] f = openLesson(courseId, lessonId, acc);
        JSONObject les = f[1];
        JSONArray wo = les.optJSONArray("workout");
        return new JSONObject().put("id", lessonId).put("title", les.getString("title")).put("module", f[0].getString("title"))
                .putOpt("body", les.opt("body")).putOpt("media", les.opt("media"))
                .putOpt("workout", wo == null ? null : new JSONObject().put("exercises", wo.length()).put("minutes", estimateMinutes(list(wo))))
                .put("state", state(les, acc)).putOpt("nextLessonId", f[2] == null ? null : f[2].getString("id"));
    }

    static JSONObject completeLesson(String courseId, String lessonId, Account acc) {
        openLesson(courseId, lessonId, acc);
        acc.doneLessons.add(lessonId);
        return new JSONObject().put("ok", true);
    }

    static JSONObject lessonWorkout(String courseId, String lessonId, Account acc) {
        JSONObject les = openLesson(courseId, lessonId, acc)[1];
        JSONArray wo = les.optJSONArray("workout");
        if (wo == null) throw new ApiError(404, "В уроке нет тренировки");
        return playable("coach_workout", lessonId, les.getString("title"), course(courseId).getString("title"), 0, list(wo), null);
    }

    // ---- live channel (stream token + SSE)
    static JSONObject streamToken(Screen s) {
        StreamToken st = new StreamToken();
        st.screen = s; st.expires = System.currentTimeMillis() + STREAM_TOKEN_TTL_MS;
        String t = "st_" + rndHex(16);
        streamTokens.values().removeIf(o -> o.expires < System.currentTimeMillis());
        streamTokens.put(t, st);
        return new JSONObject().put("token", t).put("serverNow", System.currentTimeMillis())
                .put("name", account.optString("screenName", "Телевизор")).put("owner", s.acc.owner).put("allowBrowse", s.allowBrowse);
    }

    static JSONObject tvFrame(Screen s) {
        return new JSONObject().put("type", "tv").put("state", s.state != null ? s.state : new JSONObject().put("mode", "idle"))
                .put("serverNow", System.currentTimeMillis()).put("owner", s.acc.owner);
    }

    static void stream(Req r) throws IOException {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        Screen s;
        synchronized (LOCK) {
            StreamToken st = r.q("t") == null ? null : streamTokens.get(r.q("t"));
            if (st == null || st.expires < System.currentTimeMillis() || st.screen.revoked)
                throw new ApiError(401, "Токен потока недействителен");
            s = st.screen;
            q.add(tvFrame(s).toString());
            s.subs.add(q);
        }
        r.ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        r.ex.getResponseHeaders().set("Cache-Control", "no-cache");
        r.ex.sendResponseHeaders(200, 0);
        OutputStream os = r.ex.getResponseBody();
        try {
            while (true) {
                String f = q.poll(KEEPALIVE_S, TimeUnit.SECONDS);
                if (f == CLOSE) break;
                os.write((f == null ? ": keep-alive\n\n" : "data: " + f + "\n\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
        } catch (IOException | InterruptedException ignored) { // client went away
        } finally {
            s.subs.remove(q);
        }
    }

    static void relay(Screen s, JSONObject frame) {
        for (BlockingQueue<String> q : s.subs) q.add(frame.toString());
    }

    static Screen phoneScreen(JSONObject b) {
        Screen s = screens.get(b.optString("token"));
        if (s == null || s.revoked) throw new ApiError(404, "Экран не найден");
        return s;
    }

    static JSONObject phoneCast(JSONObject b) {
        Screen s = phoneScreen(b);
        if (!(b.opt("state") instanceof JSONObject state)) throw new ApiError(400, "Нужен объект state");
        s.state = state;
        relay(s, tvFrame(s));
        return new JSONObject().put("ok", true).put("subscribers", s.subs.size());
    }

    static JSONObject phoneConfig(JSONObject b) {
        Screen s = phoneScreen(b);
        if (!(b.opt("allowBrowse") instanceof Boolean allow)) throw new ApiError(400, "Нужен allowBrowse: true/false");
        s.allowBrowse = allow;
        relay(s, new JSONObject().put("type", "config").put("allowBrowse", allow));
        return new JSONObject().put("ok", true).put("subscribers", s.subs.size());
    }

    static JSONObject phoneUnpair(JSONObject b) {
        Screen s = phoneScreen(b);
        s.revoked = true;
        relay(s, new JSONObject().put("type", "unpaired"));
        for (BlockingQueue<String> q : s.subs) q.add(CLOSE);
        streamTokens.values().removeIf(st -> st.screen == s);
        return new JSONObject().put("ok", true);
    }

    static JSONObject phoneSessions(String token) {
        Screen scr = token == null ? null : screens.get(token);
        if (scr == null) throw new ApiError(404, "Экран не найден");
        JSONArray out = new JSONArray();
        for (Session s : sessions.values()) {
            if (s.acc != scr.acc) continue;
            out.put(new JSONObject().put("sessionId", s.id).put("kind", s.kind).put("workoutId", s.workoutId).put("title", s.title)
                    .put("startedAt", iso(s.startedAt)).putOpt("finishedAt", iso(s.finishedAt))
                    .put("sets", new JSONArray(s.sets.values())).put("newRecords", new JSONArray(s.newRecords)));
        }
        return new JSONObject().put("owner", scr.acc.owner).put("bests", new JSONObject(scr.acc.bests)).put("sessions", out);
    }

    // ---- static files: media and app update
    static void files(Req r) throws Exception {
        if (r.path.startsWith("/media/")) {
            String name = r.path.substring(7);
            File f = new File(mediaDir, name);
            if (!name.matches("[A-Za-z0-9._-]+") || !f.isFile()) throw new ApiError(404, "Файл не найден");
            String type = switch (name.substring(name.lastIndexOf('.') + 1)) {
                case "png" -> "image/png"; case "gif" -> "image/gif"; case "jpg", "jpeg" -> "image/jpeg";
                case "mp4" -> "video/mp4"; default -> "application/octet-stream";
            };
            send(r.ex, 200, type, Files.readAllBytes(f.toPath()));
            return;
        }
        File apk = findApk();
        if (r.path.equals("/tv/app.apk")) { send(r.ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath())); return; }
        if (!r.path.equals("/tv/app.json")) throw new ApiError(404, "Не найдено");
        Process p = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor(30, TimeUnit.SECONDS);
        Matcher code = Pattern.compile("versionCode='(\\d+)'").matcher(out), name = Pattern.compile("versionName='([^']*)'").matcher(out),
                sdk = Pattern.compile("sdkVersion:'(\\d+)'").matcher(out);
        if (!code.find()) throw new ApiError(500, "aapt не прочитал " + apk.getName());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        JSONObject meta = new JSONObject().put("versionCode", Long.parseLong(code.group(1)))
                .put("versionName", name.find() ? name.group(1) : code.group(1)).put("size", bytes.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))).put("url", "/tv/app.apk");
        if (sdk.find()) meta.put("minSdk", Integer.parseInt(sdk.group(1)));
        // The operator's own app.json in the apk dir, if any, overrides the fields read from the APK.
        File own = new File(apkDir, "app.json");
        if (own.isFile()) { JSONObject o = new JSONObject(Files.readString(own.toPath())); for (String k : o.keySet()) meta.put(k, o.get(k)); }
        sendJson(r.ex, 200, meta);
    }

    /** app.apk in the apk dir, else the newest *.apk there. */
    static File findApk() {
        File named = new File(apkDir, "app.apk");
        if (named.isFile()) return named;
        File[] fs = apkDir.listFiles((d, n) -> n.endsWith(".apk"));
        if (fs == null || fs.length == 0) throw new ApiError(404, "APK нет");
        return Arrays.stream(fs).max(Comparator.comparingLong(File::lastModified)).get();
    }
}

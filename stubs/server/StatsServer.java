/*
 * StatsServer: a small local stand-in for the app's result/statistics servers, for tests only.
 *
 * It replaces these endpoints, which cannot be reached from the test machine:
 *   https://stats.example/q_stat, https://stats.example/submit        (GenTest2)
 *   https://iqtest-stats.example/submit                               (GenTest)
 *   https://memstat.example/q_stat, https://memstat.example/submit    (MemoryTest)
 *   https://stats.example/submit                                      (QBook.submitPending)
 *   https://stats.example/submit_ui                                   (FirstPage user info)
 *   http://ip-api.com/json                                            (FirstPage country lookup)
 * The names are pointed at 127.0.0.1 by stubs/server/hosts (-Djdk.net.hosts.file) and the https
 * names are trusted through the key store made by stubs/server/start.sh
 * (-Djavax.net.ssl.trustStore / -Djavax.net.ssl.trustStorePassword).
 *
 * The https listener serves every handler whatever the Host header says, the http one only the
 * country lookup (the app's one plain-http call). Score statistics are kept per server name (Host
 * header without port) and testID, since stats.example, memstat.example and iqtest-stats.example
 * stand for separate servers.
 * All data is kept in memory and lost when the process ends. Replies are computed from what was
 * received:
 *   POST /q_stat     testID[, rHash]                 -> {"rx":1,"mean":m,"var":v,"n":k,"sh":0|1}
 *   POST /submit     testID, userID, score[, ...]    -> stores score, then the same reply as q_stat
 *   POST /submit     testID, userID, results, timeSpent, timeSpent_per_q, user fields (no score)
 *                                                    -> stores it, {"newRes":<1-based number>,"n":k}
 *   POST /submit_ui  userID, user fields             -> stores by userID, {"uInfoRx":1}
 *   GET  /json[/addr]                                -> {"status":"success","countryCode":"US",...}
 *                                                       from the countries table, else status fail
 * mean is the arithmetic mean and var the population variance (sum of squared deviations / n) of
 * the scores received for that testID; sh is 1 once n >= stats.minShow (default 3).
 * rHash and u are accepted but not checked. Bad requests get HTTP 400 (the app's postForm turns
 * any non-200 status into "", so callers see rx/newRes/uInfoRx -1).
 *
 * Run (Java 17, single-file source mode):
 *   java [-Dstats.minShow=3] [-Dstats.storepass=changeit] stubs/server/StatsServer.java \
 *        <keystore.p12> [countries.txt]
 * Listens on 127.0.0.1:80 (http, /json only) and 127.0.0.1:443 (https) and prints "ready" once both are up.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StatsServer {

    static final int HTTP_PORT = 80;
    static final int HTTPS_PORT = 443;
    static final int MAX_BODY = 1 << 20;
    /** Largest score magnitude accepted, so sums of squares stay finite. */
    static final double MAX_ABS_SCORE = 1e12;

    /** Number of scores for a testID from which sh becomes 1 (the app implies no threshold). */
    static final int MIN_SHOW = Integer.getInteger("stats.minShow", 3);

    // ---- in-memory data ----

    /** Scores received per "host testID", in arrival order. */
    static final Map<String, List<Double>> scores = new HashMap<>();
    /** Score submissions as received (all form fields), for the log and for inspection. */
    static final List<Map<String, String>> scoreSubmissions = new ArrayList<>();
    /** QBook test-group submissions as received (all form fields). */
    static final List<Map<String, String>> groupSubmissions = new ArrayList<>();
    /** Latest user info per userID (all form fields). */
    static final Map<String, Map<String, String>> userInfo = new HashMap<>();
    /** Country table: exact address or prefix -> {code, name}. */
    static final Map<String, String[]> countries = new LinkedHashMap<>();

    static final class BadRequest extends Exception {
        BadRequest(String msg) { super(msg); }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java StatsServer.java <keystore.p12> [countries.txt]");
            System.exit(2);
        }
        Path keyStorePath = Path.of(args[0]);
        Path countryPath = Path.of(args.length > 1 ? args[1] : "stubs/server/countries.txt");
        char[] pass = System.getProperty("stats.storepass", "changeit").toCharArray();

        loadCountries(countryPath);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStorePath)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ExecutorService pool = Executors.newFixedThreadPool(8);
        HttpHandler handler = StatsServer::handle;

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50);
        http.createContext("/json", handler);
        http.setExecutor(pool);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.setExecutor(pool);

        http.start();
        https.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.stop(0);
            https.stop(0);
            pool.shutdownNow();
        }));
        System.out.println("StatsServer: http 127.0.0.1:" + HTTP_PORT + ", https 127.0.0.1:" + HTTPS_PORT
                + ", sh from n >= " + MIN_SHOW + ", " + countries.size() + " country entries");
        System.out.println("ready");
        System.out.flush();
    }

    static void loadCountries(Path file) throws IOException {
        int lineNo = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 2 || !parts[1].matches("[A-Z]{2}")) {
                throw new IOException(file + ":" + lineNo + ": expected '<address-or-prefix> <CC> [name]'");
            }
            countries.put(parts[0], new String[] {parts[1], parts.length > 2 ? parts[2] : ""});
        }
    }

    // ---- request dispatch ----

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        int status = 200;
        String reply;
        Map<String, String> form = Map.of();
        String host = ex.getRequestHeaders().getFirst("Host");
        String server = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        try {
            form = readParams(ex);
            if (path.equals("/q_stat")) {
                requireMethod(method, "POST", "GET");
                reply = qStat(server, form);
            } else if (path.equals("/submit")) {
                requireMethod(method, "POST");
                reply = submit(server, form);
            } else if (path.equals("/submit_ui")) {
                requireMethod(method, "POST");
                reply = submitUserInfo(form);
            } else if (path.equals("/json") || path.equals("/json/")) {
                requireMethod(method, "GET", "POST");
                reply = country(ex.getRemoteAddress().getAddress().getHostAddress());
            } else if (path.startsWith("/json/")) {
                requireMethod(method, "GET", "POST");
                reply = country(URLDecoder.decode(path.substring(6), StandardCharsets.UTF_8));
            } else {
                status = 404;
                reply = "{\"error\":" + q("no such path: " + path) + "}";
            }
        } catch (BadRequest e) {
            status = e.getMessage().startsWith("method") ? 405 : 400;
            reply = "{\"error\":" + q(e.getMessage()) + "}";
        } catch (RuntimeException e) {
            status = 500;
            reply = "{\"error\":" + q(e.toString()) + "}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        System.out.println(method + " " + host + path + " " + q(form.toString()) + " -> " + status + " " + reply);
    }

    static void requireMethod(String method, String... allowed) throws BadRequest {
        for (String a : allowed) if (a.equals(method)) return;
        throw new BadRequest("method " + method + " not allowed");
    }

    /** Query string parameters, then form-urlencoded (UTF-8) body parameters; the body wins. */
    static Map<String, String> readParams(HttpExchange ex) throws IOException, BadRequest {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[8192];
            int r;
            while ((r = in.read(chunk)) != -1) {
                buf.write(chunk, 0, r);
                if (buf.size() > MAX_BODY) throw new BadRequest("body too large");
            }
        }
        if (buf.size() > 0) {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && !ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                throw new BadRequest("expected an application/x-www-form-urlencoded body, got " + ct);
            }
            parseForm(buf.toString(StandardCharsets.UTF_8), params);
        }
        return params;
    }

    static void parseForm(String raw, Map<String, String> into) throws BadRequest {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new BadRequest("bad form encoding: " + pair);
            }
        }
    }

    static String required(Map<String, String> form, String key, boolean allowEmpty) throws BadRequest {
        String v = form.get(key);
        if (v == null) throw new BadRequest("missing " + key);
        if (!allowEmpty && v.isEmpty()) throw new BadRequest("empty " + key);
        return v;
    }

    // ---- endpoints ----

    static String qStat(String server, Map<String, String> form) throws BadRequest {
        String testID = required(form, "testID", false);
        synchronized (StatsServer.class) {
            return statJson(server + " " + testID);
        }
    }

    /** Score submission (has "score") or QBook test-group submission (has "timeSpent", no score). */
    static String submit(String server, Map<String, String> form) throws BadRequest {
        String testID = required(form, "testID", false);
        required(form, "userID", true); // QBook.userId may still be "" when a test runs alone
        if (form.containsKey("score")) {
            double score;
            try {
                score = Double.parseDouble(form.get("score").strip());
            } catch (NumberFormatException e) {
                throw new BadRequest("score is not a number: " + form.get("score"));
            }
            if (!Double.isFinite(score) || Math.abs(score) > MAX_ABS_SCORE) {
                throw new BadRequest("score out of range: " + form.get("score"));
            }
            synchronized (StatsServer.class) {
                String key = server + " " + testID;
                scores.computeIfAbsent(key, k -> new ArrayList<>()).add(score);
                scoreSubmissions.add(new LinkedHashMap<>(form));
                return statJson(key);
            }
        }
        if (form.containsKey("timeSpent")) {
            required(form, "results", true);
            try {
                Integer.parseInt(form.get("timeSpent").strip());
            } catch (NumberFormatException e) {
                throw new BadRequest("timeSpent is not an integer: " + form.get("timeSpent"));
            }
            synchronized (StatsServer.class) {
                groupSubmissions.add(new LinkedHashMap<>(form));
                long forTest = groupSubmissions.stream().filter(s -> testID.equals(s.get("testID"))).count();
                return "{\"newRes\":" + groupSubmissions.size() + ",\"n\":" + forTest + "}";
            }
        }
        throw new BadRequest("submit needs either score or timeSpent");
    }

    static String submitUserInfo(Map<String, String> form) throws BadRequest {
        String userID = required(form, "userID", true);
        synchronized (StatsServer.class) {
            userInfo.put(userID, new LinkedHashMap<>(form));
            return "{\"uInfoRx\":1,\"users\":" + userInfo.size() + "}";
        }
    }

    /** Exact address first, then the longest prefix entry (one ending in '.' or ':'). */
    static String country(String addr) {
        String[] hit = countries.get(addr);
        if (hit == null) {
            int best = -1;
            for (Map.Entry<String, String[]> e : countries.entrySet()) {
                String key = e.getKey();
                boolean prefix = key.endsWith(".") || key.endsWith(":");
                if (prefix && addr.startsWith(key) && key.length() > best) {
                    best = key.length();
                    hit = e.getValue();
                }
            }
        }
        if (hit == null) {
            return "{\"status\":\"fail\",\"message\":\"no entry in countries table\",\"query\":" + q(addr) + "}";
        }
        return "{\"status\":\"success\",\"country\":" + q(hit[1]) + ",\"countryCode\":" + q(hit[0])
                + ",\"query\":" + q(addr) + "}";
    }

    /** Caller must hold the class lock. */
    static String statJson(String key) {
        List<Double> xs = scores.getOrDefault(key, List.of());
        int n = xs.size();
        double mean = 0, var = 0;
        if (n > 0) {
            double sum = 0;
            for (double x : xs) sum += x;
            mean = sum / n;
            double ss = 0;
            for (double x : xs) ss += (x - mean) * (x - mean);
            var = ss / n; // population variance
        }
        int sh = n >= MIN_SHOW ? 1 : 0;
        return "{\"rx\":1,\"mean\":" + num(mean) + ",\"var\":" + num(var) + ",\"n\":" + n + ",\"sh\":" + sh + "}";
    }

    // ---- JSON helpers ----

    static String num(double d) {
        if (!Double.isFinite(d)) return "0";
        return Double.toString(d);
    }

    /** JSON string literal, ASCII only (the app decodes replies with the platform charset). */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}

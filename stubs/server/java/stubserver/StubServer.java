// Stand-in for the servers the app calls (the advisor's company site, the vendor site, the fintech
// gateway, BSE StarMF, the upload host, ipapi), which can't be had here: one JDK HTTP server on this
// machine. It routes on the path alone, starts from stubs/server/seed.json, keeps in memory what the
// app sends and computes each reply from that data and the request. Areas register their paths.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** Computes a reply: a JsonElement (sent as JSON) or a String (sent as r.type). */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    private static final Gson GSON = new Gson();
    private static StubServer shared;

    private final Map<String, Handler> routes = new HashMap<>();
    final Map<String, Handler> services = new HashMap<>();
    /** NSE callApi handlers by apiName (see Nse). */
    final Map<String, Handler> nseApis = new HashMap<>();
    private final Random random = new Random();
    private HttpServer http;
    /** The seed data plus what the app has sent since: one key per area, each a list of records. */
    public JsonObject data;
    /** For tests of failed calls: a reply this gives (not null) is sent instead of the area's. */
    public volatile Handler override;
    private final Map<String, String> otps = new HashMap<>(), lastOtps = new HashMap<>();
    /** Logins handed out: usr -> {usr, pwd, invid}. */
    final Map<String, JsonObject> logins = new HashMap<>();

    private StubServer() throws IOException {
        CompanySite.register(this);
        Vendor.register(this);
        Portfolio.register(this);
        Holdings.register(this);
        Schemes.register(this);
        Nse.register(this);
        Mfu.register(this);
        Bse.register(this);
        Kyc.register(this);
        Accounts.register(this);
        Purse.register(this);
        reset();
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public static synchronized StubServer shared() throws IOException {
        if (shared == null) {
            shared = start(0);
        }
        return shared;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Reloads the seed and drops all state. */
    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        otps.clear();
        lastOtps.clear();
        logins.clear();
        override = null;
    }

    public synchronized String lastOtp(String mobile) {
        return lastOtps.get(mobile);
    }

    /** A path ending in "/" takes every path under it. */
    void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** A master.service.asp handler for one svc; it runs only for a valid log/pwd (r.login set). */
    void service(String svc, Handler h) {
        services.put(svc, h);
    }

    /** An NSE /nse/v1/callApi handler for one apiName; its String reply goes out as XML. */
    void nse(String apiName, Handler h) {
        nseApis.put(apiName, h);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).url());
    }

    // ---- serving

    private synchronized void serve(HttpExchange ex) throws IOException {
        Request r = new Request(ex);
        Object reply;
        Handler h = routes.get(r.path);
        for (String p : routes.keySet()) {
            if (h == null && p.endsWith("/") && r.path.startsWith(p)) {
                h = routes.get(p);
            }
        }
        try {
            reply = override == null ? null : override.handle(r);
            if (reply == null && h == null) {
                r.status = 404;
                reply = fail("No such path: " + r.path);
            } else if (reply == null) {
                reply = h.handle(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r.status = 500;
            reply = fail(String.valueOf(e));
        }
        if (reply instanceof JsonElement) {
            r.type = "application/json; charset=utf-8";
        }
        byte[] out = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** One request: its path, query, form or multipart fields, body; and the reply's status and type. */
    public static class Request {
        public final String method, path, body;
        public final byte[] bytes;
        public final Map<String, String> query, form = new HashMap<>();
        public final Map<String, byte[]> parts = new HashMap<>();
        private final HttpExchange ex;
        public int status = 200;
        public String type = "text/plain; charset=utf-8";
        /** The login behind a master.service.asp call. */
        public JsonObject login;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = decode(ex.getRequestURI().getRawQuery());
            bytes = ex.getRequestBody().readAllBytes();
            body = new String(bytes, StandardCharsets.UTF_8);
            String ct = header("Content-Type");
            if (ct.startsWith("application/x-www-form-urlencoded")) {
                form.putAll(decode(body));
            } else if (ct.startsWith("multipart/form-data")) {
                String all = new String(bytes, StandardCharsets.ISO_8859_1);
                for (String part : all.split("--" + ct.replaceFirst(".*boundary=\"?([^\";]+).*", "$1"))) {
                    int at = part.indexOf("\r\n\r\n");
                    Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
                    if (at >= 0 && m.find() && m.start() < at) {
                        byte[] value = part.substring(at + 4, Math.max(at + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
                        parts.put(m.group(1), value);
                        form.put(m.group(1), new String(value, StandardCharsets.UTF_8));
                    }
                }
            }
        }

        /** A form (or multipart) field, else a query parameter, else null. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        public String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        private static Map<String, String> decode(String s) {
            Map<String, String> map = new HashMap<>();
            if (s != null && !s.isEmpty()) {
                for (String pair : s.split("&")) {
                    int eq = pair.indexOf('=');
                    map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return map;
        }
    }

    // ---- replies

    /** A JSON object from key, value pairs (values: JsonElement, String, Number, Boolean, lists, maps). */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    /** The error reply the app's legacy JSON callers know: {"code":0,"message":...}. */
    public static JsonObject fail(String message) {
        return obj("code", 0, "message", message);
    }

    // ---- data

    /** The list of records under a key, made (empty) when absent. */
    public JsonArray list(String key) {
        if (!data.has(key)) {
            data.add(key, new JsonArray());
        }
        return data.getAsJsonArray(key);
    }

    /** The records of a list whose field has the value. */
    public List<JsonObject> where(String key, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : list(key)) {
            if (value != null && value.equals(str(e.getAsJsonObject(), field))) {
                found.add(e.getAsJsonObject());
            }
        }
        return found;
    }

    public JsonObject find(String key, String field, String value) {
        List<JsonObject> found = where(key, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A field as text, "" when absent. */
    public static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The investor a call is about: its invid parameter, else the logged-in one. */
    public JsonObject investor(Request r) {
        String id = r.param("invid");
        return find("investors", "invid", id == null || id.isEmpty() ? str(r.login, "invid") : id);
    }

    /** The login handed out for this usr/pwd pair, or null. */
    public JsonObject login(String usr, String pwd) {
        JsonObject l = usr == null ? null : logins.get(usr);
        return l != null && str(l, "pwd").equals(pwd) ? l : null;
    }

    /** Makes a 4-digit OTP for a mobile and sends it the way an SMS would: to the log. */
    String newOtp(String mobile) {
        String otp = String.format("%04d", random.nextInt(10000));
        otps.put(mobile, otp);
        lastOtps.put(mobile, otp);
        System.out.println("SMS to " + mobile + ": your OTP is " + otp);
        return otp;
    }

    /** True once for the OTP last issued to a mobile. */
    boolean useOtp(String mobile, String otp) {
        if (otp != null && otp.equals(otps.get(mobile))) {
            otps.remove(mobile);
            return true;
        }
        return false;
    }

    String token() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }
}

// Stand-in for the app's server: a small local replacement of app_api.php and weather.php.
// Requests are handled one at a time (HttpServer's default executor), so state needs no locks.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;

public final class Server {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final Path DATA = Path.of(System.getProperty("stub.data", "data"));
    static final SecureRandom RANDOM = new SecureRandom();
    static final String JSON = "application/json; charset=utf-8";

    /** One request: query and form parameters together, the body, the caller's base url. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        String action = "";
        String base = "";
        String token = "";
        String contentType = "";
        byte[] body;

        String get(String key) {
            return p.getOrDefault(key, "").trim();
        }
    }

    /** Answers with this status and {"ok":false,"message":…}. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Server::handle);
        server.start();
        System.out.println("stub server ready: http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        try {
            r.body = ex.getRequestBody().readAllBytes();
            r.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            r.base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            if (auth.startsWith("Bearer ")) r.token = auth.substring(7).trim();
            parseInto(r.p, ex.getRequestURI().getRawQuery());
            if (r.contentType.startsWith("application/x-www-form-urlencoded")) {
                parseInto(r.p, new String(r.body, StandardCharsets.UTF_8));
            }
            r.action = r.get("action");
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/weather.php")) {
                send(ex, 200, JSON, json(weather(r)));
            } else if (path.endsWith("/app_api.php")) {
                send(ex, 200, JSON, json(dispatch(r)));
            } else if (path.equals("/download/app-release.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(DATA.resolve("app-release.apk")));
            } else if (path.startsWith("/avatar/")) {
                Members.User u = Members.byId(parseInt(path.substring(8), 0));
                if (u == null || u.avatar == null) throw new Fail(404, "头像不存在");
                send(ex, 200, u.avatarType, u.avatar);
            } else {
                throw new Fail(404, "没有这个地址：" + path);
            }
        } catch (RuntimeException e) {
            Fail f = e instanceof Fail fail ? fail : new Fail(500, "服务器内部错误");
            if (f.code == 500) e.printStackTrace();
            send(ex, f.code, JSON, json(map("ok", false, "action", r.action, "message", f.getMessage())));
        }
    }

    static Object dispatch(Req r) {
        switch (r.action) {
            case "home": return Almanac.home(r);
            case "calendar": return Almanac.calendar(r);
            case "convert": return Almanac.convert(r);
            case "zeday": return Zeday.search(r);
            case "about": {
                Map<String, Object> out = withOk(r, readMap("about.json"));
                out.put("release", release(r));
                return out;
            }
            case "submission_options": return withOk(r, readMap("submission_options.json"));
            case "update": {
                int client = parseInt(r.get("version_code"), 0);
                Map<String, Object> release = release(r);
                boolean newer = ((Number) release.get("version_code")).intValue() > client;
                boolean force = Boolean.TRUE.equals(release.get("force_update"))
                    || client < ((Number) release.get("min_supported_code")).intValue();
                return map("ok", true, "action", r.action, "release", release, "client_version_code", client,
                    "has_update", newer, "force_update", newer && force);
            }
            case "app_launch":
                System.out.println("[app_launch] " + r.p);
                return map("ok", true, "action", r.action);
            case "auth_qq_start": return Outside.qqStart(r);
            case "auth_qq_exchange": return Outside.qqExchange(r);
            case "sponsor_create": return Outside.sponsorCreate(r);
            case "sponsor_status": return Outside.sponsorStatus(r);
            default: return Members.handle(r);
        }
    }

    /** Any valid date gets one of the data file's readings, picked by the date and stamped with it. */
    @SuppressWarnings("unchecked")
    static Object weather(Req r) {
        LocalDate date;
        try {
            date = LocalDate.parse(r.get("date"));
        } catch (DateTimeParseException e) {
            return map("ok", false);
        }
        List<Object> readings = (List<Object>) readMap("weather.json").get("readings");
        Map<String, Object> out = map("ok", true);
        out.putAll((Map<String, Object>) readings.get(Math.floorMod(date.toEpochDay(), readings.size())));
        out.put("updatedAt", date + " 08:00");
        return out;
    }

    static Map<String, Object> release(Req r) {
        Map<String, Object> release = readMap("release.json");
        release.put("apk_url", r.base + "download/app-release.apk");
        return release;
    }

    static Map<String, Object> withOk(Req r, Map<String, Object> data) {
        Map<String, Object> out = map("ok", true, "action", r.action);
        out.putAll(data);
        return out;
    }

    /** Reads a data file, leaving out its "_comment" key (JSON has no comments). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readMap(String file) {
        try {
            Map<String, Object> data = GSON.fromJson(Files.readString(DATA.resolve(file)), LinkedHashMap.class);
            data.remove("_comment");
            return data;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read data file " + file, e);
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static Fail bad(String message) {
        return new Fail(400, message);
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String now() {
        return LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static void parseInto(Map<String, String> into, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static byte[] json(Object body) {
        return GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

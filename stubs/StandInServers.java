// Stand-in servers for local runs, not the real services: one JDK-only program playing the LMS sign-in service
// (POST /oauth2/access_token, GET /api/user/v1/me), the library server (/api/mobile/v1/session, /library,
// /assets/<file>) and the instances catalog (GET /api/mobile/v1/instances), all worked out from the files in stubs/data.
// Start from the repo root: java stubs/StandInServers.java [port, default 8765] [LMS token lifetime in s, default 600]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServers {
    record Grant(String user, long until) {}

    static final String API = "/api/mobile/v1/", ASSETS = API + "assets/";
    static final Map<String, Grant> lms = new ConcurrentHashMap<>(), refresh = new ConcurrentHashMap<>(),
            library = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static Path data;
    static long ttl;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ttl = args.length > 1 ? Long.parseLong(args[1]) : 600;
        data = Path.of("stubs", "data");
        if (!Files.isDirectory(data)) {
            data = Path.of(System.getProperty("jdk.launcher.sourcefile", "x")).toAbsolutePath().resolveSibling("data");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInServers::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in servers on http://localhost:" + port + " from " + data.toAbsolutePath());
    }

    static void handle(HttpExchange x) throws IOException {
        int code;
        try {
            code = route(x, x.getRequestMethod(), x.getRequestURI().getPath());
        } catch (Exception e) {
            e.printStackTrace();
            code = send(x, 500, error("server_error"));
        }
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " -> " + code);
        x.close();
    }

    static int route(HttpExchange x, String method, String path) throws Exception {
        boolean get = method.equals("GET");
        if (path.equals("/oauth2/access_token") && method.equals("POST")) return token(x);
        if (path.equals("/api/user/v1/me") && get) {
            Grant g = grant(lms, x, null);
            return g == null ? send(x, 401, error("invalid_token")) : send(x, 200, user(g.user));
        }
        if (path.equals(API + "instances") && get) return file(x, data.resolve("instances.json"));
        if (path.equals(API + "session") && method.equals("POST")) {
            Grant g = grant(lms, x, null);
            if (g == null) return send(x, 401, error("invalid_token"));
            String token = newToken();
            long until = Instant.now().getEpochSecond() + 3600;
            library.put(token, new Grant(g.user, until));
            String expires = OffsetDateTime.ofInstant(Instant.ofEpochSecond(until), ZoneOffset.UTC).toString();
            return send(x, 201, "{\"access_token\":" + quote(token) + ",\"expires_at\":" + quote(expires)
                    + ",\"user\":" + user(g.user) + "}");
        }
        if (path.equals(API + "session") && method.equals("DELETE")) {
            if (grant(library, x, "Bearer") == null) return send(x, 401, error("invalid_token"));
            library.remove(credential(x));
            return send(x, 204, null);
        }
        if (!get || !path.equals(API + "library") && !path.startsWith(ASSETS)) return send(x, 404, error("not_found"));
        if (grant(library, x, "Bearer") == null) return send(x, 401, error("invalid_token"));
        if (path.startsWith(ASSETS)) {
            Path dir = data.resolve("assets").toAbsolutePath().normalize();
            Path asset = dir.resolve(path.substring(ASSETS.length())).normalize();
            if (!asset.startsWith(dir) || !Files.isRegularFile(asset)) return send(x, 404, error("not_found"));
            return file(x, asset);
        }
        byte[] body = Files.readAllBytes(data.resolve("library.json"));
        String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)) + "\"";
        x.getResponseHeaders().set("ETag", etag);
        String seen = x.getRequestHeaders().getFirst("If-None-Match");
        if (seen != null && seen.contains(etag)) return send(x, 304, null);
        return send(x, 200, body, "application/json; charset=utf-8");
    }

    /** OAuth2 token endpoint: password and refresh_token grants; a refresh token works once. */
    static int token(HttpExchange x) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) form.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        // Any non-blank client_id passes here. A real OAuth2 token endpoint also rejects a client
        // it does not know, with invalid_client.
        if (form.getOrDefault("client_id", "").isBlank()) return send(x, 400, error("invalid_client"));
        String user = null;
        switch (form.getOrDefault("grant_type", "")) {
            case "password" -> {
                String[] entry = users().getProperty(form.getOrDefault("username", ""), "").split(",", 2);
                if (entry.length == 2 && entry[0].equals(form.get("password"))) user = form.get("username");
            }
            case "refresh_token" -> {
                Grant g = refresh.remove(form.getOrDefault("refresh_token", ""));
                if (g != null) user = g.user;
            }
            default -> {
                return send(x, 400, error("unsupported_grant_type"));
            }
        }
        if (user == null) return send(x, 400, error("invalid_grant"));
        String access = newToken(), renewal = newToken();
        lms.put(access, new Grant(user, Instant.now().getEpochSecond() + ttl));
        refresh.put(renewal, new Grant(user, Long.MAX_VALUE));
        // The tokens are random hex strings, not JWTs, even though token_type says JWT. A real JWT
        // has three dot-separated base64url parts that a client could decode.
        return send(x, 200, "{\"access_token\":" + quote(access) + ",\"refresh_token\":" + quote(renewal)
                + ",\"token_type\":\"JWT\",\"expires_in\":" + ttl + "}");
    }

    /** The live grant for the "<type> <token>" Authorization header (type checked when given), else null. */
    static Grant grant(Map<String, Grant> grants, HttpExchange x, String type) {
        String header = x.getRequestHeaders().getFirst("Authorization");
        if (header == null || type != null && !header.regionMatches(true, 0, type + " ", 0, type.length() + 1)) return null;
        Grant g = grants.getOrDefault(credential(x), new Grant("", 0));
        return g.until > Instant.now().getEpochSecond() ? g : null;
    }

    static String credential(HttpExchange x) {
        String[] auth = x.getRequestHeaders().getFirst("Authorization").trim().split(" +", 2);
        return auth.length == 2 ? auth[1] : "";
    }

    static Properties users() throws IOException {
        Properties users = new Properties();
        try (Reader in = Files.newBufferedReader(data.resolve("users.properties"), UTF_8)) {
            users.load(in);
        }
        return users;
    }

    static String user(String username) throws IOException {
        String[] entry = users().getProperty(username, ",").split(",", 2);
        return "{\"username\":" + quote(username) + ",\"name\":" + quote(entry.length > 1 ? entry[1] : username) + "}";
    }

    static int file(HttpExchange x, Path file) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        return send(x, 200, Files.readAllBytes(file), type == null ? "application/octet-stream" : type);
    }

    static int send(HttpExchange x, int code, String json) throws IOException {
        return send(x, code, json == null ? null : json.getBytes(UTF_8), "application/json; charset=utf-8");
    }

    static int send(HttpExchange x, int code, byte[] body, String type) throws IOException {
        boolean empty = body == null || body.length == 0;
        if (!empty) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
        return code;
    }

    static String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    static String error(String code) {
        return "{\"error\":" + quote(code) + "}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String decode(String s) {
        return URLDecoder.decode(s, UTF_8);
    }
}

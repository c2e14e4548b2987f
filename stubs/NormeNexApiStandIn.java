// Stand-in for the NormeNex API server, used for local runs and tests (not the real service).
// Serves device register/enroll, report upload, Safe-Browsing-style hash lookup and short-link
// resolution over HTTPS on 127.0.0.1:443, plus the short-link services themselves (by Host header).
// State is in memory; data files next to it: threats.tsv, short-links.tsv.
// Usage: java [jvm props] -cp json.jar NormeNexApiStandIn.java <keystore.p12> <password> [enrollCode...]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NormeNexApiStandIn {
    static final Set<String> SHORTENERS =
            Set.of("bit.ly", "tinyurl.com", "t.co", "goo.gl", "is.gd", "ow.ly", "me2.do", "han.gl");
    static final Set<String> THREAT_TYPES =
            Set.of("SOCIAL_ENGINEERING", "MALWARE", "UNWANTED_SOFTWARE", "POTENTIALLY_HARMFUL_APPLICATION");
    static final Set<String> PATHS = Set.of("/api/v1/devices/register", "/api/v1/devices/enroll",
            "/api/v1/reports", "/api/v1/safe-browsing/lookup", "/api/v1/resolve-url");
    static final int MAX_REDIRECTS = 5;
    static final long RESOLVE_BUDGET_MS = 8000;
    static final SecureRandom RANDOM = new SecureRandom();

    static final Map<String, String> keyByInstallation = new HashMap<>();      // installationId -> SPKI (base64)
    static final Map<String, String> deviceByInstallation = new HashMap<>();   // installationId -> deviceId
    static final Map<String, String> deviceByToken = new ConcurrentHashMap<>(); // issued uploadToken -> deviceId
    static final Set<String> unusedCodes = ConcurrentHashMap.newKeySet();
    static final List<JSONObject> reports = new ArrayList<>();
    static final Map<String, String> reportIdByClientId = new HashMap<>();
    static final Map<String, List<String>> threatTypesByFullHash = new LinkedHashMap<>(); // base64 SHA-256 -> types
    static final Map<String, String> shortLinks = new HashMap<>();            // host+path -> Location

    record Answer(int status, JSONObject body) {}

    /** An error answer: HTTP status plus {"reason": ...}. */
    static class Fail extends Exception {
        final int status;
        Fail(int status, String reason) { super(reason); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: NormeNexApiStandIn <keystore.p12> <password> [enrollCode...]");
            System.exit(2);
        }
        unusedCodes.addAll(Arrays.asList(args).subList(2, args.length));
        Path dir = Files.exists(Path.of("stubs", "threats.tsv")) ? Path.of("stubs") : Path.of(".");
        for (String[] row : readTsv(dir.resolve("threats.tsv"))) addThreat(row[0], row[1]);
        for (String[] row : readTsv(dir.resolve("short-links.tsv"))) shortLinks.put(row[0], row[1]);

        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) { keyStore.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool()); // resolve-url calls back into this server
        server.createContext("/", NormeNexApiStandIn::handle);
        server.start();
        System.out.println("listening");
    }

    static List<String[]> readTsv(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cols = line.split("\t", 2);
            if (cols.length != 2) throw new IllegalStateException(file + ": bad line: " + line);
            rows.add(new String[] {cols[0].trim(), cols[1].trim()});
        }
        return rows;
    }

    /** Canonicalises "host/path" (lowercase host, no trailing dots, path at least "/") and stores its SHA-256. */
    static void addThreat(String expression, String type) throws NoSuchAlgorithmException {
        if (!THREAT_TYPES.contains(type)) throw new IllegalStateException("unknown threat type: " + type);
        int slash = expression.indexOf('/');
        // Before hashing, the expression is changed only by lowercasing the host, removing
        // trailing dots from it, and adding "/" when there is no path. Safe Browsing
        // canonicalisation does more: it also percent-unescapes, removes any fragment, collapses
        // repeated dots in the host and resolves "." and ".." path segments. So an expression in
        // threats.tsv has to be written already in canonical form for its hash to match a
        // client's.
        String host = (slash < 0 ? expression : expression.substring(0, slash))
                .toLowerCase(Locale.ROOT).replaceAll("\\.+$", "");
        String canonical = host + (slash < 0 ? "/" : expression.substring(slash));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(UTF_8));
        threatTypesByFullHash.computeIfAbsent(Base64.getEncoder().encodeToString(hash), k -> new ArrayList<>()).add(type);
    }

    static void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        String host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        int status = 500;
        try {
            if (SHORTENERS.contains(host)) { // the short-link service itself
                String location = shortLinks.get(host + path);
                boolean getOrHead = method.equals("GET") || method.equals("HEAD");
                status = location == null ? 404 : getOrHead ? 301 : 405;
                if (status == 301) ex.getResponseHeaders().set("Location", location);
                ex.sendResponseHeaders(status, -1);
                return;
            }
            Answer answer;
            try {
                answer = route(ex, method, path);
            } catch (Fail f) {
                answer = new Answer(f.status, new JSONObject().put("reason", f.getMessage()));
            }
            status = answer.status();
            byte[] bytes = answer.body().toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        } finally {
            ex.close();
            System.out.println(method + " " + host + path + " -> " + status);
        }
    }

    static Answer route(HttpExchange ex, String method, String path) throws Fail, IOException {
        if (!PATHS.contains(path)) throw new Fail(404, "not_found");
        if (!method.equals("POST")) throw new Fail(405, "method_not_allowed");
        switch (path) {
            case "/api/v1/devices/register": return register(readJson(ex));
            case "/api/v1/devices/enroll": return enroll(readJson(ex));
            case "/api/v1/reports": return report(authorize(ex), readJson(ex));
            case "/api/v1/safe-browsing/lookup": authorize(ex); return lookup(readJson(ex));
            default: authorize(ex); return resolveUrl(readJson(ex));
        }
    }

    static JSONObject readJson(HttpExchange ex) throws Fail, IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new JSONObject(new String(in.readNBytes(1 << 20), UTF_8));
        } catch (JSONException e) {
            throw new Fail(400, "invalid_request");
        }
    }

    /** A non-blank string member, else 400 with the given reason. */
    static String required(JSONObject j, String key, String reason) throws Fail {
        Object v = j.opt(key);
        if (!(v instanceof String) || ((String) v).isBlank()) throw new Fail(400, reason);
        return (String) v;
    }

    static byte[] base64(String s) { return Base64.getDecoder().decode(s.replaceAll("\\s", "")); }

    static String authorize(HttpExchange ex) throws Fail {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String device = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)
                ? deviceByToken.get(header.substring(7).trim()) : null;
        if (device == null) throw new Fail(401, "unauthorized");
        return device;
    }

    static Answer issueToken(String deviceId) {
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        deviceByToken.put(token, deviceId);
        return new Answer(201, new JSONObject().put("deviceId", deviceId).put("uploadToken", token));
    }

    // Signed message: installationId + "\n" + signedAt + "\n" + appVersion (UTF-8), SHA256withECDSA, P-256.
    static Answer register(JSONObject j) throws Fail {
        String installationId = required(j, "installationId", "invalid_request");
        String appVersion = required(j, "appVersion", "invalid_request");
        String publicKey = required(j, "publicKey", "invalid_request");
        String signature = required(j, "signature", "invalid_request");
        if (!(j.opt("signedAt") instanceof Number)) throw new Fail(400, "invalid_request");
        long signedAt = ((Number) j.opt("signedAt")).longValue();
        String spki;
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(base64(publicKey)));
            if (((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256)
                throw new Fail(400, "invalid_signature");
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update((installationId + "\n" + signedAt + "\n" + appVersion).getBytes(UTF_8));
            if (!verifier.verify(base64(signature))) throw new Fail(400, "invalid_signature");
            spki = Base64.getEncoder().encodeToString(key.getEncoded());
        } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            throw new Fail(400, "invalid_signature");
        }
        synchronized (keyByInstallation) {
            String known = keyByInstallation.putIfAbsent(installationId, spki);
            if (known != null && !known.equals(spki)) throw new Fail(409, "installation_key_mismatch");
            return issueToken(deviceByInstallation.computeIfAbsent(installationId, k -> "dev-" + UUID.randomUUID()));
        }
    }

    static Answer enroll(JSONObject j) throws Fail {
        String code = required(j, "code", "invalid_request");
        if (j.has("appVersion") && !(j.opt("appVersion") instanceof String)) throw new Fail(400, "invalid_request");
        if (!unusedCodes.remove(code)) throw new Fail(401, "invalid_code");
        return issueToken("dev-" + UUID.randomUUID());
    }

    static Answer report(String deviceId, JSONObject j) throws Fail {
        String clientReportId = required(j, "clientReportId", "invalid_request");
        required(j, "domain", "invalid_request");
        required(j, "reportType", "invalid_request");
        synchronized (reports) {
            String reportId = reportIdByClientId.get(clientReportId);
            if (reportId == null) {
                reportId = "rpt-" + UUID.randomUUID();
                reportIdByClientId.put(clientReportId, reportId);
                reports.add(new JSONObject(j.toString()).put("reportId", reportId).put("deviceId", deviceId)
                        .put("receivedAt", System.currentTimeMillis()));
            }
            return new Answer(201, new JSONObject().put("reportId", reportId));
        }
    }

    static Answer lookup(JSONObject j) throws Fail {
        JSONArray sent = j.optJSONArray("hashPrefixes");
        if (sent == null) throw new Fail(400, "invalid_request");
        List<byte[]> prefixes = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            byte[] prefix;
            try { prefix = base64(sent.getString(i)); } catch (JSONException | IllegalArgumentException e) { prefix = null; }
            if (prefix == null || prefix.length < 4 || prefix.length > 32) throw new Fail(400, "invalid_request");
            prefixes.add(prefix);
        }
        JSONArray fullHashes = new JSONArray();
        threatTypesByFullHash.forEach((fullHash, types) -> {
            byte[] full = base64(fullHash);
            if (prefixes.stream().noneMatch(p -> Arrays.equals(full, 0, p.length, p, 0, p.length))) return;
            JSONArray details = new JSONArray();
            for (String type : types) details.put(new JSONObject().put("threatType", type).put("attributes", new JSONArray()));
            fullHashes.put(new JSONObject().put("fullHash", fullHash).put("fullHashDetails", details));
        });
        return new Answer(200, new JSONObject().put("status", "AVAILABLE").put("fullHashes", fullHashes));
    }

    static boolean isHttp(URI uri) {
        return uri.getScheme() != null && Set.of("http", "https").contains(uri.getScheme().toLowerCase(Locale.ROOT));
    }

    /** Loopback/private/link-local/unique-local/any IP literals and local-only names. */
    static boolean isBlocked(String host) {
        String h = host.toLowerCase(Locale.ROOT).replaceAll("^\\[|]$", "").replaceAll("\\.+$", "");
        if (h.equals("localhost") || h.endsWith(".localhost") || h.endsWith(".local") || h.endsWith(".internal"))
            return true;
        if (!h.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !h.contains(":")) return false; // a name, not an IP literal
        try {
            InetAddress a = InetAddress.getByName(h); // literal: no DNS lookup
            return a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress()
                    || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc);
        } catch (UnknownHostException e) {
            return true; // malformed literal: refuse
        }
    }

    static Answer resolveUrl(JSONObject j) throws Fail {
        String url = required(j, "url", "invalid_url");
        URI current;
        try { current = new URI(url.trim()); } catch (URISyntaxException e) { throw new Fail(400, "unsupported_shortener"); }
        if (!isHttp(current) || current.getHost() == null
                || !SHORTENERS.contains(current.getHost().toLowerCase(Locale.ROOT)))
            throw new Fail(400, "unsupported_shortener");

        long deadline = System.currentTimeMillis() + RESOLVE_BUDGET_MS;
        Set<String> seen = new HashSet<>(List.of(current.normalize().toString()));
        for (int redirects = 1; ; redirects++) {
            String location = fetchLocation(current, deadline);
            URI next;
            try { next = current.resolve(new URI(location.trim())); } catch (URISyntaxException | IllegalArgumentException e) {
                throw new Fail(422, "invalid_url");
            }
            if (!isHttp(next)) throw new Fail(422, "unsupported_shortener");
            if (next.getHost() == null) throw new Fail(422, "invalid_url");
            String host = next.getHost().toLowerCase(Locale.ROOT);
            boolean shortener = SHORTENERS.contains(host);
            if (!shortener && isBlocked(host)) throw new Fail(422, "blocked_destination");
            if (!seen.add(next.normalize().toString())) throw new Fail(422, "redirect_loop");
            if (redirects > MAX_REDIRECTS) throw new Fail(422, "too_many_redirects");
            if (!shortener) { // final destination: reported, never connected to
                return new Answer(200, new JSONObject().put("status", "RESOLVED").put("finalUrl", next.toString())
                        .put("finalDomain", host).put("redirectCount", redirects));
            }
            current = next;
        }
    }

    /** One real HEAD request to a short-link URL, without following redirects; returns its Location. */
    static String fetchLocation(URI uri, long deadline) throws Fail {
        int remaining = (int) (deadline - System.currentTimeMillis());
        if (remaining <= 0) throw new Fail(422, "timeout");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(remaining);
            c.setReadTimeout(remaining);
            int status = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (status < 300 || status > 399 || location == null || location.isBlank())
                throw new Fail(422, "no_http_redirect");
            if (System.currentTimeMillis() > deadline) throw new Fail(422, "timeout");
            return location;
        } catch (UnknownHostException e) {
            throw new Fail(422, "dns_failure");
        } catch (SocketTimeoutException e) {
            throw new Fail(422, "timeout");
        } catch (IOException | IllegalArgumentException e) {
            throw new Fail(422, "network_error");
        } finally {
            if (c != null) c.disconnect();
        }
    }
}

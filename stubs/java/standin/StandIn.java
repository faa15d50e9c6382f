package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * STAND-IN, not a real server: one small web server on 127.0.0.1 that answers for every host
 * the app names (stubs/hosts maps them here): the TV API (tv-api.example, see {@link Listings}),
 * the update host (tvapp.example), the phone-remote portal (tvportal.example, see
 * {@link Portal}), the media, artwork and XMLTV hosts, and a plain-http host for your own
 * sources (mysource.example). HTTPS on port 443 with a certificate made at start by keytool,
 * which this JVM is then told to trust; plain HTTP on port 80. Its answers are computed from the
 * data files in stubs/data.
 */
public final class StandIn {
    static final String[] HOSTS = {"tv-api.example", "tvapp.example", "tvportal.example",
            "media.example", "img.example", "xmltv.example", "mysource.example"};
    private static StandIn running;

    final Path data;
    final Listings listings;
    final Portal portal = new Portal();
    /** Path prefix to forced HTTP status and how many more times, for the app's error paths. */
    private final Map<String, int[]> failures = new ConcurrentHashMap<>();
    private final JSONObject update;
    private final int offered;
    private final byte[] apk;

    private StandIn(Path data) throws Exception {
        this.data = data;
        listings = new Listings(new JSONObject(read(data.resolve("channels.json"))),
                new JSONObject(read(data.resolve("movies.json"))));
        update = new JSONObject(read(data.resolve("update.json")));
        offered = update.getInt("version_code");
        apk = Files.readAllBytes(data.resolve(update.getString("file")));
    }

    /** Starts the one stand-in of this JVM (again returns it) and makes the JVM trust it. */
    public static synchronized StandIn start() throws Exception {
        if (running != null) return running;
        Path data = Paths.get(System.getProperty("standin.data", "stubs/data")).toAbsolutePath();
        StandIn s = new StandIn(data);
        SSLContext tls = s.tls();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", s::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        running = s;
        return s;
    }

    /** Standalone: java standin.StandIn (with -Djdk.net.hosts.file=stubs/hosts for clients). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in answering on 127.0.0.1:443 and :80 for " + String.join(", ", HOSTS));
        Thread.currentThread().join();
    }

    /** Answers every request under the path prefix with this status until reset. */
    public void fail(String pathPrefix, int status) { fail(pathPrefix, status, Integer.MAX_VALUE); }

    /** Answers the next requests under the path prefix with this status. */
    public void fail(String pathPrefix, int status, int times) { failures.put(pathPrefix, new int[]{status, times}); }

    /** Back to what the data files say. */
    public void reset() throws org.json.JSONException {
        failures.clear();
        update.put("version_code", offered);
    }

    public Portal portal() { return portal; }

    /** Offers this version instead of the one in update.json (the file stays the same). */
    public void offerVersion(int versionCode) throws org.json.JSONException { update.put("version_code", versionCode); }

    /** A certificate for all the host names, made by keytool; this JVM trusts it from now on. */
    private SSLContext tls() throws Exception {
        File store = File.createTempFile("standin-tls", ".p12");
        store.delete();
        store.deleteOnExit();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin", "-ext", san.toString(),
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin",
                "-keypass", "standin").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        char[] pass = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        Certificate cert = keys.getCertificate("standin");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return server;
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Routing goes by the Host header, so clients reach this server only when their
            // resolver maps the names here, as stubs/hosts does; a missing header becomes the
            // string null and gets 404.
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "")
                    .toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // Forced failures match on the path alone, before the host is looked at, so a prefix
            // fails on every host; an entry whose count is spent stays in the map but no longer
            // fires until reset clears it.
            for (Map.Entry<String, int[]> f : failures.entrySet())
                if (path.startsWith(f.getKey()) && f.getValue()[1]-- > 0) {
                    send(ex, f.getValue()[0], "text/plain", new byte[0]);
                    return;
                }
            switch (host) {
                case "tv-api.example": api(ex, path, q); break;
                case "tvapp.example": updates(ex, path); break;
                case "tvportal.example": portal.handle(ex, path, q); break;
                case "media.example": case "mysource.example": media(ex, path); break;
                case "img.example": images(ex, path); break;
                case "xmltv.example":
                    if (path.startsWith("/guide")) send(ex, 200, "application/xml",
                            listings.xmltv(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
                    else send(ex, 404, "text/plain", new byte[0]);
                    break;
                default: send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        long now = System.currentTimeMillis();
        Object body;
        if (path.equals("/v1/public/timeline")) body = listings.timeline(q, false, now);
        else if (path.equals("/v1/public/local-timeline")) body = listings.timeline(q, true, now);
        else if (path.equals("/v1/public/local-context")) body = listings.localContext(q);
        else if (path.equals("/v1/public/movies")) body = listings.movies(q);
        else if (path.equals("/v1/public/directory-schedules")) body = listings.directory(q, now);
        else if (path.matches("/v1/public/channels/\\d+/patch")) body = listings.patch(Integer.parseInt(path.split("/")[4]));
        else if (path.startsWith("/v1/account/")) {
            // The account API wants the session; the unlock probe only reads the status.
            send(ex, Portal.signedIn(ex) ? 200 : 401, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        } else body = null;
        if (body == null) { send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8)); return; }
        json(ex, 200, body.toString());
    }

    /** The update manifest, its size and SHA-256 taken from the file served beside it. */
    private void updates(HttpExchange ex, String path) throws Exception {
        if (path.equals("/androidtv/update.json")) {
            JSONObject m = new JSONObject(update.toString());
            m.remove("file");
            m.put("size", apk.length);
            StringBuilder hex = new StringBuilder();
            // Size and hash are computed from the served bytes on each request, so they always
            // match the download, even after offerVersion changes the version code.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
            m.put("sha256", hex.toString());
            json(ex, 200, m.toString());
        } else if (path.equals(update.getString("url"))) {
            send(ex, 200, "application/vnd.android.package-archive", apk);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void media(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/busy/")) { send(ex, 503, "text/plain", new byte[0]); return; }
        if (path.matches("/live/[^/]+/index\\.m3u8")) {
            send(ex, 200, "application/vnd.apple.mpegurl",
                    Live.playlist(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.matches("/live/[^/]+/seg\\d+\\.ts")) {
            long k = Long.parseLong(path.replaceAll(".*/seg(\\d+)\\.ts", "$1"));
            file(ex, data.resolve("media/seg" + (k % Live.SEGMENTS) + ".ts"), "video/mp2t");
            return;
        }
        // The path is resolved under the data folder as given; file() refuses any path containing
        // .. and anything that is not a regular file, with 404.
        if (path.startsWith("/media/")) { file(ex, data.resolve(path.substring(1)), type(path)); return; }
        // Your own source's playlist.
        if (path.equals("/list.m3u")) { file(ex, data.resolve("list.m3u"), "audio/x-mpegurl"); return; }
        send(ex, 404, "text/plain", new byte[0]);
    }

    private void images(HttpExchange ex, String path) throws IOException {
        // Bigger than the app's download cap, to try the cap.
        if (path.equals("/huge.png")) { send(ex, 200, "image/png", new byte[4 * 1024 * 1024]); return; }
        file(ex, data.resolve("img" + path), "image/png");
    }

    private static String type(String path) {
        if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".ts")) return "video/mp2t";
        if (path.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    /** A file, with byte ranges for seeking players. */
    private static void file(HttpExchange ex, Path file, String type) throws IOException {
        if (!Files.isRegularFile(file) || file.toString().contains("..")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] all = Files.readAllBytes(file);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            int from = (int) Math.min(all.length, Long.parseLong(r[0]));
            int to = r[1].isEmpty() ? all.length - 1 : (int) Math.min(all.length - 1, Long.parseLong(r[1]));
            if (from >= all.length) { send(ex, 416, type, new byte[0]); return; }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(all, from, part, 0, part.length);
            send(ex, 206, type, part);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, 200, type, all);
    }

    static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }
}

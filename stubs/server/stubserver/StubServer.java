/*
 * Stand-in for the servers the launcher talks to, which cannot be had here: the launcher API under
 * https://HOST/samp/api/ (config, OAuth start/finish, session, manifest), the game data it lists and
 * the game server's UDP info query. It is not the real service: the OAuth "provider" signs in the
 * identity set in `identity` without asking anyone. Plain JDK, state kept in memory. TLS uses the
 * self-signed certificate for 127.0.0.1 in stubs/server/stub.p12 (password stubpass), a test key only.
 *
 * Run: java stubs/server/stubserver/StubServer.java [key=value ...]
 * Keys: host (127.0.0.1), https (443), udp (7777), data (stubs/server/data), versionCode (82),
 * versionName (1.0.81), dataVersion (1), identity (tester), credits (100), maxPlayers (50),
 * hostName (Test server), rate (bytes/s of data downloads, 0 = unlimited), google (false).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {
    /** Settings; may be changed while the server runs. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();

    static final class Ticket { String challenge, provider, identity; }
    static final class Account { String name, discord; int credits; }
    static final class Online { String platform, address; long since; }

    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final Map<String, Account> accountsByIdentity = new ConcurrentHashMap<>();
    private final Map<String, Account> accountsByToken = new ConcurrentHashMap<>();
    private final Map<String, Online> online = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer https;
    private DatagramSocket udp;
    private byte[] zip;

    public StubServer(String... args) {
        String[][] defaults = {{"host", "127.0.0.1"}, {"https", "443"}, {"udp", "7777"},
            {"data", "stubs/server/data"}, {"versionCode", "82"}, {"versionName", "1.0.81"},
            {"dataVersion", "1"}, {"identity", "tester"}, {"credits", "100"}, {"maxPlayers", "50"},
            {"hostName", "Test server"}, {"rate", "0"}, {"google", "false"}};
        for (String[] d : defaults) settings.put(d[0], d[1]);
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) settings.put(a.substring(0, eq), a.substring(eq + 1));
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args);
        server.start();
        System.out.println("Stub servers on " + server.settings.get("host") + ": HTTPS " + server.settings.get("https")
            + ", UDP " + server.settings.get("udp"));
    }

    public void start() throws Exception {
        zip = buildZip(Paths.get(settings.get("data")));
        InetAddress host = InetAddress.getByName(settings.get("host"));
        https = HttpsServer.create(new InetSocketAddress(host, Integer.parseInt(settings.get("https"))), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/samp/", this::handle);
        https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        https.start();
        udp = new DatagramSocket(new InetSocketAddress(host, Integer.parseInt(settings.get("udp"))));
        Thread t = new Thread(this::serveUdp, "StubUdp");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        if (https != null) https.stop(0);
        if (udp != null) udp.close();
    }

    /** TLS with the certificate in stubs/server/stub.p12: serves it and, as a client, trusts it. */
    public static SSLContext tls() throws Exception {
        char[] pass = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/stub.p12")) {
            keys.load(in, pass);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("stub", keys.getCertificate("stub"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    /** The data archive: every file under the data folder, paths relative to it. */
    private static byte[] buildZip(Path root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(root)) {
            for (Path p : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                out.putNextEntry(new ZipEntry(root.relativize(p).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(p));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (path) {
                case "/samp/api/config.php":
                    json(ex, 200, "{\"oauth\":{\"discord\":true,\"google\":" + Boolean.parseBoolean(settings.get("google")) + "}}");
                    break;
                case "/samp/api/oauth_start.php": oauthStart(ex); break;
                case "/samp/api/oauth_finish.php": oauthFinish(ex, body); break;
                case "/samp/api/session.php": session(ex, body); break;
                case "/samp/api/manifest.php": json(ex, 200, manifest(ex)); break;
                case "/samp/data/gamedata.zip": data(ex); break;
                default: json(ex, 404, error("not_found", "Không có " + path));
            }
        } catch (RuntimeException e) {
            json(ex, 400, error("bad_request", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void oauthStart(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String provider = q.getOrDefault("p", "");
        String challenge = q.getOrDefault("c", "");
        String back = "valvidex://oauth?";
        boolean known = "discord".equals(provider) || ("google".equals(provider) && Boolean.parseBoolean(settings.get("google")));
        if (!known || !challenge.matches("[0-9a-f]{64}")) {
            back += "e=denied";
        } else {
            Ticket t = new Ticket();
            t.challenge = challenge;
            t.provider = provider;
            t.identity = settings.get("identity");
            String id = hex(randomBytes());
            tickets.put(id, t);
            back += "t=" + id;
        }
        ex.getResponseHeaders().set("Location", back);
        ex.sendResponseHeaders(302, -1);
    }

    private void oauthFinish(HttpExchange ex, String body) throws IOException {
        String challenge = sha256(str(body, "verifier").getBytes(StandardCharsets.US_ASCII));
        String ticketId = null;
        Matcher m = Pattern.compile("[0-9a-f]{64}").matcher(array(body, "tickets"));
        while (m.find()) {
            Ticket t = tickets.get(m.group());
            if (t != null && t.challenge.equals(challenge)) ticketId = m.group();
        }
        if (ticketId == null) {
            json(ex, 403, error("invalid_ticket", "Lượt đăng nhập không hợp lệ hoặc đã hết hạn."));
            return;
        }
        Ticket t = tickets.get(ticketId);
        String who = "{\"discord\":\"" + ("discord".equals(t.provider) ? esc(t.identity) : "") + "\"}";
        Account account = accountsByIdentity.get(t.provider + ":" + t.identity);
        if (account == null) {
            String name = str(body, "name");
            String refusal = !body.contains("\"name\"") ? error("need_register", "Tài khoản mới: hãy chọn tên nhân vật.")
                : !name.matches("[A-Za-z0-9]+(_[A-Za-z0-9]+)+") || name.length() < 4 || name.length() > 24
                    ? error("invalid_name", "Tên phải dạng Ho_Ten, 4 đến 24 ký tự.")
                : nameTaken(name) ? error("name_taken", "Tên " + name + " đã có người dùng.")
                : !body.matches("(?s).*\"agree\"\\s*:\\s*true.*") ? error("need_agree", "Hãy đồng ý điều khoản để đăng ký.")
                : null;
            if (refusal != null) {
                json(ex, 200, refusal.replaceFirst("}$", ",\"who\":" + who + "}"));
                return;
            }
            account = new Account();
            account.name = name;
            account.discord = "discord".equals(t.provider) ? t.identity : "";
            account.credits = Integer.parseInt(settings.get("credits"));
            accountsByIdentity.put(t.provider + ":" + t.identity, account);
        }
        tickets.remove(ticketId);
        String token = hex(randomBytes());
        accountsByToken.put(token, account);
        json(ex, 200, "{\"ok\":true,\"token\":\"" + token + "\",\"name\":\"" + esc(account.name) + "\",\"credits\":"
            + account.credits + ",\"who\":" + who + "}");
    }

    private boolean nameTaken(String name) {
        return accountsByIdentity.values().stream().anyMatch(a -> a.name.equalsIgnoreCase(name));
    }

    private void session(HttpExchange ex, String body) throws IOException {
        String remember = str(body, "remember");
        Account account = accountsByToken.get(remember);
        if (remember.isEmpty()) {
            json(ex, 401, error("login_required", "Hãy đăng nhập trước khi vào game."));
        } else if (account == null || !account.name.equalsIgnoreCase(str(body, "name"))) {
            json(ex, 401, error("remember_invalid", "Phiên đăng nhập không còn hiệu lực."));
        } else if (compareVersions(str(body, "launcher_version"), settings.get("versionName")) < 0) {
            json(ex, 426, error("launcher_outdated", "Launcher đã cũ, hãy cập nhật bản " + settings.get("versionName") + "."));
        } else {
            String address = ex.getRemoteAddress().getAddress().getHostAddress();
            Online other = online.get(account.name);
            if (other != null && body.matches("(?s).*\"ask_online\"\\s*:\\s*true.*")) {
                long minutes = (System.currentTimeMillis() - other.since) / 60000;
                json(ex, 409, "{\"ok\":false,\"error\":\"already_online\",\"message\":\"Tài khoản đang ở trong game.\",\"account\":true,"
                    + "\"device\":\"" + esc(other.platform) + "\",\"same_network\":" + other.address.equals(address)
                    + ",\"minutes\":" + minutes + "}");
                return;
            }
            Online now = new Online();
            now.platform = str(body, "platform");
            now.address = address;
            now.since = System.currentTimeMillis();
            online.put(account.name, now);
            json(ex, 200, "{\"ok\":true,\"account\":true,\"name\":\"" + esc(account.name) + "\",\"remember\":null}");
        }
    }

    private String manifest(HttpExchange ex) {
        String base = "https://" + ex.getRequestHeaders().getFirst("Host");
        byte[] settingsIni = entry("SAMP/settings.ini");
        return "{\"schema\":2,\"launcher\":{\"versionCode\":" + Integer.parseInt(settings.get("versionCode"))
            + ",\"versionName\":\"" + esc(settings.get("versionName")) + "\",\"apkUrl\":\"" + base + "/samp/data/launcher.apk\"},"
            + "\"data\":{\"version\":" + Integer.parseInt(settings.get("dataVersion")) + ",\"baseUrl\":\"" + base + "/samp/data/\","
            + "\"extractedSize\":" + extractedSize() + ",\"files\":[{\"name\":\"gamedata.zip\",\"sha256\":\"" + sha256(zip)
            + "\",\"size\":" + zip.length + "}],\"requiredFiles\":[{\"path\":\"SAMP/settings.ini\",\"size\":"
            + (settingsIni == null ? 0 : settingsIni.length) + "}]}}";
    }

    private long extractedSize() {
        try (Stream<Path> walk = Files.walk(Paths.get(settings.get("data")))) {
            return walk.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        } catch (IOException e) {
            return 0;
        }
    }

    private byte[] entry(String name) {
        try {
            return Files.readAllBytes(Paths.get(settings.get("data"), name));
        } catch (IOException e) {
            return null;
        }
    }

    /** Serves the archive, from the offset a "Range: bytes=N-" header asks for, at `rate` bytes/s. */
    private void data(HttpExchange ex) throws IOException {
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from > zip.length) {
            ex.sendResponseHeaders(416, -1);
            return;
        }
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
        ex.sendResponseHeaders(from > 0 ? 206 : 200, zip.length - from);
        int rate = Integer.parseInt(settings.get("rate"));
        int chunk = rate > 0 ? Math.max(1, rate / 10) : zip.length;
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = from; at < zip.length; at += chunk) {
                out.write(zip, at, Math.min(chunk, zip.length - at));
                out.flush();
                if (rate > 0) Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** SA-MP info query: "SAMP", 4 address bytes, port (LE), 'i' -> header, password, players, max, name. */
    private void serveUdp() {
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                if (in.getLength() < 11 || !new String(buf, 0, 4, StandardCharsets.US_ASCII).equals("SAMP") || buf[10] != 'i') continue;
                byte[] name = settings.get("hostName").getBytes(StandardCharsets.ISO_8859_1);
                int players = online.size();
                int max = Integer.parseInt(settings.get("maxPlayers"));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(buf, 0, 11);
                // The password flag is always 0 here, and the reply ends after the host name. A
                // real SA-MP server sets the flag when it has a password, and it follows the host
                // name with the gamemode and language, each as a 4-byte little-endian length and
                // then the text.
                out.write(0);
                out.write(players & 0xFF); out.write(players >> 8);
                out.write(max & 0xFF); out.write(max >> 8);
                for (int i = 0; i < 4; i++) out.write(name.length >> (8 * i));
                out.write(name);
                byte[] reply = out.toByteArray();
                udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (udp.isClosed()) return;
            }
        }
    }

    /* ===== small helpers ===== */

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static String error(String code, String message) {
        return "{\"ok\":false,\"error\":\"" + code + "\",\"message\":\"" + esc(message) + "\"}";
    }

    /** A top-level string value of a flat JSON object, "" when absent. */
    private static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    private static String array(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private byte[] randomBytes() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return b;
    }

    private static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}

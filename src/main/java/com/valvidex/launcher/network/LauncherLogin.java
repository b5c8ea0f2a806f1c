package com.valvidex.launcher.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvidex.game.BuildConfig;
import com.valvidex.launcher.Preferences;
import com.valvidex.launcher.activities.SettingsActivity;
import com.valvidex.launcher.util.NicknameHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Đăng nhập OAuth kiểu "ticket": trình duyệt ngoài trả ticket về app, app gửi
 * ticket cùng verifier tới oauth_finish.php để nhận token.
 */
public final class LauncherLogin {

    private LauncherLogin() {}

    /** Phiên đăng nhập chỉ giữ trong bộ nhớ. */
    private static volatile String memToken = "";
    private static volatile String memName  = "";
    private static volatile String memDiscord = "";
    private static volatile int    memCredits = 0;

    /** Máy chủ API mặc định. */
    private static final String FALLBACK_HOST = "203.0.113.20";
    private static String key(Context c) {
        return Preferences.isTestServerActive(c) ? "LAUNCHER_REMEMBER_TEST" : "LAUNCHER_REMEMBER_MAIN";
    }
    public static String apiHost(Context c) {
        if (Preferences.isTestServerActive(c)) {
            String t = SettingsActivity.normalizeServer(Preferences.getString(c, "TEST_SERVER", ""));
            if (t != null) return t.substring(0, t.lastIndexOf(':'));
        }
        return FALLBACK_HOST;
    }
    private static String apiBase(Context c) { return "https://" + apiHost(c) + "/samp/api/"; }

    /** Tên tài khoản đang đăng nhập; đồng thời dọn dữ liệu ghi nhớ cũ. */
    public static String account(Context c) {
        clearStored(c);
        return memToken.isEmpty() ? "" : memName;
    }

    private static void clearStored(Context c) {
        String old = Preferences.getString(c, key(c), "");
        if (old != null && !old.isEmpty()) Preferences.putString(c, key(c), "");
    }

    /** Token hiệu lực — chỉ khi nick khớp phiên hiện tại. */
    public static String token(Context c, String nick) {
        return (!memToken.isEmpty() && nick != null && memName.equalsIgnoreCase(nick)) ? memToken : "";
    }

    /** Đăng xuất: bỏ phiên trong bộ nhớ và dọn vật lưu tàn nếu còn. */
    public static void logout(Context c) {
        memToken = ""; memName = ""; memDiscord = ""; memCredits = 0;
        reset();
        Preferences.putString(c, key(c), "");
    }

    /* ===== biên đăng nhập OAuth hiện tại ===== */
    //  Trình duyệt chỉ nhận băm SHA-256 của verifier. Verifier và ticket chỉ nằm
    //  trong bộ nhớ.
    private static String verifier = "";
    private static final java.util.List<String> tickets = new java.util.ArrayList<String>();

    public interface FinishCallback     { void onResult(boolean ok, JSONObject data); }
    public interface FlagsCallback    { void onResult(boolean discord, boolean google); }

    // Deep-link trả về đang chờ được xử lý.
    private static volatile android.net.Uri pendingReturn = null;
    public static void setReturn(android.net.Uri uri) { pendingReturn = uri; }
    public static android.net.Uri takeReturn() {
        android.net.Uri u = pendingReturn; pendingReturn = null; return u;
    }

    /** Đọc cờ bật/tắt đăng nhập Discord/Google từ config.php. */
    public static void fetchFlags(Context c, FlagsCallback cb) {
        final String base = apiBase(c.getApplicationContext());
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() { @Override public void run() {
            boolean d = true, g = false; // an toàn mặc định: hiện Discord nếu chưa đọc được cờ
            try {
                int[] st = new int[1];
                JSONObject cfg = request("GET", base + "config.php", null, st);
                JSONObject o = cfg.optJSONObject("oauth");
                if (st[0] == 200 && o != null) {
                    d = o.optBoolean("discord", false);
                    g = o.optBoolean("google", false);
                }
            } catch (Exception ignored) {}
            final boolean fd = d, fg = g;
            h.post(new Runnable() { @Override public void run() { cb.onResult(fd, fg); } });
        }}, "LauncherFlags").start();
    }

    public static synchronized boolean hasTickets() { return !tickets.isEmpty(); }

    public static synchronized void reset() {
        tickets.clear();
        verifier = "";
    }

    /** URL bắt đầu đăng nhập cho một provider; gửi kèm băm của verifier hiện tại. */
    public static synchronized String startUrl(Context c, String p) {
        if (tickets.isEmpty() || verifier.isEmpty()) {
            tickets.clear();
            byte[] b = new byte[32]; new SecureRandom().nextBytes(b);
            verifier = hex(b);
        }
        return apiBase(c) + "oauth_start.php?p=" + p + "&c=" + sha256(verifier)
               + "&r=app&pf=mobile";
    }

    /** Nhận một ticket từ deep-link. Chỉ nhận khi đã bắt đầu đăng nhập (có verifier).
     *  Ticket sai định dạng bị bỏ qua. */
    public static synchronized boolean addTicket(String t) {
        if (verifier.isEmpty()) return false;
        if (t == null || !t.matches("[0-9a-f]{64}")) return false;
        if (!tickets.contains(t)) tickets.add(t);
        // Chỉ giữ tối đa 2 ticket mới nhất.
        while (tickets.size() > 2) tickets.remove(0);
        return true;
    }

    /** Gửi các ticket đã giữ tới oauth_finish.php để đăng nhập/đăng ký.
     *  Gọi mạng ở worker thread, cb trả về trên MAIN. verifier/tickets đọc một lần ngay đầu lệnh. */
    public static void finish(Context c, final String name, final boolean agree, final FinishCallback cb) {
        final Context app = c.getApplicationContext();
        final String base = apiBase(app);
        final org.json.JSONArray arr;
        final String vf;
        synchronized (LauncherLogin.class) { arr = new org.json.JSONArray(tickets); vf = verifier; }
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() { @Override public void run() {
            boolean ok = false; JSONObject res = null;
            try {
                JSONObject body = new JSONObject();
                body.put("tickets", arr);
                body.put("verifier", vf);
                body.put("platform", "mobile");
                if (name != null) { body.put("name", name); body.put("agree", agree); }
                int[] st = new int[1];
                res = request("POST", base + "oauth_finish.php", body.toString(), st);
                String tok = res.optString("token", "");
                ok = st[0] == 200 && res.optBoolean("ok", false) && tok.matches("[0-9a-f]{64}");
                if (ok) {
                    String nick = res.optString("name", "");
                    memToken = tok; memName = nick;
                    memCredits = res.optInt("credits", 0);
                    JSONObject who = res.optJSONObject("who");
                    memDiscord = who != null ? who.optString("discord", "") : "";
                    Preferences.putString(app, key(app), ""); // dọn vật lưu tàn nếu còn
                    reset();
                    NicknameHelper.saveNickname(app, nick);
                } else if (!res.has("message")) {
                    res.put("message", "Máy chủ xác thực trả về lỗi (HTTP " + st[0] + ").");
                }
            } catch (Exception t) {
                res = new JSONObject();
                try { res.put("message", "Không kết nối được máy chủ. Kiểm tra mạng rồi thử lại."); }
                catch (Exception ignored) {}
            }
            final boolean fok = ok; final JSONObject fres = res;
            h.post(new Runnable() { @Override public void run() { cb.onResult(fok, fres); } });
        }}, "LauncherLogin").start();
    }

    /* ===== tiện ích ===== */
    private static JSONObject request(String method, String url, String body, int[] statusOut) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "GTAHoiUcMobile/" + BuildConfig.VERSION_NAME);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
			statusOut[0] = code;
            String raw = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream is) throws Exception {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String l; while ((l = r.readLine()) != null) sb.append(l);
        }
        return sb.toString();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String sha256(String s) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII))); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    public static int credits() {
        return memCredits;
    }

    public static String discordName() {
        return memDiscord;
    }

}

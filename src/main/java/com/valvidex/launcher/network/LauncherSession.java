/*
 * Sends one session request to the authentication server and reports the outcome through a
 * callback on the main thread. create builds a JSON body from the player name, app version and
 * optional preferences, password and remember token. It POSTs that body on a new thread and parses
 * the JSON reply into local variables. An already_online error goes to onOnlineElsewhere; every
 * other outcome, including network and parse failures, goes to onResult.
 */
package com.valvidex.launcher.network;

import android.os.Handler;
import android.os.Looper;

import com.valvidex.game.BuildConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LauncherSession {
    private LauncherSession() {}

    public interface Callback {
        /**
         * Called on the main thread. ok is true only for HTTP 200 with a true "ok" field. message
         * is empty on success and otherwise holds the server's text or a fixed fallback. remember
         * holds the token the server returned, or an empty string.
         */
        void onResult(boolean ok, String message, String error, boolean account, String remember);
        /** Account is already online elsewhere. Default reports it as a failed result. */
        default void onOnlineElsewhere(String device, boolean sameNetwork, int minutes) {
            // Implementations that don't override this see an already_online reply as an ordinary
            // failure, with account set to true and an empty remember token.
            onResult(false, "Tài khoản đang ở trong game trên máy khác.", "already_online", true, "");
        }
    }

    /**
     * POST /samp/api/session.php on a background thread; the result is posted to the main thread.
     */
    public static void create(String host, String name, JSONObject prefs,
                              String password, String remember,
                              boolean rememberMe, boolean askOnline,
                              Callback callback) {
        // Built on the calling thread but bound to the main looper, so both callbacks run on the
        // UI thread whichever thread calls create.
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // These defaults reach the callback unchanged when no reply is parsed; a timeout, for
            // example, yields ok false, an empty error and the connection-failure message.
            boolean ok = false;
            String message = "";
            String error = "";
            boolean account = false;
            String deviceName = "";
            boolean sameNetwork = false;
            int minutes = 0;
            String rememberToken = "";
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("name", name);
                body.put("launcher_version", BuildConfig.VERSION_NAME);
                body.put("platform", "mobile");
                body.put("files", new JSONArray());
                // Optional fields are sent only when they carry something: a null or empty prefs
                // object, remember token or password is left out, and the two flags are sent only
                // when true.
                if (prefs != null && prefs.length() > 0) body.put("prefs", prefs);
                if (remember != null && !remember.isEmpty()) body.put("remember", remember);
                if (password != null && !password.isEmpty()) body.put("password", password);
                if (rememberMe) body.put("remember_me", true);
                if (askOnline) body.put("ask_online", true);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

                // host is placed verbatim between the https scheme and the fixed API path, so it
                // should be a bare host name, optionally with a port.
                connection = (HttpURLConnection) new URL(
                        "https://" + host + "/samp/api/session.php").openConnection();
                connection.setRequestMethod("POST");
                // Connecting and reading each wait at most 10 seconds; going past either throws
                // into the catch block.
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "GTAHoiUcMobile/" + BuildConfig.VERSION_NAME);

                // The body must be written and the stream closed before getResponseCode, which
                // sends the request and waits for the status.
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }

                int code = connection.getResponseCode();
                // Statuses of 400 and above deliver their JSON on the error stream, so the
                // server's message and error code are still read for rejected requests.
                String raw = read(code >= 400 ? connection.getErrorStream()
                        : connection.getInputStream());
                // An empty body becomes an empty object so the lookups below fall back to their
                // defaults; a body that is not JSON throws and is reported as a connection
                // failure.
                JSONObject json = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                ok = code == 200 && json.optBoolean("ok", false);
                // For example, HTTP 500 with an empty body gives the fallback text containing 500,
                // while HTTP 403 with a message field shows the server's own text.
                message = ok ? "" : json.optString("message",
                        "Máy chủ xác thực trả về lỗi (HTTP " + code + ").");
                error = json.optString("error", "");
                account = json.optBoolean("account", false);
                deviceName = json.optString("device", "");
                sameNetwork = json.optBoolean("same_network", false);
                minutes = json.optInt("minutes", 0);
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case leaves the token empty instead of turning null into text.
                if (!json.isNull("remember")) {
                    rememberToken = json.optString("remember", "");
                }
            } catch (Exception exception) {
                // Any failure while opening, writing, reading or parsing ends here with ok still
                // false and error empty, so the outcome goes to onResult.
                message = "Không kết nối được máy chủ xác thực. Kiểm tra mạng rồi thử lại.";
            } finally {
                // Runs on every path, so the connection is released even after a timeout or parse
                // error.
                if (connection != null) connection.disconnect();
            }

            // Routing depends on the error code alone, not on the HTTP status or the ok flag.
            if ("already_online".equals(error)) {
                // The variables above are reassigned inside try, so the lambda can't capture them;
                // these effectively final copies carry the values to the main thread.
                String deviceCopy = deviceName;
                boolean sameCopy = sameNetwork;
                int minutesCopy = minutes;
                ui.post(() -> callback.onOnlineElsewhere(deviceCopy, sameCopy, minutesCopy));
            } else {
                // Copies are made for the same capture reason as in the branch above.
                boolean okCopy = ok;
                String messageCopy = message;
                String errorCopy = error;
                boolean accountCopy = account;
                String rememberCopy = rememberToken;
                ui.post(() -> callback.onResult(okCopy, messageCopy, errorCopy, accountCopy, rememberCopy));
            }
        }, "LauncherSession").start();
    }

    /**
     * Decodes the whole stream as UTF-8 and joins lines without line breaks, which does not change
     * the JSON. A null stream, which getErrorStream returns when there is no body, yields an empty
     * string.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }
}

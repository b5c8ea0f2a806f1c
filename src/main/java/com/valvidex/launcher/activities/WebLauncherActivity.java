/*
 * Hosts a bundled HTML launcher page in a WebView and serves as its controller. The page sends
 * JSON commands through a JavaScript interface; these are re-posted to the main thread and
 * dispatched by handle. Results go back to the page as typed JSON messages ("state", "status",
 * "progress", "server", "oauth", "online") passed to window.__launcher. Game data status is
 * checked on one executor, the manifest is fetched asynchronously, and these are merged with
 * preferences and login data in pushState. Download callbacks toggle busy and forward throttled
 * progress, while a repeating main-thread tick polls the game server over UDP on a second
 * executor. Nothing reaches the page until it sends "ready".
 */
package com.valvidex.launcher.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.valvidex.game.BuildConfig;
import com.valvidex.launcher.Preferences;
import com.valvidex.launcher.network.LauncherLogin;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;
import com.valvidex.launcher.services.DataDownloadService;
import com.valvidex.launcher.util.DataVersion;
import com.valvidex.launcher.util.GameLaunchHelper;
import com.valvidex.launcher.util.NicknameHelper;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher dang web chay trong WebView. Web gui lenh qua cau noi
 * "GtaHoiUcAndroid.postMessage(json)", client tra trang thai qua "__launcher(json)".
 */
public class WebLauncherActivity extends AppCompatActivity implements DataDownloadService.DownloadListener {

    private static final String TAG = "WebLauncher";
    private static final String DISCORD = "https://community.launcher.example";
    /**
     * Request code for the microphone prompt; onRequestPermissionsResult returns early for any
     * other code, so only this request restarts play.
     */
    private static final int REQ_MIC = 7101;

    /**
     * Created in onCreate; send and onBackPressed check it for null before touching it.
     */
    private LatinWebView web;
    /**
     * Main-looper handler through which page calls, state pushes and the server tick are
     * serialized; onDestroy clears everything still queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single worker for game data evaluation, so overlapping refresh calls run one after another
     * rather than in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Separate single worker for UDP server queries, so a slow query (up to two 2-second timeouts)
     * never delays a data status check on io.
     */
    private final ExecutorService query = Executors.newSingleThreadExecutor();

    /**
     * Set only by the "ready" command and never cleared; while false, send and pushState drop
     * every message.
     */
    private volatile boolean pageReady = false;
    /**
     * Limits the automatic update warning in refresh to once per activity instance; install and
     * play can still open the update screen.
     */
    private boolean updatePrompted = false;
    /**
     * Latest server result, written on the query thread and replayed on "ready" so a reloaded page
     * shows server status before the next query finishes.
     */
    private volatile JSONObject lastServer = null;

    // Trang thai hien thi dong bo tu MainActivity/manifest.
    private volatile boolean busy = false;
    /**
     * Null until the first evaluation completes; pushState then reports the game check as unknown.
     */
    private volatile MainActivity.GameDataStatus dataStatus = null;
    /**
     * Null until a fetch succeeds or a cached copy is supplied; appUpToDate and dataVersionOk both
     * treat null as up to date.
     */
    private volatile LauncherManifest manifest = null;

    /**
     * Time of the last progress message sent, used for the 150 ms throttle in onProgress.
     */
    private long lastProgressAt = 0;
    /**
     * True for 2 seconds after a Back press the page did not handle; a second press in that window
     * finishes the activity.
     */
    private boolean backOnce = false;

    /**
     * Re-posts itself every 10000 ms; each site that restarts it removes pending copies first, so
     * the polling chains do not stack.
     */
    private final Runnable serverTick = new Runnable() {
        @Override public void run() {
            queryServer();
            main.postDelayed(this, 10000);
        }
    };

    /**
     * Cau noi JavaScript. Trang web chay trong WebView, goi:
     *   GtaHoiUcAndroid.postMessage(JSON.stringify({cmd:'play'}))
     * Ham nay chay tren luong nen cua WebView, doi ve luong chinh de xu ly.
     */
    private class Bridge {
        @JavascriptInterface
        public void postMessage(String json) {
            // Parsing happens inside the posted runnable, so malformed JSON, like any exception
            // thrown by handle, is only logged and never reaches the WebView thread.
            main.post(() -> {
                try {
                    handle(new JSONObject(json));
                } catch (Exception e) {
                    Log.w(TAG, "lenh loi: " + json, e);
                }
            });
        }

        /**
         * Web bat/tat che do nhap chu Latin; IME chi duoc khoi dong lai khi trang thai doi.
         */
        @JavascriptInterface
        public void latinInput(boolean enabled) {
            main.post(() -> {
                // Returning when nothing changed avoids restarting the keyboard, which would
                // interrupt typing on every repeated call.
                if (web.latin == enabled) return;
                web.latin = enabled;

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // restartInput makes the WebView build a new input connection, so the overridden
                // onCreateInputConnection applies the new inputType.
                if (imm != null) imm.restartInput(web);
            });
        }
    }

    /**
     * WebView rieng cho lau game de ep o nhap sang dang chu Latin khi web yeu cau:
     * khong goi y, kieu visible password.
     */
    private static class LatinWebView extends WebView {
        /**
         * Written only from the bridge's main-thread runnable and read when the keyboard attaches.
         */
        boolean latin = false;

        LatinWebView(Context context) {
            super(context);
        }

        /**
         * Lets WebView fill outAttrs first, then overwrites only inputType when latin is on; the
         * returned connection itself is unchanged.
         */
        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection connection = super.onCreateInputConnection(outAttrs);
            if (latin && outAttrs != null) {
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            }
            return connection;
        }
    }

    /**
     * Order matters: window flag, content view, settings, clients and the JavaScript interface are
     * all in place before loadUrl, so scripts on the page can call GtaHoiUcAndroid as soon as they
     * run.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Giu man hinh sang trong khi dang o lau.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = new LatinWebView(this);
        web.setBackgroundColor(0xFF07080C);
        setContentView(web);
        hideSystemBars();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Co chu co dinh: cho web khong keo theo co chu he thong.
        s.setTextZoom(100);
        // Am thanh chi phat sau thao tac cua nguoi dung.
        s.setMediaPlaybackRequiresUserGesture(true);

        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setWebChromeClient(new WebChromeClient());

        // Moi duong dan ngoai launcher local deu mo bang trinh duyet he thong,
        // khong mo trong WebView.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if ("file".equals(uri.getScheme()) && uri.getPath() != null
                        && uri.getPath().startsWith("/android_asset/launcher/")) {
                    return false; // launcher local: giu trong WebView
                }
                openUrl(uri.toString());
                return true;
            }
        });
        // The interface name must match the page's calls, and onDestroy removes it by the same
        // name.
        web.addJavascriptInterface(new Bridge(), "GtaHoiUcAndroid");
        web.loadUrl("file:///android_asset/launcher/index.html");
        if (getIntent().getData() != null) LauncherLogin.setReturn(getIntent().getData());
    }

    /** The browser's sign-in return link (valvidex://oauth?t=...) reaches the running launcher here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getData() != null) LauncherLogin.setReturn(intent.getData());
    }

    /** Enter game immersive mode: hide status bar and navigation bar. */
    private void hideSystemBars() {
        // Lets content draw behind the system bars so the page fills the whole screen once they
        // are hidden.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hides the bars whenever focus returns, since other windows such as dialogs or the
        // keyboard can bring them back.
        if (hasFocus) hideSystemBars();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so progress sent while
        // paused is not delivered here; the refresh below re-reads status on return.
        DataDownloadService.addListener(this);
        // Khi quay lai lau thi cap nhat trang thai ngay, khong cho nhip ke tiep.
        if (pageReady) {
            refresh();
        }
        // A browser login returns while this activity is paused, so the pending return is handled
        // on resume; before the page is ready, the "ready" command handles it instead.
        if (pageReady) processOAuthReturn();
        // Removing before posting keeps a single polling chain and queries the server immediately
        // instead of waiting up to 10 seconds.
        main.removeCallbacks(serverTick);
        main.post(serverTick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataDownloadService.removeListener(this);
        main.removeCallbacks(serverTick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued ticks, the Back reset and any posted sends before the WebView is destroyed.
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        query.shutdownNow();
        if (web != null) {
            // The interface is removed before destroy, so no further page calls reach the bridge.
            web.removeJavascriptInterface("GtaHoiUcAndroid");
            web.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Hoi web truoc; neu web khong xu ly thi phai bam Back hai lan moi thoat.
        if (web == null) { super.onBackPressed(); return; }
        // evaluateJavascript hands back the JSON-encoded result; only the literal "true" means the
        // page handled Back, so a missing __launcherBack (result "null") or a false return falls
        // through.
        web.evaluateJavascript("window.__launcherBack && window.__launcherBack()", result -> {
            if ("true".equals(result)) return; // web da xu ly
            if (backOnce) {
                finish();
            } else {
                backOnce = true;
                Toast.makeText(this, "Bấm Quay lại lần nữa để thoát",
                        Toast.LENGTH_SHORT).show();
                // The reset defines the 2000 ms window in which a second press exits.
                main.postDelayed(() -> backOnce = false, 2000);
            }
        });
    }

    // ================= Xu ly lenh tu web =================

    private void handle(JSONObject in) {
        // A missing "cmd" yields an empty string, which matches no case; unknown commands are
        // ignored silently.
        String cmd = in.optString("cmd");
        switch (cmd) {
            // pageReady is set first because pushState and send drop everything before it. The
            // page then gets a state push with what is already known, login flags are fetched, any
            // pending OAuth return is handled, and a refresh starts. Finally the last server
            // result is replayed and a fresh query begins.
            case "ready":
                pageReady = true;
                pushState();
                // The callback overwrites both provider flags and pushes state again, so the
                // page's login buttons follow the fetched values.
                LauncherLogin.fetchFlags(this, (discord, google) -> {
                    oauthDiscord = discord;
                    oauthGoogle = google;
                    pushState();
                });
                main.post(this::processOAuthReturn);
                refresh();
                main.post(() -> {
                    JSONObject s = lastServer;
                    if (s != null) send(s);
                    queryServer();
                });
                break;
            case "play":
                // Stored before play and exposed through takeOver(); it keeps its value until the
                // next "play" command.
                takeOver = in.optBoolean("takeover", false);
                play();
                break;
            case "install":
                install();
                break;
            case "verify":
                // Verification is simply a refresh; the outcome reaches the page through the state
                // push that follows.
                status("Đang kiểm tra dữ liệu game...", "info");
                refresh();
                break;
            case "cancel":
                // busy is cleared right away without waiting for a service callback, so Play and
                // Install become usable at once.
                DataDownloadService.cancel(this);
                busy = false;
                status("Đã dừng tải.", "warn");
                pushState();
                break;
            case "setName": {
                // The name is trimmed and written only when it differs from the stored nickname;
                // play later overwrites the nickname with the account name anyway.
                String name = in.optString("name").trim();
                String current = NicknameHelper.getNickname(this);
                if (!name.equals(current)) {
                    NicknameHelper.saveNickname(this, name);
                }
                break;
            }
            case "oauth": {
                // Dang nhap = mo trinh duyet he thong.
                String provider = in.optString("provider");
                // Ignored unless the provider is "discord" or "google" and no account is logged in
                // yet.
                if (!("discord".equals(provider) || "google".equals(provider)) ||
                        !LauncherLogin.account(this).isEmpty()) break;
                // Only the Google option is gated by its fetched flag; the Discord flag is sent to
                // the page but not checked here.
                if ("google".equals(provider) && !oauthGoogle) {
                    sendOAuth("error", "Đăng nhập Google chưa mở. Hãy dùng Discord.", null, "");
                    break;
                }
                String url = LauncherLogin.startUrl(this, provider);
                // "wait" is sent before the browser opens so the page shows a waiting state; if
                // startActivity throws, an "error" stage replaces it.
                sendOAuth("wait", null, null, provider);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    sendOAuth("error", "Không mở được trình duyệt trên máy.", null, "");
                }
                break;
            }
            case "oauthRegister":
                // Second step of registration: the page resubmits with the chosen name and the
                // agreement checkbox.
                finishOAuth(in.optString("name").trim(), in.optBoolean("agree", false));
                break;
            case "oauthCancel":
                LauncherLogin.reset();
                sendOAuth("idle", null, null, "");
                break;
            case "logout":
                LauncherLogin.logout(this);
                status("Đã đăng xuất.", "info");
                pushState();
                break;
            case "saveSettings":
                saveSettings(in);
                break;
            case "devUnlock":
                // Web chi yeu cau mo, kiem tra mat khau nam o client.
                if (Preferences.checkDevPassword(in.optString("password"))) {
                    Preferences.putBoolean(this, "DEV_UNLOCKED", true);
                    status("Đã mở mục Nhà phát triển.", "ok");
                    pushState();
                } else {
                    status("Sai mật khẩu.", "error");
                }
                break;
            case "devLock":
                // Khoa lai thi tat luon server test, quay ve may chu chinh.
                Preferences.putBoolean(this, "DEV_UNLOCKED", false);
                Preferences.putBoolean(this, "USE_TEST_SERVER", false);
                // The settings file is rewritten after the preference changes, and the tick
                // restarts so server status immediately reflects the main host.
                SettingsActivity.applyToSettingsIni(this);
                status("Đã khóa mục Nhà phát triển, quay về máy chủ chính.", "ok");
                pushState();
                main.removeCallbacks(serverTick);
                main.post(serverTick);
                break;
            case "discord":
                openUrl(DISCORD);
                break;
            case "website":
                openUrl("https://launcher.example");
                break;
            case "close":
                finish();
                break;
        }
    }

    /** Gui trang thai luong dang nhap cho web tu client. */
    private void sendOAuth(String stage, String message, JSONObject who, String provider) {
        try {
            JSONObject o = new JSONObject().put("type", "oauth").put("stage", stage)
                .put("provider", provider);
            if (message != null) o.put("message", message);
            if (who != null) o.put("who", who);
            send(o);
        } catch (JSONException ignore) {}
    }

    /** Doc ket qua quay ve tu Discord/Google: co ma thi hoan tat dang nhap, khong thi bao loi. */
    private void processOAuthReturn() {
        // A null return means no login result is pending, so nothing is sent.
        Uri uri = LauncherLogin.takeReturn();
        if (uri == null) return;
        String ticket = uri.getQueryParameter("t");
        String error = uri.getQueryParameter("e");
        // Lowercasing with Locale.ROOT keeps the ticket independent of the device locale's case
        // rules; when addTicket rejects it, the user is asked to start the login again.
        if (ticket != null && !ticket.isEmpty()) {
            if (!LauncherLogin.addTicket(ticket.toLowerCase(Locale.ROOT))) {
                sendOAuth("error", "Lượt đăng nhập đã hết hạn (ứng dụng bị tắt giữa chừng). Hãy bấm đăng nhập lại.",
                    null, "");
            } else {
                finishOAuth(null, false);
            }
        } else {
            // Maps the "e" parameter: "denied" and "consent" get specific messages, and anything
            // else, including a missing value, gets the generic one.
            String msg = "denied".equals(error) ? "Bạn đã hủy đăng nhập."
                : "consent".equals(error) ? "Cần bấm Cho phép (Authorize) trên trang Discord. Hãy thử lại."
                : "Không đăng nhập được, hãy thử lại.";
            sendOAuth("error", msg, null, "");
        }
    }

    /**
     * Discord login is assumed available and Google unavailable until fetchFlags reports
     * otherwise.
     */
    private volatile boolean oauthDiscord = true;
    private volatile boolean oauthGoogle = false;
    /**
     * Blocks a second finishOAuth while one is in flight; the result callback clears it.
     */
    private boolean oauthBusy = false;
    private boolean takeOver = false;

    /**
     * Returns silently if a request is running or no ticket is held. The first call comes from
     * processOAuthReturn with a null name, so a "need_register" reply just opens the form with no
     * message. If the user then submits a name and the server replies "invalid_name" or
     * "name_taken", the form is shown again with the server message. An empty error with a name
     * also reshows the form. Any other failure clears the login attempt and reports an error.
     */
    private void finishOAuth(String name, boolean agree) {
        if (oauthBusy || !LauncherLogin.hasTickets()) return;
        oauthBusy = true;
        LauncherLogin.finish(this, name, agree, (ok, data) -> {
            oauthBusy = false;
            JSONObject who = data.optJSONObject("who");
            String err = data.optString("error", "");
            String msg = data.optString("message", "");
            if (ok) {
                sendOAuth("done", null, who, "");
                status("Đã đăng nhập: " + LauncherLogin.account(this) + ".", "ok");
                pushState();
            } else if ("need_discord".equals(err)) {
                sendOAuth("needdc", msg, who, "");
            } else if ("need_register".equals(err)) {
                // Lan dau chua gui ten thi chi mo form dang ky, khong hien thong bao.
                sendOAuth("register", name == null ? null : msg, who, "");
            } else if ("invalid_name".equals(err)
                    || "name_taken".equals(err) || "need_agree".equals(err)
                    || "register_limited".equals(err)) {
                sendOAuth("register", msg, who, "");
            } else if (err.isEmpty() && name != null) {
                sendOAuth("register", msg, null, "");
            } else {
                LauncherLogin.reset();
                sendOAuth("error", msg, null, "");
            }
        });
    }

    /**
     * Starts two independent async paths, the data status check on io and the manifest fetch, and
     * each posts its own pushState, so the page may receive two state messages in either order.
     */
    private void refresh() {
        io.execute(() -> {
            dataStatus = MainActivity.evaluateGameDataStatus(WebLauncherActivity.this);
            main.post(this::pushState);
        });
        ManifestManager.getInstance().fetchManifest(this, new ManifestManager.ManifestCallback() {
            @Override public void onSuccess(LauncherManifest mf) {
                manifest = mf;
                main.post(() -> {
                    pushState();
                    // Checked after the manifest is stored, so appUpToDate compares against the
                    // newly fetched version.
                    if (!appUpToDate() && !updatePrompted) {
                        updatePrompted = true;
                        status("Có bản cập nhật mới (" + mf.getLauncher().getVersionName()
                            + "), hãy cài để dùng tính năng mới.", "warn");
                        openForceUpdate();
                    }
                });
            }

            @Override public void onError(Exception e, LauncherManifest cached) {
                // On failure a cached manifest replaces the current one; without a cache, the
                // previous value is kept.
                if (cached != null) manifest = cached;
                main.post(WebLauncherActivity.this::pushState);
            }
        });
    }

    /**
     * Missing manifest or launcher info counts as up to date. Otherwise a remote versionCode of 82
     * or lower passes and 83 or higher fails, which triggers the update prompt.
     */
    private boolean appUpToDate() {
        LauncherManifest mf = manifest;
        return mf == null || mf.getLauncher() == null
            || mf.getLauncher().getVersionCode() <= BuildConfig.VERSION_CODE;
    }

    /**
     * Missing manifest or data info counts as current; otherwise the remote data version must not
     * exceed the installed one.
     */
    private boolean dataVersionOk() {
        LauncherManifest mf = manifest;
        return mf == null || mf.getData() == null
            || mf.getData().getVersion() <= DataVersion.getInstalled();
    }

    /**
     * Sums manifest file sizes, counting negative sizes as 0; for example, sizes 100, -1 and 50
     * give 150. Returns 0 when there is no file list.
     */
    private long dataBytes() {
        LauncherManifest mf = manifest;
        if (mf == null || mf.getData() == null || mf.getData().getFiles() == null) return 0;
        long total = 0;
        for (LauncherManifest.DataFile f : mf.getData().getFiles()) {
            total += Math.max(0L, f.getSize());
        }
        return total;
    }

    /** Day toan bo trang thai sang web. Web chi render, moi quyet dinh nam o day. */
    private void pushState() {
        if (!pageReady) return;
        try {
            MainActivity.GameDataStatus ds = dataStatus;
            boolean gameKnown = ds != null;
            boolean gameOk = ds == MainActivity.GameDataStatus.COMPLETE;
            boolean resOk = gameOk && dataVersionOk();
            boolean sampOk = appUpToDate();
            long needBytes = (gameOk && resOk) ? 0 : dataBytes();

            JSONObject s = new JSONObject();
            s.put("type", "state");
            s.put("platform", "android");
            s.put("version", BuildConfig.VERSION_NAME);
            s.put("name", NicknameHelper.getNickname(this));
            s.put("account", LauncherLogin.account(this));
            s.put("credits", LauncherLogin.credits());
            s.put("discordName", LauncherLogin.discordName());
            s.put("oauth", new JSONObject().put("discord", oauthDiscord).put("google", oauthGoogle));
            s.put("busy", busy);

            s.put("game", check(gameKnown, gameOk, gameOk ? 0 : needBytes));
            // The resource check counts as known only when the data status is known and either a
            // manifest exists or the game files are complete.
            s.put("res", check(gameKnown && (manifest != null || gameOk), resOk, resOk ? 0 : needBytes));
            // "samp" reflects appUpToDate, which never leaves the value undecided, so sampKnown is
            // sent as true.
            s.put("samp", sampOk);
            s.put("sampKnown", true);
            s.put("sampText", "Cần cập nhật ứng dụng");
            s.put("foreign", new JSONArray());
            s.put("foreignCount", 0);
            s.put("ready", gameOk && resOk && sampOk);
            s.put("needBytes", needBytes);
            s.put("settings", settingsValues());
            // devLock is offered as an action only while the developer section is unlocked.
            JSONArray actions = new JSONArray().put("discord").put("website");
            if (Preferences.getBoolean(this, "DEV_UNLOCKED", false)) {
                actions.put("devLock");
            }
            s.put("actions", actions);
            send(s);
        } catch (Exception e) {
            Log.w(TAG, "pushState", e);
        }
    }

    /**
     * When unknown, "ok" and "need" are omitted so the page can render an undecided check.
     */
    private static JSONObject check(boolean known, boolean ok, long need) throws Exception {
        JSONObject o = new JSONObject();
        o.put("known", known);
        if (known) { o.put("ok", ok); o.put("need", need); }
        return o;
    }

    /**
     * Numeric settings are stored as strings; each is parsed with rounding, falls back on bad
     * input and is clamped. For example, "20.6" gives 21, "abc" gives 20 and "40" for chatFont
     * becomes 36.
     */
    private JSONObject settingsValues() throws Exception {
        JSONObject v = new JSONObject();
        v.put("version", "v" + BuildConfig.VERSION_NAME);
        v.put("host", currentHost());
        // FPS is not clamped here; saveSettings only ever stores 30, 60, 90 or 120.
        v.put("fps", parseInt(Preferences.getString(this, "FPS_LIMIT", "60"), 60));
        v.put("fpsCounter", Preferences.getBoolean(this, "FPS_COUNTER", false));
        // Mac dinh bat tu ket noi nhanh.
        v.put("fastConnect", Preferences.getBoolean(this, "FAST_CONNECT", true));
        v.put("voice", Preferences.getBoolean(this, "VOICE_CHAT", true));
        v.put("chatFont", clamp(parseInt(Preferences.getString(this, "CHAT_FONT_SIZE", "20"), 20), 14, 36));
        v.put("chatWidth", clamp(parseInt(Preferences.getString(this, "CHAT_WIDTH_PERCENT", "62"), 62), 30, 70));
        v.put("chatLines", clamp(parseInt(Preferences.getString(this, "CHAT_LINES_COUNT", "7"), 7), 5, 20));
        v.put("timestamp", Preferences.getBoolean(this, "CHAT_TIMESTAMP", false));
        v.put("androidKeyboard", Preferences.getBoolean(this, "ANDROID_KEYBOARD", true));
        // Muc server chi gui sang web khi da mo khoa Nha phat trien.
        boolean devUnlocked = Preferences.getBoolean(this, "DEV_UNLOCKED", false);
        v.put("devLocked", !devUnlocked);
        // Server fields are included only when unlocked, so a locked page never sees the test
        // address.
        if (devUnlocked) {
            v.put("server", Preferences.isTestServerActive(this) ? "test" : "main");
            v.put("testServer", Preferences.getString(this, "TEST_SERVER", ""));
        }
        return v;
    }

    /** Dia chi may chu dang dung: server test neu bat va hop le, khong thi may chu chinh. */
    private String currentHost() {
        if (Preferences.isTestServerActive(this)) {
            String active = SettingsActivity.normalizeServer(
                Preferences.getString(this, "TEST_SERVER", ""));
            if (active != null) return active;
        }
        return "203.0.113.20:7777";
    }

    /**
     * Only keys present in "values" are changed; without a "values" object the method returns
     * without a message or state push.
     */
    private void saveSettings(JSONObject in) {
        JSONObject v = in.optJSONObject("values");
        if (v == null) return;
        if (v.has("fps")) {
            int fps = v.optInt("fps", 60);
            // Any value outside the allowed set falls back to 60; for example, 75 is stored as
            // "60".
            if (fps != 30 && fps != 60 && fps != 90 && fps != 120) fps = 60;
            Preferences.putString(this, "FPS_LIMIT", String.valueOf(fps));
        }
        if (v.has("fpsCounter")) Preferences.putBoolean(this, "FPS_COUNTER", v.optBoolean("fpsCounter", false));
        if (v.has("fastConnect")) Preferences.putBoolean(this, "FAST_CONNECT", v.optBoolean("fastConnect", true));
        if (v.has("voice")) Preferences.putBoolean(this, "VOICE_CHAT", v.optBoolean("voice", true));
        // Out-of-range input is clamped before saving; for example, chatFont 50 is stored as "36"
        // and 10 as "14".
        if (v.has("chatFont")) Preferences.putString(this, "CHAT_FONT_SIZE", String.valueOf(clamp(v.optInt("chatFont", 20), 14, 36)));
        if (v.has("chatWidth")) Preferences.putString(this, "CHAT_WIDTH_PERCENT", String.valueOf(clamp(v.optInt("chatWidth", 62), 30, 70)));
        if (v.has("chatLines")) Preferences.putString(this, "CHAT_LINES_COUNT", String.valueOf(clamp(v.optInt("chatLines", 7), 5, 20)));
        if (v.has("timestamp")) Preferences.putBoolean(this, "CHAT_TIMESTAMP", v.optBoolean("timestamp", false));
        if (v.has("androidKeyboard")) Preferences.putBoolean(this, "ANDROID_KEYBOARD", v.optBoolean("androidKeyboard", true));
        // Chi cho doi server khi da mo khoa Nha phat trien.
        if (!Preferences.getBoolean(this, "DEV_UNLOCKED", false)) {
            v.remove("server");
            v.remove("testServer");
        }
        // Chi luu neu dung dinh dang host:port hop le.
        if (v.has("testServer")) {
            String ts = SettingsActivity.normalizeServer(v.optString("testServer", ""));
            if (ts != null) Preferences.putString(this, "TEST_SERVER", ts);
        }
        String msg = "Đã lưu cài đặt.";
        String level = "ok";
        // An explicit "server" choice wins; otherwise the stored flag is kept. Validity is then
        // checked on the stored address after any update above. For example, choosing "test" with
        // testServer "abc" while the stored address is also invalid produces the warning and
        // switches to the main server.
        if (v.has("server") || v.has("testServer")) {
            boolean useTest = v.has("server")
                ? "test".equals(v.optString("server"))
                : Preferences.getBoolean(this, "USE_TEST_SERVER", false);
            // Dia chi test khong hop le thi quay ve may chu chinh.
            if (useTest && SettingsActivity.normalizeServer(
                    Preferences.getString(this, "TEST_SERVER", "")) == null) {
                msg = "Địa chỉ máy chủ test không hợp lệ (vd 192.168.1.10:7777), " +
                    "đã chuyển về máy chủ chính.";
                level = "warn";
                useTest = false;
            }
            Preferences.putBoolean(this, "USE_TEST_SERVER", useTest);
        }
        // Runs on every save, followed by status, state and a tick restart, so server status
        // follows a host change immediately.
        SettingsActivity.applyToSettingsIni(this);
        status(msg, level);
        pushState();
        main.removeCallbacks(serverTick);
        main.post(serverTick);
    }

    /**
     * Repeated taps are ignored while busy. An outdated app opens the update screen instead of
     * downloading, and the cached manifest is used when none has been fetched in this session.
     */
    private void install() {
        if (busy) return;
        if (!appUpToDate()) { openForceUpdate(); return; }
        LauncherManifest mf = manifest != null ? manifest : ManifestManager.getInstance().getCachedManifest();
        if (mf == null || mf.getData() == null) {
            status("Chưa lấy được thông tin dữ liệu game, kiểm tra mạng rồi thử lại.", "error");
            // The refresh retries the manifest fetch, so the next tap can succeed once the network
            // is back.
            refresh();
            return;
        }
        // busy is set before the service starts, so taps in between are ignored; onProgress,
        // onComplete, onError or "cancel" clear it.
        busy = true;
        status("Đang chuẩn bị tải dữ liệu game...", "info");
        pushState();
        DataDownloadService.start(this, mf);
    }

    /** Ket qua dang nhap: chi cap nhat lai trang thai cho web. */
    public void loginResult(boolean ok) {
        pushState();
    }

    /** Tai khoan dang o trong game tren may khac - bao cho web hien hop thoai. */
    public void askOnline(String device, boolean same, int minutes) {
        status("Tài khoản đang ở trong game trên máy khác.", "warn");
        try {
            send(new JSONObject().put("type", "online")
                .put("device", device).put("same", same).put("minutes", minutes));
        } catch (JSONException ignore) {}
    }

    /**
     * Checks run in order: busy, data and app version (redirecting to install), login, nickname
     * sync and validation, then a one-time microphone request, and only then the launch.
     */
    private void play() {
        if (busy) return;
        if (dataStatus != MainActivity.GameDataStatus.COMPLETE
                || !dataVersionOk() || !appUpToDate()) {
            // Thieu du lieu hoac ung dung cu: chuyen sang cai dat/cap nhat.
            install();
            return;
        }
        // Phai dang nhap truoc khi vao game; ten trong game lay theo tai khoan.
        String acc = LauncherLogin.account(this);
        if (acc.isEmpty()) {
            status("Hãy đăng nhập trước khi vào game.", "warn");
            return;
        }
        // The in-game name always follows the logged-in account, overwriting any nickname set with
        // "setName".
        if (!acc.equals(NicknameHelper.getNickname(this))) NicknameHelper.saveNickname(this, acc);

        NicknameHelper.ValidationResult v =
            NicknameHelper.validateNickname(this, NicknameHelper.getNickname(this));
        if (!v.isValid) {
            status(v.errorMessage, "error");
            return;
        }
        // Voice chat: xin micro mot lan khi bat cong tac; tu choi van vao game duoc
        // (nghe nguoi khac), chi khong noi.
        if (Preferences.getBoolean(this, "VOICE_CHAT", true)
                && !micGranted() && !micAsked) {
            micAsked = true;
            status("Voice chat cần quyền micro: hãy bấm \"Cho phép\" để nói được trong game.", "warn");
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        status("Đang vào game...", "ok");
        // The callback pushes state again once the play flow reports launch info.
        GameLaunchHelper.executePlayFlow(this, 1,
            launchInfo -> pushState(), true);
    }

    private boolean micGranted() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private boolean micAsked = false;

    /**
     * Every outcome except successfully opening the app settings screen calls play again. Because
     * micAsked is already true, that call does not prompt a second time and proceeds to launch.
     */
    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] perms,
                                           @NonNull int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != REQ_MIC) return;
        if (micGranted()) {
            status("Đã cấp quyền micro, đang vào game...", "ok");
        } else if (!shouldShowRequestPermissionRationale(
                Manifest.permission.RECORD_AUDIO)) {
            // Android khong hoi lai nua: dan nguoi choi den man hinh quyen cua ung dung.
            status("Quyền micro đang bị chặn: vào Cài đặt điện thoại > Ứng dụng > " +
                "GTA Hồi Ức > Quyền > Micro để bật. Vẫn vào game (chỉ nghe, " +
                "không nói được).", "warn");
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
                // Returns without launching, so the user must tap Play again after coming back
                // from the settings screen.
                return;
            } catch (Exception ignore) {}
        } else {
            status("Chưa cấp quyền micro: vẫn vào game, nghe được nhưng không nói được.",
                    "warn");
        }
        play();
    }

    /**
     * Does nothing without launcher info in the manifest; otherwise passes the APK URL, version
     * name and version code as extras.
     */
    private void openForceUpdate() {
        LauncherManifest mf = manifest;
        if (mf == null || mf.getLauncher() == null) return;
        Intent i = new Intent(this, ForceUpdateActivity.class);
        i.putExtra("extra_apk_url", mf.getLauncher().getApkUrl());
        i.putExtra("extra_remote_version_name", mf.getLauncher().getVersionName());
        i.putExtra("extra_remote_version_code", mf.getLauncher().getVersionCode());
        startActivity(i);
    }

    /**
     * Failures such as no installed app able to handle the URL are reported to the page as an
     * error status.
     */
    private void openUrl(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { status("Không mở được liên kết.", "error"); }
    }

    // ================= Tien trinh tai =================

    @Override
    public void onProgress(DataDownloadService.ProgressInfo info) {
        // Callbacks are posted to the main thread. busy is derived from the step, and state is
        // pushed only when it changes. Non-busy steps stop before any progress message, and busy
        // ones are throttled to one message per 150 ms: events at 0, 100 and 160 ms send at 0 and
        // 160.
        main.post(() -> {
            boolean nowBusy = info.step == DataDownloadService.DownloadStep.CHECKING_SPACE
                || info.step == DataDownloadService.DownloadStep.DOWNLOADING
                || info.step == DataDownloadService.DownloadStep.VERIFYING
                || info.step == DataDownloadService.DownloadStep.EXTRACTING;
            if (nowBusy != busy) { busy = nowBusy; pushState(); }
            if (!nowBusy) return;
            long now = System.currentTimeMillis();
            if (now - lastProgressAt < 150) return; // gioi han tan suat day len web
            lastProgressAt = now;
            try {
                JSONObject s = new JSONObject();
                s.put("type", "progress");
                // Downloading reports bytes done and total; every other busy step reports a
                // percentage out of 100 plus a label.
                if (info.step == DataDownloadService.DownloadStep.DOWNLOADING) {
                    s.put("stage", "download")
                        .put("done", info.bytesDownloaded)
                        .put("total", info.totalBytes);
                } else {
                    // Cac buoc khac bao theo phan tram, kem nhan trang thai tu service.
                    s.put("stage", "other")
                        .put("label", info.statusText != null && !info.statusText.isEmpty()
                            ? info.statusText : "Đang xử lý")
                        .put("done", info.percent)
                        .put("total", 100);
                }
                send(s);
            } catch (Exception ignore) {}
        });
    }

    @Override
    public void onComplete() {
        // refresh re-evaluates the data on io, so the page learns the new status through the
        // following state push.
        main.post(() -> {
            busy = false;
            status("Đã cài xong dữ liệu game.", "ok");
            refresh();
        });
    }

    @Override
    public void onError(String message) {
        main.post(() -> {
            busy = false;
            // Falls back to a generic failure text when the service gives no message.
            status(message == null || message.isEmpty() ? "Tải dữ liệu thất bại." : message, "error");
            refresh();
        });
    }

    // ================= Trang thai may chu (SA-MP query goc) =================

    private void queryServer() {
        // Host/port lay tu cau hinh client, khong bao gio do web gui len.
        String host = "203.0.113.20";
        int port = 7777;
        if (Preferences.isTestServerActive(this)) {
            String active = SettingsActivity.normalizeServer(
                Preferences.getString(this, "TEST_SERVER", ""));
            if (active != null) {
                int colon = active.lastIndexOf(':');
                host = active.substring(0, colon);
                port = Integer.parseInt(active.substring(colon + 1));
            }
        }
        final String qHost = host;
        final int qPort = port;
        // Any exception during the query, including a non-numeric count, yields "online": false;
        // the result is stored in lastServer before being posted to the page.
        query.execute(() -> {
            JSONObject s = new JSONObject();
            try {
                s.put("type", "server");
                s.put("host", qHost);
                s.put("port", qPort);
                String[] info = sampInfo(qHost, qPort);
                if (info == null) {
                    s.put("online", false);
                } else {
                    s.put("online", true);
                    s.put("players", Integer.parseInt(info[0]));
                    s.put("max", Integer.parseInt(info[1]));
                }
            } catch (Exception e) {
                try { s.put("online", false); } catch (Exception ignore) {}
            }
            lastServer = s;
            main.post(() -> send(s));
        });
    }

    /** Query "i" cua giao thuc SA-MP (UDP). */
    private static String[] sampInfo(String host, int port) {
        // Thu lai mot lan neu lan dau khong co phan hoi.
        String[] got = sampInfoOnce(host, port);
        // Tries a second time only when the first attempt returns null, so a dead server can take
        // about two 2-second timeouts.
        return got != null ? got : sampInfoOnce(host, port);
    }

    private static String[] sampInfoOnce(String host, int port) {
        // Tu dong dong socket ke ca khi loi do AutoCloseable.
        try (DatagramSocket socket = new DatagramSocket()) {
            // receive blocks for at most 2000 ms; the timeout exception is caught below and turns
            // into a null result.
            socket.setSoTimeout(2000);
            InetAddress ip = InetAddress.getByName(host);
            byte[] addr = ip.getAddress();
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            // Builds an 11-byte request: "SAMP", the four address bytes, the port in little-endian
            // order and the opcode 'i'; port 7777 (0x1E61), for example, is written as 0x61 then
            // 0x1E.
            req.write("SAMP".getBytes(StandardCharsets.US_ASCII));
            req.write(addr, 0, 4);
            req.write(port & 0xFF);
            req.write((port >> 8) & 0xFF);
            req.write('i');
            byte[] reqBytes = req.toByteArray();
            socket.send(new DatagramPacket(reqBytes, reqBytes.length, ip, port));

            byte[] buf = new byte[2048];
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            socket.receive(resp);
            int n = resp.getLength();
            // Replies shorter than 20 bytes are rejected. Player and max counts are little-endian
            // 16-bit values at offsets 12 and 14, the name length is 24 bits at offset 16, and the
            // name starts at offset 20.
            if (n < 20) return null;
            int players = (buf[12] & 0xFF) | ((buf[13] & 0xFF) << 8);
            int max = (buf[14] & 0xFF) | ((buf[15] & 0xFF) << 8);
            int nameLen = (buf[16] & 0xFF) | ((buf[17] & 0xFF) << 8) | ((buf[18] & 0xFF) << 16);
            // A length running past the received data is cut to what arrived; for example, n = 30
            // and a claimed length of 50 gives 10.
            if (nameLen < 0 || 20 + nameLen > n) nameLen = Math.max(0, n - 20);
            String name = new String(buf, 20, nameLen, StandardCharsets.ISO_8859_1).trim();
            return new String[]{String.valueOf(players), String.valueOf(max), name};
        } catch (Exception e) {
            return null;
        }
    }

    // ================= Helpers =================

    public void showStatus(String text, String level) {
        // Public and posted to the main thread, so other classes can report status from any
        // thread.
        main.post(() -> status(text, level));
    }

    /**
     * Builds and sends a "status" message; failures are swallowed, and nothing is sent before the
     * page is ready.
     */
    private void status(String text, String level) {
        try {
            JSONObject s = new JSONObject();
            s.put("type", "status");
            s.put("text", text);
            s.put("level", level);
            send(s);
        } catch (Exception ignore) {}
    }

    /**
     * Drops messages before "ready". The JSON text is inserted directly as a JavaScript object
     * literal, and the guard keeps a page without __launcher from throwing. Calls made off the
     * main thread are posted back, because evaluateJavascript must run on the UI thread.
     */
    private void send(JSONObject obj) {
        if (web == null || !pageReady) return;
        String js = "window.__launcher && window.__launcher(" + obj.toString() + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) web.evaluateJavascript(js, null);
        else main.post(() -> web.evaluateJavascript(js, null));
    }

    private static int parseInt(String s, int fallback) {
        // Parsing as a float accepts decimal strings and rounds them, so "60.0" gives 60 and
        // "20.5" gives 21; null or non-numeric input returns the fallback.
        try { return Math.round(Float.parseFloat(s)); } catch (Exception e) { return fallback; }
    }

    private static int clamp(int v, int lo, int hi) {
        // Bounds are inclusive; for example, clamp(3, 5, 20) gives 5 and clamp(25, 5, 20) gives
        // 20.
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Returns the "takeover" flag from the last "play" command, or false if none has arrived.
     */
    public boolean takeOver() {
        return takeOver;
    }
}

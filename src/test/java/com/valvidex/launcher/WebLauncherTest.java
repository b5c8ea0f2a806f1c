/*
 * Drives WebLauncherActivity under Robolectric with the RecordingWebView shadow: cmd takes the
 * activity's web field, finds the GtaHoiUcAndroid interface object and calls its postMessage as
 * the page would, then runs the main looper; what the activity pushes back is read from
 * RecordingWebView.messages through count. Harness supplies the app, the game folder, a stub
 * server whose settings map steers its answers, and waitFor. Sign-in goes through signIn and
 * register: the oauth command starts a view intent, browse turns its link into the return link,
 * and that link is delivered as a new intent. open sends ready first, and closeScreen tears the
 * screen down after each test.
 */
package com.valvidex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.meldarex.mobile.game.SAMP;
import com.valvidex.game.R;
import com.valvidex.launcher.activities.ForceUpdateActivity;
import com.valvidex.launcher.activities.WebLauncherActivity;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.LauncherLogin;

import org.ini4j.Wini;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WebLauncherTest extends Harness {
    /**
     * Null when no screen is open, which closeScreen checks.
     */
    ActivityController<WebLauncherActivity> controller;

    WebLauncherActivity open() throws Exception {
        controller = Robolectric.buildActivity(WebLauncherActivity.class).setup();
        // ready is sent as the page would after loading, which lets the activity start pushing
        // state.
        cmd("{\"cmd\":\"ready\"}");
        return controller.get();
    }

    @After
    public void closeScreen() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** What the page sends through the interface the activity adds. */
    void cmd(String json) throws Exception {
        WebView web = ReflectionHelpers.getField(controller.get(), "web");
        Object bridge = shadowOf(web).getJavascriptInterface("GtaHoiUcAndroid");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        // Lifts access checks for the reflective call.
        post.setAccessible(true);
        post.invoke(bridge, json);
        // Work the activity posts to the main thread finishes before cmd returns, so tests can
        // assert on preferences at once; background work still needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Number of messages pushed to the page of this type whose field holds the text. */
    static int count(String type, String field, String text) {
        int n = 0;
        for (JSONObject m : RecordingWebView.messages) {
            // optString turns non-string values into text, so a boolean matches "true" and an
            // object matches its JSON text, such as "\"known\":true" inside res.
            if (type.equals(m.optString("type")) && m.optString(field).contains(text)) n++;
        }
        return n;
    }

    void awaitMessage(String type, String field, String text) throws Exception {
        // Counts taken before, so only a message arriving afterwards satisfies the wait, not an
        // identical earlier one.
        int before = count(type, field, text);
        waitFor(() -> count(type, field, text) > before);
    }

    /** Starts sign-in from the page and comes back through the link the server redirects to. */
    void signIn(String identity, String expectedStage) throws Exception {
        // The identity the stub server reports for the next sign-in.
        server.settings.put("identity", identity);
        int before = count("oauth", "stage", expectedStage);
        cmd("{\"cmd\":\"oauth\",\"provider\":\"discord\"}");
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String back = browse(view.getDataString());
        // Pause, new intent, resume: the order the activity sees when returning from the browser.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back))).resume();
        waitFor(() -> count("oauth", "stage", expectedStage) > before);
    }

    void register(String identity, String name) throws Exception {
        signIn(identity, "register");
        int before = count("oauth", "stage", "done");
        // The name is placed into the JSON unescaped, so it must not contain quotes.
        cmd("{\"cmd\":\"oauthRegister\",\"name\":\"" + name + "\",\"agree\":true}");
        waitFor(() -> count("oauth", "stage", "done") > before);
    }

    @Test
    public void newAccountRegistersAfterRefusals() throws Exception {
        open();
        signIn("reg-one", "register");
        // An empty name is refused with a hint about the name format, then a missing agreement is
        // refused, then the third attempt registers.
        cmd("{\"cmd\":\"oauthRegister\",\"name\":\"\",\"agree\":true}");
        awaitMessage("oauth", "message", "Ho_Ten");
        cmd("{\"cmd\":\"oauthRegister\",\"name\":\"Le_Van\",\"agree\":false}");
        awaitMessage("oauth", "message", "đồng ý");
        cmd("{\"cmd\":\"oauthRegister\",\"name\":\"Le_Van\",\"agree\":true}");
        awaitMessage("oauth", "stage", "done");
        assertEquals("Le_Van", LauncherLogin.account(app));
        // A new account from the stub server starts with 100 credits.
        assertEquals(100, LauncherLogin.credits());
        assertEquals("reg-one", LauncherLogin.discordName());

        cmd("{\"cmd\":\"logout\"}");
        assertEquals("", LauncherLogin.account(app));
        signIn("reg-two", "register");
        // The lower-case form of a name already taken is refused, so names clash regardless of
        // case.
        cmd("{\"cmd\":\"oauthRegister\",\"name\":\"le_van\",\"agree\":true}");
        awaitMessage("oauth", "message", "đã có người dùng");
        cmd("{\"cmd\":\"oauthCancel\"}");
        // Exactly one idle stage has been pushed so far, the one that answers this cancel.
        assertEquals(1, count("oauth", "stage", "idle"));
        // After the cancel no sign-in tickets remain.
        assertFalse(LauncherLogin.hasTickets());
    }

    @Test
    public void knownAccountSignsInAndRefusedBrowserReturnShowsError() throws Exception {
        open();
        register("known", "Tran_Van");
        cmd("{\"cmd\":\"logout\"}");
        signIn("known", "done");
        assertEquals("Tran_Van", LauncherLogin.account(app));
        waitFor(() -> count("state", "account", "Tran_Van") > 0);

        cmd("{\"cmd\":\"logout\"}");
        server.settings.put("identity", "nobody");
        cmd("{\"cmd\":\"oauth\",\"provider\":\"discord\"}");
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        // Changing the provider makes the server refuse, and the return link carries the denial.
        String back = browse(view.getDataString().replace("p=discord", "p=unknown"));
        assertTrue(back.endsWith("e=denied"));
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back))).resume();
        assertEquals(1, count("oauth", "message", "Bạn đã hủy đăng nhập"));
        assertEquals("", LauncherLogin.account(app));
    }

    @Test
    public void playPassesSessionCheckThenShowsEachRefusal() throws Exception {
        installGameData();
        open();
        register("player", "Pham_Van");
        cmd("{\"cmd\":\"verify\"}");
        // Waits until verification reports the game ready, which requires the installed data.
        waitFor(() -> count("state", "ready", "true") > 0);
        cmd("{\"cmd\":\"play\"}");
        // Play checks the session in the background, then finishes the screen and starts the game;
        // the test expects settings.ini to hold the name, host and port.
        waitFor(() -> controller.get().isFinishing());
        assertEquals(SAMP.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        Wini ini = new Wini(new File(game, "SAMP/settings.ini"));
        assertEquals("Pham_Van", ini.get("client", "name"));
        assertEquals("127.0.0.1", ini.get("client", "host"));
        assertEquals("7777", ini.get("client", "port"));

        // The account is now in game: the page is asked whether to take over.
        closeScreen();
        RecordingWebView.messages.clear();
        open();
        // The closed screen's last check may still reach the page, so wait on this screen's own.
        waitFor(() -> ReflectionHelpers.getField(controller.get(), "dataStatus") != null);
        cmd("{\"cmd\":\"play\"}");
        // The account now counts as in game, so play gets the online prompt rather than starting.
        awaitMessage("online", "device", "mobile");

        server.settings.put("versionName", "1.0.90");
        // A server version name newer than the app turns play with takeover into an
        // outdated-launcher status.
        cmd("{\"cmd\":\"play\",\"takeover\":true}");
        awaitMessage("status", "text", "Launcher đã cũ");

        // A restarted server has forgotten the sign-in.
        server.stop();
        // A new stub server has no sign-in state, so the next play reports an expired session and
        // clears the account.
        server = new stubserver.StubServer();
        server.start();
        cmd("{\"cmd\":\"play\"}");
        awaitMessage("status", "text", "Phiên đăng nhập đã hết hạn");
        assertEquals("", LauncherLogin.account(app));
    }

    @Test
    public void serverStatusShowsPlayersThenOffline() throws Exception {
        open();
        waitFor(() -> count("server", "online", "true") > 0);
        JSONObject online = null;
        // Keeps the last message with online true.
        for (JSONObject m : RecordingWebView.messages) if (m.optBoolean("online")) online = m;
        assertEquals(50, online.getInt("max"));
        assertEquals(0, online.getInt("players"));
        server.stop();
        server = null;
        // Pausing and resuming makes the screen check the server again, and with it gone the
        // status turns offline.
        controller.pause().resume();
        waitFor(() -> count("server", "online", "false") > 0);
    }

    @Test
    public void pageCommandsChangeSettingsAndDeveloperSection() throws Exception {
        open();
        cmd("{\"cmd\":\"saveSettings\",\"values\":{\"fps\":90,\"voice\":false,\"chatFont\":50,\"server\":\"test\",\"testServer\":\"127.0.0.1:7777\"}}");
        // The saved values land in preferences; chatFont 50 is stored as 36, so the activity
        // limits the size.
        assertEquals("90", Preferences.getString(app, "FPS_LIMIT", ""));
        assertEquals("36", Preferences.getString(app, "CHAT_FONT_SIZE", ""));
        assertFalse(Preferences.getBoolean(app, "VOICE_CHAT", true));
        cmd("{\"cmd\":\"setName\",\"name\":\" Hoang_Anh \"}");
        // Surrounding spaces are trimmed before the nickname is stored.
        assertEquals("Hoang_Anh", Preferences.getString(app, "NICKNAME", ""));
        cmd("{\"cmd\":\"devUnlock\",\"password\":\"guess\"}");
        assertEquals(1, count("status", "text", "Sai mật khẩu"));
        cmd("{\"cmd\":\"devLock\"}");
        // devLock clears the unlock flag and turns off the test server.
        assertFalse(Preferences.getBoolean(app, "DEV_UNLOCKED", true));
        assertFalse(Preferences.isTestServerActive(app));
        cmd("{\"cmd\":\"website\"}");
        assertEquals("https://launcher.example", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        cmd("{\"cmd\":\"discord\"}");
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());
        cmd("{\"cmd\":\"close\"}");
        // close finishes the screen.
        assertTrue(controller.get().isFinishing());
    }

    /** The launcher page shows this screen's last state, runs the script, saves, and the screen gets it. */
    void saveThroughPage(String script) throws Exception {
        JSONObject state = null;
        // Keeps the last state message this screen pushed.
        for (JSONObject m : RecordingWebView.messages) if ("state".equals(m.optString("type"))) state = m;
        // Used outside JUnit here, so load and close are called by hand.
        PageTest page = new PageTest();
        page.load();
        // Feeding the screen's state to the page fills the settings form with current values
        // before the script edits it and saveSettings posts the command.
        page.js("__launcher(" + state + ");" + script + ";saveSettings()");
        // The page's last message is handed to the activity unchanged, as the real bridge would
        // deliver it.
        cmd(page.js("JSON.stringify(GtaHoiUcAndroid.sent[GtaHoiUcAndroid.sent.length-1])"));
        page.close();
    }

    @Test
    public void fpsCounterStaysOnWhenTheReopenedSettingsPageSaves() throws Exception {
        installGameData();
        open();
        saveThroughPage("el('fpsCounter').checked=true");
        assertTrue(Preferences.getBoolean(app, "FPS_COUNTER", false));
        closeScreen();
        RecordingWebView.messages.clear();
        open();
        // Saving the reopened page with no change keeps the counter on, which shows the state
        // carried the setting back into the form; it also reaches the gui section of settings.ini.
        saveThroughPage("");
        assertTrue(Preferences.getBoolean(app, "FPS_COUNTER", false));
        assertEquals("true", new Wini(new File(game, "SAMP/settings.ini")).get("gui", "fps"));
    }

    @Test
    public void backGoesToThePageFirstThenNeedsTwoPresses() throws Exception {
        WebLauncherActivity screen = open();
        WebView web = ReflectionHelpers.getField(screen, "web");
        // First the page handles the press, then it reports nothing twice; the screen finishes
        // only after the second unhandled press.
        String[] pageAnswers = {"true", "null", "null"};
        for (String answer : pageAnswers) {
            assertFalse(screen.isFinishing());
            screen.onBackPressed();
            assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__launcherBack"));
            // Answers the press the way the page's evaluateJavascript callback would.
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        assertTrue(screen.isFinishing());
    }

    Intent awaitStarted(Class<?> screen) throws Exception {
        Intent[] next = new Intent[1];
        // Keeps taking started intents until one targets the wanted class; any others are
        // discarded.
        waitFor(() -> (next[0] = shadowOf(controller.get()).getNextStartedActivity()) != null
            && screen.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    @Test
    public void newerLauncherOpensForceUpdateAlsoFromCachedManifest() throws Exception {
        // A remote version code above the app's own opens the update screen with the code and name
        // as extras.
        server.settings.put("versionCode", "83");
        server.settings.put("versionName", "1.0.82");
        open();
        Intent update = awaitStarted(ForceUpdateActivity.class);
        assertEquals(83, update.getIntExtra("extra_remote_version_code", 0));
        assertEquals("1.0.82", update.getStringExtra("extra_remote_version_name"));
        ForceUpdateActivity screen = Robolectric.buildActivity(ForceUpdateActivity.class, update).setup().get();
        ((Button) screen.findViewById(R.id.btn_download_apk)).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://127.0.0.1/samp/data/launcher.apk", view.getDataString());

        // Server down, nothing in memory: the copy on disk still asks for the update.
        closeScreen();
        server.stop();
        server = null;
        // Clears the manifest held by the singleton so only the copy on disk can supply it.
        ReflectionHelpers.setField(ManifestManager.getInstance(), "current", null);
        RecordingWebView.messages.clear();
        open();
        // Waits for the screen to load the manifest from disk before asking to install.
        waitFor(() -> ReflectionHelpers.getField(controller.get(), "manifest") != null);
        cmd("{\"cmd\":\"install\"}");
        assertEquals(83, awaitStarted(ForceUpdateActivity.class).getIntExtra("extra_remote_version_code", 0));
    }

    @Test
    public void sameLauncherVersionDoesNotAskForUpdate() throws Exception {
        open();
        // Once res is known, samp is never reported false and no other screen is started.
        waitFor(() -> count("state", "res", "\"known\":true") > 0);
        assertEquals(0, count("state", "samp", "false"));
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void installCommandDownloadsDataAndCancelStopsIt() throws Exception {
        // The rate setting is changed so the cancel can land while a download is in progress, then
        // reset to 0 for the full run.
        server.settings.put("rate", "400");
        open();
        waitFor(() -> count("state", "res", "\"known\":true") > 0);
        cmd("{\"cmd\":\"install\"}");
        // The install command starts a service, which the test runs itself.
        runStartedService();
        awaitMessage("progress", "stage", "download");
        cmd("{\"cmd\":\"cancel\"}");
        awaitMessage("status", "text", "Đã hủy tải dữ liệu");
        // A cancelled download leaves the installed data version at 0.
        assertEquals(0, com.valvidex.launcher.util.DataVersion.getInstalled());

        server.settings.put("rate", "0");
        cmd("{\"cmd\":\"install\"}");
        runStartedService();
        waitFor(() -> count("state", "ready", "true") > 0);
        // A completed install also leaves a settings.ini in the game folder.
        assertTrue(new File(game, "SAMP/settings.ini").isFile());
    }
}

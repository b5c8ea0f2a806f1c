/*
 * Loads a launcher HTML asset from the source tree into HtmlUnit through a mock connection,
 * inserting a script that defines GtaHoiUcAndroid ahead of the page's own scripts, so every
 * postMessage from the page is parsed and kept in order in its sent array. Tests then drive the
 * page by calling its global __launcher and __launcherBack functions, and read back element text,
 * class attributes and the recorded commands. load runs before each test and close after it, and
 * open may be called again to switch to another asset. WebLauncherTest also creates this class
 * directly and calls load, js and close by hand.
 */
package com.valvidex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * The web launcher page run in a browser engine, with the activity's bridge replaced by a recorder.
 * Under Robolectric, because the engine looks for android.os.Build, which android-all holds.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Replaced by every call to open and closed in close, so only one client is alive at a time.
     */
    WebClient client;
    HtmlPage page;

    @Before
    public void load() throws Exception {
        // Every test starts on the launcher asset; the loading-screen test replaces it.
        page = open("launcher");
    }

    HtmlPage open(String asset) throws Exception {
        // The path is relative to the working directory, so the test reads the asset as it sits in
        // the project, not a packaged copy.
        String html = new String(Files.readAllBytes(Paths.get("src/main/assets/" + asset + "/index.html")), StandardCharsets.UTF_8);
        // The recorder: postMessage parses each JSON string and appends the object, and latinInput
        // accepts its flag and does nothing.
        String bridge = "<script>window.GtaHoiUcAndroid={sent:[],postMessage:function(s){this.sent.push(JSON.parse(s))},"
            + "latinInput:function(on){}};</script>";
        // Closes the earlier client when open is called a second time in one test.
        if (client != null) client.close();
        client = new WebClient();
        MockWebConnection connection = new MockWebConnection();
        // replaceFirst puts the bridge before the first script tag, so the page's code already
        // sees the object while it loads; the default response serves this same HTML for any URL
        // requested.
        connection.setDefaultResponse(html.replaceFirst("<script>", bridge + "<script>"), "text/html", StandardCharsets.UTF_8);
        client.setWebConnection(connection);
        return client.getPage(new URL("http://launcher.test/index.html"));
    }

    @After
    public void close() {
        client.close();
    }

    String js(String script) {
        // String.valueOf turns a null result into "null" and booleans into "true" or "false",
        // which is why the tests compare script results as strings.
        return String.valueOf(page.executeJavaScript(script).getJavaScriptResult());
    }

    JSONArray sent() throws Exception {
        // The array goes through JSON.stringify so it can be read back as a Java JSONArray.
        return new JSONArray(js("JSON.stringify(GtaHoiUcAndroid.sent)"));
    }

    String text(String id) {
        return page.getElementById(id).getTextContent();
    }

    boolean shown(String id) {
        // Visibility is judged only by whether the class text contains "hide", so an element with
        // no class counts as shown.
        return !page.getElementById(id).getAttribute("class").contains("hide");
    }

    @Test
    public void loadsSendsReadyAndEachButtonSendsItsCommand() throws Exception {
        // The first recorded message is the one the page sends while loading.
        assertEquals("ready", sent().getJSONObject(0).getString("cmd"));
        // Calls each handler directly, so only buttons with an inline onclick attribute are
        // exercised.
        js("document.querySelectorAll('button[onclick]').forEach(function(b){b.onclick()})");
        // A TreeSet drops order and repeats, so the assertion checks that the set of commands
        // matches exactly, with nothing extra and nothing missing.
        Set<String> commands = new TreeSet<>();
        JSONArray sent = sent();
        for (int i = 0; i < sent.length(); i++) commands.add(sent.getJSONObject(i).getString("cmd"));
        assertEquals(new TreeSet<>(Arrays.asList("ready", "play", "install", "verify", "cancel", "setName", "oauth",
            "oauthRegister", "oauthCancel", "logout", "saveSettings", "devUnlock", "devLock", "discord", "website", "close")), commands);
    }

    @Test
    public void activityMessagesReachThePageAndBackClosesWhatIsOpen() throws Exception {
        // need 2097152 bytes is 2 MB, which the page shows as a 2.0 MB shortfall, and res with
        // known false is shown as a question mark.
        js("__launcher({type:'state',account:'Le_Van',credits:100,oauth:{discord:true,google:false},busy:true,"
            + "game:{known:true,ok:false,need:2097152},res:{known:false},samp:false,sampKnown:true,sampText:'Cần cập nhật',"
            + "settings:{fps:90,chatFont:20,devLocked:true}})");
        assertEquals("Le_Van", text("account"));
        assertEquals("100 xu", text("credits"));
        assertEquals("Thiếu 2.0 MB", text("game"));
        assertEquals("?", text("res"));
        assertEquals("Cần cập nhật", text("samp"));
        // busy true is expected to disable the play button.
        assertTrue(page.getElementById("btnPlay").hasAttribute("disabled"));
        assertTrue(shown("devUnlockBox"));
        assertFalse(shown("devServer"));

        js("__launcher({type:'status',text:'Đang tải',level:'warn'})");
        assertEquals("Đang tải", text("status"));
        assertEquals("warn", page.getElementById("status").getAttribute("class"));
        // done 1048576 bytes is 1024 KB and total 2097152 bytes is 2.0 MB, giving the expected
        // label.
        js("__launcher({type:'progress',stage:'download',done:1048576,total:2097152})");
        assertEquals("1024 KB / 2.0 MB", text("plabel"));
        js("__launcher({type:'server',host:'127.0.0.1',port:7777,online:true,players:3,max:50})");
        assertEquals("127.0.0.1:7777 3/50 người", text("server"));

        js("__launcher({type:'oauth',stage:'register'})");
        assertTrue(shown("registerBox"));
        // Back while the register box is open reports true and sends oauthCancel; the box is
        // hidden only by the idle message that follows.
        assertEquals("true", js("__launcherBack()"));
        assertEquals("oauthCancel", js("GtaHoiUcAndroid.sent[GtaHoiUcAndroid.sent.length-1].cmd"));
        js("__launcher({type:'oauth',stage:'idle'})");
        assertFalse(shown("oauthBox"));

        js("__launcher({type:'online',device:'mobile',same:true,minutes:2})");
        assertEquals("Tài khoản đang chơi trên mobile (cùng mạng), 2 phút trước.", text("onlineText"));
        assertEquals("true", js("__launcherBack()"));
        assertFalse(shown("onlineBox"));

        // Depends on markup order: the second button in the document opens the settings view.
        page.getElementsByTagName("button").get(1).click();
        assertTrue(shown("settings"));
        assertEquals("true", js("__launcherBack()"));
        assertTrue(shown("home"));
        // With nothing open the page reports false, leaving the back press to the activity.
        assertEquals("false", js("__launcherBack()"));

        // oninput is called by hand because setting value from script does not fire it; the filter
        // drops the accented letters and keeps the rest.
        js("var n=el('regName');n.value='Lê_Văn';n.oninput()");
        assertEquals("L_Vn", js("el('regName').value"));
    }

    @Test
    public void loadingScreenPageShowsTheConnectingStage() throws Exception {
        page = open("gameload");
        // Guarded so the call does nothing if the page defines no hoiucStage; stage 1 is expected
        // to show the connecting label.
        js("window.hoiucStage&&window.hoiucStage(1)");
        assertEquals("Đang kết nối máy chủ...", text("label"));
    }
}

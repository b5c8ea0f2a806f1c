package com.valvidex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.meldarex.mobile.game.SAMP;
import com.valvidex.game.R;
import com.valvidex.launcher.activities.DataDownloadActivity;
import com.valvidex.launcher.activities.ForceUpdateActivity;
import com.valvidex.launcher.activities.MainActivity;
import com.valvidex.launcher.activities.SettingsActivity;
import com.valvidex.launcher.activities.SplashActivity;
import com.valvidex.launcher.dialogs.DiagDialog;
import com.valvidex.launcher.network.LauncherLogin;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;

import org.ini4j.Wini;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Harness {

    /** A device whose WebView cannot be created. */
    @Implements(CookieManager.class)
    public static class NoWebView {
        @Implementation
        protected static CookieManager getInstance() {
            throw new IllegalStateException("no WebView");
        }
    }

    MainActivity home() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(home, R.id.tv_status_desc).length() > 0);
        return home;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first view of the type under root whose text, if it has one, starts with the given text. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().startsWith(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Dialog dialog, String button) {
        find(dialog.getWindow().getDecorView(), Button.class, button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in as the web screen does: the browser's return carries a ticket that LauncherLogin finishes. */
    void signIn(String identity, String name) throws Exception {
        server.settings.put("identity", identity);
        String back = browse(LauncherLogin.startUrl(app, "discord"));
        LauncherLogin.addTicket(Uri.parse(back).getQueryParameter("t"));
        AtomicBoolean done = new AtomicBoolean();
        LauncherLogin.finish(app, name, true, (ok, data) -> done.set(ok));
        waitFor(done::get);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = NoWebView.class)
    public void splashWithoutWebViewOpensHomeWithNicknameMissingDataAndVersion() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        MainActivity home = home();
        assertEquals(app.getString(R.string.home_nickname_hint), text(home, R.id.tv_nickname));
        assertEquals(app.getString(R.string.home_data_missing), text(home, R.id.tv_status_desc));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_download_data).getVisibility());
        assertEquals("Phiên bản 1.0.81", text(home, R.id.tv_version));

        home.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_download_data).performClick();
        assertEquals(DataDownloadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_social_website).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

        // Back exits only when pressed twice within two seconds.
        home.onBackPressed();
        assertEquals("Bấm Quay lại lần nữa để thoát", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void dataCardFollowsTheGameFolder() throws Exception {
        installGameData();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = c.get();
        waitFor(() -> text(home, R.id.tv_status_desc).equals(app.getString(R.string.home_data_complete)));
        assertEquals(View.GONE, home.findViewById(R.id.btn_download_data).getVisibility());
        assertEquals("Phiên bản 1.0.81  •  Dữ liệu v1", text(home, R.id.tv_version));

        // A download left its part file behind: the card offers to go on.
        File tmp = new File(game, ".gtahoiuc_tmp");
        tmp.mkdirs();
        new File(tmp, "gamedata.zip.part").createNewFile();
        c.pause().resume();
        waitFor(() -> text(home, R.id.tv_status_desc).equals("Cài dở dang - tải tiếp"));
        assertEquals("Cài tiếp", text(home, R.id.btn_download_data));
        home.findViewById(R.id.card_game_data).performClick();
        assertEquals(DataDownloadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Some folders emptied, nothing left over: incomplete, with no button.
        new File(tmp, "gamedata.zip.part").delete();
        new File(game, "texdb/texdb.txt").delete();
        c.pause().resume();
        waitFor(() -> text(home, R.id.tv_status_desc).equals(app.getString(R.string.home_data_incomplete)));
        assertEquals(View.GONE, home.findViewById(R.id.btn_download_data).getVisibility());
    }

    @Test
    public void nicknameDialogRefusesBadNamesAndSavesGoodOne() throws Exception {
        installGameData();
        MainActivity home = home();
        home.findViewById(R.id.btn_edit_nickname).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class, null);
        String[][] refusals = {{"  ", "enterNik"}, {"a_b", "minLengthNik"}, {"NguyenVan", "mustContains_"},
            {"Nguyen_Van_Thanh_Long_Hai", "Tên nhân vật tối đa 24 ký tự"}};
        for (String[] refusal : refusals) {
            input.setText(refusal[0]);
            click(dialog, "Lưu");
            int id = app.getResources().getIdentifier(refusal[1], "string", app.getPackageName());
            assertEquals(id == 0 ? refusal[1] : app.getString(id), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        assertEquals("", Preferences.getString(app, "NICKNAME", ""));

        input.setText(" Nguyen_Van ");
        click(dialog, "Lưu");
        assertFalse(dialog.isShowing());
        assertEquals("Nguyen_Van", Preferences.getString(app, "NICKNAME", ""));
        assertEquals("Nguyen_Van", text(home, R.id.tv_nickname));
        assertEquals("Nguyen_Van", new Wini(new File(game, "SAMP/settings.ini")).get("client", "name"));
    }

    @Test
    public void settingsLoadSaveResetAndRefuseBadTestServer() throws Exception {
        installGameData();
        Preferences.putString(app, "FPS_LIMIT", "90");
        Preferences.putString(app, "CHAT_FONT_SIZE", "40");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(22, ((SeekBar) s.findViewById(R.id.seekbar_chat_font)).getProgress());
        assertEquals("Cỡ chữ chat: 36", text(s, R.id.tv_chat_font_label));
        assertEquals("127.0.0.1:7777", text(s, R.id.edit_test_server));
        assertEquals(View.VISIBLE, s.findViewById(R.id.layout_test_server).getVisibility());

        s.findViewById(R.id.btn_fps_120).performClick();
        ((SeekBar) s.findViewById(R.id.seekbar_chat_lines)).setProgress(11);
        assertEquals("Số dòng chat: 15", text(s, R.id.tv_chat_lines_label));
        s.findViewById(R.id.btn_save_settings).performClick();
        assertEquals("Đã lưu cài đặt", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        assertEquals("120", Preferences.getString(app, "FPS_LIMIT", ""));
        assertEquals("15", Preferences.getString(app, "CHAT_LINES_COUNT", ""));
        Wini ini = new Wini(new File(game, "SAMP/settings.ini"));
        assertEquals("120", ini.get("gui", "FPSLimit"));
        assertEquals("15", ini.get("gui", "ChatMaxMessages"));
        assertEquals("1.80", ini.get("gui", "ChatFontScale"));

        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.edit_test_server)).setText("bad host:77777");
        s.findViewById(R.id.btn_save_settings).performClick();
        assertTrue(ShadowToast.showedToast("Địa chỉ máy chủ test không hợp lệ (vd 192.168.1.10:7777) - đã chuyển về máy chủ chính"));
        assertFalse(Preferences.getBoolean(app, "USE_TEST_SERVER", true));
        assertEquals("127.0.0.1:7777", Preferences.getString(app, "TEST_SERVER", ""));

        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SeekBar) s.findViewById(R.id.seekbar_chat_width)).setProgress(0);
        s.findViewById(R.id.btn_settings_back).performClick();
        assertTrue(s.isFinishing());
        assertEquals("30", Preferences.getString(app, "CHAT_WIDTH_PERCENT", ""));

        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btn_reset_settings).performClick();
        assertEquals("Đã khôi phục cài đặt mặc định", ShadowToast.getTextOfLatestToast());
        assertEquals("60", Preferences.getString(app, "FPS_LIMIT", ""));
        assertEquals("7", Preferences.getString(app, "CHAT_LINES_COUNT", ""));
        assertEquals("62", Preferences.getString(app, "CHAT_WIDTH_PERCENT", ""));
        assertEquals("7", new Wini(new File(game, "SAMP/settings.ini")).get("gui", "ChatMaxMessages"));
    }

    static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void holdingTheDataCardOpensDiagnosisWhoseActionsWork() throws Exception {
        MainActivity home = home();
        View card = home.findViewById(R.id.card_game_data);
        touch(card, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(card, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ShadowDialog.getLatestDialog() instanceof DiagDialog);

        touch(card, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog diag = ShadowDialog.getLatestDialog();
        assertTrue(diag instanceof DiagDialog);
        assertTrue(diag.isShowing());

        click(diag, "Sao chép thông tin build");
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Version Code: 82"));
        click(diag, "Làm mới");
        assertEquals("Đã làm mới log", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(diag.getWindow().getDecorView(), TextView.class, "Chưa có file diag_log.txt"));
        click(diag, "Sao chép log");
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Chưa có file diag_log.txt"));
        click(diag, "Xóa log");
        assertEquals("Đã xóa log", ShadowToast.getTextOfLatestToast());
        // The switches live in the device's fixed game folder, which this machine lacks.
        find(diag.getWindow().getDecorView(), CheckBox.class, "no_chat (").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Lỗi khi đổi cờ"));
        click(diag, "Đóng");
        assertFalse(diag.isShowing());
    }

    @Test
    public void playFromHomeStartsGameWhoseLoadingScreenCloses() throws Exception {
        installGameData();
        signIn("home-player", "Vo_Van");
        MainActivity home = home();
        awaitManifest(1);
        home.findViewById(R.id.btn_play).performClick();
        waitFor(home::isFinishing);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SAMP.class.getName(), started.getComponent().getClassName());
        Wini ini = new Wini(new File(game, "SAMP/settings.ini"));
        assertEquals("Vo_Van", ini.get("client", "name"));
        assertEquals("127.0.0.1", ini.get("client", "host"));
        assertEquals("7777", ini.get("client", "port"));

        SAMP samp = Robolectric.buildActivity(SAMP.class, started).setup().get();
        ViewGroup content = samp.findViewById(android.R.id.content);
        assertEquals("Vo_Van → 127.0.0.1:7777", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals(2, content.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, content.getChildCount());
    }

    /** Waits until the manifest that play reads is the server's current one, not an earlier test's. */
    void awaitManifest(int dataVersion) throws Exception {
        waitFor(() -> {
            LauncherManifest m = ManifestManager.getInstance().getManifest(app);
            return m != null && m.getLauncher().getVersionCode() == 82 && m.getData().getVersion() == dataVersion;
        });
    }

    @Test
    public void homeAsksForNewerDataThenPlaysOnAndForNewerLauncher() throws Exception {
        installGameData();
        signIn("later-player", "Ly_Van");
        server.settings.put("dataVersion", "2");
        MainActivity home = home();
        awaitManifest(2);
        home.findViewById(R.id.btn_play).performClick();
        click(ShadowDialog.getLatestDialog(), "Để sau");
        waitFor(home::isFinishing);
        assertEquals(SAMP.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        server.settings.put("versionCode", "83");
        MainActivity outdated = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(outdated::isFinishing);
        assertEquals(ForceUpdateActivity.class.getName(), shadowOf(outdated).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playFromHomeWithoutGameDataOffersDownload() throws Exception {
        game.delete();
        MainActivity home = home();
        home.findViewById(R.id.btn_play).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof AlertDialog && asked.isShowing());
        click(asked, "Tải dữ liệu game");
        assertEquals(DataDownloadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(home.isFinishing());
    }
}

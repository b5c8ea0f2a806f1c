package com.valvidex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.valvidex.game.R;
import com.valvidex.launcher.activities.DataDownloadActivity;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;
import com.valvidex.launcher.util.DataVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataDownloadTest extends Harness {
    ActivityController<DataDownloadActivity> controller;
    DataDownloadActivity screen;

    @Before
    public void fetchManifest() throws Exception {
        LauncherManifest[] got = new LauncherManifest[1];
        ManifestManager.getInstance().fetchManifest(app, new ManifestManager.ManifestCallback() {
            @Override public void onSuccess(LauncherManifest manifest) { got[0] = manifest; }
            @Override public void onError(Exception error, LauncherManifest cached) { throw new AssertionError(error); }
        });
        waitFor(() -> got[0] != null);
    }

    @After
    public void closeScreen() {
        if (controller != null) controller.pause().stop().destroy();
    }

    void open() {
        controller = Robolectric.buildActivity(DataDownloadActivity.class).setup();
        screen = controller.get();
        runStartedService();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String status() {
        return ((TextView) screen.findViewById(R.id.tv_status_message)).getText().toString();
    }

    /** Retry fetches the manifest before it starts the service. */
    void retry() throws Exception {
        screen.findViewById(R.id.btn_retry).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedService();
    }

    void assertInstalled() {
        assertTrue(new File(game, "SAMP/settings.ini").isFile());
        assertTrue(new File(game, "texdb/texdb.txt").isFile());
        assertEquals(1, DataVersion.getInstalled());
        assertFalse(new File(game, ".gtahoiuc_tmp").exists());
    }

    @Test
    public void downloadInstallsGameDataAndShowsCompleted() throws Exception {
        open();
        waitFor(() -> shown(R.id.btn_finish));
        assertTrue(status().startsWith("Đã cài xong"));
        assertInstalled();
    }

    @Test
    public void wrongChecksumShowsErrorWithoutPartialInstallThenRetrySucceeds() throws Exception {
        LauncherManifest.DataFile file = ManifestManager.getInstance().getManifest(app).getData().getFiles().get(0);
        file.setSha256("0000000000000000000000000000000000000000000000000000000000000000");
        open();
        waitFor(() -> shown(R.id.btn_retry));
        assertTrue(status().contains("sai mã kiểm tra"));
        assertEquals(0, DataVersion.getInstalled());
        assertEquals(0, game.list().length);

        retry();
        waitFor(() -> shown(R.id.btn_finish));
        assertInstalled();
    }

    /** Opens the screen anew, so it starts from the manifest as changed here, not a fresh fetch. */
    void reopenUntilError(String expected) throws Exception {
        closeScreen();
        open();
        waitFor(() -> shown(R.id.btn_retry));
        assertEquals(expected, status());
        assertEquals(0, DataVersion.getInstalled());
    }

    @Test
    public void noSpaceMissingRequiredFileAndHttpErrorEachStopTheInstall() throws Exception {
        LauncherManifest.DataInfo data = ManifestManager.getInstance().getManifest(app).getData();
        data.setExtractedSize(Long.MAX_VALUE / 2);
        open();
        waitFor(() -> shown(R.id.btn_retry));
        assertTrue(status().startsWith("Không đủ dung lượng trống"));

        data.setExtractedSize(0);
        data.getRequiredFiles().get(0).setPath("SAMP/missing.ini");
        reopenUntilError("Thiếu tệp bắt buộc: SAMP/missing.ini");

        data.getFiles().get(0).setName("absent.zip");
        reopenUntilError("Lỗi tải absent.zip (HTTP 404).");
        assertFalse(new File(game, ".gtahoiuc_tmp").exists());
    }

    @Test
    public void retryFetchesTheManifestOnceTheServerIsBack() throws Exception {
        server.stop();
        server = null;
        ReflectionHelpers.setField(ManifestManager.getInstance(), "current", null);
        new File(app.getFilesDir(), "launcher_manifest.json").delete();
        open();
        waitFor(() -> shown(R.id.btn_retry));
        assertTrue(status().startsWith("Chưa lấy được thông tin dữ liệu game"));

        pointAtStubServer();
        retry();
        waitFor(() -> shown(R.id.btn_finish));
        assertInstalled();
    }

    @Test
    public void pauseThenResumeFinishesTheDownload() throws Exception {
        server.settings.put("rate", "400");
        open();
        waitFor(() -> status().startsWith("Đang tải"));
        screen.findViewById(R.id.btn_pause_resume).performClick();
        waitFor(() -> status().equals("Đã tạm dừng"));
        assertFalse(new File(game, "SAMP").exists());
        screen.findViewById(R.id.btn_pause_resume).performClick();
        waitFor(() -> shown(R.id.btn_finish));
        assertInstalled();
    }
}

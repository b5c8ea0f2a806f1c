package com.valvidex.launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valvidex.Config;
import com.valvidex.launcher.network.LauncherLogin;
import com.valvidex.launcher.services.DataDownloadService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

/** Shared set-up: the stand-in servers on 127.0.0.1, the app pointed at them, an empty game folder. */
public abstract class Harness {
    static StubServer server;
    Application app;
    File game;

    @Before
    public void pointAtStubServer() throws Exception {
        if (server == null) {
            server = new StubServer();
            server.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.tls().getSocketFactory());
        }
        server.settings.put("versionCode", "82");
        server.settings.put("versionName", "1.0.81");
        server.settings.put("rate", "0");
        server.settings.put("dataVersion", "1");
        app = RuntimeEnvironment.getApplication();
        Preferences.putBoolean(app, "DEV_UNLOCKED", true);
        Preferences.putBoolean(app, "USE_TEST_SERVER", true);
        Preferences.putString(app, "TEST_SERVER", "127.0.0.1:7777");
        SplashTest.storageAccess(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        game = Files.createTempDirectory("game").toFile();
        Config.setGamePath(game.getPath());
        LauncherLogin.logout(app);
        RecordingWebView.messages.clear();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not met in time; page got " + RecordingWebView.messages);
    }

    /** Runs the download service the activity asked Android to start. */
    void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) Robolectric.buildService(DataDownloadService.class, started).create().startCommand(0, 1);
    }

    /** The browser's side of sign-in: opens the start URL and returns where it redirects. */
    static String browse(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        try {
            return c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
    }

    /** Game data as the download leaves it. */
    void installGameData() throws Exception {
        Path from = Paths.get("stubs/server/data");
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path to = game.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        com.valvidex.launcher.util.DataVersion.setInstalled(1);
    }
}

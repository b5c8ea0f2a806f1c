package com.valvidex.launcher.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.valvidex.App;
import com.valvidex.launcher.network.model.LauncherManifest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the launcher manifest from the API host, keeps the last good copy in the app's files
 * and hands that copy on when a fetch fails. Callbacks arrive on the main thread.
 */
public final class ManifestManager {
    private static final String CACHE_FILE = "launcher_manifest.json";
    private static final ManifestManager INSTANCE = new ManifestManager();

    public interface ManifestCallback {
        void onSuccess(LauncherManifest manifest);
        void onError(Exception error, LauncherManifest cached);
    }

    private final Gson gson = new Gson();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile LauncherManifest current;

    private ManifestManager() {}

    public static ManifestManager getInstance() {
        return INSTANCE;
    }

    public void fetchManifest(Context context, ManifestCallback callback) {
        final Context app = context.getApplicationContext();
        final String url = "https://" + LauncherLogin.apiHost(app) + "/samp/api/manifest.php";
        new Thread(() -> {
            try {
                String json = download(url);
                LauncherManifest manifest = gson.fromJson(json, LauncherManifest.class);
                if (manifest == null || manifest.getLauncher() == null) throw new IllegalStateException("manifest rỗng");
                current = manifest;
                try (FileOutputStream out = new FileOutputStream(cacheFile(app))) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                main.post(() -> callback.onSuccess(manifest));
            } catch (Exception e) {
                LauncherManifest cached = getManifest(app);
                main.post(() -> callback.onError(e, cached));
            }
        }, "ManifestFetch").start();
    }

    /** The last fetched manifest, or the copy on disk, or null. */
    public LauncherManifest getManifest(Context context) {
        LauncherManifest m = current;
        if (m != null || context == null) return m;
        File file = cacheFile(context.getApplicationContext());
        if (!file.exists()) return null;
        try (InputStream in = new FileInputStream(file)) {
            m = gson.fromJson(new String(readAll(in), StandardCharsets.UTF_8), LauncherManifest.class);
            current = m;
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    public LauncherManifest getCachedManifest() {
        return getManifest(App.getInstance());
    }

    private static File cacheFile(Context app) {
        return new File(app.getFilesDir(), CACHE_FILE);
    }

    private static String download(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            if (code != 200) throw new java.io.IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}

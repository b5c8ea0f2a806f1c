package com.valvidex.launcher.util;

import com.valvidex.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Stores the installed game data version in a marker file under the game path. */
public final class DataVersion {

    private static final String FILE = ".gtahoiuc_data_version";

    private DataVersion() {}

    private static File file() {
        return new File(Config.GAME_PATH, FILE);
    }

    /** Installed data version, or 0 if none is recorded or it cannot be read. */
    public static int getInstalled() {
        File file = file();
        if (!file.exists()) return 0;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[16];
            int read = in.read(buffer);
            if (read <= 0) return 0;
            return Integer.parseInt(new String(buffer, 0, read, StandardCharsets.US_ASCII).trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** Records {@code version} as the installed data version. */
    public static void setInstalled(int version) {
        if (version <= 0) return;
        try (FileOutputStream out = new FileOutputStream(file(), false)) {
            out.write(String.valueOf(version).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ignored) {}
    }
}

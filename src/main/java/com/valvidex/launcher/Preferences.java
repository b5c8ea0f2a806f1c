package com.valvidex.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The launcher's settings, kept in one SharedPreferences file. */
public final class Preferences {
    private static final String FILE = "launcher_settings";
    /** SHA-256 of the developer password; the password itself is not kept in the project. */
    private static final String DEV_PASSWORD_SHA256 =
            "cb2af5f9f1c07764e9422732c6ee3b8824cee1643bf28ca15c95868a6b3ae4e4";

    private Preferences() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** The test server counts only while the developer section is unlocked. */
    public static boolean isTestServerActive(Context context) {
        return getBoolean(context, "DEV_UNLOCKED", false) && getBoolean(context, "USE_TEST_SERVER", false);
    }

    public static boolean checkDevPassword(String password) {
        if (password == null || password.isEmpty()) return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII),
                    DEV_PASSWORD_SHA256.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return false;
        }
    }
}

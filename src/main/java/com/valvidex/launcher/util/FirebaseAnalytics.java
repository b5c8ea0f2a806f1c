package com.valvidex.launcher.util;

import android.content.Context;
import android.os.Bundle;

/**
 * No-op stand-in for the Firebase Analytics API used by this module.
 */
public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // no-op: analytics disabled
    }

    public void setUserProperty(String name, String value) {
        // no-op: analytics disabled
    }

    /** Event name constants. */
    public static final class Event {
        public static final String APP_OPEN = "app_open";
        public static final String SCREEN_VIEW = "screen_view";

        private Event() {}
    }

    /** Bundle parameter key constants. */
    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";

        private Param() {}
    }
}

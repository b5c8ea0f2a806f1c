package com.valvidex;

import android.app.Application;

/** The application; Utils reads preferences through getInstance() where it has no Context. */
public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}

/*
 * Stand-in for the game activity. The real game is a native engine that is not rebuilt here: this
 * activity only reads SAMP/settings.ini, shows whom it would connect as and where, and runs the
 * project's LoadingScreen as the game does (connecting(), then finish() once "connected").
 */
package com.meldarex.mobile.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.meldarex.mobile.game.ui.LoadingScreen;
import com.valvidex.Config;

import org.ini4j.Wini;

import java.io.File;

public class SAMP extends Activity {
    LoadingScreen loadingScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView info = new TextView(this);
        info.setTextColor(0xFFFFFFFF);
        info.setBackgroundColor(0xFF000000);
        try {
            Wini ini = new Wini(new File(Config.GAME_PATH + "SAMP/settings.ini"));
            info.setText(ini.get("client", "name") + " → " + ini.get("client", "host") + ":" + ini.get("client", "port"));
        } catch (Exception e) {
            info.setText("settings.ini: " + e.getMessage());
        }
        setContentView(info);
        loadingScreen = new LoadingScreen(this);
        // The game starts connecting once it is up, after the loading page has had time to load.
        info.postDelayed(loadingScreen::connecting, 500);
        info.postDelayed(loadingScreen::finish, 1500);
    }
}

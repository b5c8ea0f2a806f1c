/*
 * Shows the launcher's settings screen and keeps its choices in Preferences and, when the file
 * exists, in the game's SAMP/settings.ini. onCreate binds the views, loads stored values into them
 * and only then attaches listeners, so loadSettings sets the chat labels itself. The FPS choice
 * and server mode live in fields, while switches and seek bars hold the other values until
 * persistSettings reads them back. Saving happens on Save, Back, Reset and every onPause, and each
 * save ends by copying the stored Preferences into the ini file.
 */
package com.valvidex.launcher.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.valvidex.Config;
import com.valvidex.game.R;
import com.valvidex.launcher.Preferences;

import java.util.Locale;

import org.ini4j.Wini;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Written as HUD_TYPE on every save; no control on this screen changes it.
     */
    private static final String selectedHud = "classic";

    private ImageView btnBack;

    private Button btnFps30;
    private Button btnFps60;
    private Button btnFps90;
    private Button btnFps120;

    private SwitchCompat switchFpsCounter;
    private SwitchCompat switchFastConnect;
    private SwitchCompat switchVoiceChat;

    private SeekBar seekbarChatFont;
    private SeekBar seekbarChatWidth;
    private SeekBar seekbarChatLines;
    private TextView tvChatFontLabel;
    private TextView tvChatWidthLabel;
    private TextView tvChatLinesLabel;

    private Button btnSave;
    private Button btnReset;

    private Button btnServerMain;
    private Button btnServerTest;
    private LinearLayout layoutTestServer;
    private EditText editTestServer;

    /**
     * True when the test server is chosen; persistSettings turns it back to false when the typed
     * address fails normalizeServer.
     */
    private boolean useTestServer = false;

    /**
     * Frame cap chosen by the FPS pills; loadSettings accepts any stored integer, but only 30, 60,
     * 90 or 120 light up a pill.
     */
    private int selectedFps = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Views must be bound before loadSettings writes into them and before setupListeners
        // attaches handlers to them.
        initViews();
        loadSettings();
        setupListeners();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_settings_back);

        btnFps30 = findViewById(R.id.btn_fps_30);
        btnFps60 = findViewById(R.id.btn_fps_60);
        btnFps90 = findViewById(R.id.btn_fps_90);
        btnFps120 = findViewById(R.id.btn_fps_120);

        switchFpsCounter = findViewById(R.id.switch_fps_counter);
        switchFastConnect = findViewById(R.id.switch_fast_connect);
        switchVoiceChat = findViewById(R.id.switch_voice_chat);

        seekbarChatFont = findViewById(R.id.seekbar_chat_font);
        seekbarChatWidth = findViewById(R.id.seekbar_chat_width);
        seekbarChatLines = findViewById(R.id.seekbar_chat_lines);
        tvChatFontLabel = findViewById(R.id.tv_chat_font_label);
        tvChatWidthLabel = findViewById(R.id.tv_chat_width_label);
        tvChatLinesLabel = findViewById(R.id.tv_chat_lines_label);

        btnSave = findViewById(R.id.btn_save_settings);
        btnReset = findViewById(R.id.btn_reset_settings);

        btnServerMain = findViewById(R.id.btn_server_main);
        btnServerTest = findViewById(R.id.btn_server_test);
        layoutTestServer = findViewById(R.id.layout_test_server);
        editTestServer = findViewById(R.id.edit_test_server);
    }

    /**
     * Highlights the pill that matches useTestServer and shows the address row only in test mode;
     * it returns early if either pill was not found in the layout.
     */
    private void updateServerUI() {
        if (btnServerMain == null || btnServerTest == null) return;

        btnServerMain.setBackgroundResource(!useTestServer ? R.drawable.settings_pill_selected_bg : R.drawable.settings_pill_bg);
        // Dark text on the selected pill and white on the other, the same pair updateFpsUI uses.
        btnServerMain.setTextColor(!useTestServer ? 0xFF101014 : 0xFFFFFFFF);

        btnServerTest.setBackgroundResource(useTestServer ? R.drawable.settings_pill_selected_bg : R.drawable.settings_pill_bg);
        btnServerTest.setTextColor(useTestServer ? 0xFF101014 : 0xFFFFFFFF);

        if (layoutTestServer != null) {
            layoutTestServer.setVisibility(useTestServer ? View.VISIBLE : View.GONE);
        }
    }

    public static String normalizeServer(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        String host;
        int port = 7777;
        int idx = s.lastIndexOf(':');
        if (idx > 0) {
            host = s.substring(0, idx).trim();
            try {
                // A non-numeric or empty port, as in "host:abc" or "host:", rejects the whole
                // input instead of falling back to 7777.
                port = Integer.parseInt(s.substring(idx + 1).trim());
            } catch (Exception e) {
                return null;
            }
        } else {
            host = s;
        }
        // Ports outside 1..65535, such as "host:0" or "host:70000", give null.
        if (host.isEmpty() || port < 1 || port > 65535) return null;
        // Only letters, digits, dots and hyphens pass, so spaces, underscores or IPv6 literals
        // make the result null.
        if (!host.matches("[A-Za-z0-9.\\-]+")) return null;
        return host + ":" + port;
    }

    private void loadSettings() {
        // FPS is stored as a string; an unparsable value falls back to 60.
        String fpsStr = Preferences.getString(this, "FPS_LIMIT", "60");
        try {
            selectedFps = Integer.parseInt(fpsStr);
        } catch (Exception e) {
            selectedFps = 60;
        }
        updateFpsUI(selectedFps);

        boolean fpsCounter = Preferences.getBoolean(this, "FPS_COUNTER", false);
        switchFpsCounter.setChecked(fpsCounter);

        boolean fastConnect = Preferences.getBoolean(this, "FAST_CONNECT", true);
        switchFastConnect.setChecked(fastConnect);

        boolean voiceChat = Preferences.getBoolean(this, "VOICE_CHAT", true);
        switchVoiceChat.setChecked(voiceChat);

        int chatFont = 20;
        try {
            // Parsed as a float and rounded, so a stored "20.6" shows as 21.
            chatFont = Math.round(Float.parseFloat(Preferences.getString(this, "CHAT_FONT_SIZE", "20")));
        } catch (Exception ignored) {}
        // Clamped to 14..36 and shown as progress minus 14, the same offset persistSettings adds
        // back; a stored 40 shows 36 at progress 22.
        if (chatFont < 14) chatFont = 14;
        if (chatFont > 36) chatFont = 36;
        seekbarChatFont.setProgress(chatFont - 14);
        // Set here directly because the seek bar listeners that update labels are attached only
        // later, in setupListeners.
        tvChatFontLabel.setText(String.format(Locale.getDefault(), "Cỡ chữ chat: %d", chatFont));

        int chatWidth = 62;
        try {
            chatWidth = Math.round(Float.parseFloat(Preferences.getString(this, "CHAT_WIDTH_PERCENT", "62")));
        } catch (Exception ignored) {}
        // Clamped to 30..70 with an offset of 30, so the default 62 sits at progress 32.
        if (chatWidth < 30) chatWidth = 30;
        if (chatWidth > 70) chatWidth = 70;
        seekbarChatWidth.setProgress(chatWidth - 30);
        tvChatWidthLabel.setText(String.format(Locale.getDefault(), "Độ rộng khung chat: %d%%", chatWidth));

        int chatLines = 7;
        try {
            // Parsed as an integer only, so a stored "7.0" falls back to 7 here; the 4..15 clamp
            // gives progress 0..11.
            chatLines = Integer.parseInt(Preferences.getString(this, "CHAT_LINES_COUNT", "7"));
        } catch (Exception ignored) {}
        if (chatLines < 4) chatLines = 4;
        if (chatLines > 15) chatLines = 15;
        seekbarChatLines.setProgress(chatLines - 4);
        tvChatLinesLabel.setText(String.format(Locale.getDefault(), "Số dòng chat: %d", chatLines));

        useTestServer = Preferences.getBoolean(this, "USE_TEST_SERVER", false);
        if (editTestServer != null) {
            // Shows the stored address as saved, normalized by an earlier save, or empty if none.
            editTestServer.setText(Preferences.getString(this, "TEST_SERVER", ""));
        }
        updateServerUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves without a toast each time the screen leaves the foreground, so edits survive even
        // without pressing Save.
        persistSettings(false);
    }

    private void setupListeners() {
        if (btnBack != null) {
            // Back saves silently before closing; onPause then saves the same values again.
            btnBack.setOnClickListener(v -> {
                persistSettings(false);
                finish();
            });
        }

        // FPS pills only change the field and the highlight; nothing is stored until
        // persistSettings runs.
        btnFps30.setOnClickListener(v -> {
            selectedFps = 30;
            updateFpsUI(30);
        });
        btnFps60.setOnClickListener(v -> {
            selectedFps = 60;
            updateFpsUI(60);
        });
        btnFps90.setOnClickListener(v -> {
            selectedFps = 90;
            updateFpsUI(90);
        });
        btnFps120.setOnClickListener(v -> {
            selectedFps = 120;
            updateFpsUI(120);
        });

        // Seek bar listeners only refresh labels; the stored value is read from getProgress at
        // save time.
        seekbarChatFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvChatFontLabel.setText(String.format(Locale.getDefault(), "Cỡ chữ chat: %d", progress + 14));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekbarChatWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvChatWidthLabel.setText(String.format(Locale.getDefault(), "Độ rộng khung chat: %d%%", progress + 30));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekbarChatLines.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvChatLinesLabel.setText(String.format(Locale.getDefault(), "Số dòng chat: %d", progress + 4));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Switching server mode is kept in memory; persistSettings validates the address and
        // writes USE_TEST_SERVER.
        if (btnServerMain != null) btnServerMain.setOnClickListener(v -> {
            useTestServer = false;
            updateServerUI();
        });
        if (btnServerTest != null) btnServerTest.setOnClickListener(v -> {
            useTestServer = true;
            updateServerUI();
        });

        btnSave.setOnClickListener(v -> saveSettings());
        btnReset.setOnClickListener(v -> resetToDefaults());
    }

    /**
     * A value other than the four choices leaves every pill unselected.
     */
    private void updateFpsUI(int fps) {
        btnFps30.setBackgroundResource(fps == 30 ? R.drawable.settings_pill_selected_bg : R.drawable.settings_pill_bg);
        btnFps30.setTextColor(fps == 30 ? 0xFF101014 : 0xFFFFFFFF);

        btnFps60.setBackgroundResource(fps == 60 ? R.drawable.settings_pill_selected_bg : R.drawable.settings_pill_bg);
        btnFps60.setTextColor(fps == 60 ? 0xFF101014 : 0xFFFFFFFF);

        btnFps90.setBackgroundResource(fps == 90 ? R.drawable.settings_pill_selected_bg : R.drawable.settings_pill_bg);
        btnFps90.setTextColor(fps == 90 ? 0xFF101014 : 0xFFFFFFFF);

        btnFps120.setBackgroundResource(fps == 120 ? R.drawable.settings_pill_selected_bg : R.drawable.settings_pill_bg);
        btnFps120.setTextColor(fps == 120 ? 0xFF101014 : 0xFFFFFFFF);
    }

    /**
     * Writes every setting from the fields and widgets, then the ini file; a widget that was not
     * found is skipped or replaced by its default. showToast is true only for the Save button.
     */
    private void persistSettings(boolean showToast) {
        Preferences.putString(this, "HUD_TYPE", selectedHud);
        Preferences.putString(this, "FPS_LIMIT", String.valueOf(selectedFps));

        if (switchFpsCounter != null) {
            Preferences.putBoolean(this, "FPS_COUNTER", switchFpsCounter.isChecked());
        }
        if (switchFastConnect != null) {
            Preferences.putBoolean(this, "FAST_CONNECT", switchFastConnect.isChecked());
        }
        if (switchVoiceChat != null) {
            Preferences.putBoolean(this, "VOICE_CHAT", switchVoiceChat.isChecked());
        }

        // Progress is turned back into real values with the same offsets used in loadSettings:
        // progress 6, 32 and 3 give 20, 62 and 7.
        int chatFontSize = (seekbarChatFont != null) ? seekbarChatFont.getProgress() + 14 : 20;
        int chatWidth = (seekbarChatWidth != null) ? seekbarChatWidth.getProgress() + 30 : 62;
        int chatLines = (seekbarChatLines != null) ? seekbarChatLines.getProgress() + 4 : 7;

        Preferences.putString(this, "CHAT_FONT_SIZE", String.valueOf(chatFontSize));
        Preferences.putString(this, "CHAT_WIDTH_PERCENT", String.valueOf(chatWidth));
        Preferences.putString(this, "CHAT_LINES_COUNT", String.valueOf(chatLines));

        // The address is normalized even in main-server mode, so a valid entry is stored for
        // later.
        String server = (editTestServer != null) ? normalizeServer(editTestServer.getText().toString()) : null;
        // Test mode with an invalid or empty address falls back to the main server before
        // USE_TEST_SERVER is written, and the pills are redrawn to match.
        if (useTestServer && server == null) {
            useTestServer = false;
            updateServerUI();
            if (showToast) {
                Toast.makeText(this, "Địa chỉ máy chủ test không hợp lệ (vd 192.168.1.10:7777) - đã chuyển về máy chủ chính", Toast.LENGTH_LONG).show();
            }
        }
        if (server != null) {
            Preferences.putString(this, "TEST_SERVER", server);
        }
        Preferences.putBoolean(this, "USE_TEST_SERVER", useTestServer);

        // Must come after all Preferences writes, because the ini values are read back from
        // Preferences.
        syncToSettingsIni(selectedFps,
                switchFpsCounter != null && switchFpsCounter.isChecked(),
                chatLines, chatFontSize, chatWidth);

        if (showToast) {
            Toast.makeText(this, "Đã lưu cài đặt", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves with toasts, then closes; onPause will save once more without a toast.
     */
    private void saveSettings() {
        persistSettings(true);
        finish();
    }

    /**
     * Restores defaults in the widgets and saves them at once; the typed test server address is
     * left in its field, so it is still stored if valid.
     */
    private void resetToDefaults() {
        useTestServer = false;
        updateServerUI();

        selectedFps = 60;
        updateFpsUI(60);

        if (switchFpsCounter != null) switchFpsCounter.setChecked(false);
        if (switchFastConnect != null) switchFastConnect.setChecked(true);
        if (switchVoiceChat != null) switchVoiceChat.setChecked(true);
        if (seekbarChatFont != null) seekbarChatFont.setProgress(6); // default 20
        if (seekbarChatWidth != null) seekbarChatWidth.setProgress(32); // default 62
        if (seekbarChatLines != null) seekbarChatLines.setProgress(3); // default 7
        // Labels are set explicitly so they are right even when a seek bar already sat at its
        // default and fires no change.
        tvChatFontLabel.setText("Cỡ chữ chat: 20");
        tvChatWidthLabel.setText("Độ rộng khung chat: 62%");
        tvChatLinesLabel.setText("Số dòng chat: 7");

        persistSettings(false);

        Toast.makeText(this, "Đã khôi phục cài đặt mặc định", Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the ini through applyToSettingsIni, which reads its values from Preferences.
     */
    private void syncToSettingsIni(int fps, boolean fpsCounter, int maxMessages, int fontSizePx, int widthPercent) {
        applyToSettingsIni(this);
    }

    /**
     * Public and static so other code can apply the stored settings with any Context. It edits
     * only an existing settings.ini under Config.GAME_PATH, writing keys in the [gui] section; if
     * the file is missing nothing is created, and exceptions are caught without being reported.
     */
    public static void applyToSettingsIni(android.content.Context context) {
        try {
            java.io.File settingsFile = new java.io.File(Config.GAME_PATH + "SAMP/settings.ini");
            if (!settingsFile.exists()) return;

            int fps = parseInt(Preferences.getString(context, "FPS_LIMIT", "60"), 60);
            boolean fpsCounter = Preferences.getBoolean(context, "FPS_COUNTER", false);
            // Each number falls back to its default when unparsable and is then clamped; a stored
            // "abc" for CHAT_LINES_COUNT writes 7, and 25 writes 20.
            int maxMessages = clamp(parseInt(Preferences.getString(context, "CHAT_LINES_COUNT", "7"), 7), 4, 20);
            // CHAT_TIMESTAMP and ANDROID_KEYBOARD are not set on this screen; their defaults here
            // are false and true.
            boolean timestamps = Preferences.getBoolean(context, "CHAT_TIMESTAMP", false);
            int fontSizePx = clamp(parseInt(Preferences.getString(context, "CHAT_FONT_SIZE", "20"), 20), 14, 36);
            int widthPercent = clamp(parseInt(Preferences.getString(context, "CHAT_WIDTH_PERCENT", "62"), 62), 30, 70);

            Wini ini = new Wini(settingsFile);
            ini.put("gui", "FPSLimit", fps);
            ini.put("gui", "fps", fpsCounter ? "true" : "false");
            ini.put("gui", "ChatMaxMessages", maxMessages);
            // Written as a scale relative to 20 px with two decimals and a US locale so the
            // separator is a dot: 14 gives 0.70, 20 gives 1.00, 36 gives 1.80.
            ini.put("gui", "ChatFontScale", String.format(Locale.US, "%.2f", fontSizePx / 20f));
            ini.put("gui", "ChatWidthPercent", widthPercent);
            ini.put("gui", "ChatTimestamp", timestamps ? "true" : "false");
            ini.put("gui", "androidkeyboard", Preferences.getBoolean(context, "ANDROID_KEYBOARD", true) ? "true" : "false");
            // Saves the edited sections back to the same file it was loaded from.
            ini.store();
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts decimal strings by parsing a float and rounding, so "7.5" gives 8; null or
     * non-numeric input returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Math.round(Float.parseFloat(value));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Expects min not above max; values already in range pass through unchanged.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) return min;
        return (value > max) ? max : value;
    }
}

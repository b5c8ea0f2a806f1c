/*
 * Manages a player's character name: it reads the name from app preferences, checks its format,
 * stores it both in preferences and in the client section of the game's settings.ini, and builds
 * an edit dialog in code. The dialog fills its input from getNickname and runs validateNickname
 * when Save is tapped. Only if that passes does it call saveNickname and, once that succeeds, show a
 * success toast, close itself and then pass the trimmed name to the optional listener. The read
 * and write paths share one piece of state, the preferences entry under the key NICKNAME.
 */
package com.valvidex.launcher.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvidex.Config;
import com.valvidex.Utils;
import com.valvidex.game.R;
import com.valvidex.launcher.Preferences;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

public class NicknameHelper {

    // ---- Validation result ----
    public static class ValidationResult {
        /**
         * True only when every check in validateNickname passed.
         */
        public final boolean isValid;
        /**
         * Message shown to the user when isValid is false; it is null for a successful result.
         */
        public final String errorMessage;

        public ValidationResult(boolean isValid, String errorMessage) {
            this.isValid = isValid;
            this.errorMessage = errorMessage;
        }
    }

    // ---- Get stored nickname ----
    public static String getNickname(Context context) {
        // A null context yields the empty string, which is the same value returned when no name
        // has been stored yet.
        if (context == null) return "";
        return Preferences.getString(context, "NICKNAME", "");
    }

    // ---- Validate nickname format (Ho_Ten, 4 to 24 chars, with underscore) ----
    public static ValidationResult validateNickname(Context context, String nickname) {
        // This string is a fixed literal, so unlike most of the other failures it needs no context
        // to resolve.
        if (context == null) return new ValidationResult(false, "Invalid context");

        // Checks run in a fixed order and the first failure wins: empty, shorter than 4, no
        // underscore, longer than 24. So a 30-character name without an underscore reports the
        // underscore message, not the length one.
        if (TextUtils.isEmpty(nickname) || nickname.trim().isEmpty()) {
            return new ValidationResult(false, context.getString(R.string.enterNik));
        }

        // Lengths are measured after trimming, so "  ab_c  " counts as 4 characters and passes the
        // minimum.
        String trimmed = nickname.trim();

        if (trimmed.length() < 4) {
            return new ValidationResult(false, context.getString(R.string.minLengthNik));
        }

        if (!trimmed.contains("_")) {
            return new ValidationResult(false, context.getString(R.string.mustContains_));
        }

        // Unlike the earlier messages, this one is a literal in the code rather than a string
        // resource.
        if (trimmed.length() > 24) {
            return new ValidationResult(false, "Tên nhân vật tối đa 24 ký tự");
        }

        // Example: "Nguyen_Van" has 10 characters and an underscore, so it is valid and carries a
        // null message.
        return new ValidationResult(true, null);
    }

    // ---- Save nickname to SharedPreferences + write to settings.ini ----
    public static boolean saveNickname(Context context, String nickname) {
        // Performs no format checks itself; the dialog runs validateNickname before calling it.
        // Null input returns false without touching either store.
        if (context == null || nickname == null) return false;

        String trimmed = nickname.trim();
        // Save to SharedPreferences
        Preferences.putString(context, "NICKNAME", trimmed);

        // Write to settings.ini
        try {
            // Preferences are already updated at this point, so an IOException below returns false
            // even though the stored name has changed.
            File iniFile = new File(Config.GAME_PATH + "SAMP/settings.ini");
            if (iniFile.exists()) {
                // Wini loads the existing file, so other sections and keys are kept. Only
                // client/name is replaced before store writes the file back.
                Wini ini = new Wini(iniFile);
                ini.put("client", "name", trimmed);
                ini.store();
                Utils.writeLog(context, 'i',
                        "Nickname saved to settings.ini: " + trimmed);
            } else {
                // Create the file only if the SAMP dir exists
                File parentDir = iniFile.getParentFile();
                if (parentDir != null && parentDir.exists()) {
                    // Creates an empty file so Wini has a file to load and store into.
                    iniFile.createNewFile();
                    Wini ini = new Wini(iniFile);
                    ini.put("client", "name", trimmed);
                    ini.store();
                } else {
                    // A missing SAMP folder only logs a warning, and the method still returns
                    // true.
                    Utils.writeLog(context, 'w',
                            "SAMP dir not found for settings.ini");
                }
            }
            return true;
        } catch (IOException e) {
            Utils.writeLog(context, 'e',
                    "Failed to write nickname to settings.ini: " + e.getMessage());
            return false;
        }
    }

    // ---- Show edit nickname dialog (card_translucent_bg card) ----
    public static void showEditNicknameDialog(Activity activity, OnNicknameSavedListener listener) {
        // Returns without showing anything if there is no activity or it is already finishing.
        if (activity == null || activity.isFinishing()) return;

        Dialog dialog = new Dialog(activity);
        // Must come before setContentView. Removing the title bar leaves the custom title text as
        // the only heading.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Main container
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        // setPadding and setMarginStart take raw pixels, not dp.
        container.setPadding(48, 40, 48, 40);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setBackgroundResource(R.drawable.card_translucent_bg);

        // Title
        TextView titleView = new TextView(activity);
        titleView.setText("Đổi tên nhân vật");
        titleView.setTextSize(18);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        container.addView(titleView);

        // Subtitle
        TextView subtitleView = new TextView(activity);
        subtitleView.setText("Nhập tên nhân vật dạng Ho_Ten");
        subtitleView.setTextSize(13);
        subtitleView.setTextColor(Color.parseColor("#B3B0C8"));
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setPadding(0, 12, 0, 24);
        container.addView(subtitleView);

        // EditText
        EditText nicknameInput = new EditText(activity);
        // Starts with the stored name, or empty when none has been saved.
        nicknameInput.setText(getNickname(activity));
        nicknameInput.setHint("Ví dụ: Nguyen_Van");
        nicknameInput.setHintTextColor(Color.parseColor("#7A7395"));
        nicknameInput.setTextColor(Color.WHITE);
        nicknameInput.setTextSize(15);
        nicknameInput.setBackgroundResource(R.drawable.edit_text_bg);
        nicknameInput.setPadding(32, 24, 32, 24);
        nicknameInput.setSingleLine(true);
        nicknameInput.setGravity(Gravity.CENTER);
        container.addView(nicknameInput);

        // Button row
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setPadding(0, 32, 0, 0);

        // Cancel button
        Button cancelBtn = new Button(activity);
        cancelBtn.setText("Hủy");
        cancelBtn.setTextColor(Color.parseColor("#B3B0C8"));
        cancelBtn.setBackgroundColor(Color.TRANSPARENT);
        // Cancel only closes the dialog; nothing is validated or stored.
        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        buttonRow.addView(cancelBtn);

        // Save button
        Button saveBtn = new Button(activity);
        saveBtn.setText("Lưu");
        saveBtn.setTextColor(Color.parseColor("#14091f"));
        saveBtn.setBackgroundResource(R.drawable.btn_amber_selector);
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        saveParams.setMarginStart(24);
        saveBtn.setLayoutParams(saveParams);
        saveBtn.setOnClickListener(v -> {
            // Trimmed here so the validator, the stored value and the listener argument all get
            // the same string.
            String nick = nicknameInput.getText().toString().trim();
            ValidationResult result = validateNickname(activity, nick);

            if (!result.isValid) {
                Toasty.warning(activity, result.errorMessage,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Storage runs before the dialog closes and before the listener fires. A listener that
            // calls getNickname therefore sees the new value.
            if (!saveNickname(activity, nick)) {
                Toasty.error(activity, "Không ghi được tên vào settings.ini",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            Toasty.success(activity, "Đã lưu tên nhân vật",
                    Toast.LENGTH_SHORT).show();
            dialog.dismiss();

            if (listener != null) {
                // Called only after validation passed and saveNickname succeeded.
                listener.onNicknameSaved(nick);
            }
        });
        buttonRow.addView(saveBtn);

        container.addView(buttonRow);

        dialog.setContentView(container);

        // getWindow can return null, so the window changes are guarded. The transparent window
        // background lets only the card background show. Width is 85% of the screen width, for
        // example 1080 px becomes 918 px after truncation to int.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        dialog.show();
    }

    /**
     * Callback that receives the trimmed name once the dialog has saved it.
     */
    public interface OnNicknameSavedListener {
        void onNicknameSaved(String newNickname);
    }
}

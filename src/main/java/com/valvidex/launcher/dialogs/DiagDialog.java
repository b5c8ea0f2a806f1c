/*
 * Builds a full-screen, scrollable diagnostics dialog entirely in code, with no layout resource.
 * It shows build details that can be copied, one checkbox per bisect switch, and the text of
 * diag_log.txt with copy, reload and clear buttons. Every file it touches sits under the directory
 * returned by getGameDirectory, which is looked up again on each use rather than cached. A switch
 * is on exactly when a file with its name exists in that directory, so ticking a box creates the
 * file and unticking deletes it. loadDiagLog fills the shared logTextView whenever the log may
 * have changed.
 */
package com.valvidex.launcher.dialogs;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvidex.game.BuildConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DiagDialog extends Dialog {

    /**
     * File names of the bisect flags, matched by index with BISECT_DESCS. The two arrays must keep
     * the same length and order, since the loop in onCreate reads both with the same index and a
     * shorter description array would throw.
     */
    private static final String[] BISECT_SWITCHES = {
            "nohook_pipelines",
            "no_weapon_hooks",
            "no_radar_sync",
            "no_chat_touch",
            "no_chat",
            "no_money_sync",
            "no_weapon_hud",
            "no_perf_logger"
    };

    private static final String[] BISECT_DESCS = {
            "nohook_pipelines (tắt hook pipeline đồ họa)",
            "no_weapon_hooks (tắt hook bắn súng và vũ khí)",
            "no_radar_sync (tắt đồng bộ radar)",
            "no_chat_touch (tắt bắt chạm khung chat)",
            "no_chat (không vẽ chat trong game)",
            "no_money_sync (tắt đồng bộ tiền)",
            "no_weapon_hud (tắt icon vũ khí và số đạn trên HUD)",
            "no_perf_logger (tắt ghi log hiệu năng)"
    };

    /**
     * Assigned in onCreate before the first loadDiagLog call. loadDiagLog, the copy button and the
     * refresh and clear buttons all read or write this one view.
     */
    private TextView logTextView;

    /**
     * Checks the two candidate paths in order and returns the first that exists. If neither does,
     * it still returns the first path, so callers may get a directory that is absent, and later
     * reads or file creation there can fail.
     */
    public static String getGameDirectory() {
        File f1 = new File("/storage/emulated/0/GTAHoiUc/");
        if (f1.exists()) return f1.getAbsolutePath();
        
        File f2 = new File("/sdcard/GTAHoiUc/");
        if (f2.exists()) return f2.getAbsolutePath();
        
        return "/storage/emulated/0/GTAHoiUc/";
    }

    public DiagDialog(Context context) {
        super(context);
    }

    public static void show(Context context) {
        DiagDialog dialog = new DiagDialog(context);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView at the end of this method, since window features cannot
        // be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0xEE12101A));
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(32, 32, 32, 32);

        // --- Header ---
        TextView header = new TextView(getContext());
        header.setText("Bảng chẩn đoán lỗi");
        header.setTextColor(Color.parseColor("#DAA520"));
        header.setTextSize(18);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 0, 0, 24);
        container.addView(header);

        // --- Build Info ---
        TextView buildInfoTitle = new TextView(getContext());
        buildInfoTitle.setText("Thông tin bản build:");
        buildInfoTitle.setTextColor(Color.WHITE);
        buildInfoTitle.setTextSize(14);
        buildInfoTitle.setPadding(0, 8, 0, 8);
        container.addView(buildInfoTitle);

        TextView buildInfoDetails = new TextView(getContext());
        // Built once here and captured by the copy listener, so the copied text stays this
        // snapshot even if the game directory appears later while the dialog is open.
        String logText = "Version Code: " + BuildConfig.VERSION_CODE + " (GTA Hoi Uc)\n" +
                "Architectures: arm64-v8a, armeabi-v7a\n" +
                "Symbols Directory: symbols/release/\n" +
                "Data Dir: " + getGameDirectory();
        buildInfoDetails.setText(logText);
        buildInfoDetails.setTextColor(Color.parseColor("#CCCCCC"));
        buildInfoDetails.setTextSize(12);
        buildInfoDetails.setPadding(16, 12, 16, 12);
        buildInfoDetails.setBackgroundColor(0x33FFFFFF);
        container.addView(buildInfoDetails);

        Button copyBuildBtn = new Button(getContext());
        copyBuildBtn.setText("Sao chép thông tin build");
        copyBuildBtn.setTextColor(Color.BLACK);
        copyBuildBtn.setBackgroundColor(Color.parseColor("#DAA520"));
        copyBuildBtn.setOnClickListener(v -> {
            copyToClipboard("GTA Hoi Uc Build & Symbols", logText);
            Toast.makeText(getContext(), "Đã sao chép thông tin build", Toast.LENGTH_SHORT).show();
        });
        container.addView(copyBuildBtn);

        // --- Bisect Switches ---
        TextView switchesTitle = new TextView(getContext());
        switchesTitle.setText("\nCông tắc thử lỗi:");
        switchesTitle.setTextColor(Color.WHITE);
        switchesTitle.setTextSize(14);
        switchesTitle.setPadding(0, 16, 0, 8);
        container.addView(switchesTitle);

        // For each index i, BISECT_SWITCHES[i] names the flag file inside gameDir and
        // BISECT_DESCS[i] is its label. For example, index 2 gives a box labelled with the radar
        // description that is backed by the file no_radar_sync.
        File gameDir = new File(getGameDirectory());
        for (int i = 0; i < BISECT_SWITCHES.length; i++) {
            String switchFileName = BISECT_SWITCHES[i];
            String switchDesc = BISECT_DESCS[i];
            File switchFile = new File(gameDir, switchFileName);

            CheckBox cb = new CheckBox(getContext());
            cb.setText(switchDesc);
            cb.setTextColor(Color.parseColor("#EEEEEE"));
            cb.setTextSize(12);
            // The state is read from disk before the listener is attached, so this initial
            // setChecked does not fire the listener and does not create or delete any file.
            cb.setChecked(switchFile.exists());

            // Each tick creates the flag file and each untick deletes it. An IOException from
            // createNewFile, such as when the directory is missing, or a failed delete is reported
            // in a toast, and the box keeps its new checked state.
            cb.setOnCheckedChangeListener((btn, isChecked) -> {
                try {
                    if (isChecked) {
                        switchFile.createNewFile();
                        Toast.makeText(getContext(), "Đã bật: " + switchFileName, Toast.LENGTH_SHORT).show();
                    } else {
                        // A file that is already absent counts as switched off, so only a delete
                        // that fails on an existing file raises the error.
                        if (switchFile.exists() && !switchFile.delete()) {
                            throw new IOException("không xóa được " + switchFileName);
                        }
                        Toast.makeText(getContext(), "Đã tắt: " + switchFileName, Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    Toast.makeText(getContext(), "Lỗi khi đổi cờ: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            container.addView(cb);
        }

        // --- Log diag_log.txt ---
        TextView logTitle = new TextView(getContext());
        logTitle.setText("\nNội dung diag_log.txt:");
        logTitle.setTextColor(Color.WHITE);
        logTitle.setTextSize(14);
        logTitle.setPadding(0, 16, 0, 8);
        container.addView(logTitle);

        logTextView = new TextView(getContext());
        logTextView.setTextColor(Color.parseColor("#00FF66")); // Terminal-style green
        logTextView.setTextSize(11);
        logTextView.setPadding(16, 16, 16, 16);
        logTextView.setBackgroundColor(0xFF0A0910);
        container.addView(logTextView);

        // Must follow the assignment of logTextView above, since loadDiagLog writes into that
        // view.
        loadDiagLog();

        LinearLayout btnRow = new LinearLayout(getContext());
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, 16, 0, 16);

        Button copyLogBtn = new Button(getContext());
        copyLogBtn.setText("Sao chép log");
        // Zero width with weight 1 makes the three buttons in this row share its width equally.
        copyLogBtn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        copyLogBtn.setOnClickListener(v -> {
            // Copies whatever the view shows, which may be the missing-file, empty-file or
            // read-error message rather than the log contents.
            copyToClipboard("diag_log.txt", logTextView.getText().toString());
            Toast.makeText(getContext(), "Đã sao chép log", Toast.LENGTH_SHORT).show();
        });
        btnRow.addView(copyLogBtn);

        Button refreshBtn = new Button(getContext());
        refreshBtn.setText("Làm mới");
        refreshBtn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        refreshBtn.setOnClickListener(v -> {
            loadDiagLog();
            Toast.makeText(getContext(), "Đã làm mới log", Toast.LENGTH_SHORT).show();
        });
        btnRow.addView(refreshBtn);

        Button clearLogBtn = new Button(getContext());
        clearLogBtn.setText("Xóa log");
        clearLogBtn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        clearLogBtn.setOnClickListener(v -> {
            File logFile = new File(getGameDirectory(), "diag_log.txt");
            // Opening with append set to false truncates the file to zero length. On failure the
            // handler returns early, skipping the reload and the success toast. If the file does
            // not exist, nothing is created, and the reload then shows the missing-file message.
            if (logFile.exists()) {
                try (FileWriter fw = new FileWriter(logFile, false)) {
                    fw.write("");
                } catch (IOException e) {
                    Toast.makeText(getContext(), "Lỗi khi xóa log: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            loadDiagLog();
            Toast.makeText(getContext(), "Đã xóa log", Toast.LENGTH_SHORT).show();
        });
        btnRow.addView(clearLogBtn);

        container.addView(btnRow);

        Button closeBtn = new Button(getContext());
        closeBtn.setText("Đóng");
        closeBtn.setBackgroundColor(Color.parseColor("#444444"));
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setOnClickListener(v -> dismiss());
        container.addView(closeBtn);

        scrollView.addView(container);
        setContentView(scrollView);
    }

    /**
     * Reads the whole log and shows it in logTextView. When the file is missing, it shows a
     * message naming the expected path instead.
     */
    private void loadDiagLog() {
        File logFile = new File(getGameDirectory(), "diag_log.txt");
        if (!logFile.exists()) {
            logTextView.setText("Chưa có file diag_log.txt.\nĐường dẫn: " + logFile.getAbsolutePath());
            return;
        }

        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops line terminators, so each line is joined again with a newline. A
                // file holding one blank line therefore yields "\n" and is shown as text; the
                // empty-file message appears only for a zero-length file.
                sb.append(line).append("\n");
            }
            if (sb.length() == 0) {
                logTextView.setText("File log trống.");
            } else {
                logTextView.setText(sb.toString());
            }
        } catch (Exception e) {
            logTextView.setText("Lỗi đọc file log: " + e.getMessage());
        }
    }

    private void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, and the copy is then skipped without notice, though
        // both callers still show their success toast.
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        }
    }
}

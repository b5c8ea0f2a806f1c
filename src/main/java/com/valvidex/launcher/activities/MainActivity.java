/*
 * Main launcher screen: it shows the player's nickname, a status card for the installed game data
 * and the version text, and routes taps to the settings, data-download and play flows. On every
 * resume it re-reads the nickname and version, scores the candidate game directories on a single
 * background thread, and asks ManifestManager for the launcher manifest. A remote launcher version
 * code above 82 sends the user to ForceUpdateActivity in a cleared task. The game-data result is
 * kept in volatile fields so the card's click handler on the UI thread can read what the worker
 * last wrote.
 */
package com.valvidex.launcher.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.valvidex.Config;
import com.valvidex.Utils;
import com.valvidex.game.BuildConfig;
import com.valvidex.game.R;
import com.valvidex.launcher.dialogs.DiagDialog;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;
import com.valvidex.launcher.util.DataVersion;
import com.valvidex.launcher.util.GameLaunchHelper;
import com.valvidex.launcher.util.NicknameHelper;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MainActivity.
 *
 * Nhiệm vụ:
 * 1. Hiển thị thông tin (nickname, trạng thái dữ liệu game).
 * 2. Điều hướng đến Settings / DataDownload / ForceUpdate.
 * 3. Kiểm tra cập nhật bắt buộc qua ManifestManager (gọi ForceUpdateActivity).
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    private TextView tvNickname;
    private TextView tvStatusDesc;
    private Button btnDownloadData;
    private ImageView ivStatusIcon;
    private View cardGameData;
    private View btnPlay;
    private View btnSettings;
    private View layoutNickname;
    private ImageButton btnEditNickname;
    private ImageButton btnSocialWebsite;
    /**
     * Arms the exit gesture: set by the first back press and cleared by a delayed task 2000 ms
     * later, so only a second press inside that window closes the screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Runs only the delayed reset of the exit flag; its pending callbacks are dropped in
     * onDestroy.
     */
    private final Handler handler = new Handler();
    /**
     * One worker thread, so repeated resumes queue their directory scans in order instead of
     * running them at the same time.
     */
    private final ExecutorService dataCheckExecutor = Executors.newSingleThreadExecutor();
    /**
     * Written by the worker thread and read by the card's click listener. It starts as MISSING, so
     * a tap on the card before the first scan finishes opens the download screen.
     */
    private volatile GameDataStatus cachedStatus = GameDataStatus.MISSING;

    // ==================== Lifecycle ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        setupClickListeners();
        // Only asks for storage access here, not on each resume. Without it the directory scan may
        // not see any game folder.
        checkStoragePermission();
    }

    /**
     * Everything that can change while another screen is on top (nickname, data version, files on
     * disk, the remote manifest) is refreshed here rather than in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshNickname();
        refreshVersionText();
        refreshGameDataStatusAsync();
        checkManifestAndUpdate();
    }

    // ==================== Init views ====================

    private void initViews() {
        tvNickname = findViewById(R.id.tv_nickname);
        layoutNickname = findViewById(R.id.layout_nickname);
        btnEditNickname = findViewById(R.id.btn_edit_nickname);
        btnSettings = findViewById(R.id.btn_settings);
        btnSocialWebsite = findViewById(R.id.btn_social_website);
        cardGameData = findViewById(R.id.card_game_data);
        ivStatusIcon = findViewById(R.id.iv_status_icon);
        tvStatusDesc = findViewById(R.id.tv_status_desc);
        btnDownloadData = findViewById(R.id.btn_download_data);
        btnPlay = findViewById(R.id.btn_play);
    }

    /**
     * The same listener is shared by several views, and every view lookup is null-checked, so a
     * layout without one of these ids still works.
     */
    private void setupClickListeners() {
        View.OnClickListener editClickListener = v ->
            NicknameHelper.showEditNicknameDialog(this, newNickname -> {
                if (tvNickname != null) tvNickname.setText(newNickname);
            });
        if (layoutNickname != null) layoutNickname.setOnClickListener(editClickListener);
        if (btnEditNickname != null) btnEditNickname.setOnClickListener(editClickListener);

        // Giữ 3 giây trên thẻ dữ liệu để mở hộp thoại chẩn đoán
        View.OnTouchListener diagTouchListener = new View.OnTouchListener() {
            // Bound to the main looper, so the diagnostic dialog is shown on the UI thread.
            private final Handler diagHandler = new Handler(Looper.getMainLooper());
            private final Runnable diagRunnable = () -> DiagDialog.show(MainActivity.this);

            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    // Schedules the dialog 3000 ms after the finger goes down. Lifting or
                    // cancelling before then removes it, so only an unbroken 3-second hold opens
                    // it.
                    diagHandler.postDelayed(diagRunnable, 3000);
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP ||
                           event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                    diagHandler.removeCallbacks(diagRunnable);
                }
                // Returns false so the touch is not consumed, and the card's normal click listener
                // still fires on a short tap.
                return false;
            }
        };
        if (cardGameData != null) cardGameData.setOnTouchListener(diagTouchListener);
        if (tvStatusDesc != null) tvStatusDesc.setOnTouchListener(diagTouchListener);

        if (btnSettings != null) btnSettings.setOnClickListener(v -> openSettings());
        if (btnSocialWebsite != null) btnSocialWebsite.setOnClickListener(v -> openUrl("https://gamesite.example"));

        View.OnClickListener downloadClickListener = v ->
            startActivity(new Intent(MainActivity.this, DataDownloadActivity.class));
        if (btnDownloadData != null) btnDownloadData.setOnClickListener(downloadClickListener);
        // The card itself opens the download screen only for MISSING or INCOMPLETE. With COMPLETE
        // a tap does nothing, but holding it still reaches the diagnostic dialog.
        if (cardGameData != null) cardGameData.setOnClickListener(v -> {
            if (cachedStatus == GameDataStatus.MISSING || cachedStatus == GameDataStatus.INCOMPLETE) {
                startActivity(new Intent(MainActivity.this, DataDownloadActivity.class));
            }
        });

        if (btnPlay != null) btnPlay.setOnClickListener(v -> onPlayClicked());
    }

    // ==================== State refresh ====================

    private void refreshVersionText() {
        TextView tvVersion = findViewById(R.id.tv_version);
        if (tvVersion == null) return;
        int dataVersion = DataVersion.getInstalled();
        // The data hint is added only for a positive installed version. For example, 3 appends "
        // •  Dữ liệu v3", while 0 or less leaves only the app version.
        String dataHint = dataVersion > 0 ? "  •  Dữ liệu v" + dataVersion : "";
        tvVersion.setText("Phiên bản " + BuildConfig.VERSION_NAME + dataHint);
    }

    private void refreshNickname() {
        if (tvNickname == null) return;
        String nick = NicknameHelper.getNickname(this);
        // An empty stored nickname shows the hint text instead of a blank label.
        if (nick.isEmpty()) {
            tvNickname.setText(R.string.home_nickname_hint);
        } else {
            tvNickname.setText(nick);
        }
    }

    public void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void openUrl(String url) {
        // Null or empty URLs are ignored. If starting the view intent fails, an error toast is
        // shown instead of crashing.
        if (url == null || url.isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toasty.error(this, "Không mở được liên kết", Toast.LENGTH_SHORT).show();
        }
    }

    // ==================== Kiểm tra cập nhật bắt buộc ====================

    private void checkManifestAndUpdate() {
        // The callback decides whether to leave this screen. On a network error it falls back to
        // the cached manifest when there is one, and with no manifest at all it stays silent.
        ManifestManager.getInstance().fetchManifest(this,
                new ManifestManager.ManifestCallback() {
                    @Override
                    public void onSuccess(LauncherManifest manifest) {
                        checkForceUpdate(manifest);
                    }

                    @Override
                    public void onError(Exception e,
                                        LauncherManifest cachedManifest) {
                        if (cachedManifest != null) {
                            checkForceUpdate(cachedManifest);
                        }
                    }
                });
    }

    /**
     * Does nothing when the manifest or its launcher section is missing, so a bad manifest never
     * blocks the main screen.
     */
    private void checkForceUpdate(LauncherManifest manifest) {
        if (manifest == null || manifest.getLauncher() == null) return;
        int remoteCode = manifest.getLauncher().getVersionCode();
        // The update is forced only above the fixed code 82. For example, remote 82 returns here
        // and remote 83 launches ForceUpdateActivity.
        if (remoteCode <= BuildConfig.VERSION_CODE) return;

        Intent intent = new Intent(this, ForceUpdateActivity.class);
        intent.putExtra("extra_apk_url",
                manifest.getLauncher().getApkUrl());
        intent.putExtra("extra_remote_version_name",
                manifest.getLauncher().getVersionName());
        intent.putExtra("extra_remote_version_code", remoteCode);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so back from the
        // update screen cannot return here. finish() then closes this instance as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Bấm Play: chạy luồng khởi động game qua GameLaunchHelper.
     */
    private void onPlayClicked() {
        // Passes this activity, a fixed 1, and a callback that puts a nickname entered during the
        // flow into the label.
        GameLaunchHelper.executePlayFlow(this,
            1,
            nick -> { if (tvNickname != null) tvNickname.setText(nick); });
    }

    // ==================== Game Data Status ====================

    private void refreshGameDataStatusAsync() {
        // The disk scan runs off the UI thread because it lists several directories. Only the view
        // update is posted back to the UI thread.
        dataCheckExecutor.execute(() -> {
            GameDataStatus status = getGameDataStatus();
            cachedStatus = status;
            // Checked against Config.GAME_PATH after the scan, which may have reassigned that path
            // to the best candidate found.
            boolean interrupted = hasInterruptedInstall(new File(Config.GAME_PATH));
            // The lambda takes this scan's flag, so a later scan cannot change what is shown with
            // this status.
            runOnUiThread(() -> updateGameDataStatusUI(status, interrupted));
        });
    }

    /**
     * Same result as the static evaluator, including its side effect of updating the game path in
     * Config.
     */
    public GameDataStatus getGameDataStatus() {
        return evaluateGameDataStatus(this);
    }

    /**
     * Kiểm tra xem có thư mục tạm .gtahoiuc_tmp (chứa zip/tmp/extract artifacts)
     * do cài đặt gần nhất bị gián đoạn. Nếu dir gốc có data đầy đủ nhưng còn artifact tạm,
     * coi đó là cài đặt dở để cho phép user cài tiếp.
     */
    public static boolean hasInterruptedInstall(File baseDir) {
        // Returns false for a null or missing base directory, a missing or non-directory temp
        // folder, or an empty or unreadable listing.
        if (baseDir == null || !baseDir.exists()) return false;
        File tmpDir = new File(baseDir, ".gtahoiuc_tmp");
        if (!tmpDir.exists() || !tmpDir.isDirectory()) return false;
        File[] tmpFiles = tmpDir.listFiles();
        if (tmpFiles == null || tmpFiles.length == 0) return false;
        for (File f : tmpFiles) {
            // Names are lower-cased with Locale.US, so "DATA.ZIP" matches ".zip" the same way on
            // any device locale. Any single matching entry is enough to report an interrupted
            // install.
            String name = f.getName().toLowerCase(java.util.Locale.US);
            if (name.endsWith(".zip")
                    || name.endsWith(".part")
                    || name.endsWith(".tmp")
                    || name.contains("extract")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the best game directory from a fixed list, saves it in Config, and turns its score
     * into a status.
     */
    public static GameDataStatus evaluateGameDataStatus(Context context) {
        // If the external root cannot be read, every candidate built from it is skipped by the
        // empty check in the loop.
        String extBase = "";
        try {
            File extRoot = Environment.getExternalStorageDirectory();
            if (extRoot != null) extBase = extRoot.getAbsolutePath();
        } catch (Exception ignored) {
        }
        String[] candidatePaths = {
            Config.GAME_PATH,
            "/storage/emulated/0/GTAHoiUc/",
            "/storage/emulated/0/GTAHoiUc/files/",
            extBase.isEmpty() ? "" : extBase + "/GTAHoiUc/",
            extBase.isEmpty() ? "" : extBase + "/GTAHoiUc/files/",
            "/storage/emulated/0/GTA/",
            "/storage/emulated/0/GTA/files/",
            extBase.isEmpty() ? "" : extBase + "/Android/data/com.gtahoiuc.mobile/files/",
            extBase.isEmpty() ? "" : extBase + "/Android/data/com.gtahoiuc.mobile/files/"
        };
        // Each listed folder adds one point only if it exists and has at least one entry, so the
        // score ranges from 0 to 5.
        String[] requiredFolders = {"anim", "data", "models", "texdb", "SAMP"};

        File bestPath = null;
        int bestScore = 0;
        boolean bestHasInterrupt = false;

        for (String rawPath : candidatePaths) {
            if (rawPath == null || rawPath.isEmpty()) continue;
            // A trailing slash is added so the path stored in Config always ends with one.
            String path = rawPath.endsWith("/") ? rawPath : rawPath + "/";
            File gameDir = new File(path);
            if (!gameDir.exists() || !gameDir.isDirectory()) continue;
            int score = 0;
            for (String f : requiredFolders) {
                File dir = new File(gameDir, f);
                if (dir.exists() && dir.isDirectory()) {
                    String[] children = dir.list();
                    if (children != null && children.length > 0) {
                        score++;
                    }
                }
            }
            // Artifacts of an interrupted install are checked in every existing candidate, not
            // only in the best one.
            boolean hasInterrupt = hasInterruptedInstall(gameDir);
            // A candidate replaces the best one if it scores higher, if it is the first existing
            // directory (even with score 0), or if it has interrupt artifacts at any score. So a
            // later interrupted folder can replace a better one found earlier.
            if (score > bestScore
                    || (score == bestScore && bestPath == null)
                    || hasInterrupt) {
                // Config is updated each time the best candidate changes, so it holds the last
                // winner when the loop ends.
                Config.setGamePath(path);
                bestPath = gameDir;
                bestHasInterrupt = hasInterrupt;
                bestScore = score;
            }
            // A full score of 5 stops the scan. Later candidates are then not checked, even for
            // interrupt artifacts.
            if (score == requiredFolders.length) break;
        }

        // Reached only when no candidate directory exists at all.
        if (bestPath == null) {
            // Không tìm thấy thư mục data nào; vẫn kiểm tra cài dở ở GAME_PATH.
            File fallback = new File(Config.GAME_PATH);
            if (hasInterruptedInstall(fallback)) {
                return GameDataStatus.INCOMPLETE;
            }
            return GameDataStatus.MISSING;
        }

        // Runs only for an existing best directory, even one that scored 0.
        Utils.prepareSampDir(bestPath.getAbsolutePath());

        // Full data is COMPLETE unless a temp install is left over. For example, score 5 with a
        // leftover ".part" file gives INCOMPLETE.
        if (bestScore == requiredFolders.length) {
            return bestHasInterrupt ? GameDataStatus.INCOMPLETE : GameDataStatus.COMPLETE;
        }
        // A partial score is always INCOMPLETE. For example, anim, data and models are filled,
        // texdb is empty and SAMP is absent: score 3.
        if (bestScore > 0) {
            return GameDataStatus.INCOMPLETE;
        }
        // An existing directory with none of the required folders filled counts as MISSING unless
        // it holds interrupt artifacts.
        return bestHasInterrupt ? GameDataStatus.INCOMPLETE : GameDataStatus.MISSING;
    }

    /**
     * Three states that the card listener and updateGameDataStatusUI switch on.
     */
    public enum GameDataStatus {
        COMPLETE,
        INCOMPLETE,
        MISSING
    }

    private void updateGameDataStatusUI(GameDataStatus status, boolean isInterrupted) {
        // Skips the update when the layout lacks any of the three status views.
        if (ivStatusIcon == null || tvStatusDesc == null || btnDownloadData == null) return;

        switch (status) {
            case COMPLETE:
                ivStatusIcon.setImageResource(R.drawable.ic_data_complete);
                tvStatusDesc.setText(R.string.home_data_complete);
                btnDownloadData.setVisibility(View.GONE);
                break;
            case INCOMPLETE:
                ivStatusIcon.setImageResource(R.drawable.ic_data_incomplete);
                // The download button is offered for INCOMPLETE only when temp artifacts were
                // found. Partial data with no artifacts shows the text and hides the button.
                if (isInterrupted) {
                    tvStatusDesc.setText("Cài dở dang - tải tiếp");
                    btnDownloadData.setText("Cài tiếp");
                    btnDownloadData.setVisibility(View.VISIBLE);
                } else {
                    tvStatusDesc.setText(R.string.home_data_incomplete);
                    btnDownloadData.setVisibility(View.GONE);
                }
                break;
            case MISSING:
            default:
                ivStatusIcon.setImageResource(R.drawable.ic_data_missing);
                tvStatusDesc.setText(R.string.home_data_missing);
                btnDownloadData.setText("Tải dữ liệu");
                btnDownloadData.setVisibility(View.VISIBLE);
                break;
        }
    }

    // ==================== Permission UX ====================

    /**
     * Nếu chưa có quyền truy cập bộ nhớ, hỏi người dùng mở cài đặt để cấp quyền.
     * Android 11+ mở màn hình quyền truy cập mọi tệp; bản cũ hơn xin quyền đọc/ghi bộ nhớ.
     */
    private void checkStoragePermission() {
        // Returns at once when access is already granted, so no dialog appears on later launches.
        if (Utils.hasStoragePermission(this)) return;
        new AlertDialog.Builder(this)
                .setTitle("Cần quyền truy cập bộ nhớ")
                .setMessage("Để đọc dữ liệu game, hãy cấp quyền truy cập tệp cho ứng dụng.")
                .setCancelable(true)
                .setPositiveButton("Mở cài đặt", (dialog, which) -> {
                    try {
                        // From Android 11 (API 30) the all-files-access settings screen for this
                        // package is opened. Older versions get the runtime read/write request
                        // with request code 100.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                            "android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
                        }
                    } catch (Exception e) {
                        // If the chosen intent fails to start, the generic app-details settings
                        // page for this package is opened instead.
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Để sau", (dialog, which) -> dialog.dismiss())
                .show();
    }

    // ==================== Lifecycle / Back ====================

    @Override
    public void onBackPressed() {
        // A second press while the flag is still set performs the normal back action.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        doubleBackToExitPressedOnce = true;
        Toasty.info(this, "Bấm Quay lại lần nữa để thoát", Toast.LENGTH_SHORT).show();
        // Clears the flag after 2000 ms, so a press after that starts the two-press sequence
        // again.
        handler.postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending flag reset so it cannot run after the activity is destroyed.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // Interrupts a running scan and discards queued ones. Its runOnUiThread update may still
        // be posted if the scan was already past its checks.
        dataCheckExecutor.shutdownNow();
    }
}

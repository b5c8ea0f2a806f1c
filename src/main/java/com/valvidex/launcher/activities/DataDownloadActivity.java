/*
 * Shows a game-data download screen that drives DataDownloadService and mirrors its progress.
 * onCreate builds the views and starts the service with the current manifest. The activity
 * registers as the service's listener only between onResume and onPause. Progress, completion and
 * error callbacks are pushed onto the UI thread, where they update the step badges, percent,
 * bytes, speed, ETA and status, and choose which buttons are shown. isPaused is the only UI state
 * kept here, and onProgress resyncs it from the service's step.
 */
package com.valvidex.launcher.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvidex.game.R;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;
import com.valvidex.launcher.services.DataDownloadService;
import com.valvidex.launcher.util.PersianUtils;

/**
 * Activity hiển thị màn hình tải và cài dữ liệu game.
 *
 * Subscribes tới DataDownloadService để nhận progress real-time.
 * KHÔNG tự spawn download logic — toàn bộ worker logic nằm ở DataDownloadService.
 */
public class DataDownloadActivity extends AppCompatActivity
        implements DataDownloadService.DownloadListener {

    private TextView tvProgressPercent;
    private TextView tvProgressBytes;
    private ProgressBar pbDownload;

    private TextView tvDownloadSpeed;
    private TextView tvDownloadEta;
    private TextView tvStatusMessage;

    /**
     * Four badge/text pairs, one per stage; updateSteps sets each pair to pending, active or done
     * from the service's current step.
     */
    private TextView step1Badge;
    private TextView step1Text;
    private TextView step2Badge;
    private TextView step2Text;
    private TextView step3Badge;
    private TextView step3Text;
    private TextView step4Badge;
    private TextView step4Text;

    /**
     * layoutActions is hidden on completion and on error, and btnRetry or btnFinish is shown in
     * its place; btnRetry restores it.
     */
    private LinearLayout layoutActions;
    private Button btnPauseResume;
    private Button btnCancel;
    private Button btnRetry;
    private Button btnFinish;

    /**
     * Local mirror of the pause state that picks the pause/resume button's action and label;
     * onProgress overwrites it whenever the service reports PAUSED or DOWNLOADING.
     */
    private boolean isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_data_download);

        // initViews must run first because the listeners set up next use the button fields it
        // fills.
        initViews();
        setupListeners();

        // Bắt đầu service download
        LauncherManifest manifest = ManifestManager.getInstance().getManifest(this);
        DataDownloadService.start(this, manifest);
    }

    private void initViews() {
        tvProgressPercent = findViewById(R.id.tv_progress_percent);
        tvProgressBytes   = findViewById(R.id.tv_progress_bytes);
        pbDownload        = findViewById(R.id.pb_download);

        tvDownloadSpeed   = findViewById(R.id.tv_download_speed);
        tvDownloadEta     = findViewById(R.id.tv_download_eta);
        tvStatusMessage   = findViewById(R.id.tv_status_message);

        step1Badge = findViewById(R.id.step_1_badge);
        step1Text  = findViewById(R.id.step_1_text);
        step2Badge = findViewById(R.id.step_2_badge);
        step2Text  = findViewById(R.id.step_2_text);
        step3Badge = findViewById(R.id.step_3_badge);
        step3Text  = findViewById(R.id.step_3_text);
        step4Badge = findViewById(R.id.step_4_badge);
        step4Text  = findViewById(R.id.step_4_text);

        layoutActions   = findViewById(R.id.layout_actions);
        btnPauseResume  = findViewById(R.id.btn_pause_resume);
        btnCancel       = findViewById(R.id.btn_cancel);
        btnRetry        = findViewById(R.id.btn_retry);
        btnFinish       = findViewById(R.id.btn_finish);
    }

    private void setupListeners() {
        // The flag and label flip at once, before the service reacts; a later onProgress with
        // PAUSED or DOWNLOADING sets them again from the service's real state.
        btnPauseResume.setOnClickListener(v -> {
            if (isPaused) {
                isPaused = false;
                btnPauseResume.setText("Tạm dừng");
                DataDownloadService.resume(this);
            } else {
                isPaused = true;
                btnPauseResume.setText("Tiếp tục");
                DataDownloadService.pause(this);
            }
        });

        // The service is cancelled before the activity closes. No result is set, so the caller
        // gets the default RESULT_CANCELED instead of RESULT_OK.
        btnCancel.setOnClickListener(v -> {
            DataDownloadService.cancel(this);
            finish();
        });

        // Retry restores the action row, hides itself, resets the status color changed by onError,
        // then fetches the manifest again and restarts the service. The step badges are left as
        // they were until the next onProgress arrives.
        btnRetry.setOnClickListener(v -> {
            layoutActions.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.GONE);
            tvStatusMessage.setTextColor(0xFFDFD7EE);

            ManifestManager.getInstance().fetchManifest(this, new ManifestManager.ManifestCallback() {
                @Override public void onSuccess(LauncherManifest manifest) { DataDownloadService.start(DataDownloadActivity.this, manifest); }
                @Override public void onError(Exception error, LauncherManifest cached) { DataDownloadService.start(DataDownloadActivity.this, cached); }
            });
        });

        btnFinish.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so events sent while the screen is
        // not in the foreground are not shown; the UI catches up on the next callback after
        // resuming.
        DataDownloadService.addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataDownloadService.removeListener(this);
    }

    // ===== Listener implementation =====================================

    @Override
    public void onProgress(DataDownloadService.ProgressInfo info) {
        if (info == null) return;
        // runOnUiThread lets the service call these methods from any thread while all view changes
        // stay on the main thread.
        runOnUiThread(() -> {
            updateSteps(info.step);

            // The same percent value feeds both the label and the progress bar, so the bar's max
            // in the layout must match its scale.
            tvProgressPercent.setText(PersianUtils.toPersianDigits(info.percent) + "%");
            pbDownload.setProgress(info.percent);

            String downloadedStr = PersianUtils.formatBytes(info.bytesDownloaded);
            String totalStr      = PersianUtils.formatBytes(info.totalBytes);
            tvProgressBytes.setText(downloadedStr + " / " + totalStr);

            tvDownloadSpeed.setText(PersianUtils.formatSpeed(info.speedBytesPerSec));

            // An ETA of zero or less counts as unknown and shows a placeholder instead of a
            // duration.
            if (info.etaSeconds > 0) {
                tvDownloadEta.setText(PersianUtils.formatDuration(info.etaSeconds) + " còn lại");
            } else {
                tvDownloadEta.setText("--:--");
            }

            // A null or empty status leaves the previous message on screen, so a progress update
            // cannot blank it.
            if (info.statusText != null && !info.statusText.isEmpty()) {
                tvStatusMessage.setText(info.statusText);
            }

            // Sync pause/resume button với service state
            if (info.step == DataDownloadService.DownloadStep.PAUSED) {
                isPaused = true;
                btnPauseResume.setText("Tiếp tục");
            } else if (info.step == DataDownloadService.DownloadStep.DOWNLOADING) {
                isPaused = false;
                btnPauseResume.setText("Tạm dừng");
            }
        });
    }

    @Override
    public void onComplete() {
        runOnUiThread(() -> {
            // Mark all steps done
            setStepDone(step1Badge, step1Text);
            // All four stages are marked done directly, without going through updateSteps.
            setStepDone(step2Badge, step2Text);
            setStepDone(step3Badge, step3Text);
            setStepDone(step4Badge, step4Text);

            tvProgressPercent.setText(PersianUtils.toPersianDigits("100") + "%");
            pbDownload.setProgress(100);
            tvDownloadSpeed.setText("Hoàn tất");
            tvDownloadEta.setText("0:00");

            // Update title
            TextView title = findViewById(R.id.tv_download_title);
            // The title view is looked up here rather than in initViews, and the null check lets a
            // layout without it still work.
            if (title != null) title.setText("Đã cài xong dữ liệu game");

            LauncherManifest m = ManifestManager.getInstance().getManifest(this);
            // The byte label is replaced only when the manifest reports a positive extracted size;
            // otherwise the last "downloaded / total" text stays.
            if (m != null && m.getData() != null && m.getData().getExtractedSize() > 0) {
                tvProgressBytes.setText("Đã cài " + PersianUtils.formatBytes(m.getData().getExtractedSize()));
            }
            tvStatusMessage.setText("Đã cài xong dữ liệu game. Sẵn sàng vào game!");
            tvStatusMessage.setTextColor(0xFF2ECC71);

            layoutActions.setVisibility(View.GONE);
            btnRetry.setVisibility(View.GONE);
            btnFinish.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onError(String message) {
        runOnUiThread(() -> {
            // A null message falls back to a generic error text.
            tvStatusMessage.setText(message != null ? message : "Có lỗi khi tải hoặc cài dữ liệu");
            tvStatusMessage.setTextColor(0xFFEF4444);

            layoutActions.setVisibility(View.GONE);
            // After an error only the retry button is offered; the pause and cancel controls in
            // layoutActions are hidden.
            btnRetry.setVisibility(View.VISIBLE);
            btnFinish.setVisibility(View.GONE);
        });
    }

    // ===== Progress UI helpers ============================================

    private void updateSteps(DataDownloadService.DownloadStep step) {
        // Stage 4 never becomes active: it stays pending until COMPLETED marks every stage done.
        // For example, EXTRACTING gives stages 1 and 2 done, 3 active and 4 pending. PAUSED and
        // any other value reach default, which leaves the badges as they were.
        switch (step) {
            case CHECKING_SPACE:
            case DOWNLOADING:
                setStepActive(step1Badge, step1Text);
                setStepPending(step2Badge, step2Text);
                setStepPending(step3Badge, step3Text);
                setStepPending(step4Badge, step4Text);
                break;
            case VERIFYING:
                setStepDone(step1Badge, step1Text);
                setStepActive(step2Badge, step2Text);
                setStepPending(step3Badge, step3Text);
                setStepPending(step4Badge, step4Text);
                break;
            case EXTRACTING:
                setStepDone(step1Badge, step1Text);
                setStepDone(step2Badge, step2Text);
                setStepActive(step3Badge, step3Text);
                setStepPending(step4Badge, step4Text);
                break;
            case COMPLETED:
                setStepDone(step1Badge, step1Text);
                setStepDone(step2Badge, step2Text);
                setStepDone(step3Badge, step3Text);
                setStepDone(step4Badge, step4Text);
                break;
            default:
                break;
        }
    }

    /**
     * The active, done and pending helpers each set a badge background, a badge text color and a
     * label color for one stage.
     */
    private void setStepActive(TextView badge, TextView text) {
        badge.setBackgroundResource(R.drawable.glory_bg_step_circle_active);
        badge.setTextColor(0xFFFFFFFF);
        text.setTextColor(0xFFF5A30A);
    }

    private void setStepDone(TextView badge, TextView text) {
        badge.setBackgroundResource(R.drawable.glory_bg_step_circle_done);
        badge.setTextColor(0xFFFFFFFF);
        text.setTextColor(0xFF2ECC71);
    }

    private void setStepPending(TextView badge, TextView text) {
        badge.setBackgroundResource(R.drawable.glory_bg_step_circle_pending);
        badge.setTextColor(0xFFA69BBB);
        text.setTextColor(0xFF7A6899);
    }

    @Override
    public void onBackPressed() {
        // Uses only the default back handling; unlike the cancel button, it does not call
        // DataDownloadService.cancel.
        super.onBackPressed();
    }
}

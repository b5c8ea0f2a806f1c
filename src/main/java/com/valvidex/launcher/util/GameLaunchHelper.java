/*
 * Runs the checks that must pass before a server is joined and stops at the first one that needs
 * the user. Missing game data offers the download screen. A launcher build in the manifest newer
 * than this one opens the forced update screen and ends the current task. A newer data version
 * asks whether to download, and postponing re-runs the flow with isForcePlay set. Finally the
 * stored nickname is validated: a valid one starts the server, otherwise a warning and an edit
 * dialog appear.
 */
package com.valvidex.launcher.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valvidex.Utils;
import com.valvidex.game.BuildConfig;
import com.valvidex.launcher.activities.DataDownloadActivity;
import com.valvidex.launcher.activities.ForceUpdateActivity;
import com.valvidex.launcher.activities.MainActivity;
import com.valvidex.launcher.network.ManifestManager;
import com.valvidex.launcher.network.model.LauncherManifest;

import es.dmoral.toasty.Toasty;

public class GameLaunchHelper {
    private static final String TAG = "GameLaunchHelper";

    public interface OnNicknameUpdatedListener {
        void onNicknameUpdated(String newNickname);
    }

    /**
     * Entry point for a normal play press, so the data update prompt can appear.
     */
    public static void executePlayFlow(Activity activity, int serverId, OnNicknameUpdatedListener onNicknameUpdatedListener) {
        executePlayFlow(activity, serverId, onNicknameUpdatedListener, false);
    }

    /**
     * isForcePlay only skips the data update prompt; the missing-data and launcher checks still
     * run on every call.
     */
    public static void executePlayFlow(Activity activity, int serverId, OnNicknameUpdatedListener onNicknameUpdatedListener, boolean isForcePlay) {
        // A null or finishing activity can't show dialogs or start screens, so the flow does
        // nothing.
        if (activity == null || activity.isFinishing()) return;

        // 1. Kiểm tra dữ liệu game → thiếu thì mở màn hình Tải dữ liệu game
        if (MainActivity.evaluateGameDataStatus(activity) == MainActivity.GameDataStatus.MISSING) {
            new AlertDialog.Builder(activity)
                    .setTitle("Chưa có dữ liệu game")
                    .setMessage("Cần cài dữ liệu game trước khi vào.")
                    .setPositiveButton("Tải dữ liệu game", (d, w) ->
                            activity.startActivity(new Intent(activity, DataDownloadActivity.class)))
                    .setNegativeButton("Hủy", null)
                    .show();
            return;
        }

        // 2. Kiểm tra cập nhật launcher: versionCode trên máy chủ lớn hơn 82 thì bắt buộc cập nhật
        LauncherManifest manifest = ManifestManager.getInstance().getManifest(activity);
        // With no manifest, or none with a launcher section, the version check is skipped and the
        // flow continues.
        if (manifest != null && manifest.getLauncher() != null) {
            int remoteCode = manifest.getLauncher().getVersionCode();
            if (remoteCode > BuildConfig.VERSION_CODE) {
                Intent intent = new Intent(activity, ForceUpdateActivity.class);
                intent.putExtra("extra_apk_url", manifest.getLauncher().getApkUrl());
                intent.putExtra("extra_remote_version_name", manifest.getLauncher().getVersionName());
                intent.putExtra("extra_remote_version_code", remoteCode);
                // NEW_TASK with CLEAR_TASK removes the existing screens so the user can't go back
                // past the update screen, and finish ends this one too.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
        }

        // 3. Kiểm tra cập nhật dữ liệu game
        if (!isForcePlay && manifest != null && manifest.getData() != null && manifest.getData().getVersion() > DataVersion.getInstalled()) {
            // For example, manifest data version 5 against an installed 3, or against 0 when no
            // marker exists, shows this prompt. Choosing later re-enters with isForcePlay true, so
            // the prompt is not shown again for that press.
            new AlertDialog.Builder(activity)
                    .setTitle("Có bản cập nhật dữ liệu game")
                    .setMessage("Dữ liệu game có bản mới. Nên tải lại để tránh lỗi hình ảnh hoặc thiếu đồ vật trong game.")
                    .setPositiveButton("Tải bản mới", (d, w) ->
                            activity.startActivity(new Intent(activity, DataDownloadActivity.class)))
                    .setNegativeButton("Để sau", (d, w) -> executePlayFlow(activity, serverId, onNicknameUpdatedListener, true))
                    .show();
            return;
        }

        // 4. Lấy nickname và kiểm tra hợp lệ
        String currentNickname = NicknameHelper.getNickname(activity);
        NicknameHelper.ValidationResult validationResult = NicknameHelper.validateNickname(activity, currentNickname);

        // 5. Nếu nickname hợp lệ -> Mở trò chơi trực tiếp
        if (validationResult.isValid) {
            // Only a valid nickname reaches the server start, and the flow ends here.
            Utils.handleServerPlay(activity, activity, serverId);
            return;
        }

        // 6. Nếu nickname không hợp lệ -> Bật thông báo Toasty và hiển thị dialog nhập Nickname mới
        Toasty.warning(activity, validationResult.errorMessage, Toast.LENGTH_LONG).show();

        // This branch does not start the game; the new nickname is only handed to the listener,
        // and a null listener is skipped.
        NicknameHelper.showEditNicknameDialog(activity, newNickname -> {
            if (onNicknameUpdatedListener != null) {
                onNicknameUpdatedListener.onNicknameUpdated(newNickname);
            }
        });
    }
}

/*
 * Gates launcher start-up on storage access, then sets up the downloader and opens the next
 * launcher screen. On API 30 and above it checks all-files access and, if it is missing, opens the
 * system settings page and resumes in onActivityResult; below that it asks for runtime permissions
 * through EasyPermissions and resumes in onPermissionsGranted. Every successful path ends in Init,
 * which hands over to startLauncher, and the splash finishes itself once the next activity starts.
 */
package com.valvidex.launcher.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;

import com.valvidex.Utils;
import com.valvidex.launcher.Preferences;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Shared by the settings-page result and the runtime permission request; each callback acts
     * only on this code.
     */
    private static final int MAIN_PERMISSIONS_REQUEST_CODE = 300;
    private Handler handler;
    /**
     * Below API 30 all three are checked together, and hasPermissions is true only if every one is
     * granted.
     */
    String[] main_permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the main thread, so posted work runs there after onCreate
        // returns.
        handler = new Handler();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                Utils.writeLog(SplashActivity.this, 'i', "app sucessfully started!");

                Init();
            } else {
                // Opens the all-files access page for this app, identified by its package URI.
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(intent, MAIN_PERMISSIONS_REQUEST_CODE);
            }
        } else {
            if (EasyPermissions.hasPermissions(this, main_permissions)) {
                Utils.writeLog(this, 'i', "app sucessfully started!");

                Init();
            } else {
                Utils.writeLog(this, 'i', "app not have full permissions!!!");

                EasyPermissions.requestPermissions(this, "\u00d0\u00bf\u00d1\u20ac\u00d0\u00b8\u00d0\u00bb\u00d0\u00be\u00d0\u00b6\u00d0\u00b5\u00d0\u00bd\u00d0\u00b8\u00d1\u017d \u00d1\u201a\u00d1\u20ac\u00d0\u00b5\u00d0\u00b1\u00d1\u0192\u00d0\u00b5\u00d1\u201a\u00d1\u0081\u00d1\u008f \u00d1\u20ac\u00d0\u00b0\u00d0\u00b7\u00d1\u20ac\u00d0\u00b5\u00d1\u02c6\u00d0\u00b5\u00d0\u00bd\u00d0\u00b8\u00d0\u00b5 \u00d0\u00bd\u00d0\u00b0 \u00d0\u00b7\u00d0\u00b0\u00d0\u00bf\u00d0\u00b8\u00d1\u0081\u00d1\u0152 \u00d0\u00b2 \u00d0\u00bf\u00d0\u00b0\u00d0\u00bc\u00d1\u008f\u00d1\u201a\u00d1\u0152", MAIN_PERMISSIONS_REQUEST_CODE, main_permissions);
            }
        }
    }

    private void Init() {
        FileDownloader.setup(this);

        // Sets FIRST_START to true on first run; later runs leave it as is.
        if(!Preferences.getBoolean(this, "FIRST_START")) {
            Preferences.putBoolean(this, "FIRST_START", true);
        }

        startLauncher();
    }

    private void startLauncher() {
        handler.post(() -> {
            // Chooses WebLauncherActivity when a WebView can be created, else MainActivity, and
            // forwards the extras of the launching intent.
            Intent intent = new Intent(this, hasWebView() ? WebLauncherActivity.class : MainActivity.class);
            intent.putExtras(getIntent());
            startActivity(intent);

            // Drops the transition animation so the splash is replaced without a visible switch.
            overridePendingTransition(0, 0);
            finish();
        });
    }

    /**
     * Treats any Throwable from CookieManager.getInstance as no usable WebView on the device.
     */
    private boolean hasWebView() {
        try {
            CookieManager.getInstance();

            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands results to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only on API 30 and above; returning from the settings page without access closes the
        // splash.
        if (requestCode == MAIN_PERMISSIONS_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if (Environment.isExternalStorageManager()) {
                Init();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Also called for a partial grant; the launcher starts only once storage access is given.
        if (requestCode == MAIN_PERMISSIONS_REQUEST_CODE && EasyPermissions.hasPermissions(this,
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
            Init();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial is only logged; the splash stays open and the launcher does not start.
        if (requestCode == MAIN_PERMISSIONS_REQUEST_CODE) {
            Utils.writeLog(this, 'i', "\u00d0\u00be\u00d1\u02c6\u00d0\u00b8\u00d0\u00b1\u00d0\u00ba\u00d0\u00b0 \u00d0\u00b2\u00d1\u2039\u00d0\u00b4\u00d0\u00b0\u00d1\u2021\u00d0\u00b8 \u00d1\u20ac\u00d0\u00b0\u00d0\u00b7\u00d1\u20ac\u00d0\u00b5\u00d1\u02c6\u00d0\u00b5\u00d0\u00bd\u00d0\u00b8\u00d0\u00b9");
        }
    }
}

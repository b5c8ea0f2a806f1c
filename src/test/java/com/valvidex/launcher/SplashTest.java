/*
 * Checks the splash screen's storage gate: storageAccess sets the all-files-access app-op the way
 * the system settings page would, then each test builds SplashActivity, runs the main looper and
 * inspects the next started intent. The cases are access already granted, access refused then
 * cancelled or given on the settings page, and the API 29 runtime-permission path. UtilsTest also
 * calls storageAccess to refuse access.
 */
package com.valvidex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import com.valvidex.launcher.activities.SplashActivity;
import com.valvidex.launcher.activities.WebLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** All-files access as the system settings page would leave it. */
    static void storageAccess(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers an external storage dir so storage paths exist in the test environment.
        ShadowEnvironment.addExternalDir("sdcard");
        // Maps this process's uid to the app package so the shadow app-ops lookup by uid and
        // package matches.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for refusal; any mode other than allowed would not open the
        // launcher.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void grantedStorageOpensWebLauncher() {
        storageAccess(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs work the activity posted to the main thread, so the started launcher intent is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Opened screen: " + next.getComponent().getClassName());
        assertEquals(WebLauncherActivity.class.getName(), next.getComponent().getClassName());
        // After starting the launcher the splash finishes itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedStorageAsksSettingsThenClosesOrOpensOnceGiven() {
        storageAccess(false);
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent asked = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", asked.getAction());
        // A cancelled return from the settings page with access still refused finishes the splash.
        shadowOf(c.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(c.get().isFinishing());

        // Access given on the settings page: the launcher opens on return.
        c = Robolectric.buildActivity(SplashActivity.class).setup();
        asked = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // Access is granted before the result arrives, so on return the splash finds it given and
        // opens the launcher.
        storageAccess(true);
        shadowOf(c.get()).receiveResult(asked, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebLauncherActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Below API 30: audio alone keeps the splash open; the launcher opens once storage is granted too. */
    @Test
    public void runtimePermissionsBelowApi30OpenLauncherOnlyWithStorage() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces the runtime-permission path; the finally block restores the real value so later
        // tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Only audio is granted at first, so the first round reports storage denied.
            shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
            // Drains the intent recorded for the system permission request so the loop sees only
            // what the splash starts itself.
            shadowOf(splash).getNextStartedActivity(); // the system's permission request
            // Round 0 reports the current grants, audio only, and nothing opens; every asked
            // permission is then granted, so round 1 reports all granted and the launcher opens.
            for (int round = 0; round < 2; round++) {
                int[] results = new int[asked.length];
                // Results come from the real grant state rather than fixed values.
                for (int i = 0; i < asked.length; i++) results[i] = splash.checkSelfPermission(asked[i]);
                splash.onRequestPermissionsResult(300, asked, results);
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(splash).getNextStartedActivity();
                if (round == 0) assertNull(next);
                else assertEquals(WebLauncherActivity.class.getName(), next.getComponent().getClassName());
                shadowOf(app).grantPermissions(asked);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}

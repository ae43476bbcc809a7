package com.example.jaitsign;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import prefs.PrefsHelper;

/**
 * The device's part in tests: what a user granted, what is installed, and waiting for the app's
 * background work.
 */
public final class Device {
    // A device whose user granted storage, installs and the battery exemption, with the viewer.
    public static void grant() {
        Context context = RuntimeEnvironment.getApplication();
        // all-files access: the storage volume exists and the user allowed the app on it
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        installViewer("2.5.167");
    }

    public static void installViewer(String version) {
        PackageInfo viewer = new PackageInfo();
        viewer.packageName = "kr.co.clipsoft.eform";
        viewer.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(viewer);
    }

    public static void saveIp(String ip) {
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("shared_pref_ip", ip).commit();
    }

    // Runs the main looper until the condition holds; fails after ten seconds.
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

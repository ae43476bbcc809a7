package com.example.jaitsign;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import com.example.jaitsign.api.RetrofitService;
import com.example.jaitsign.data.login.LoginUser;
import stubserver.StubServer;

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

    // The stub server on a free port with a fresh copy of its data, saved as the server IP setting.
    public static StubServer startServer() throws IOException {
        StubServer server = StubServer.start(0, StubServer.freshDataDir());
        saveIp(server.address());
        return server;
    }

    // The main screen as the login screen starts it, for a user of the server's data set.
    public static MainActivity startMain(StubServer server, String id, String pw) throws IOException {
        LoginUser user = RetrofitService.create(server.address()).Login(id, pw).execute().body();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ip", server.address()).putExtra("user", user);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> !activity.initSet.getFormcode().isEmpty());
        return activity;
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

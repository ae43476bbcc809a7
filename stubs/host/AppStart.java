/*
 * The device's part for the README's start command: under Robolectric (the stand-in for an
 * Android device) it starts the stand-in server (stubs/server) on a free port with a fresh copy of
 * its data set, points the app at it, sets the device up as one whose user has installed the
 * e-form viewer and granted storage, install and battery permissions, then starts the manifest's
 * launcher activity and prints what the screen shows.
 * Run with: mvn -B test -Dtest=AppStart
 */
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start(0, StubServer.freshDataDir());
        try {
            System.out.println("== server http://" + server.address() + "/ (data " + server.dataDir() + ") ==");
            String users = new String(Files.readAllBytes(new File(server.dataDir(), "users.json").toPath()), StandardCharsets.UTF_8);
            for (JsonElement e : JsonParser.parseString(users).getAsJsonArray()) {
                JsonObject user = e.getAsJsonObject();
                System.out.println("user " + user.get("id").getAsString() + " / " + user.get("pw").getAsString()
                        + "  " + user.get("cst").getAsString() + " " + user.get("name").getAsString()
                        + (user.get("retired").getAsBoolean() ? " (retired)" : ""));
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("shared_pref_ip", server.address()).commit();
            prepareDevice(context);
            showLauncher(context);
        } finally {
            server.stop();
        }
    }

    // The viewer is installed and the user has granted all-files access, package installs and the
    // battery exemption. Robolectric 4.18.1 has no ShadowEnvironment.setIsExternalStorageManager:
    // Environment.isExternalStorageManager() reads the first external dir (none by default, so it
    // fails) and then the MANAGE_EXTERNAL_STORAGE app op, so both are set here.
    private static void prepareDevice(android.content.Context context) {
        PackageInfo viewer = new PackageInfo();
        viewer.packageName = "kr.co.clipsoft.eform";
        viewer.versionName = "2.5.167";
        viewer.applicationInfo = new ApplicationInfo();
        viewer.applicationInfo.packageName = viewer.packageName;
        shadowOf(context.getPackageManager()).installPackage(viewer);
        ShadowEnvironment.addExternalDir("emulated-0");
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
    }

    private static void showLauncher(android.content.Context context) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher.setClassName(context, info.activityInfo.name)).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), true);
    }

    // Visible texts, and every field (those in a hidden panel marked so).
    private static void print(View view, boolean shown) {
        shown = shown && view.getVisibility() == View.VISIBLE;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("[" + field.getHint() + ": " + field.getText() + "]" + (shown ? "" : " (hidden)"));
        } else if (shown && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), shown);
        }
    }
}

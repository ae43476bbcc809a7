/*
 * Robolectric tests of the login screen's work on launch and on login. Launch fills the ID, IP and
 * hospital name from saved preferences, pins a launcher shortcut, empties the doc_save folder when
 * the doc_reset.txt marker is "-1" or empty and rewrites the marker as "0", creates the adimg
 * folder, and opens a settings screen for each storage or install permission still missing, plus a
 * dialog when battery optimisation is on. Login checks the fields, the network, the server's
 * answer and the installed viewer, in that order, before it starts MainActivity with "ip" and
 * "user" extras and stores preferences. The clean method runs before and after every test, since
 * files on the emulated storage and the stub server would otherwise carry over between tests.
 */
package com.example.jaitsign.ui.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.jaitsign.Device;
import com.example.jaitsign.MainActivity;
import com.example.jaitsign.MainApplication;
import com.example.jaitsign.R;
import com.example.jaitsign.data.login.LoginUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import prefs.PrefsHelper;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Root folder the app uses on shared storage; paths are joined to it by concatenation, so it
     * must end with a slash.
     */
    private static final String J = "/storage/emulated/0/jaitsign/";
    private final Context APP = RuntimeEnvironment.getApplication();
    private StubServer server;

    /**
     * One method under both annotations, so the same cleanup runs before and after each test.
     */
    @Before
    @After
    public void clean() {
        // Deleted deepest first because File.delete removes a folder only when it is empty.
        new File(J + "doc_save/old/keep.xml").delete();
        new File(J + "doc_save/old").delete();
        File[] saved = new File(J + "doc_save").listFiles();
        for (File f : saved == null ? new File[0] : saved) f.delete();
        new File(J + "doc_save").delete();
        new File(J + "apk").delete(); // only when empty
        new File(J + "adimg").delete();
        // Null in tests that never start a server.
        if (server != null) server.stop();
        // Robolectric's reset leaves this static flag as Device.grant set it
        shadowOf(APP.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /**
     * The same preference store the app reads, holding keys such as shared_pref_id and
     * shared_pref_ip.
     */
    private SharedPreferences prefs() {
        return PrefsHelper.getPrefs(APP);
    }

    /**
     * Builds the activity from the package's launch intent, as the home screen would, and setup
     * runs it through create, start and resume.
     */
    private ActivityController<LoginActivity> launch() {
        return Robolectric.buildActivity(LoginActivity.class,
                APP.getPackageManager().getLaunchIntentForPackage(APP.getPackageName())).setup();
    }

    private static void login(LoginActivity a, String id, String pw) {
        // Clearing toasts first means awaitToast can only match a toast from this attempt.
        ShadowToast.reset();
        a.binding.editTextID.setText(id);
        a.binding.editTextPW.setText(pw);
        a.binding.buttonLogin.performClick();
    }

    private static void awaitToast(String text) {
        // Matches the latest toast exactly, so a toast with extra text never satisfies it.
        Device.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits for a dialog other than old: pass null to wait for any dialog, or the previous dialog
     * to wait for a newer one.
     */
    private static AlertDialog awaitDialog(Dialog old) {
        Device.await(() -> ShadowDialog.getLatestDialog() != old);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent started(LoginActivity a) {
        Intent[] i = {null};
        // Polls until an intent has been recorded and returns the first; the one-element array
        // lets the lambda store it.
        Device.await(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    private static void notLoading(LoginActivity a) {
        // After a failed attempt the loading overlay must be hidden again.
        assertEquals(View.GONE, a.binding.loadingLayout.getVisibility());
    }

    /**
     * Leaves a one-byte jobs.xml in doc_save and writes the reset marker, so a test can see
     * whether launch empties the folder.
     */
    private static void docs(String reset) throws Exception {
        new File(J + "doc_save").mkdirs();
        Files.write(new File(J + "doc_save/jobs.xml").toPath(), new byte[1]);
        Files.write(new File(J + "doc_reset.txt").toPath(), reset.getBytes());
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling runs the work the click handler posts before the test checks the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openOnNewDevice() throws Exception {
        ShadowEnvironment.addExternalDir("emulated"); // storage present, all-files access not allowed
        // Access denied, so launch must open the all-files access settings screen.
        shadowOf(APP.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), APP.getPackageName(), AppOpsManager.MODE_ERRORED);
        // A marker of "-1" asks launch to empty doc_save.
        docs("-1");
        new File(J + "doc_save/old").mkdir(); // a folder that one delete can't remove
        Files.write(new File(J + "doc_save/old/keep.xml").toPath(), new byte[1]);
        // Run on a daemon thread with a 10 s join, so a clear that never finished on the nested
        // folder fails the assert below instead of hanging the run.
        Thread clear = new Thread(LoginActivity::clearDocSaveDir);
        clear.setDaemon(true);
        clear.start();
        clear.join(10000);
        assertFalse("clearing ends", clear.isAlive());
        // Stored with spaces; the screen shows it trimmed.
        prefs().edit().putString("shared_pref_Hosname", " 가람병원 ").commit();
        Device.saveIp("127.0.0.1:8080");
        LoginActivity a = launch().get();

        assertEquals("127.0.0.1:8080", a.binding.editTextIP.getText().toString());
        assertEquals("가람병원", a.binding.hospitalname.getText().toString());
        // On first launch a shortcut is pinned with the app's name and round launcher icon.
        ShortcutInfo s = APP.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(a.getString(R.string.app_name), s.getShortLabel().toString());
        assertEquals(R.mipmap.ic_launcher_round, s.getIcon().getResId());
        assertFalse(new File(J + "doc_save/jobs.xml").exists());
        // After emptying the folder, launch resets the marker to "0".
        assertEquals("0", new String(Files.readAllBytes(new File(J + "doc_reset.txt").toPath())));
        assertTrue(new File(J + "adimg").isDirectory());
        Set<String> screens = new HashSet<>();
        // Drains every recorded intent; each must point at this package, and the actions go into a
        // set because their order is not checked.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; screens.add(i.getAction())) {
            assertEquals("package:" + APP.getPackageName(), i.getDataString());
        }
        assertEquals(new HashSet<>(Arrays.asList(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)), screens);
    }

    @Test
    public void openRules() throws Exception {
        Device.grant();
        // With everything granted, launch opens no settings screen.
        assertNull(shadowOf(launch().get()).getNextStartedActivity()); // all granted: no screens
        // Cleared so the empty check below shows this second launch pins no new shortcut.
        ShadowShortcutManager.reset();
        // A marker of "0" keeps the folder's files.
        docs("0");
        // Install permission withdrawn again, so exactly one settings screen opens.
        shadowOf(APP.getPackageManager()).setCanRequestPackageInstalls(false);
        prefs().edit().putString("shared_pref_id", "nurse1").commit();
        Device.saveIp("192.168.0.15");
        LoginActivity a = launch().get();

        assertEquals("nurse1|true|15", a.binding.editTextID.getText() + "|" + a.binding.chkIdsave.isChecked() + "|" + a.binding.editTextIP.getText());
        assertEquals(View.GONE, a.binding.layoutSetting.getVisibility());
        assertEquals("v1.0.0", a.binding.txtvVersion.getText().toString());
        assertTrue(APP.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
        assertTrue(new File(J + "doc_save/jobs.xml").exists());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(a).getNextStartedActivity());
        docs(""); // a marker left empty by a failed write resets the folder
        // This launch is needed only for its effect on the folder.
        launch();
        assertFalse(new File(J + "doc_save/jobs.xml").exists());
        assertEquals("0", new String(Files.readAllBytes(new File(J + "doc_reset.txt").toPath())));
    }

    @Test
    public void settingsButtonTogglesPanel() {
        Device.grant();
        LoginActivity a = launch().get();
        // Each click toggles the settings panel between shown and hidden.
        a.binding.btnLayoutSetting.performClick();
        assertEquals(View.VISIBLE, a.binding.layoutSetting.getVisibility());
        a.binding.btnLayoutSetting.performClick();
        assertEquals(View.GONE, a.binding.layoutSetting.getVisibility());
    }

    @Test
    public void logIn() throws Exception {
        Device.grant();
        server = Device.startServer();
        LoginActivity a = launch().get();
        // Opens the panel to type a hospital name; with no ID saved yet, the click on the save box
        // ticks it.
        a.binding.btnLayoutSetting.performClick();
        a.binding.hospitalname.setText(" 새병원 ");
        a.binding.chkIdsave.performClick();
        login(a, "user1", "pw1");

        Intent main = started(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The intent carries the server address as "ip" and the logged-in user as a serializable
        // "user".
        assertEquals(server.address(), main.getStringExtra("ip"));
        LoginUser user = (LoginUser) main.getSerializableExtra("user");
        assertEquals("user1", user.getIdnumber());
        // The trimmed typed name replaces the hospital name, and the logo field is empty while
        // MainApplication.hosLogo is set to "logo_cst1".
        assertEquals("새병원", user.gethos2());
        assertEquals("", user.gethos_logo());
        assertEquals("logo_cst1", MainApplication.hosLogo);
        assertTrue(a.isFinishing());
        // A ticked box saves the ID, and login also stores the paths of the favorites and autosets
        // files.
        assertEquals("user1", prefs().getString("shared_pref_id", null));
        assertEquals(J + "favorite/favorites.txt", prefs().getString("shared_pref_favorites", null));
        assertEquals(J + "favorite/autosets.txt", prefs().getString("shared_pref_autosets", null));
    }

    @Test
    public void logInByDoneKeyUntickedKeepsServerHospital() throws Exception {
        Device.grant();
        server = Device.startServer();
        prefs().edit().putString("shared_pref_id", "nurse96").commit();
        LoginActivity a = launch().get();
        // The saved ID ticks the box on launch, so this click unticks it.
        a.binding.chkIdsave.performClick();
        a.binding.editTextID.setText(" head1 ");
        a.binding.editTextPW.setText("pw1h");
        // The done key on the IP field logs in like the button, with the ID trimmed.
        a.binding.editTextIP.onEditorAction(EditorInfo.IME_ACTION_DONE);

        LoginUser user = (LoginUser) started(a).getSerializableExtra("user");
        assertEquals("head1", user.getIdnumber());
        // With no name typed, the user keeps the hospital name the server sent.
        assertEquals("다솜병원", user.gethos2());
        // An unticked box removes the saved ID, while the server address is still saved.
        assertFalse(prefs().contains("shared_pref_id"));
        assertEquals(server.address(), prefs().getString("shared_pref_ip", null));
    }

    @Test
    public void loginStopsOnEmptyFields() {
        Device.grant();
        LoginActivity a = launch().get();
        // A blank password and an ID of only spaces give the same toast, before the IP is checked
        // at all.
        login(a, "user1", "");
        awaitToast("아이디와 비밀번호를 입력해 주세요.");
        login(a, "  ", "pw1");
        awaitToast("아이디와 비밀번호를 입력해 주세요.");
        login(a, "user1", "pw1"); // no server IP typed or saved
        awaitToast("서버 IP를 입력해 주세요.");
        notLoading(a);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loginFailures() throws Exception {
        Device.grant();
        server = Device.startServer();
        LoginActivity a = launch().get();
        // A wrong password and an account the server refuses both end in the same toast with the
        // overlay hidden.
        for (String[] u : new String[][]{{"user1", "pw2"}, {"retired1", "pw0"}}) {
            login(a, u[0], u[1]);
            awaitToast("로그인에 실패하였습니다.");
            notLoading(a);
        }
        ConnectivityManager cm = APP.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Without an active network the attempt stops with a connection toast; the saved network
        // info is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        login(a, "user1", "pw1");
        awaitToast("인터넷연결이 안되어있거나 불안정합니다.");
        notLoading(a);
        shadowOf(cm).setActiveNetworkInfo(online);

        // With the server down, an error dialog appears whose message begins "서버접속 실패 - ",
        // followed by the failure toast, and the screen stays open.
        server.stop();
        login(a, "user1", "pw1");
        AlertDialog alert = awaitDialog(null);
        assertTrue(message(alert).startsWith("서버접속 실패 - "));
        awaitToast("로그인에 실패하였습니다.");
        notLoading(a);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void viewerMissingOrOldAsksToInstall() throws Exception {
        Device.grant();
        // Without the viewer installed, login shows a dialog whose message holds a clickable link.
        shadowOf(APP.getPackageManager()).deletePackage("kr.co.clipsoft.eform");
        server = Device.startServer();
        LoginActivity a = launch().get();
        login(a, "user1", "pw1");
        AlertDialog d = awaitDialog(null);
        TextView text = d.findViewById(android.R.id.message);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://" + server.address() + "/update/viwer.apk", view.getDataString());
        assertFalse(d.isShowing());

        // Version 2.5.99 still counts as too old, so the same kind of dialog appears again.
        Device.installViewer("2.5.99");
        login(a, "user1", "pw1");
        d = awaitDialog(d);
        assertTrue(message(d).startsWith("뷰어가 설치되어 있지 않거나 버전이 낮습니다."));
        // The negative button only closes the dialog: no screen starts and the login screen stays.
        press(d, BUTTON_NEGATIVE);
        assertFalse(d.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void backTwiceAsksToExit() throws Exception {
        Device.grant();
        LoginActivity a = launch().get();
        // The first back press shows nothing; a second one soon after asks whether to exit.
        a.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        a.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("앱을 종료하시겠습니까?", message(d));
        press(d, BUTTON_NEGATIVE);
        assertFalse(d.isShowing());
        // After the dialog is cancelled, this press starts a new window, and the press 1.1 s later
        // falls outside it, so no second dialog appears.
        a.onBackPressed(); // a new window starts
        Thread.sleep(1100);
        a.onBackPressed(); // more than a second later
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(a.isFinishing());
    }

    @Test
    public void batteryOptimisationDialog() {
        Device.grant();
        PowerManager pm = APP.getSystemService(PowerManager.class);
        // With battery optimisation on, launch shows a dialog that cannot be cancelled.
        shadowOf(pm).setIgnoringBatteryOptimizations(APP.getPackageName(), false);
        ActivityController<LoginActivity> c = launch();
        LoginActivity a = c.get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("배터리 최적화 해제 필요",
                ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(shadowOf(d).isCancelable());
        // The positive button opens this package's request to ignore battery optimisation and
        // closes the dialog.
        press(d, BUTTON_POSITIVE);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:" + APP.getPackageName(), i.getDataString());
        assertFalse(d.isShowing());

        shadowOf(pm).setIgnoringBatteryOptimizations(APP.getPackageName(), true); // allowed in Settings
        // Once allowed, resuming shows no new dialog, so the latest dialog is still the old one.
        c.pause().resume();
        assertSame(d, ShadowDialog.getLatestDialog());
        shadowOf(pm).setIgnoringBatteryOptimizations(APP.getPackageName(), false);
        // Optimisation is on again, so resuming shows the dialog once more, and the negative
        // button finishes the login screen.
        c.pause().resume();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        press(d, BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }
}

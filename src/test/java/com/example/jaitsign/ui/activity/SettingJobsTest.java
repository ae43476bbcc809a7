package com.example.jaitsign.ui.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.example.jaitsign.Device;
import com.example.jaitsign.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import prefs.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    static final String J = "/storage/emulated/0/jaitsign/", DOC = J + "doc_save/", FAV = J + "favorite/", L = "127.0.0.2:";
    /**
     * Each name is both a preference suffix after "shared_pref_" and a file name under FAV. saved
     * walks them in this order, so its four digits report autosets first.
     */
    static final String[] KEYS = {"autosets", "favorites"};
    /**
     * tearDown closes everything here: listen adds each ServerSocket, and the upload test adds the
     * server's stop.
     */
    final List<AutoCloseable> open = new ArrayList<>();

    @Before
    public void setUp() {
        Device.grant();
        // Cleaning at start as well as in tearDown keeps files left by an interrupted run from
        // changing the first test.
        clean();
    }

    @After
    public void tearDown() throws Exception {
        // Sockets and the server are closed before the folders are removed, so nothing is still
        // writing into them.
        for (AutoCloseable c : open) c.close();
        clean();
    }

    @Test
    public void saveShowsSettingsOnNextOpeningAndLogin() {
        var a = open();
        // The surrounding spaces are expected to be trimmed on save, as the values read back by
        // the second activity show.
        type(a, R.id.hostField, " host1 ");
        type(a, R.id.hostnameField, "제이병원 ");
        type(a, R.id.ipField, "127.0.0.1:8080");
        a.findViewById(R.id.tempSaveCheck).performClick();
        a.findViewById(R.id.btnSave).performClick();
        assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());

        // A new activity instance can only show these values if save stored them, since it shares
        // no views with the first.
        var b = open();
        assertEquals("host1|제이병원|127.0.0.1:8080", text(b, R.id.hostField) + "|" + text(b, R.id.hostnameField) + "|" + text(b, R.id.ipField));
        assertTrue(((CheckBox) b.findViewById(R.id.tempSaveCheck)).isChecked());
        assertTrue(b.tempSaveInfo.getText().toString().contains("오늘 날짜로 갱신"));
        // The login screen shows the same hospital name and IP, so what SettingActivity saves is
        // what LoginActivity reads at start.
        var login = Robolectric.buildActivity(LoginActivity.class).setup().get().binding;
        assertEquals("제이병원|127.0.0.1:8080", login.hospitalname.getText() + "|" + login.editTextIP.getText());
    }

    @Test
    public void tempSaveInfoFollowsBox() {
        var a = open();
        a.findViewById(R.id.tempSaveCheck).performClick();
        assertTrue(a.tempSaveInfo.getText().toString().contains("오늘 날짜로 갱신"));
        a.findViewById(R.id.tempSaveCheck).performClick();
        assertTrue(a.tempSaveInfo.getText().toString().contains("기존 날짜 유지"));
    }

    @Test
    public void pingTestAgainstListeningPort() throws Exception {
        var a = open();
        TextView b = a.findViewById(R.id.btnTestIp), res = a.findViewById(R.id.pingResult);
        // Port 0 gives a free port, and a backlog of 500 lets the kernel queue every ping connect
        // even though nothing calls accept.
        type(a, R.id.ipField, L + listen(0, 500).getLocalPort());
        b.performClick();
        // While a test runs, the button reads 중지 and the IP field is locked.
        assertEquals("중지false", b.getText() + "" + a.findViewById(R.id.ipField).isEnabled());
        Device.await(() -> !a.testing);
        assertTrue(res.getText().toString().matches("\\[완료] 성공 \\d+회  avg \\d+ms .*"));
        assertEquals(Color.parseColor("#388E3C"), res.getCurrentTextColor());
        // Once finished, the label returns, and the button and IP field are enabled again.
        assertEquals("핑 테스트truetrue", "" + b.getText() + b.isEnabled() + a.findViewById(R.id.ipField).isEnabled());
    }

    @Test
    public void pingRulesAndErrors() throws Exception {
        var a = open();
        // An empty IP only toasts and starts nothing, so ping returns at once with an untouched
        // result.
        assertEquals("", ping(a, ""));
        assertEquals("IP를 입력하세요", ShadowToast.getTextOfLatestToast());
        int up = listen(0, 500).getLocalPort();
        var c = listen(0, 1);
        // Closing c leaves its port without a listener, so connects to it are refused.
        c.close();
        assertEquals("실패: 연결 불가", ping(a, L + c.getLocalPort()));
        // the port is the second field when it is 1..65535, else 80
        assertEquals("실패: 연결 불가", ping(a, L + c.getLocalPort() + ":" + up));
        // A listener on port 80 makes the fallback visible: an empty, non-numeric, 0 or 65536 port
        // all end in success there.
        listen(80, 500);
        for (String port : new String[]{"", "x", "0", "65536"}) assertTrue(port, ping(a, L + port).startsWith("[완료]"));
    }

    @Test
    public void secondClickCancelsPing() throws Exception {
        var a = open();
        // an accept queue of one: after two connects the next ones time out
        type(a, R.id.ipField, L + listen(0, 1).getLocalPort());
        // The cancelled result still reports the successes counted before the second tap.
        assertTrue(cancelled(a).startsWith("[취소] 성공 "));
    }

    @Test
    public void deleteAutosetsAndFavoritesAfterConfirm() throws Exception {
        var a = open();
        new File(FAV).mkdirs();
        for (String k : KEYS) {
            PrefsHelper.getPrefs(a).edit().putString("shared_pref_" + k, k).commit();
            // Each key now has both a preference and a file, so saved starts at "1111".
            assertTrue(new File(FAV + k + ".txt").createNewFile());
        }
        // Answering no leaves both pairs, and ask also checks that the progress views are
        // untouched.
        ask(a, R.id.btnDeleteFavorites, "즐겨찾기를 모두 삭제하시겠습니까?", BUTTON_NEGATIVE);
        assertEquals("1111", saved(a));
        ask(a, R.id.btnDeleteFavorites, "즐겨찾기를 모두 삭제하시겠습니까?", BUTTON_POSITIVE);
        // Only the favorites pair is gone: autosets keep "11" and favorites drop to "00".
        assertEquals("1100", saved(a));
        ask(a, R.id.btnDeleteAuto, "오토셋을 모두 삭제하시겠습니까?", BUTTON_POSITIVE);
        assertEquals("0000", saved(a));
    }

    @Test
    public void uploadSyncSendsTempFilesWithProgress() throws Exception {
        var server = Device.startServer();
        open.add(server::stop);
        // The sub folder is not counted, since the expected total of 400 B comes from a.tmp and
        // b.tmp alone.
        new File(DOC, "sub").mkdirs();
        // The sizes 100 and 300 give the 400 B total, so after a.tmp the bar reads 100/400 = 25%.
        Files.writeString(new File(DOC + "a.tmp").toPath(), "a".repeat(100));
        Files.writeString(new File(DOC + "b.tmp").toPath(), "b".repeat(300));
        open().findViewById(R.id.btnUploadSync).performClick();

        // the dialog's text, bar and percent after each task the upload posts
        var seen = new LinkedHashSet<String>();
        var looper = shadowOf(Looper.getMainLooper());
        // The main looper runs one task at a time until a toast appears or 9 s pass, so each
        // posted dialog state can be read in between. Sleeping while idle gives the upload thread
        // time to post. The LinkedHashSet keeps first-seen order and drops repeats.
        for (long end = System.currentTimeMillis() + 9000L; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) Thread.sleep(5L);
            else looper.runOneTask();
            var d = ShadowDialog.getLatestDialog();
            if (d == null) continue;
            ViewGroup v = d.findViewById(androidx.appcompat.R.id.custom);
            // The dialog's custom view wraps one group holding the status text, the progress bar
            // and the percent text at indexes 0, 1 and 2.
            v = (ViewGroup) v.getChildAt(0);
            seen.add(((TextView) v.getChildAt(0)).getText() + "|" + ((ProgressBar) v.getChildAt(1)).getProgress() + "|" + ((TextView) v.getChildAt(2)).getText());
        }
        assertEquals(List.of(
                "임시파일 업로드 중|0|0% (0 B / 0 B)",
                "임시파일 업로드 중|0|0% (0 B / 400 B)",
                "업로드 중... (1/2) a.tmp|0|0% (0 B / 400 B)",
                "업로드 완료 (1/2) a.tmp|25|25% (100 B / 400 B)",
                "업로드 중... (2/2) b.tmp|25|25% (100 B / 400 B)",
                "업로드 완료 (2/2) b.tmp|100|100% (400 B / 400 B)"), new ArrayList<>(seen));
        assertEquals("업로드가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        Device.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        for (String f : new String[]{"a.tmp", "b.tmp"}) {
            // Each file must arrive unchanged under tempfiles in the server's data folder.
            assertEquals(Files.readString(new File(DOC + f).toPath()), Files.readString(new File(server.dataDir(), "tempfiles/" + f).toPath()));
        }
    }

    @Test
    public void uploadSyncWithoutFilesIpNetworkOrServer() throws Exception {
        var a = open();
        var closed = new ServerSocket(0);
        closed.close();
        // The IP points at a port that has been closed, so an upload attempt can only fail.
        type(a, R.id.ipField, "127.0.0.1:" + closed.getLocalPort());
        // DOC does not exist yet, so the no-files toast comes first, and no dialog is opened.
        sync(a, "업로드할 임시파일이 없습니다.");
        assertNull(ShadowDialog.getLatestDialog());
        new File(DOC).mkdirs();
        Files.writeString(new File(DOC + "a.tmp").toPath(), "a");
        sync(a, "업로드 동기화에 실패했습니다.");
        Device.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Resetting drops the failed upload's dialog, so the final assertNull covers only the
        // network and IP checks.
        ShadowDialog.reset();
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        sync(a, "네트워크 연결을 확인해 주세요.");
        type(a, R.id.ipField, "");
        // The network is still missing here, yet the IP toast appears, so the IP is checked before
        // the network.
        sync(a, "서버 IP를 입력해 주세요.");
        assertNull(ShadowDialog.getLatestDialog());
    }

    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private ServerSocket listen(int port, int backlog) throws Exception {
        var s = new ServerSocket(port, backlog, InetAddress.getByName("127.0.0.2"));
        open.add(s);
        return s;
    }

    private static void type(SettingActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(SettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // the result once the test ended
    private static String ping(SettingActivity a, String ip) {
        type(a, R.id.ipField, ip);
        a.findViewById(R.id.btnTestIp).performClick();
        Device.await(() -> !a.testing);
        return text(a, R.id.pingResult);
    }

    // the result of a test tapped again once it runs
    private static String cancelled(SettingActivity a) {
        TextView b = a.findViewById(R.id.btnTestIp);
        b.performClick();
        // Waiting for the 진행 text ensures the second tap lands on a running test.
        Device.await(() -> text(a, R.id.pingResult).startsWith("진행"));
        b.performClick();
        // Right after the cancel tap, the button stays disabled until the worker stops.
        assertFalse(b.isEnabled());
        Device.await(() -> !a.testing);
        assertEquals("핑 테스트true", "" + b.getText() + b.isEnabled());
        return text(a, R.id.pingResult);
    }

    private static void ask(SettingActivity a, int button, String message, int answer) {
        TextView p = a.findViewById(R.id.tvUpdateProgress), q = a.findViewById(R.id.tvProgressPercent);
        // Seeding "1" and "2" lets the final check tell whether the confirm step cleared and hid
        // the progress views.
        p.setText("1");
        q.setText("2");
        a.findViewById(button).performClick();
        var d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // GONE is 8 and VISIBLE is 0. "88" means both texts were emptied and hidden after yes, and
        // "1020" means both were left as seeded after no.
        assertEquals(answer == BUTTON_POSITIVE ? "88" : "1020", "" + p.getText() + p.getVisibility() + q.getText() + q.getVisibility());
    }

    // per key: "1" if the setting is there, then "1" if its file is there
    private static String saved(SettingActivity a) {
        String s = "";
        for (String k : KEYS) {
            s += (PrefsHelper.getPrefs(a).contains("shared_pref_" + k) ? 1 : 0) + (new File(FAV + k + ".txt").exists() ? "1" : "0");
        }
        return s;
    }

    private static void sync(SettingActivity a, String toast) {
        a.findViewById(R.id.btnUploadSync).performClick();
        Device.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void clean() {
        for (String dir : new String[]{DOC, FAV}) rm(new File(dir));
    }

    private static void rm(File f) {
        File[] kids = f.listFiles();
        // listFiles is null for a plain file or a missing folder, which ends the recursion. delete
        // on a missing path just returns false.
        if (kids != null) for (File k : kids) rm(k);
        f.delete();
    }
}

/*
 * Robolectric tests for LoginActivity's update path. After login, the app reads update_version.txt
 * from the stub server, picks an APK for the user's cst, downloads it into DIR, checks it against
 * what the package parser reports, and starts an install through the file provider. Tapping the
 * version label instead installs the newest usable APK from the server's download folder. The
 * package manager shadow plays the parser: apk sets the package, version and signer reported for a
 * path in DIR. setUp gives the installed app signer "aa", so a file passes only when all three
 * match. The static version, path, URL and APK-picking helpers are checked directly.
 */
package com.example.jaitsign.ui.activity;

import static com.example.jaitsign.ui.activity.LoginActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.example.jaitsign.Device;
import com.example.jaitsign.MainActivity;
import com.example.jaitsign.data.login.LoginUser;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    static final String DIR = "/storage/emulated/0/jaitsign/apk/", PKG = "com.example.jaitsign";
    StubServer server;
    PackageManager pm;

    @Before
    public void setUp() throws IOException {
        clean();
        Device.grant();
        server = Device.startServer();
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The installed app is signed "aa", so an APK reported with "bb" counts as another signer.
        shadowOf(pm).getInternalMutablePackageInfo(PKG).signingInfo = signer("aa");
    }

    @After
    public void tearDown() {
        server.stop();
        clean();
    }

    private static void clean() {
        File[] files = new File(DIR).listFiles();
        // A missing DIR gives null from listFiles, so an empty array stands in and the loop is
        // skipped.
        for (File f : files == null ? new File[0] : files) f.delete();
        new File(DIR).delete();
    }

    private static SigningInfo signer(String hex) {
        SigningInfo si = new SigningInfo();
        shadowOf(si).setSignatures(new Signature[]{new Signature(hex)});
        return si;
    }

    // What the device's parser reads from the APK the app keeps under this name.
    private void apk(String name, String pkg, String version, String hex) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.signingInfo = signer(hex);
        shadowOf(pm).setPackageArchiveInfo(DIR + name, info);
    }

    private void serve(String path, String text) throws IOException {
        // Files go into the stub server's data folder at the relative path the app later requests,
        // with parent folders created.
        Path p = server.dataDir().toPath().resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes());
    }

    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static LoginActivity login(String id, String pw) {
        LoginActivity a = open();
        a.binding.editTextID.setText(id);
        a.binding.editTextPW.setText(pw);
        a.binding.buttonLogin.performClick();
        return a;
    }

    private static Intent started(LoginActivity a) {
        // Waiting on peek, then taking with get, removes the start, so a later call sees only the
        // next one.
        Device.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String uri(String name) {
        // This is the URI an install intent must carry: the fileprovider authority plus the
        // jaitsign/apk path of the downloaded file.
        return "content://com.example.jaitsign.fileprovider/jaitsign/apk/" + name;
    }

    @Test
    public void loginInstallsTheNewerVersionNamedForTheCst() throws IOException {
        // user1 is expected to get 1.0.1.apk from the cst1 entry, not the earlier cst106 entry's
        // 1.0.0.apk.
        serve("update/update_version/update_version.txt", "cst106_apk:1.0.0.apk,cst1_apk:1.0.1.apk");
        serve("update/update_version/1.0.1.apk", "APK 1.0.1");
        apk("1.0.1.apk", PKG, "1.0.1", "aa");
        LoginActivity a = login("user1", "pw1");
        Intent install = started(a);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(uri("1.0.1.apk"), install.getDataString());
        // The read-permission flag and the ClipData holding the same URI let the installer open
        // the file.
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(install.getData(), install.getClipData().getItemAt(0).getUri());
        assertEquals("APK 1.0.1", new String(Files.readAllBytes(Paths.get(DIR + "1.0.1.apk"))));
        // After a finished download, only the final name exists and the partial .tmp file is gone.
        assertFalse(new File(DIR + "1.0.1.apk.tmp").exists());
        AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertTrue(((TextView) wait.findViewById(android.R.id.message)).getText().toString().startsWith("업데이트파일을 설치"));
        // Ten seconds on the main looper are enough for the waiting dialog to close, and no main
        // screen is started after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(wait.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loginUpdateBranches() throws IOException {
        // the same version: straight to the main screen
        Intent main = started(login("user1", "pw1"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The logged-in user reaches MainActivity as the serializable "user" extra.
        assertEquals("user1", ((LoginUser) main.getSerializableExtra("user")).getIdnumber());
        // update link unreachable: logged in with the current version
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        LoginActivity a = open();
        // The update link is built from the user record itself, here a port with no listener.
        a.checkForUpdates(new Gson().fromJson("{idnumber:user1,cst:cst1,updatelink:'http://127.0.0.1:" + closed.getLocalPort() + "/'}", LoginUser.class));
        assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals("1.0.0", a.updateVersion);
        // no line for the cst: the version of output-metadata.json
        serve("update/update_version/update_version.txt", "cst96_apk:1.0.0.apk");
        // Only versionName and outputFile are given, and the APK is then fetched from update/
        // under that outputFile name.
        serve("update/output-metadata.json", "{\"versionName\": \"1.0.2\",\n \"outputFile\": \"app-1.0.2.apk\"}");
        serve("update/app-1.0.2.apk", "APK");
        apk("app-1.0.2.apk", PKG, "1.0.2", "aa");
        assertEquals(uri("app-1.0.2.apk"), started(login("user1", "pw1")).getDataString());
        // the named file missing: that version from the server's download folder
        serve("update/update_version/update_version.txt", "cst1_apk:1.0.1.apk");
        serve("download/jaitsign-1.0.1.apk", "APK");
        serve("download/jaitsign-1.0.3.apk", "APK");
        apk("jaitsign-1.0.1.apk", PKG, "1.0.1", "aa");
        // The download folder also holds 1.0.3, but the version named in update_version.txt is the
        // one installed, not the newest.
        apk("jaitsign-1.0.3.apk", PKG, "1.0.3", "aa");
        assertEquals(uri("jaitsign-1.0.1.apk"), started(login("user1", "pw1")).getDataString());
    }

    @Test
    public void downloadAndInstallRefuseBadFiles() throws Exception {
        // For "/html", the response has Content-Length 3 and a text/html type. Every other path
        // sends length 0, which HttpServer answers chunked, so no Content-Length is sent.
        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        odd.createContext("/", x -> { // "/html": an HTML page; else an APK without Content-Length
            boolean html = x.getRequestURI().getPath().equals("/html");
            x.getResponseHeaders().set("Content-Type", html ? "text/html" : "application/vnd.android.package-archive");
            x.sendResponseHeaders(200, html ? 3 : 0);
            x.getResponseBody().write("APK".getBytes());
            x.close();
        });
        odd.start();
        LoginActivity a = open();
        String base = "http://" + server.address() + "/update/", ok = base + "x-1.0.1.apk";
        String oddUrl = "http://127.0.0.1:" + odd.getAddress().getPort();
        File f = new File(DIR + "x-1.0.1.apk");
        serve("update/x-1.0.1.apk", "APK");
        try {
            // wrong package, another signer, another version; then 404, no length, HTML
            String[][] cases = {{"other.app", "1.0.1", "aa", ok}, {PKG, "1.0.1", "bb", ok}, {PKG, "1.0.2", "aa", ok},
                    {PKG, "1.0.1", "aa", base + "none"}, {PKG, "1.0.1", "aa", oddUrl + "/len"}, {PKG, "1.0.1", "aa", oddUrl + "/html"}};
            for (String[] c : cases) {
                apk(f.getName(), c[0], c[1], c[2]);
                // downloadApk takes the URL, the target, the expected package and the expected
                // version. Each case must throw IOException and leave neither the file nor its
                // .tmp.
                assertThrows(c[3], IOException.class, () -> a.downloadApk(c[3], f, PKG, "1.0.1"));
                assertFalse(c[3], f.exists() || new File(f + ".tmp").exists());
            }
        } finally {
            odd.stop(0);
        }
        // An expected version written as "1.0.1.apk" still matches the parser's 1.0.1.
        a.downloadApk(ok, f, PKG, "1.0.1.apk");
        a.downloadApk(base + "none", f, PKG, "1.0.1"); // a valid file is kept, the server not asked
        // The kept file is the 3-byte "APK" body from the first download.
        assertEquals(3, f.length());
        // The app now expects 1.0.2 while the parser reports 1.0.1, so installApk deletes the
        // file, toasts that it is damaged and starts no install.
        a.updateVersion = "1.0.2";
        a.installApk(f.getPath());
        assertFalse(f.exists());
        assertEquals("업데이트 파일이 손상되었습니다. 다시 다운로드해 주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void versionLabelInstallsTheNewestUsableServerApk() throws IOException {
        serve("download/jaitsign-1.0.1.apk", "APK 1.0.1");
        serve("download/jaitsign-1.0.2.apk", "APK 1.0.2");
        // The 1.0.3 file is only a .tmp and 1.0.4 sits under logs/, so neither counts. The newest
        // candidate is 1.0.2.
        serve("download/jaitsign-1.0.3.apk.tmp", "part");
        serve("download/logs/jaitsign-1.0.4.apk", "old");
        apk("jaitsign-1.0.1.apk", PKG, "1.0.1", "aa");
        // 1.0.2 is signed "bb", so its download is refused and the app falls back to 1.0.1, as the
        // status texts and the absent 1.0.2 file show.
        apk("jaitsign-1.0.2.apk", PKG, "1.0.2", "bb");
        LoginActivity a = open();
        List<String> status = new ArrayList<>();
        // Records every text set on the status line, in order.
        a.binding.textMessage.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int j, int k) {}
            public void onTextChanged(CharSequence s, int i, int j, int k) { status.add(s.toString()); }
            public void afterTextChanged(Editable e) {}
        });
        a.binding.txtvVersion.performClick();
        Intent install = started(a);
        // The loading layout only hides after the downloading flag clears, so both are awaited
        // before checking the result.
        Device.await(() -> !a.downloading && a.binding.loadingLayout.getVisibility() == View.GONE);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(uri("jaitsign-1.0.1.apk"), install.getDataString());
        assertEquals("1.0.1", a.updateVersion);
        assertEquals(Arrays.asList("서버 APK 확인 중", "서버 APK 다운로드 중: jaitsign-1.0.2.apk",
                "서버 APK 다운로드 중: jaitsign-1.0.1.apk", "새 버전 확인/다운로드 중"), status);
        assertFalse(new File(DIR + "jaitsign-1.0.2.apk").exists());
    }

    @Test
    public void versionLabelGuardsEmptyFolderAndFailure() throws IOException {
        LoginActivity a = open();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // The default network is kept here so it can be restored for the later steps.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(pm).setCanRequestPackageInstalls(false);
        a.binding.editTextIP.setText("");
        // The IP is cleared both in the field and in storage, so neither can supply one.
        Device.saveIp("");
        a.downloading = true;
        // With downloading already set, the tap only toasts and returns, which is why no await is
        // needed.
        a.binding.txtvVersion.performClick();
        assertEquals("서버 APK 확인이 이미 진행 중입니다.", ShadowToast.getTextOfLatestToast());
        a.downloading = false;
        tap(a, "설치 권한이 필요합니다.");
        // A missing install permission sends the user to the unknown-app-sources settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(pm).setCanRequestPackageInstalls(true);
        tap(a, "서버 IP를 입력해 주세요.");
        a.binding.editTextIP.setText(server.address());
        tap(a, "네트워크 연결을 확인해 주세요.");
        shadowOf(cm).setActiveNetworkInfo(online);
        tap(a, "서버 download 폴더에 APK가 없습니다."); // only logs/
        serve("download/jaitsign-1.0.1.apk", "APK"); // the parser reads nothing from it
        tap(a, "서버 APK 다운로드/설치 준비에 실패했습니다.");
        // A failed preparation leaves no partial APK in DIR.
        assertFalse(new File(DIR + "jaitsign-1.0.1.apk").exists());
    }

    private static void tap(LoginActivity a, String toast) {
        a.binding.txtvVersion.performClick();
        // Each tap is done only when its toast shows, the downloading flag is cleared and the
        // loading layout is hidden.
        Device.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && !a.downloading
                && a.binding.loadingLayout.getVisibility() == View.GONE);
    }

    @Test
    public void versionNameAndUrlRules() throws Exception {
        // Versions compare number by number, so 10 beats 9. Missing trailing parts count as 0, and
        // null equals blank.
        assertEquals(1, compareVersions("1.10", "1.9"));
        assertEquals(0, compareVersions("1.2", "1.2.0"));
        assertEquals(0, compareVersions(null, " "));
        assertTrue(compareApkVersion("app.apk", "app-0.1.apk") < 0);
        // This compares below zero even though 1.0 and 1.0.0 compare equal with compareVersions.
        assertTrue(compareApkVersion("a-1.0.apk", "b-1.0.0.apk") < 0);
        // The dotted group before .apk is taken, not the earlier 2.0, and the lone 7 in app7.apk
        // yields "".
        assertEquals("1.4.3", extractVersion("d/b2.0-v1.4.3.apk"));
        assertEquals("", extractVersion("app7.apk"));
        // Surrounding blanks, quotes and CR/LF are dropped, leading backslashes removed and the
        // inner one turned into a slash.
        assertEquals("a/b c.apk", normalizePath(" \"\\\\a\\b c.apk\r\n\" "));
        assertEquals("b c.apk", fileNameOf("\\a\\b c.apk"));
        assertEquals("1.0.1", stripApkExtension("\t1.0.1.APK\r"));
        assertTrue(isApkFile("/A-1.0.APK"));
        // logs/ paths, .tmp files, other extensions and null are all rejected.
        assertFalse(isApkFile("/logs/a-1.0.apk") || isApkFile("a.apk.tmp") || isApkFile("a.txt") || isApkFile(null));
        // Base and path are joined with a single slash. Quotes and the newline around the base are
        // removed, and a base that is only CR/LF fails as a URL.
        assertEquals("http://h/u/v/1.apk", buildUpdateUrl(null, "http://h/u", "/v/1.apk"));
        assertEquals("http://h/1.apk", buildUpdateUrl(null, "\"http://h/\"\n", "1.apk"));
        assertThrows(MalformedURLException.class, () -> buildUpdateUrl(null, "\r\n", "1.apk"));
        ArrayList<ApkFileInfo> files = new ArrayList<>();
        for (String n : new String[]{"logs/x-9.0.apk", "z.apk", "a-1.0.2.apk", "b-1.0.10.apk", "c-2.0.apk.tmp"}) {
            ApkFileInfo i = new ApkFileInfo();
            i.fileName = n;
            files.add(i);
        }
        // Skipping logs/, the unversioned z.apk and the .tmp file leaves 1.0.2 and 1.0.10, and
        // 1.0.10 is the newer.
        assertEquals("b-1.0.10.apk", latestApk(files).fileName);
        assertNull(latestApk(new ArrayList<>(files.subList(0, 1))));
        assertEquals("a-1.0.2.apk", findApkByName("1.0.2.apk", files).fileName);
        assertEquals("b-1.0.10.apk", findApkByName("", files).fileName);
        // The only 9.0 file is under logs/, so no match is found.
        assertNull(findApkByName("9.0", files));
        LoginActivity a = open();
        // pendingApkName serves as the update folder URL from which update/output-metadata.json is
        // read.
        a.pendingApkName = "http://" + server.address() + "/update/";
        assertTrue(readVersionFromMetadata(a).startsWith("1.0.0,"));
        assertEquals("1.0.0|app-1.0.0.apk", a.updateVersion + "|" + a.apkName);
        a.pendingApkName += "none/";
        a.autoLogin = true;
        assertEquals("", readVersionFromMetadata(a));
        // A missing metadata folder returns "" and turns auto-login off.
        assertFalse(a.autoLogin);
    }
}

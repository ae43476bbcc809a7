/*
 * Runs the login screen and the self-update flow around it. onCreate builds the view binding,
 * fills in the saved ID, server IP and hospital name, prepares the storage folders, and asks for
 * storage and install permissions. attemptLogin sends the login, and onLoggedIn either opens
 * MainActivity or reports the failure. Update APKs are kept in dataDir: downloadApk fetches into a
 * temporary file, renames it and checks it with isApkValid, which requires a signer shared with
 * the installed app, and installApk hands a FileProvider URI to the system installer.
 * readVersionFromMetadata fills updateVersion for installApk, and downloadFallbackApk picks a
 * server file via fetchApkList and findApkByName.
 */
package com.example.jaitsign.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.Glide;
import com.example.jaitsign.MainApplication;
import com.example.jaitsign.R;
import com.example.jaitsign.data.login.LoginUser;

import app.report.BaseActivity;

import viewutil.FormDataUtil;

import databinding.LoginBinding;

import insets.Api30InsetsController;
import insets.LegacyInsetsController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import app.connection.LoginResponseCallback;
import app.connection.UpdateCheckTask;

import app.action.ClickDispatcher;
import app.action.DialogClickListener;
import app.action.SettingsClickListener;

import util.AppPrefs;
import util.AppUtils;

import logging.AppLogger;

import permission.PermissionHelper;

import prefs.PrefsHelper;

import shortcut.ShortcutCompatHelper;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import androidx.core.content.FileProvider;
import com.example.jaitsign.MainActivity;
import com.example.jaitsign.api.RetrofitService;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.bind.JsonTreeWriter;

import java.net.MalformedURLException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Response;

// Login screen. Holds its APK file model, its state fields, and helpers for
// version comparison, path handling, file deletion and fetching the list of
// APK files from the server.
public class LoginActivity extends BaseActivity {

    /**
     * The request code requestStoragePermissions passes, so permission results can be matched
     * against it.
     */
    public static final int PERMISSION_REQUEST_CODE = 1000;

    /**
     * Set once in onCreate after every required view is found; getServerIp checks it for null
     * because it may run before that.
     */
    public LoginBinding binding;

    /**
     * Folder for downloaded APKs; empty until onCreate copies apkPath into it, and
     * downloadServerApk places its files here.
     */
    public String dataDir = "";
    /**
     * File name of the update APK, set by readVersionFromMetadata from the metadata text with
     * ".apk" appended.
     */
    public String apkName = "";
    /**
     * Version read from the update metadata; installApk requires the APK to carry it, and an empty
     * value lets any version pass.
     */
    public String updateVersion = "";
    /**
     * Set by checkForUpdates when the eform package is missing or older than the minimum version
     * it checks for.
     */
    public boolean needsEformInstall = false;    //eform설치필요여부

    public final String apkPath = "/storage/emulated/0/jaitsign/apk";         //apk 다운로드 경로

    /**
     * Used by readVersionFromMetadata as the prefix of the metadata address, with
     * "output-metadata.json" appended directly to it.
     */
    public String pendingApkName = "";
    public boolean downloading = false;
    /**
     * Time in ms of the last back press that did not open the exit dialog; the dialog's cancel
     * button resets it to zero.
     */
    public long lastBackPressTime = 0;
    /**
     * Cleared by readVersionFromMetadata when the metadata text can't be fetched.
     */
    public boolean autoLogin = false;
    /**
     * Full server address taken from getServerIp when a login starts; onLoggedIn passes it on to
     * MainActivity.
     */
    public String serverIp = "";

    public String data;

    /**
     * One APK entry from the server list, built by fetchApkList and consumed by latestApk,
     * findApkByName and downloadServerApk.
     */
    public static final class ApkFileInfo {

        /**
         * Relative path as normalizePath leaves it, for example "dir/app-1.2.apk"; only its last
         * segment names the local file.
         */
        public String fileName;
        /**
         * Size in bytes as the server reports it, 0 when missing or not a number;
         * downloadServerApk skips its size check at 0.
         */
        public long fileSize;

    }

    // ==========================================================================================================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller for API 30 and up, or the legacy one below, turns on dark status bar
        // icons so they stay visible on the light bar color set next.
        Window window = getWindow();
        window.getDecorView();
        (Build.VERSION.SDK_INT >= 30 ? new Api30InsetsController(window) : new LegacyInsetsController(window))
                .applyLightStatusBar();
        // 상단바 색상 설정
        window.setStatusBarColor(0xFFEDE9E9);

        //binding 설정: 필수 뷰가 없으면 해당 ID로 예외 발생
        View root = getLayoutInflater().inflate(R.layout.activity_login, null, false);
        // Each required view is looked up in turn; missingId keeps the ID last tried, so a break
        // out of the labeled block reports the first view not found. For example, if button_login
        // is absent, the exception names that ID.
        LoginBinding found = null;
        int missingId;
        findViews:
        {
            // bottomImageView and linear only have to exist; they are not passed into
            // LoginBinding.
            missingId = R.id.bottomImageView;
            if (FormDataUtil.findChildViewById(root, R.id.bottomImageView) == null) {
                break findViews;
            }
            missingId = R.id.btn_layout_setting;
            TextView btnLayoutSetting = (TextView) FormDataUtil.findChildViewById(root, R.id.btn_layout_setting);
            if (btnLayoutSetting == null) {
                break findViews;
            }
            missingId = R.id.button_login;
            TextView buttonLogin = (TextView) FormDataUtil.findChildViewById(root, R.id.button_login);
            if (buttonLogin == null) {
                break findViews;
            }
            missingId = R.id.chk_idsave;
            CheckBox chkIdsave = (CheckBox) FormDataUtil.findChildViewById(root, R.id.chk_idsave);
            if (chkIdsave == null) {
                break findViews;
            }
            // The cast assumes the inflated root is a ConstraintLayout; any other root type throws
            // ClassCastException here.
            ConstraintLayout rootLayout = (ConstraintLayout) root;
            missingId = R.id.download_progress_bar;
            ProgressBar downloadProgressBar = (ProgressBar) FormDataUtil.findChildViewById(root, R.id.download_progress_bar);
            if (downloadProgressBar == null) {
                break findViews;
            }
            missingId = R.id.download_progress_text;
            TextView downloadProgressText = (TextView) FormDataUtil.findChildViewById(root, R.id.download_progress_text);
            if (downloadProgressText == null) {
                break findViews;
            }
            missingId = R.id.editTextID;
            AppCompatEditText editTextID = (AppCompatEditText) FormDataUtil.findChildViewById(root, R.id.editTextID);
            if (editTextID == null) {
                break findViews;
            }
            missingId = R.id.editTextIP;
            AppCompatEditText editTextIP = (AppCompatEditText) FormDataUtil.findChildViewById(root, R.id.editTextIP);
            if (editTextIP == null) {
                break findViews;
            }
            missingId = R.id.editTextPW;
            AppCompatEditText editTextPW = (AppCompatEditText) FormDataUtil.findChildViewById(root, R.id.editTextPW);
            if (editTextPW == null) {
                break findViews;
            }
            missingId = R.id.hospitalname;
            AppCompatEditText hospitalnameText = (AppCompatEditText) FormDataUtil.findChildViewById(root, R.id.hospitalname);
            if (hospitalnameText == null) {
                break findViews;
            }
            missingId = R.id.layout_setting;
            LinearLayout layoutSetting = (LinearLayout) FormDataUtil.findChildViewById(root, R.id.layout_setting);
            if (layoutSetting == null) {
                break findViews;
            }
            missingId = R.id.linear;
            if (FormDataUtil.findChildViewById(root, R.id.linear) == null) {
                break findViews;
            }
            missingId = R.id.loading;
            ProgressBar loading = (ProgressBar) FormDataUtil.findChildViewById(root, R.id.loading);
            if (loading == null) {
                break findViews;
            }
            missingId = R.id.loading_layout;
            FrameLayout loadingLayout = (FrameLayout) FormDataUtil.findChildViewById(root, R.id.loading_layout);
            if (loadingLayout == null) {
                break findViews;
            }
            missingId = R.id.text_message;
            TextView textMessage = (TextView) FormDataUtil.findChildViewById(root, R.id.text_message);
            if (textMessage == null) {
                break findViews;
            }
            missingId = R.id.txtv_version;
            TextView txtvVersion = (TextView) FormDataUtil.findChildViewById(root, R.id.txtv_version);
            if (txtvVersion == null) {
                break findViews;
            }
            found = new LoginBinding(rootLayout, btnLayoutSetting, buttonLogin, chkIdsave, downloadProgressBar,
                    downloadProgressText, editTextID, editTextIP, editTextPW, hospitalnameText,
                    layoutSetting, loading, loadingLayout, textMessage, txtvVersion);
        }
        // found stays null only when one of the breaks above ran.
        if (found == null) {
            String resourceName = root.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        binding = found;
        setContentView(root);

        // A login starts from the button or from the Done action of the IP field.
        binding.buttonLogin.setOnClickListener(v -> LoginActivity.attemptLogin(LoginActivity.this));
        binding.editTextIP.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                LoginActivity.attemptLogin(LoginActivity.this);
            }
            // Returning false leaves the editor's default Done handling in place.
            return false;
        });
        //shared_pref_id
        SharedPreferences mPref = PrefsHelper.getPrefs(MainApplication.getContext());
        String currentVersion = "";
        // A saved ID means the save box was checked at the last login, so the box is checked
        // again.
        String id = mPref.getString("shared_pref_id", "");
        if (!id.equals("")) {
            binding.editTextID.setText(id);
            binding.chkIdsave.setChecked(true);
        }

        //shared_pref_IP
        String ip = AppPrefs.getServerIp();
        // When the stored IP contains the fixed network prefix, only its last dotted part is
        // shown; getServerIp adds the prefix back for short input. For example, a stored address
        // ending in .25 shows as 25.
        ip = ip.trim();
        if (ip.contains("192.168.0.")) {
            ip = ip.split("\\.")[ip.split("\\.").length - 1];
        }
        binding.editTextIP.setText(ip);

        //shared_pref_Hosname
        SharedPreferences prefs = PrefsHelper.getPrefs(MainApplication.getContext());
        String hospitalname = prefs.getString("shared_pref_Hosname", "");
        hospitalname = hospitalname.trim();
        binding.hospitalname.setText(hospitalname);

        //txtv_version
        String version = AppUtils.appVersion(this);
        binding.txtvVersion.setText("v" + version);

        binding.txtvVersion.setOnClickListener(new ClickDispatcher(1, this));

        //setting layout 표시안되게
        binding.layoutSetting.setVisibility(View.GONE);

        //button_layout_setting > linear_layout_setting 접어서 감추기 세팅
        binding.btnLayoutSetting.setOnClickListener(v -> {
            if (binding.layoutSetting.getVisibility() == View.GONE) {
                binding.layoutSetting.setVisibility(View.VISIBLE);
            } else {
                binding.layoutSetting.setVisibility(View.GONE);
            }
        });

        MainApplication.init();

        //apk 다운로드 경로 설정
        dataDir = apkPath;
        // mkdirs creates missing parents too; its result is not checked, so later writes into the
        // folder fail if it could not be made.
        File dir = new File(dataDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // May open the all-files-access and install-sources settings screens while the rest of
        // onCreate keeps running.
        requestStoragePermissions();

        // SharedPreferences를 초기화할 때 일관된 이름과 모드를 사용
        final String PREF_NAME = "AppFirstLaunch";
        final String KEY_FIRST_LAUNCH = "AppFirstLaunch";

        // 첫 번째 실행 여부를 확인하기 위한 SharedPreferences 초기화
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // The flag defaults to true, so this block runs only on the first launch. commit writes
        // false before the shortcut request, so the request is not repeated even if it fails.
        if (sharedPreferences.getBoolean(KEY_FIRST_LAUNCH, true)) {
            // 첫 번째 실행 후 상태를 업데이트
            sharedPreferences.edit().putBoolean(KEY_FIRST_LAUNCH, false).commit();

            // Pinning needs launcher support; without it no shortcut is made, and the flag still
            // stays cleared.
            if (getSystemService(ShortcutManager.class).isRequestPinShortcutSupported()) {
                // 바로가기 인텐트를 생성
                Intent[] pinShortcutIntents = {new Intent(this, LoginActivity.class)
                        .setAction(Intent.ACTION_MAIN)};

                String label = getString(R.string.app_name);

                IconCompat icon = IconCompat.createWithResource(this, R.mipmap.ic_launcher_round);

                // An empty app label throws instead of building a shortcut without a label.
                if (TextUtils.isEmpty(label)) {
                    throw new IllegalArgumentException("Shortcut must have a non-empty label");
                }

                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this, "#1")
                        .setShortLabel(label)
                        .setIntents(pinShortcutIntents);
                builder.setIcon(icon.toIcon(this)); // Convert the IconCompat to an Icon
                builder.setRank(0);
                // Long-lived status is turned off through the helper on API 29 and up, and through
                // an extras flag before that.
                if (Build.VERSION.SDK_INT >= 29) {
                    ShortcutCompatHelper.disableLongLived(builder);
                } else {
                    PersistableBundle extras = new PersistableBundle();
                    extras.putBoolean("extraLongLived", false);
                    builder.setExtras(extras);
                }

                // 바로가기 설치
                shortcutManager.requestPinShortcut(builder.build(), null);
            }
        }

        PackageManager pm = getPackageManager();
        try {
            // currentVersion stays empty when the eform package is not installed.
            currentVersion = pm.getPackageInfo("kr.co.clipsoft.eform", 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        compareVersions(currentVersion, "2.5.167");
        // Logs the installed versions of this app and of the eform package.
        AppLogger.getInstance().log(1, "apk Version: " + AppUtils.appVersion(this));
        AppLogger.getInstance().log(1, "eform Version: " + currentVersion);

        //doc_reset.txt 버전이 현재 버전보다 낮거나 파일이 없으면 문서 저장 폴더를 지우고 현재 버전으로 다시 생성
        try {
            // The app folder is made first; the doc_reset marker and the adimg folder below both
            // live inside it.
            File appDir = new File ("/storage/emulated/0/jaitsign/");
            if (!appDir.exists ()) {
                appDir.mkdirs ();
            }
            File resetFile ;
            FileWriter fwtxt;
            resetFile = new File("/storage/emulated/0/jaitsign/doc_reset.txt");
            // Without the marker file, the document folder is cleared and the marker is written
            // with 0.
            if(!resetFile.exists()){
                clearDocSaveDir();
                fwtxt = new FileWriter("/storage/emulated/0/jaitsign/doc_reset.txt", false); //true append, false overwrite
                fwtxt.write("0");
                fwtxt.close();
            } else {
                // The first line is read as a number and compared with 0. The folder is cleared
                // and the marker rewritten only when the file is empty or that number is below 0;
                // otherwise nothing changes.
                List<String> linesInFile = Files.readAllLines(Paths.get("/storage/emulated/0/jaitsign/doc_reset.txt"));
                // 현재버전보다 doc_reset.txt 버전이 낮거나 비어 있으면 지우고 현재버전으로 String 쓰기
                if(linesInFile.isEmpty() || Integer.parseInt("0")>Integer.parseInt(linesInFile.get(0))){
                    clearDocSaveDir();
                    fwtxt = new FileWriter("/storage/emulated/0/jaitsign/doc_reset.txt", false); //true append, false overwrite
                    fwtxt.write("0");
                    fwtxt.close();
                }
            }
        } catch (IOException e) {
        }

        // Gif 처리
        try {
            // Files.createDirectory makes only the last level, which works because the parent
            // folder was created in the step above.
            Path path = Paths.get("/storage/emulated/0/jaitsign/adimg/");
            if(!Files.exists(path)){
                Files.createDirectory(path);
            }
            ImageView bottomImageView = (ImageView) findViewById(R.id.bottomImageView);
            File file = new File("/storage/emulated/0/jaitsign/adimg/adimg.gif");
            // The GIF is loaded only when present, scaled to 200 by 200 into the bottom image; any
            // failure is printed and the screen still opens.
            if(file.exists()){
                Glide.with(this)
                        .asDrawable()
                        .load("/storage/emulated/0/jaitsign/adimg/adimg.gif")
                        .override(200,200)
                        .into(bottomImageView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        // The check runs on every resume, so the non-cancelable dialog returns until the app is
        // exempt from battery optimization or the user quits.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null || !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            new AlertDialog.Builder(this).setTitle("배터리 최적화 해제 필요").setMessage("앱 사용을 위해 배터리 최적화를 해제해 주세요.").setCancelable(false).setPositiveButton("설정 이동", new SettingsClickListener(1, this)).setNegativeButton("앱 종료", new DialogClickListener(this, 1)).show();
        }

        // A null PowerManager is logged as false.
        AppLogger.getInstance().log(1,"battery optimization ignored: " + (pm != null ? pm.isIgnoringBatteryOptimizations(getPackageName()) : false));

    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Marks whether the eform package needs installing, shows the update message, then runs
     * UpdateCheckTask on a new thread with the logged-in user.
     */
    public final void checkForUpdates(LoginUser loginUser) {
        // 1-1. 기존 eForm 설치 여부 확인
        PackageManager pm = getPackageManager();
        boolean eformInstalled;
        try {
            pm.getPackageInfo("kr.co.clipsoft.eform", 0);
            eformInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            eformInstalled = false;
        }
        if (!eformInstalled) {
            needsEformInstall = true;
        }else{
            needsEformInstall = false;
        }

        // An absent package leaves this empty, and compareVersions treats empty as 0, so it also
        // counts as below the minimum.
        String currentVersion = "";
        try {
            currentVersion = pm.getPackageInfo("kr.co.clipsoft.eform", 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // eForm 버전이 2.5.167 미만이면 업데이트 필요
        if (compareVersions(currentVersion, "2.5.167") < 0) {
            needsEformInstall = true;
        }

        // 1-2. 최신 앱 버전 확인 및 다운로드
        setStatus(View.VISIBLE, "update");
        // setStatus has just shown the loading overlay, which stays up while the task runs off the
        // main thread.
        Thread versionCheckTask = new Thread(new UpdateCheckTask(this, loginUser));
        versionCheckTask.start();
    }
    /**
     * Checks the typed ID, password and server IP, saves them as the settings ask, and sends the
     * login request; LoginResponseCallback takes the answer.
     */
    public static void attemptLogin(LoginActivity activity) {
        // The ID is trimmed, but the password is sent exactly as typed.
        String id = activity.binding.editTextID.getText().toString().trim();
        String pw = activity.binding.editTextPW.getText().toString();
        if (id.equals("") || pw.equals("")) {
            AppUtils.showMessage(activity, "아이디와 비밀번호를 입력해 주세요.");
            return;
        }
        // getServerIp falls back to the saved IP, so an empty field still passes when an address
        // was saved before.
        if (activity.getServerIp().equals("")) {
            AppUtils.showMessage(activity, "서버 IP를 입력해 주세요.");
            return;
        }
        SharedPreferences.Editor editor = PrefsHelper.getPrefs(MainApplication.getContext()).edit();
        if (activity.binding.chkIdsave.isChecked()) {
            editor.putString("shared_pref_id", id);
        } else {
            editor.remove("shared_pref_id");
        }
        // The IP field text is saved as typed, possibly only the short last part; the full address
        // goes into serverIp below.
        editor.putString("shared_pref_ip", activity.binding.editTextIP.getText().toString().trim());
        editor.putString("shared_pref_Hosname", activity.binding.hospitalname.getText().toString().trim());
        editor.apply();
        activity.serverIp = activity.getServerIp();
        activity.setStatus(View.VISIBLE, "login");
        // enqueue sends the request asynchronously; LoginResponseCallback receives the answer
        // while the login overlay is showing.
        RetrofitService.create(activity.serverIp).Login(id, pw).enqueue(new LoginResponseCallback(activity));
    }

    // ===================================
    // ===================================
    public final void setStatus(int visibility, String str) {
        // "update" and "login" map to fixed messages, and any other text is shown as given. The
        // spinner is always made visible and the download progress views hidden; only the
        // overlay's visibility follows the argument.
        if (str.equals("update")) {
            binding.textMessage.setText("새 버전 확인/다운로드 중");
        } else if (str.equals("login")) {
            binding.textMessage.setText("로그인 중입니다.");
        } else {
            binding.textMessage.setText(str);
        }
        binding.loading.setVisibility(View.VISIBLE);
        binding.downloadProgressBar.setVisibility(View.GONE);
        binding.downloadProgressText.setVisibility(View.GONE);
        binding.loadingLayout.setVisibility(visibility);
    }

    public final void requestStoragePermissions() {
        // API 30 and up opens the all-files-access settings screen for this package; lower levels
        // ask for runtime read and write permissions with PERMISSION_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        } else {
            int writePermission = PermissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = PermissionHelper.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (writePermission == PackageManager.PERMISSION_DENIED || readPermission == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);

            }
        }

        // 설치허용
        PackageManager packup = this.getPackageManager();
        // The install-sources screen is handled apart from the storage branch, so two settings
        // screens may be started one after the other.
        if (!packup.canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * Runs the same checks as requestStoragePermissions without asking; true only when storage
     * access and the install permission are both held.
     */
    public final boolean hasStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                return false;
            }
        } else {
            int writePermission = PermissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = PermissionHelper.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (writePermission == PackageManager.PERMISSION_DENIED || readPermission == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        // 설치허용
        PackageManager packup = this.getPackageManager();
        if (!packup.canRequestPackageInstalls()) {
            return false;
        }
        return true;
    }


    /**
     * Appended to the normalized server base and followed by a fileName query in
     * downloadServerApk.
     */
    private static final String SERVER_APK_DOWNLOAD_API_PATH =
            "jaitsign/DownloadSharedFile";

    /**
     * Tries to fetch the expected version from the server's APK list after the main update
     * download failed, returning the verified file or null. originalException only goes into the
     * log lines. Every failure, including exceptions from the list call or the download, ends in a
     * log entry and null.
     */
    public static File downloadFallbackApk(LoginActivity activity, String currentVersion, IOException originalException) {

        String baseIp = activity.getServerIp();
        // Also skipped for one fixed address.
        if (baseIp.equals("") || "192.168.0.0".equals(baseIp)) {
            AppLogger.getInstance().log(
                    3,
                    "update fallback skipped: server ip is empty, original="
                            + originalException.getMessage()
            );
            return null;
        }

        try {
            ArrayList<ApkFileInfo> apkList = fetchApkList(baseIp);
            if (apkList.isEmpty()) {
                AppLogger.getInstance().log(3,
                        "update fallback skipped: server download folder has no apk, serverIp=" + baseIp + ", original=" + originalException.getMessage()
                );
                return null;
            }

            // With an empty currentVersion the newest file is picked; otherwise only a file whose
            // version matches is picked.
            ApkFileInfo selectedApk = findApkByName(currentVersion, apkList);
            if (selectedApk == null) {
                AppLogger.getInstance().log(3,
                        "update fallback skipped: matching apk not found, expectedVersion=" + currentVersion + ", serverIp=" + baseIp + ", original=" + originalException.getMessage()
                );
                return null;
            }

            File apkFile = activity.downloadServerApk(baseIp, selectedApk);
            // The version read from the file itself decides; an APK the PackageManager can't parse
            // gives an empty version and is deleted.
            String downloadedVersion = activity.readApkVersion(apkFile);

            if (downloadedVersion.equals("")) {
                deleteInvalidApk(apkFile);
                AppLogger.getInstance().log(3,
                        "update fallback skipped: downloaded apk version is empty, file=" + apkFile.getAbsolutePath()
                );
                return null;
            }
            // Applies only when an expected version was given. For example, expected "1.2.3.apk"
            // strips to "1.2.3", and a file reporting "1.2.4" is deleted.
            if (!stripApkExtension(currentVersion).equals("") && !stripApkExtension(currentVersion).equals(downloadedVersion)) {
                deleteInvalidApk(apkFile);
                AppLogger.getInstance().log(3,
                        "update fallback skipped: version mismatch, expected=" + currentVersion + ", actual=" + downloadedVersion
                );
                return null;
            }

            AppLogger.getInstance().log(1,
                    "update fallback apk downloaded from server download folder: " + apkFile.getAbsolutePath() + ", version=" + downloadedVersion
            );
            return apkFile;
        } catch (Exception fallbackError) {
            AppLogger.getInstance().error("update fallback apk download failed", fallbackError);
        }

        return null;
    }

    public final File downloadServerApk(String baseIp, ApkFileInfo apkInfo) throws IOException {

        // The local file takes only the last path segment, so a server path like "dir/app-1.2.apk"
        // is saved as "app-1.2.apk" in dataDir.
        String safeFileName = fileNameOf(apkInfo.fileName);
        if (!isApkFile(safeFileName)) {
            throw new IOException("invalid server apk name: " + safeFileName);
        }

        File existingApkFile = new File(dataDir, safeFileName);
        File apkParentDir = existingApkFile.getParentFile();
        if (apkParentDir != null && !apkParentDir.exists() && !apkParentDir.mkdirs()) {
            throw new IOException("cannot create apk folder: " + apkParentDir.getAbsolutePath());
        }

        // A known server size that differs from the local file means the local copy is stale or
        // cut off, so it is deleted before downloadApk looks for a reusable file.
        if (apkInfo.fileSize > 0L && existingApkFile.exists() && existingApkFile.length() != apkInfo.fileSize) {
            deleteFileOrThrow(existingApkFile);
        }

        // The version in the file name becomes the version downloadApk requires; a name without a
        // dotted number gives an empty one, which accepts any version.
        String expectedVersion = extractVersion(safeFileName);

        // The full relative path is sent as one query value. URLEncoder turns spaces into +, which
        // is then changed to %20, so "dir/a b.apk" becomes "dir%2Fa%20b.apk".
        String encodedFileName = URLEncoder.encode(
                normalizePath(apkInfo.fileName),
                "UTF-8"
        ).replace("+", "%20");

        String apkUrl = RetrofitService.normalizeBaseUrl(baseIp)
                + SERVER_APK_DOWNLOAD_API_PATH
                + "?fileName="
                + encodedFileName;

        downloadApk(apkUrl, existingApkFile, getPackageName(), expectedVersion);
        return existingApkFile;
    }

    /**
     * Reads versionName from the archive itself; a missing file, or one the PackageManager can't
     * parse, gives an empty string.
     */
    public final String readApkVersion(File apkFile) {

        if (!apkFile.exists()) {
            return "";
        }
        PackageManager packageManager = getPackageManager();
        // Uses the same signing flag as isApkValid.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
                apkFile.getAbsolutePath(),
                flags
        );
        if (packageInfo == null || packageInfo.versionName == null) {
            return "";
        }

        return normalizeVersion(packageInfo.versionName);
    }

    /**
     * Fetches output-metadata.json under pendingApkName and pulls the version and APK file name
     * out of it by cutting text, filling apkName and updateVersion. A null or empty result clears
     * autoLogin and is returned unchanged.
     */
    public static String readVersionFromMetadata(LoginActivity activity) {

        String metadata = AppUtils.fetchText(activity.pendingApkName + "output-metadata.json");
        if (metadata == null || metadata.equals("")) {
            activity.autoLogin = false;
            return metadata;
        }
        // Keeps the text from "versionName" up to just before the first ".apk"; if either is
        // missing, substring throws. For example, versionName 1.2.3 with outputFile app-1.2.3.apk
        // ends as "1.2.3, app-1.2.3" after the removals below.
        metadata = metadata.substring(
                metadata.indexOf("versionName"),
                metadata.indexOf(".apk")
        );
        metadata = metadata.replace("\"", "");
        metadata = metadata.replace(":", "");
        metadata = metadata.replace("versionName", "");
        metadata = metadata.replace("outputFile", "");
        metadata = metadata.trim();
        activity.apkName = metadata;
        // updateVersion ends up holding the version, the text before the first comma, and
        // installApk passes it to isApkValid as the version to require. If there is no comma,
        // indexOf gives -1 and substring throws.
        activity.updateVersion = stripApkExtension(
                activity.apkName.substring(
                        0,
                        activity.apkName.indexOf(",")
                )
        );
        // Everything after the first comma is the output file name. Only its last path segment is
        // kept and ".apk" is added back, giving "app-1.2.3.apk" in the example.
        activity.apkName = activity.apkName.substring(
                activity.apkName.indexOf(",") + 1,
                activity.apkName.length()
        ).trim();

        activity.apkName = fileNameOf(activity.apkName) + ".apk";
        // Returns the cut text, not the fetched metadata.
        return metadata;
    }

    /**
     * Makes apkFile a valid APK for the given package and version, reusing it when it already is
     * one and otherwise downloading over HTTP. The data goes to a .tmp file first and replaces
     * apkFile only after the full length has arrived.
     */
    public final void downloadApk(
            String apkUrl,
            File apkFile,
            String packageName,
            String expectedVersion
    ) throws IOException {

        if (apkFile.getName().equals("")) {
            throw new IOException("empty apk file name");
        }

        if (apkFile.exists() && apkFile.isDirectory()) {
            throw new IOException("apk path is directory: " + apkFile.getAbsolutePath());
        }

        File parentDir = apkFile.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("cannot create apk folder: " + parentDir.getAbsolutePath());
        }

        // A file already valid for this package and version is kept, and no request is made.
        if (isApkValid(apkFile, packageName, expectedVersion)) {
            AppLogger.getInstance().log(
                    1,
                    "update apk reuse: " + apkFile.getAbsolutePath() + ", size=" + apkFile.length()
            );
            return;
        }


        // The old file and any leftover temp file are removed first; failing to delete either one
        // throws.
        deleteFileOrThrow(apkFile);

        File tempApkFile = new File(apkFile.getAbsolutePath() + ".tmp");
        deleteFileOrThrow(tempApkFile);
        boolean downloaded = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apkUrl).openConnection();
            // Allows 10 s to connect and 60 s between reads.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("download failed: HTTP " + responseCode);
            }
            int contentLength = connection.getContentLength();
            // A missing length (-1) is rejected too, because the byte count below is checked
            // against it.
            if (contentLength <= 0) {
                throw new IOException("download failed: empty content length");
            }
            String contentType = connection.getContentType();
            // An HTML body would be an error page rather than an APK.
            if (contentType != null && contentType.toLowerCase().contains("text/html")) {
                throw new IOException("download failed: server returned html");
            }

            byte[] buffer = new byte[32768];
            long totalRead = 0L;
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(tempApkFile)) {
                int readSize;
                while ((readSize = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, readSize);
                    totalRead += readSize;
                }
                outputStream.flush();
            }
            // For example, a declared 1,000,000 bytes with 999,000 read fails here, and the
            // finally block deletes the temp file.
            if (totalRead != contentLength) {
                throw new IOException(
                        "download failed: size mismatch "
                                + totalRead
                                + "/"
                                + contentLength
                );
            }
            if (!tempApkFile.renameTo(apkFile)) {
                throw new IOException("download failed: cannot rename temp apk");
            }
            // Validation runs after the rename, so a bad file now sits at apkFile and is removed
            // in the finally block.
            if (!isApkValid(apkFile, packageName, expectedVersion)) {
                throw new IOException("download failed: invalid apk package");
            }
            downloaded = true;
            AppLogger.getInstance().log(
                    1,
                    "update apk downloaded: "
                            + apkFile.getAbsolutePath()
                            + ", size="
                            + apkFile.length()
            );
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // On any failure the temp file is removed, and apkFile is deleted unless it still
            // passes isApkValid.
            if (!downloaded) {
                deleteFileOrThrow(tempApkFile);
                if (!isApkValid(apkFile, packageName, expectedVersion)) {
                    deleteFileOrThrow(apkFile);
                }
            }
        }
    }

    /**
     * Builds the server address from the IP field, or from the saved IP when the field is empty.
     * Input shorter than 4 characters is taken as the last part and gets the fixed network prefix,
     * so "25" is expanded while a full address passes unchanged; empty input gives empty.
     */
    public final String getServerIp() {
        String inputIp = "";

        // 1. 画面上の入力値を優先
        if (this.binding != null && this.binding.editTextIP != null && this.binding.editTextIP.getText() != null) {
            inputIp = this.binding.editTextIP.getText().toString().trim();
        }

        // 2. 画面の文字が空っぽなら、設定ファイルから取得
        if (inputIp.equals("")) {
            // AppPrefs may return null, which the next check handles.
            inputIp = AppPrefs.getServerIp();
        }

        // 3. それでもnullなら空文字を返す
        if (inputIp == null) {
            return "";
        }

        String ip = inputIp.trim();
        if (ip.isEmpty()) {
            return "";
        }

        if (ip.length() < 4) {
            ip = "192.168.0." + ip;
        }
        return ip;
    }

    /**
     * Lets the installer read the FileProvider URI. The read flag and ClipData go on the intent,
     * and read access is granted to every activity that can handle it and to three fixed installer
     * packages. A null URI does nothing.
     */
    public final void grantApkUriPermissions(Intent installIntent, Uri apkUri) {

        if (apkUri == null) {
            return;
        }

        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.setClipData(
                ClipData.newUri(getContentResolver(), "update-apk", apkUri)
        );
        List<ResolveInfo> installerList = getPackageManager().queryIntentActivities(
                installIntent,
                PackageManager.MATCH_DEFAULT_ONLY
        );
        if (installerList != null) {
            for (ResolveInfo installer : installerList) {
                if (installer == null || installer.activityInfo == null || installer.activityInfo.packageName == null) {
                    continue;
                }
                grantUriPermission(
                        installer.activityInfo.packageName,
                        apkUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            }
        }
        grantUriPermission("com.google.android.packageinstaller", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        grantUriPermission("com.android.packageinstaller", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        grantUriPermission("com.samsung.android.packageinstaller", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

    }

    /**
     * Verifies the file at apkPath, then starts the system installer on it through the app's
     * FileProvider; a bad file is deleted and the user is asked to download again.
     */
    public final void installApk(String apkPath) {

        File apkFile = new File(apkPath);

        // updateVersion holds the version read from output-metadata.json, so the file must carry
        // that version, this app's package name and a matching signer.
        if (!isApkValid(apkFile, getPackageName(), updateVersion)) {
            AppLogger.getInstance().log(1, "install apk skipped: invalid apk file, path=" + apkPath);
            deleteInvalidApk(apkFile);
            AppUtils.showMessage(this, "업데이트 파일이 손상되었습니다. 다시 다운로드해 주세요.");
            setStatus(View.GONE, "update");
            return;
        }

        try {
            // The authority is the package name plus ".fileprovider" and must match the provider
            // the app declares. A file outside its configured paths makes getUriForFile throw,
            // which the catch below reports.
            Uri apkUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    apkFile
            );
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setData(apkUri);
            installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            installIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Grants are made after the flags and data are set, since the installer lookup
            // resolves this exact intent; errors from startActivity land in the same catch.
            grantApkUriPermissions(installIntent, apkUri);
            startActivity(installIntent);
        } catch (Exception installError) {
            AppLogger.getInstance().error("install apk failed: " + apkPath, installError);
            AppUtils.showMessage(this, "업데이트 설치를 시작하지 못했습니다. APK를 직접 설치해 주세요.");
            setStatus(View.GONE, "update");
        }
    }

    /**
     * Accepts apkFile only if it is non-empty, parses as an APK, has at least one signer, shares a
     * signer with the installed app, and matches the expected package and version. A null or empty
     * package name, or an empty expected version, skips that check; versions are compared after
     * normalizeVersion, so "1.2.3" matches "1.2.3.apk".
     */
    public final boolean isApkValid(File apkFile, String expectedPackageName, String expectedVersion) {

        if (!apkFile.exists() || apkFile.length() <= 0L) {
            return false;
        }

        PackageManager packageManager = getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;

        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
                apkFile.getAbsolutePath(),
                flags
        );
        if (packageInfo == null) {
            return false;
        }
        boolean hasSignature;
        // On API 28 and up the signers come from signingInfo: the contents signers for
        // multi-signer APKs, the certificate history otherwise.
        if (Build.VERSION.SDK_INT >= 28) {
            hasSignature = packageInfo.signingInfo != null
                    && (
                    packageInfo.signingInfo.hasMultipleSigners()
                            ? packageInfo.signingInfo.getApkContentsSigners() != null
                            && packageInfo.signingInfo.getApkContentsSigners().length > 0
                            : packageInfo.signingInfo.getSigningCertificateHistory() != null
                            && packageInfo.signingInfo.getSigningCertificateHistory().length > 0
            );
        } else {
            hasSignature = packageInfo.signatures != null
                    && packageInfo.signatures.length > 0;
        }

        if (!hasSignature) {
            return false;
        }
        if (!hasMatchingSigner(packageInfo, flags)) {
            return false;
        }
        if (expectedPackageName != null
                && !expectedPackageName.equals("")
                && !expectedPackageName.equals(packageInfo.packageName)) {
            return false;
        }
        String expectedVersionName = normalizeVersion(expectedVersion);

        return expectedVersionName.equals("")
                || expectedVersionName.equals(normalizeVersion(packageInfo.versionName));
    }

    /**
     * Returns the signer list the same way isApkValid reads it, or null when the package carries
     * no signing info.
     */
    private static Signature[] signersOf(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null) {
                return null;
            }
            return info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures;
    }

    /**
     * Compares the archive's signers with those of the installed app, read with the same flags; a
     * missing or empty list on either side fails.
     */
    private boolean hasMatchingSigner(PackageInfo archiveInfo, int flags) {
        PackageInfo installedInfo;
        try {
            installedInfo = getPackageManager().getPackageInfo(getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Signature[] installed = signersOf(installedInfo);
        Signature[] archive = signersOf(archiveInfo);
        if (installed == null || archive == null || installed.length == 0 || archive.length == 0) {
            return false;
        }
        // With one signer on each side on API 28 and up, any installed certificate found in the
        // archive's history passes, so an APK signed with a rotated key still matches. For
        // example, installed {A} and archive history {A, B} succeed.
        if (Build.VERSION.SDK_INT >= 28
                && !archiveInfo.signingInfo.hasMultipleSigners()
                && !installedInfo.signingInfo.hasMultipleSigners()) {
            List<Signature> archiveHistory = Arrays.asList(archive);
            for (Signature signer : installed) {
                if (archiveHistory.contains(signer)) {
                    return true;
                }
            }
            return false;
        }
        // Otherwise the two signer sets must be equal, ignoring order and duplicates.
        return new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(archive)));
    }

    /**
     * Handles the login answer. A user with a non-empty ID other than "retire" goes on to
     * MainActivity; anything else, null included, hides the overlay and shows a failure message.
     */
    public final void onLoggedIn(LoginUser user) {

        setStatus(View.VISIBLE, "login");

        boolean loginSuccess = user != null
                && user.getIdnumber() != null
                && !user.getIdnumber().equals("")
                && !user.getIdnumber().equals("retire");

        if (loginSuccess) {

            AppLogger.getInstance().info(
                    "onLoggedIn success: id="
                            + user.getIdnumber()
                            + ", cst="
                            + user.getcst()
                            + ", ip="
                            + serverIp
            );

            // The logo moves to MainApplication.hosLogo and is cleared on the user, so the intent
            // carries the user without it.
            MainApplication.hosLogo = user.gethos_logo();
            user.sethos_logo("");

            // A typed hospital name replaces the one on the user object.
            if (!binding.hospitalname.getText().toString().trim().equals("")) {
                user.sethos2(this.binding.hospitalname.getText().toString().trim());
            }

            // SharedPreferencesへの保存
            AppPrefs.putString("shared_pref_favorites", "/storage/emulated/0/jaitsign/favorite/favorites.txt");
            AppPrefs.putString("shared_pref_autosets", "/storage/emulated/0/jaitsign/favorite/autosets.txt");

            // CLEAR_TOP plus finish leaves MainActivity as the screen, with the server address and
            // the user as extras.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ip", serverIp);
            intent.putExtra("user", user);

            AppLogger.getInstance().info("starting MainActivity");
            startActivity(intent);
            finish();
            AppLogger.getInstance().info("LoginActivity finished after MainActivity start");
        } else {
            setStatus(View.GONE, "login");
            AppUtils.showMessage(this, "로그인에 실패하였습니다.");
        }
    }

    @Override
    public final void onBackPressed() {

        // A second press within one second of the last one opens the exit dialog, and any other
        // press only records the time.
        if (System.currentTimeMillis() > this.lastBackPressTime + 1000L) {
            this.lastBackPressTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() <= this.lastBackPressTime + 1000L) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle("");
            dialogBuilder.setMessage("앱을 종료하시겠습니까?");
            // Exit ends the task and then the process.
            dialogBuilder.setPositiveButton("종료", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    finishAndRemoveTask();
                    System.exit(0);
                    dialogInterface.dismiss();
                }
            });
            dialogBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel resets the timer, so the next press only records its time again.
                    lastBackPressTime = 0L;
                    dialogInterface.dismiss();
                }
            });
            dialogBuilder.create().show();
        }
    }

    /**
     * Joins the cleaned base and relative name with a single slash: a base without a trailing
     * slash gets one added, and normalizePath has already removed the name's leading slashes. An
     * empty base or name throws MalformedURLException.
     */
    public static String buildUpdateUrl(LoginActivity activity, String baseUrl, String fileName) throws MalformedURLException {
        String base = sanitize(baseUrl);
        String name = normalizePath(fileName);
        if (base.equals("") || name.equals("")) throw new MalformedURLException("empty update url");
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    // Compares by the version number in the file names, falling back to the file names themselves.
    public static int compareApkVersion(String leftFileName, String rightFileName) {
        // When either name has a version, the two are compared by number, and a missing version
        // counts as 0. An equal result, or a part too large for int, falls through to a
        // case-insensitive name comparison.
        String leftVersion = extractVersion(leftFileName);
        String rightVersion = extractVersion(rightFileName);
        if (!leftVersion.equals("") || !rightVersion.equals("")) {
            try {
                int compared = compareVersions(leftVersion, rightVersion);
                if (compared != 0) return compared;
            } catch (Exception ignored) {
            }
        }
        return fileNameOf(leftFileName).compareToIgnoreCase(fileNameOf(rightFileName));
    }

    /**
     * Compares dot-separated numbers part by part, padding the shorter side with zeros and
     * treating null or blank as "0". For example, "2.10" against "2.9" gives 1 and "2.5" against
     * "2.5.0" gives 0; a non-numeric part throws NumberFormatException.
     */
    public static int compareVersions(String left, String right) {
        String[] leftParts = (left == null || left.trim().isEmpty() ? "0" : left).split("\\.");
        String[] rightParts = (right == null || right.trim().isEmpty() ? "0" : right).split("\\.");
        int max = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < max; i += 1) {
            int leftValue = i < leftParts.length ? Integer.parseInt(leftParts[i]) : 0;
            int rightValue = i < rightParts.length ? Integer.parseInt(rightParts[i]) : 0;
            if (leftValue < rightValue) return -1;
            if (leftValue > rightValue) return 1;
        }
        return 0;
    }

    /**
     * A missing file is fine; only a failed delete of an existing file throws.
     */
    public static void deleteFileOrThrow(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete file: " + file.getAbsolutePath());
        }
    }

    /**
     * Works like deleteFileOrThrow, but only logs a failed delete.
     */
    public static void deleteInvalidApk(File file) {
        if (file.exists() && !file.delete()) {
            AppLogger.getInstance().log(1, "invalid apk delete failed: " + file.getAbsolutePath());
        }
    }

    /**
     * Empties and then removes the document folder. Example: two files in it are deleted in the
     * first pass, the next pass finds the folder empty and deletes it, and the loop ends once it
     * no longer exists.
     */
    public static void clearDocSaveDir() {
        File dir = new File("/storage/emulated/0/jaitsign/doc_save");
        try {
            // each pass must delete something, else what is left can't be deleted
            boolean deleted = true;
            while (dir.exists() && deleted) {
                // listFiles is null when the path is not a directory; the resulting exception
                // lands in the catch below.
                File[] files = dir.listFiles();
                deleted = false;

                for (int i = 0; i < files.length; i++) {
                    deleted |= files[i].delete();
                }

                if (files.length == 0 && dir.isDirectory()) {
                    deleted = dir.delete();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    // Returns the last dotted version number found in the file name.
    public static String extractVersion(String fileName) {
        // Works on the last path segment without ".apk": "app-1.2.3.apk" gives "1.2.3", while a
        // lone number such as "build7" gives "" because a dot is required.
        String base = fileNameOf(fileName);
        String lower = base.toLowerCase(java.util.Locale.US);
        if (lower.endsWith(".apk")) base = base.substring(0, base.length() - 4);
        Matcher matcher = Pattern.compile("(\\d+(?:\\.\\d+)+)").matcher(base);
        String last = "";
        while (matcher.find()) last = matcher.group(1);
        return stripApkExtension(last);
    }

    /**
     * Backslashes count as slashes, so dir\a.apk gives a.apk; a name without any slash comes back
     * normalized.
     */
    public static String fileNameOf(String path) {
        String normalized = normalizePath(path);
        int slash = normalized.lastIndexOf("/");
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    /**
     * Case-insensitive, and names under logs/ are refused, so "logs/x.apk" is false while
     * "App.APK" is true.
     */
    public static boolean isApkFile(String fileName) {
        String normalized = normalizePath(fileName).toLowerCase(java.util.Locale.US);
        return !normalized.equals("") && normalized.endsWith(".apk") && !normalized.endsWith(".apk.tmp") && !normalized.startsWith("logs/");
    }

    /**
     * Strips leading slashes after sanitizing, so "/dir/a.apk" becomes "dir/a.apk".
     */
    public static String normalizePath(String value) {
        String normalized = sanitize(value).replace("\\", "/");
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        return normalized;
    }

    /**
     * Removes CR, LF, tab and double quotes anywhere in the text, then trims; null gives an empty
     * string.
     */
    public static String sanitize(String value) {
        return value == null ? "" : value.replace("\r", "").replace("\n", "").replace("\t", "").replace("\"", "").trim();
    }

    // A version as it is compared: cleaned up like a file name, without a ".apk" ending.
    public static String normalizeVersion(String value) {
        return stripApkExtension(value);
    }

    /**
     * The ending is matched case-insensitively, so "1.2.3.APK" gives "1.2.3".
     */
    public static String stripApkExtension(String value) {
        String result = sanitize(value);
        if (result.toLowerCase().endsWith(".apk")) result = result.substring(0, result.length() - 4);
        return result;
    }

    /**
     * Asks the server for its APK list with a synchronous Retrofit call, so it must not run on the
     * main thread. The answer counts only when the call succeeds with a body whose resultString is
     * the success text; any other answer gives an empty list, while network errors throw
     * IOException.
     */
    public static java.util.ArrayList<ApkFileInfo> fetchApkList(String server) throws IOException {
        Gson jsonSerializer = new Gson();
        JsonObject contents = new JsonObject();
        contents.addProperty("clientType", "android_apk");

        java.util.ArrayList<ApkFileInfo> emptyList = new java.util.ArrayList();
        JsonTreeWriter emptyFilesJson = new JsonTreeWriter();
        // Gson writes the empty list into the tree writer as an empty JSON array.
        jsonSerializer.toJson(emptyList, emptyList.getClass(), emptyFilesJson);
        contents.add("files", emptyFilesJson.get());

        JsonObject request = new JsonObject();
        // contents is sent as a JSON string, not as a nested object.
        request.addProperty("contents", contents.toString());

        Response response = RetrofitService.create(server).DownloadFromServer(request).execute();
        AppLogger.getInstance().log(1,"server download apk list response: success=" + response.isSuccessful()
                + ", code=" + response.code());
        if (!response.isSuccessful() || response.body() == null) {
            return new java.util.ArrayList<>();
        }

        // The body is read as a map of JSON fields.
        Map root = (Map) response.body();
        Object resultString = root.get("resultString");
        if (resultString == null || !"성공".equals(String.valueOf(resultString))) {
            AppLogger.getInstance().log(3,"server download apk list returned non-success result: " + resultString);
            return new java.util.ArrayList<>();
        }

        java.util.ArrayList<ApkFileInfo> result = new java.util.ArrayList<>();
        Object files = root.get("files");
        if (!(files instanceof java.util.List)) {
            return result;
        }

        // Entries that are not maps, or whose names fail isApkFile, are skipped.
        for (Object item : (java.util.List<?>) files) {
            if (!(item instanceof Map)) {
                continue;
            }

            Map file = (Map) item;
            Object rawName = file.get("fileName");
            String fileName = normalizePath(rawName == null ? "" : String.valueOf(rawName));
            if (!isApkFile(fileName)) {
                continue;
            }

            ApkFileInfo info = new ApkFileInfo();
            info.fileName = fileName;

            Object rawSize = file.get("fileSize");
            // A size may come as a number or as text; unparseable text gives 0, and a missing size
            // keeps the default 0.
            if (rawSize instanceof Number) {
                info.fileSize = ((Number) rawSize).longValue();
            } else if (rawSize != null) {
                try {
                    info.fileSize = Long.parseLong(String.valueOf(rawSize));
                } catch (Exception ignored) {
                    info.fileSize = 0;
                }
            }

            result.add(info);
        }

        AppLogger.getInstance().log(1,"server download apk file count: " + result.size());
        return result;
    }

    /**
     * Picks the newest valid entry by compareApkVersion. On a tie the earlier entry stays, and an
     * empty list gives null.
     */
    public static ApkFileInfo latestApk(java.util.ArrayList<ApkFileInfo> files) {
        ApkFileInfo latest = null;
        for (ApkFileInfo info : files) {
            if (info == null || !isApkFile(info.fileName)) continue;
            if (latest == null || compareApkVersion(info.fileName, latest.fileName) > 0) {
                latest = info;
            }
        }
        return latest;
    }

    // Returns the file whose version matches apkName; with no name given, the newest file.
    public static ApkFileInfo findApkByName(String apkName, java.util.ArrayList<ApkFileInfo> files) {
        // Example: apkName "1.2.3.apk" looks for a file whose extracted version is "1.2.3". When a
        // name is given but nothing matches, the result is null even though the newest entry was
        // tracked.
        String wanted = stripApkExtension(apkName);
        ApkFileInfo newest = null;
        for (ApkFileInfo info : files) {
            if (info == null || !isApkFile(info.fileName)) continue;
            String version = extractVersion(info.fileName);
            if (!wanted.equals("") && wanted.equals(version)) return info;
            if (newest == null || compareApkVersion(info.fileName, newest.fileName) > 0) newest = info;
        }
        return wanted.equals("") ? newest : null;
    }
}

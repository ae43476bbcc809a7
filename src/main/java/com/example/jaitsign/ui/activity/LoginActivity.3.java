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

import app.connection.UpdateCheckTask;

import app.action.ClickDispatcher;
import app.action.DialogClickListener;
import app.action.SettingsClickListener;

import common.AppPrefs;
import common.AppUtils;

import logging.AppLogger;

import permission.PermissionHelper;

import prefs.PrefsHelper;

import shortcut.ShortcutCompatHelper;

public class LoginActivity extends BaseActivity {

    /**
     * This has the same value as the literal request code passed in requestStoragePermissions, so
     * permission results can be matched against it.
     */
    public static final int PERMISSION_REQUEST_CODE = 1000;

    public LoginBinding binding;

    public String dataDir = "";
    public String apkName = "";
    public String password = "";
    public boolean needsEformInstall = false;    //eform설치필요여부

    public final String apkPath;         //apk 다운로드 경로

    public String data;

    public static final class ApkFileInfo {

        public String fileName;
        public long fileSize;

    }

    // ==========================================================================================================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // getDecorView() makes sure the decor view exists before the insets controller changes the
        // status bar appearance.
        window.getDecorView();
        (Build.VERSION.SDK_INT >= 30 ? new Api30InsetsController(window) : new LegacyInsetsController(window))
                .applyLightStatusBar();
        // 상단바 색상 설정
        window.setStatusBarColor(0xFFEDE9E9);

        //binding 설정: 필수 뷰가 없으면 해당 ID로 예외 발생
        View root = getLayoutInflater().inflate(R.layout.activity_login, null, false);
        LoginBinding found = null;
        int missingId;
        // Each missingId assignment comes before its lookup, so a break leaves the ID of the first
        // view not found, and the exception below names that resource. The block only completes,
        // and found is only set, when all fifteen lookups succeed.
        findViews:
        {
            missingId = R.id.bottomImageView;
            if ((ImageView) FormDataUtil.findChildViewById(root, R.id.bottomImageView) == null) {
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
            // The layout's root must itself be a ConstraintLayout, or this cast throws before the
            // remaining views are checked.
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
            if ((LinearLayout) FormDataUtil.findChildViewById(root, R.id.linear) == null) {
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
        if (found == null) {
            String resourceName = root.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        binding = found;
        setContentView(root);

        binding.buttonLogin.setOnClickListener(v -> LoginActivity.attemptLogin(LoginActivity.this));
        binding.editTextIP.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                LoginActivity.attemptLogin(LoginActivity.this);
            }
            // Returning false leaves the action unconsumed, so the editor's default DONE handling
            // still runs after the login attempt.
            return false;
        });
        //shared_pref_id
        SharedPreferences mPref = PrefsHelper.getPrefs(MainApplication.getContext());
        String currentVersion = "";
        String id = mPref.getString("shared_pref_id", "");
        // A saved ID is filled in and the save box is ticked, so an unticked box means no ID was
        // stored.
        if (!id.equals("") && !id.equals(null)) {
            binding.editTextID.setText(id);
            binding.chkIdsave.setChecked(true);
        }

        //shared_pref_IP
        String ip = AppPrefs.getServerIp();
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
        String version = AppUtils.getVersionName(this);
        binding.txtvVersion.setText("v" + version);

        binding.txtvVersion.setOnClickListener(new ClickDispatcher(1, this));

        //setting layout 표시안되게
        binding.layoutSetting.setVisibility(View.GONE);

        //button_layout_setting > linear_layout_setting 접어서 감추기 세팅
        binding.btnLayoutSetting.setOnClickListener(v -> {
            // This toggles the settings panel, which starts hidden on every launch.
            if (binding.layoutSetting.getVisibility() == View.GONE) {
                binding.layoutSetting.setVisibility(View.VISIBLE);
            } else {
                binding.layoutSetting.setVisibility(View.GONE);
            }
        });

        MainApplication.init();

        //apk 다운로드 경로 설정
        dataDir = apkPath;
        File dir = new File(dataDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The permission request and the settings screens are asynchronous, so on a first launch
        // the storage work later in onCreate can run before access is granted. Its IOException is
        // then swallowed.
        requestStoragePermissions();

        // SharedPreferences를 초기화할 때 일관된 이름과 모드를 사용
        final String PREF_NAME = "AppFirstLaunch";
        final String KEY_FIRST_LAUNCH = "AppFirstLaunch";

        // 첫 번째 실행 여부를 확인하기 위한 SharedPreferences 초기화
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (sharedPreferences.getBoolean(KEY_FIRST_LAUNCH, true)) {
            // 첫 번째 실행 후 상태를 업데이트
            sharedPreferences.edit().putBoolean(KEY_FIRST_LAUNCH, false).commit();

            if (getSystemService(ShortcutManager.class).isRequestPinShortcutSupported()) {
                // 바로가기 인텐트를 생성
                Intent[] pinShortcutIntents = {new Intent(this, LoginActivity.class)
                        .setAction(Intent.ACTION_MAIN)};

                String label = getString(R.string.app_name);

                IconCompat icon = IconCompat.createWithResource(this, R.mipmap.ic_launcher_round);

                // An empty app label throws here and aborts onCreate, not just the shortcut step.
                if (TextUtils.isEmpty(label)) {
                    throw new IllegalArgumentException("Shortcut must have a non-empty label");
                }

                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                // A fixed shortcut ID means any later request refers to the same shortcut rather
                // than adding a second one.
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this, "#1")
                        .setShortLabel(label)
                        .setIntents(pinShortcutIntents);
                builder.setIcon(icon.toIcon(this)); // Convert the IconCompat to an Icon
                builder.setRank(0);
                // On API 29 and above the long-lived setting goes through the helper. Below that,
                // it is carried as an extras flag.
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

        // If the eForm package is not installed, currentVersion stays "" and is logged that way.
        // The comparison result here is not used.
        PackageManager pm = getPackageManager();
        try {
            currentVersion = pm.getPackageInfo("kr.co.clipsoft.eform", 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        compareVersions(currentVersion, "2.5.167");
        AppLogger.getInstance().log(1, "apk Version: " + AppUtils.getVersionName(this));
        AppLogger.getInstance().log(1, "eform Version: " + currentVersion);

        //doc_reset.txt 버전이 현재 버전보다 낮거나 파일이 없으면 문서 저장 폴더를 지우고 현재 버전으로 다시 생성
        try {
            File photoDir = new File ("/storage/emulated/0/jaitsign/");
            if (!photoDir.exists ()) {
                photoDir.mkdirs ();
            }
            File file1 ;
            FileWriter fwtxt;
            file1 = new File("/storage/emulated/0/jaitsign/doc_reset.txt");
            if(!file1.exists()){
                clearDocSaveDir();
                fwtxt = new FileWriter("/storage/emulated/0/jaitsign/doc_reset.txt", false); //true append, false overwrite
                fwtxt.write("0");
                fwtxt.close();
            } else {
                List<String> linesInFile = Files.readAllLines(Paths.get("/storage/emulated/0/jaitsign/doc_reset.txt"));
                // 현재버전보다 doc_reset.txt 버전이 낮으면 지우고 현재버전으로 String 쓰기
                if(Integer.parseInt("0")>Integer.parseInt(linesInFile.get(0))){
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
            // Files.createDirectory creates only one level, so it depends on the jaitsign folder
            // made above. If the parent is missing, it throws, and the catch below swallows the
            // error.
            Path path = Paths.get("/storage/emulated/0/jaitsign/adimg/");
            if(!Files.exists(path)){
                Files.createDirectory(path);
            }
            // The binding does not hold bottomImageView, because it is only checked for existence
            // above, so it is looked up again here.
            ImageView bottomImageView = (ImageView) findViewById(R.id.bottomImageView);
            File file = new File("/storage/emulated/0/jaitsign/adimg/adimg.gif");
            if(file.exists()){
                // The GIF is loaded only when the file exists, scaled to 200 by 200 pixels. Any
                // failure is caught below and only printed.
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
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // This runs on every resume, so returning from the Settings screen re-checks the
        // exemption. A null PowerManager is treated as not exempt, and the dialog cannot be
        // dismissed without choosing an action.
        if (pm == null || !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            new AlertDialog.Builder(this).setTitle("배터리 최적화 해제 필요").setMessage("앱 사용을 위해 배터리 최적화를 해제해 주세요.").setCancelable(false).setPositiveButton("설정 이동", new SettingsClickListener(1, this)).setNegativeButton("앱 종료", new DialogClickListener(this, 1)).show();
        }

        PowerManager pm2 = (PowerManager) getSystemService(POWER_SERVICE);
        // This re-reads the state after the dialog step and logs false when no PowerManager is
        // available.
        AppLogger.getInstance().log(1,"battery optimization ignored: " + (pm2 != null ? pm2.isIgnoringBatteryOptimizations(getPackageName()) : false));

    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    public final void login2(LoginUser loginUser) {
        // 1-1. 기존 eForm 설치 여부 확인
        PackageManager pm = getPackageManager();
        // A missing package marks an install as needed. The version check below can only set the
        // flag to true, never clear it.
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

        PackageManager pm2 = getPackageManager();
        String currentVersion = "";
        try {
            currentVersion = pm2.getPackageInfo("kr.co.clipsoft.eform", 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // eForm 버전이 2.5.167 미만이면 업데이트 필요
        if (compareVersions(currentVersion, "2.5.167") < 0) {
            needsEformInstall = true;
        }

        // 1-2. 최신 앱 버전 확인 및 다운로드
        setStatus(View.VISIBLE, "update");
        Thread versionCheckTask = new Thread(new UpdateCheckTask(this, loginUser));
        versionCheckTask.start();
    }
    // ===================================
    // ===================================
    public final void setStatus(int visibility, String str) {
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

    /**
     * On Android 11 and above, all-files access is granted only through a Settings screen. Earlier
     * versions use the runtime read and write permissions instead. The
     * install-from-unknown-sources screen may open right after the storage prompt.
     */
    public final void requestStoragePermissions() {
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
                        1000);

            }
        }

        // 설치허용
        PackageManager packup = this.getPackageManager();
        packup.canRequestPackageInstalls();
        if (!packup.canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * This makes the same checks as requestStoragePermissions without prompting. It returns true
     * only when storage access and package installs are both allowed.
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
        packup.canRequestPackageInstalls();
        if (!packup.canRequestPackageInstalls()) {
            return false;
        }
        return true;
    }
}

package com.example.jaitsign.ui.activity;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import com.example.jaitsign.MainActivity;
import com.example.jaitsign.MainApplication;
import com.example.jaitsign.api.RetrofitService;
import com.example.jaitsign.data.login.LoginUser;

import app.report.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import databinding.ActivityLoginBinding;
import logging.AppLogger;
import util.AppPrefs;
import util.AppUtils;

public class LoginActivity extends BaseActivity {

    public ActivityLoginBinding binding;

    private static final String SERVER_APK_DOWNLOAD_API_PATH =
            "jaitsign/DownloadSharedFile";

    public String pendingApkName;

    public String dataDir = "";

    public String apkName = "";

    public String password = "";

    public boolean needsEformInstall = false;

    public boolean autoLogin = false;
    public String serverIp = "";

    public boolean downloading = false;

    public long downloadedBytes = 0L;

    /**
     * Returns the downloaded apk or null. Every failure, including exceptions, is logged and ends
     * in null instead of propagating. originalException is used only in log messages.
     */
    public static File downloadFallbackApk(LoginActivity activity, String currentVersion, IOException originalException) {

        String baseIp = activity.getServerIp();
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

            ApkFileInfo selectedApk = findApkByName(currentVersion, apkList);
            if (selectedApk == null) {
                AppLogger.getInstance().log(3,
                        "update fallback skipped: matching apk not found, expectedVersion=" + currentVersion + ", serverIp=" + baseIp + ", original=" + originalException.getMessage()
                );
                return null;
            }

            File apkFile = activity.downloadServerApk(baseIp, selectedApk);
            String downloadedVersion = activity.readApkVersion(apkFile);

            // An empty version means the file was missing or could not be parsed as a package.
            if (downloadedVersion.equals("")) {
                deleteInvalidApk(apkFile);
                AppLogger.getInstance().log(3,
                        "update fallback skipped: downloaded apk version is empty, file=" + apkFile.getAbsolutePath()
                );
                return null;
            }
            // If currentVersion is empty after stripApkExtension, any downloaded version is
            // accepted.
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

    public static final class ApkFileInfo {
        public String fileName;
        public long fileSize;
    }

    public final File downloadServerApk(String baseIp, ApkFileInfo apkInfo) throws IOException {

        String safeFileName = fileNameOf(apkInfo.fileName);
        if (!isApkFile(safeFileName)) {
            throw new IOException("invalid server apk name: " + safeFileName);
        }

        File existingApkFile = new File(dataDir, safeFileName);
        File apkParentDir = existingApkFile.getParentFile();
        if (apkParentDir != null && !apkParentDir.exists() && !apkParentDir.mkdirs()) {
            throw new IOException("cannot create apk folder: " + apkParentDir.getAbsolutePath());
        }

        // A local file whose length differs from the reported size is discarded. A size of zero or
        // less skips this check.
        if (apkInfo.fileSize > 0L && existingApkFile.exists() && existingApkFile.length() != apkInfo.fileSize) {
            deleteFileOrThrow(existingApkFile);
        }

        String expectedVersion = extractVersion(safeFileName);

        // URLEncoder uses form encoding and turns spaces into "+", and replacing them gives "%20",
        // so "my app.apk" is sent as "my%20app.apk". The query carries apkInfo.fileName after
        // normalizePath, while the local file uses the fileNameOf result.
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
     * Returns an empty string when the file is missing or its package info or version name cannot
     * be read.
     */
    public final String readApkVersion(File apkFile) {

        if (!apkFile.exists()) {
            return "";
        }
        PackageManager packageManager = getPackageManager();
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

    public static String readVersionFromMetadata(LoginActivity activity) {

        String metadata = AppUtils.readTextFile(activity.pendingApkName + "output-metadata.json");
        // No metadata turns off auto login, and the null or empty value is returned unchanged.
        if (metadata == null || metadata.equals("")) {
            activity.autoLogin = false;
            return metadata;
        }
        // Keeps the text from "versionName" up to the first ".apk", then strips quotes, colons and
        // the two key names. For "versionName": "1.2.3", "outputFile": "app-1.2.3.apk" that leaves
        // the version, a comma and app-1.2.3. Both markers must be present and in that order,
        // otherwise substring throws.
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
        // password ends up holding the version, the text before the first comma, and installApk
        // passes it to isApkValid as the version to require. If there is no comma, indexOf gives
        // -1 and substring throws.
        activity.password = stripApkExtension(
                activity.apkName.substring(
                        0,
                        activity.apkName.indexOf(",")
                )
        );
        activity.apkName = activity.apkName.substring(
                activity.apkName.indexOf(",") + 1,
                activity.apkName.length()
        ).trim();

        activity.apkName = fileNameOf(activity.apkName) + ".apk";
        return metadata;
    }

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

        // A file left from an earlier download that already passes every check is kept, and no
        // request is made.
        if (isApkValid(apkFile, packageName, expectedVersion)) {
            AppLogger.getInstance().log(
                    1,
                    "update apk reuse: " + apkFile.getAbsolutePath() + ", size=" + apkFile.length()
            );
            return;
        }


        deleteFileOrThrow(apkFile);

        // Data goes to a ".tmp" sibling first and is renamed only after the byte count matches, so
        // the target name never holds a partial download.
        File tempApkFile = new File(apkFile.getAbsolutePath() + ".tmp");
        deleteFileOrThrow(tempApkFile);
        boolean downloaded = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apkUrl).openConnection();
            // Ten seconds to connect, and sixty seconds per blocking read rather than for the
            // whole transfer.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("download failed: HTTP " + responseCode);
            }
            // getContentLength gives -1 when the length is unknown or exceeds int range, so
            // responses without a usable length are refused. The byte count is checked against
            // this value after the copy.
            int contentLength = connection.getContentLength();
            if (contentLength <= 0) {
                throw new IOException("download failed: empty content length");
            }
            String contentType = connection.getContentType();
            // Without this check, a 2xx HTML page would be saved as the apk.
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
            // On any failure the temp file is removed. The target is removed too unless it still
            // validates, so a renamed but invalid package is not left behind.
            if (!downloaded) {
                deleteFileOrThrow(tempApkFile);
                if (!isApkValid(apkFile, packageName, expectedVersion)) {
                    deleteFileOrThrow(apkFile);
                }
            }
        }
    }

    public final String getServerIp() {
        String inputIp = "";

        // 1. 画面上の入力値を優先
        if (this.binding != null && this.binding.ipInput != null && this.binding.ipInput.getText() != null) {
            inputIp = this.binding.ipInput.getText().toString().trim();
        }

        // 2. 画面の文字が空っぽなら、設定ファイルから取得
        if (inputIp.equals("")) {
            inputIp = AppPrefs.getSavedIp();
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

    public final void grantApkUriPermissions(Intent installIntent, Uri apkUri) {

        if (apkUri == null) {
            return;
        }

        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ClipData carries the read grant to whichever activity receives the intent. The explicit
        // grants below cover each resolved installer and the listed installer packages by name.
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

    public final void installApk(String apkPath) {

        File apkFile = new File(apkPath);

        // password holds the version read from output-metadata.json, so the file must carry that
        // version, this app's package name and a matching signer.
        if (!isApkValid(apkFile, getPackageName(), password)) {
            AppLogger.getInstance().log(1, "install apk skipped: invalid apk file, path=" + apkPath);
            deleteInvalidApk(apkFile);
            AppUtils.showMessage(this, "업데이트 파일이 손상되었습니다. 다시 다운로드해 주세요.");
            setStatus(8, "update");
            return;
        }

        try {
            // The authority must match the FileProvider declared for this app. A file outside its
            // configured paths makes getUriForFile throw, which lands in the catch below.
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
            grantApkUriPermissions(installIntent, apkUri);
            startActivity(installIntent);
        } catch (Exception installError) {
            AppLogger.getInstance().error("install apk failed: " + apkPath, installError);
            AppUtils.showMessage(this, "업데이트 설치를 시작하지 못했습니다. APK를 직접 설치해 주세요.");
            setStatus(8, "update");
        }
    }

    public final boolean isApkValid(File apkFile, String expectedPackageName, String expectedVersion) {

        // Missing or empty files fail before PackageManager is asked to parse them.
        if (!apkFile.exists() || apkFile.length() <= 0L) {
            return false;
        }

        PackageManager packageManager = getPackageManager();
        // GET_SIGNING_CERTIFICATES exists from API 28, and older releases use GET_SIGNATURES.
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

        // An empty expected version accepts any version. Otherwise both sides go through
        // normalizeVersion before comparing.
        return expectedVersionName.equals("")
                || expectedVersionName.equals(normalizeVersion(packageInfo.versionName));
    }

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

    private boolean hasMatchingSigner(PackageInfo archiveInfo, int flags) {
        PackageInfo installedInfo;
        try {
            installedInfo = getPackageManager().getPackageInfo(getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app cannot look up its own package info there is nothing to compare against,
            // so the archive is rejected.
            return false;
        }
        Signature[] installed = signersOf(installedInfo);
        Signature[] archive = signersOf(archiveInfo);
        if (installed == null || archive == null || installed.length == 0 || archive.length == 0) {
            return false;
        }
        // With a single signer on both sides, the archive's signing history may hold older
        // certificates. So one installed certificate appearing anywhere in that history is enough,
        // which lets an update signed with a rotated key pass. Every other case, including one
        // side having multiple signers, needs the two signer sets to be exactly equal.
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
        return new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(archive)));
    }

    public final void onLoggedIn(LoginUser user) {

        setStatus(0, "login");

        // Login counts as successful only with a non-empty id that is not "retire".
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

            // The logo is moved to MainApplication.hosLogo and cleared on the user, so it is not
            // put into the intent extras.
            MainApplication.hosLogo = user.gethos_logo();
            user.sethos_logo("");

            // A non-empty hos2 field replaces the user's value.
            if (!binding.hos2Input.getText().toString().trim().equals("")) {
                user.sethos2(this.binding.hos2Input.getText().toString().trim());
            }

            // SharedPreferencesへの保存
            AppPrefs.putString("shared_pref_favorites", "/storage/emulated/0/jaitsign/favorite/favorites.txt");
            AppPrefs.putString("shared_pref_autosets", "/storage/emulated/0/jaitsign/favorite/autosets.txt");

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ip", serverIp);
            intent.putExtra("user", user);

            AppLogger.getInstance().info("starting MainActivity");
            startActivity(intent);
            // finish runs after startActivity so the login screen does not stay behind
            // MainActivity.
            finish();
            AppLogger.getInstance().info("LoginActivity finished after MainActivity start");
        } else {
            setStatus(8, "login");
            AppUtils.showMessage(this, "로그인에 실패하였습니다.");
        }
    }

    @Override
    public final void onBackPressed() {

        // Here downloadedBytes holds the time of the last back press. A second press within one
        // second opens the exit dialog, and any other press only records the time.
        if (System.currentTimeMillis() > this.downloadedBytes + 1000L) {
            this.downloadedBytes = System.currentTimeMillis();
        } else if (System.currentTimeMillis() <= this.downloadedBytes + 1000L) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle("");
            dialogBuilder.setMessage("앱을 종료하시겠습니까?");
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
                    // Resetting to zero makes the next press start a new one-second window.
                    downloadedBytes = 0L;
                    dialogInterface.dismiss();
                }
            });
            dialogBuilder.create().show();
        }
    }
}

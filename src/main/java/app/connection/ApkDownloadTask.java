/*
 * Defines a Runnable whose work depends on kind. With kind 0, host is a LoginActivity and payload
 * is a server path. It lists the APKs on the server and downloads candidates, starting with the
 * one LoginActivity.latestApk picks. The first file that yields a non-empty version goes to the UI
 * thread for install through TaskRunnable kind 1. Any other kind treats host as a SettingActivity
 * and payload as a TextView, then clears the testing flag and resets that view's label.
 * LoginActivity screen changes are posted with runOnUiThread.
 */
package app.connection;

import android.widget.TextView;

import logging.AppLogger;
import app.report.BaseActivity;

import com.example.jaitsign.ui.activity.LoginActivity;
import com.example.jaitsign.ui.activity.SettingActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class ApkDownloadTask implements Runnable {
    /**
     * Selects the branch in run: 0 is the server APK download path, and any other value is the
     * ping-test reset.
     */
    public final int kind;
    public final BaseActivity host;
    public final Object payload;

    public ApkDownloadTask(BaseActivity host, Object payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LoginActivity loginActivity = (LoginActivity) host;
                String serverPath = (String) payload;
                try {
                    // An empty list shows the no-APK message through LoginActivityUiTask kind 0
                    // and returns, and the finally block below still runs.
                    ArrayList<LoginActivity.ApkFileInfo> apkFiles = LoginActivity.fetchApkList(serverPath);
                    if (apkFiles.isEmpty()) {
                        loginActivity.runOnUiThread(new LoginActivityUiTask(loginActivity, 0));
                        return;
                    }

                    // Holds the most recent download failure so the final "not found" exception
                    // can carry it as its cause.
                    IOException lastError = null;
                    File installApk = null;
                    // Try the newest APK first; a failed download falls back to the next one
                    while (true) {
                        // Each picked entry is removed so a failed one is not tried again. A null
                        // pick skips straight to the installApk check, which ends the loop.
                        LoginActivity.ApkFileInfo apkToTry = LoginActivity.latestApk(apkFiles);
                        String selectedVersion = "";
                        if (apkToTry != null) {
                            apkFiles.remove(apkToTry);
                            try {
                                String apkName = LoginActivity.fileNameOf(apkToTry.fileName);
                                loginActivity.runOnUiThread(new ProgressDialogTask(loginActivity, apkName, 0));
                                File downloaded = loginActivity.downloadServerApk(serverPath, apkToTry);
                                String apkVersion = loginActivity.readApkVersion(downloaded);
                                selectedVersion = apkVersion;
                                // An empty version means the file cannot be identified, so it is
                                // deleted and handled like a failed download, which moves on to
                                // the next candidate.
                                if (apkVersion.equals("")) {
                                    LoginActivity.deleteInvalidApk(downloaded);
                                    throw new IOException("downloaded apk version is empty: " + downloaded.getAbsolutePath());
                                }
                                installApk = downloaded;
                            } catch (IOException e) {
                                lastError = e;
                                AppLogger.getInstance().error("server download apk skipped", e);
                                // Skips the install step and loops again with the shortened list.
                                continue;
                            }
                        }
                        // Only reached after a success or a null pick, so a null installApk here
                        // means no candidate worked. The exception is caught below and shows the
                        // failure message.
                        if (installApk == null) {
                            throw new IOException("usable current app apk not found", lastError);
                        }
                        loginActivity.runOnUiThread(new TaskRunnable(
                                loginActivity,
                                installApk,
                                selectedVersion,
                                1
                        ));
                        break;
                    }
                } catch (Exception e) {
                    AppLogger.getInstance().error("server download apk install failed", e);
                    loginActivity.runOnUiThread(new LoginFailureUiTask(loginActivity, 1));
                } finally {
                    // Runs on every outcome, including the early return for an empty list, so the
                    // downloading flag is reset and the update status is hidden each time.
                    loginActivity.downloading = false;
                    loginActivity.runOnUiThread(new LoginActivityUiTask(loginActivity, 1));
                }
                return;
            default:
                SettingActivity settingActivity = (SettingActivity) host;
                TextView pingButton = (TextView) payload;
                // Any kind other than 0 ends the ping test and restores the button text ("ping
                // test").
                settingActivity.testing = false;
                pingButton.setText("핑 테스트");
                return;
        }
    }
}

/*
 * Checks the server for a newer app build for the logged-in user, downloads it and reports back
 * through a Handler. run fetches update_version.txt under the user's update link. It picks the
 * comma-separated entry for the user's customer code, or the demo entry for the demo account, and
 * turns the text after its first colon into updateVersion and apkName. If that version differs
 * from the installed one, it downloads the APK, falls back to downloadFallbackApk on an I/O
 * failure, and leaves autoLogin true only when a file was obtained. The handler then installs,
 * asks for the eform viewer, logs in or shows an install notice.
 */
package app.connection;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import logging.AppLogger;
import util.AppUtils;

import com.example.jaitsign.data.login.LoginUser;
import com.example.jaitsign.ui.activity.LoginActivity;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

public final class UpdateCheckTask implements Runnable {
    public final LoginActivity activity;
    public final LoginUser user;
    public final Handler handler;

    public UpdateCheckTask(LoginActivity activity, LoginUser user) {
        this.activity = activity;
        this.user = user;
        // new Handler() binds to the Looper of the constructing thread, and run's message 0 brings
        // the UI work below onto that thread.
        this.handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                // autoLogin true means run obtained an APK, and the flag is cleared before the
                // install starts.
                if (activity.autoLogin) {
                    activity.autoLogin = false;
                    // Installs only when the user has a customer code. The path is dataDir plus
                    // apkName without its update_version/ prefix, so update_version/2.0.apk
                    // becomes dataDir/2.0.apk, and a fallback name passes through unchanged.
                    if (user.getcst() != null) {
                        activity.installApk(activity.dataDir + File.separator + activity.apkName.replace("update_version/", ""));
                    }
                    // The update indicator is hidden only when the login button's text does not
                    // contain "로그인".
                    if (!activity.binding.buttonLogin.getText().toString().contains("로그인")) {
                        activity.setStatus(View.GONE, "update");
                    }
                } else {
                    activity.setStatus(View.GONE, "update");
                }
                // getPackageInfo throws NameNotFoundException when the eform viewer package is
                // absent, which leaves isViewerInstall false.
                PackageManager manager = activity.getPackageManager();
                boolean isViewerInstall = false;
                try {
                    manager.getPackageInfo("kr.co.clipsoft.eform", 0);
                    isViewerInstall = true;
                } catch (PackageManager.NameNotFoundException e) {
                }
                // A missing viewer or needsEformInstall takes priority over logging in. The dialog
                // links to pendingApkName followed by viwer.apk.
                if (!isViewerInstall || activity.needsEformInstall) {
                    activity.setStatus(View.GONE, "update");
                    String viewerFileName = activity.pendingApkName + "viwer.apk";
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("뷰어 설치 안내");
                    builder.setMessage("");
                    builder.setNegativeButton("닫기", new DismissDialogListener(0));
                    // The dialog is shown before its text is set. The empty setMessage makes the
                    // dialog include its message TextView, and findViewById can only find that
                    // view once the dialog has been shown.
                    AlertDialog apkDialog = builder.create();
                    apkDialog.show();
                    SpannableStringBuilder message = new SpannableStringBuilder();
                    message.append("뷰어가 설치되어 있지 않거나 버전이 낮습니다.\n최신 뷰어를 설치해 주세요.");
                    message.append("\n\n");
                    // start and end cover only the "install viewer" label, so the size, color and
                    // click spans apply to that text alone.
                    int start = message.length();
                    message.append("뷰어 설치하기");
                    int end = message.length();
                    message.setSpan(new RelativeSizeSpan(1.2f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    message.setSpan(new ForegroundColorSpan(Color.parseColor("#1976D2")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // A tap opens the viewer URL and closes this dialog.
                    message.setSpan(new LinkClickSpan(activity, viewerFileName, apkDialog), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    TextView messageView = (TextView) apkDialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setText(message);
                        // LinkMovementMethod is what delivers taps to the ClickableSpan.
                        messageView.setMovementMethod(LinkMovementMethod.getInstance());
                        messageView.setLinkTextColor(Color.parseColor("#1976D2"));
                        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                        return;
                    }
                } else if (AppUtils.appVersion(activity).equals(activity.updateVersion) || user.getcst() == null) {
                    activity.setStatus(View.GONE, "update");
                    activity.onLoggedIn(user);
                } else {
                    // Otherwise the install started above is under way. A non-cancelable notice
                    // tells the user to restart after installing.
                    activity.setStatus(View.GONE, "update");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle("다운로드 중");
                    builder.setMessage("업데이트파일을 설치하고 있습니다.\r\n설치된 후 재실행하여 주십시오.");
                    AlertDialog autoDownloadDialog = builder.create();
                    autoDownloadDialog.show();
                    // Closes the notice after 10000 ms.
                    new Handler().postDelayed(new DialogDismissTask(autoDownloadDialog), 10000L);
                }
            }
        };
    }

    @Override
    public final void run() {
        try {
            // The version list lives under update_version/ at the user's update link.
            String result = AppUtils.fetchText(user.getupdatelink() + "update_version/update_version.txt");
            if (result != null && !result.equals("")) {
                // nonconnect keeps updateVersion equal to the installed version, so the comparison
                // below returns early with autoLogin false.
                if (result.equals("nonconnect")) {
                    activity.updateVersion = AppUtils.appVersion(activity);
                } else {
                    // Pick the line for the demo account or for the user's customer code
                    String[] resultlineSplit = result.split(",");
                    // vfileline is never null, so an empty value is what marks "no match".
                    String vfileline = "";
                    // A later matching entry overwrites an earlier one, and a customer-code match
                    // can replace a demo match because both checks run on each line. For example,
                    // with customer code A1 and text demo_apk:d.apk,A1_apk:2.0.apk, the chosen
                    // entry is A1_apk:2.0.apk.
                    for (String line : resultlineSplit) {
                        if (user.getIdnumber().equals("demo") && line.contains("demo_apk")) {
                            vfileline = line;
                        }
                        if (line.contains(user.getcst() + "_apk")) {
                            vfileline = line;
                        }
                    }
                    // With no matching entry, an empty metadata version signals the handler with
                    // autoLogin false and ends run. A non-empty one only lets run continue with
                    // updateVersion unchanged.
                    if (vfileline == null || vfileline.equals("")) {
                        String metadata = LoginActivity.readVersionFromMetadata(activity);
                        if (metadata == null || metadata.equals("")) {
                            activity.autoLogin = false;
                            this.handler.sendEmptyMessage(0);
                            return;
                        }
                    } else {
                        // A limit of 2 keeps any further colons inside the file name. For
                        // A1_apk:2.0.apk, vFileName is 2.0.apk, and stripApkExtension derives the
                        // version from it.
                        String[] resultfileSplit = vfileline.split(":", 2);
                        String fileVersion = "";
                        if (resultfileSplit.length > 1) {
                            String vFileName = resultfileSplit[1];
                            fileVersion = LoginActivity.stripApkExtension(vFileName);
                        }
                        if (fileVersion == null || fileVersion.equals("")) {
                            String metadata = LoginActivity.readVersionFromMetadata(activity);
                            if (metadata == null || metadata.equals("")) {
                                activity.autoLogin = false;
                                this.handler.sendEmptyMessage(0);
                                return;
                            }
                        } else {
                            activity.updateVersion = fileVersion;
                            // The stored name keeps the update_version/ prefix, which
                            // buildUpdateUrl uses and which the handler strips before installing.
                            activity.apkName = "update_version/" + fileVersion + ".apk";
                        }
                    }
                }
            } else {
                // A null or empty response is handled like a missing entry.
                String metadata = LoginActivity.readVersionFromMetadata(activity);
                if (metadata == null || metadata.equals("")) {
                    activity.autoLogin = false;
                    this.handler.sendEmptyMessage(0);
                    return;
                }
            }
            // Matching the installed version means there is nothing to download, and the handler
            // moves on to the viewer check or login.
            if (AppUtils.appVersion(activity).equals(activity.updateVersion)) {
                activity.autoLogin = false;
                this.handler.sendEmptyMessage(0);
                return;
            }
            // Set before downloading and cleared on each failure path, so the handler installs
            // only when a file was obtained.
            activity.autoLogin = true;
            File file = new File(activity.dataDir + File.separator + LoginActivity.fileNameOf(activity.apkName));
            try {
                activity.downloadApk(LoginActivity.buildUpdateUrl(activity, user.getupdatelink(), activity.apkName), file, activity.getPackageName(), activity.updateVersion);
            } catch (MalformedURLException e) {
                activity.autoLogin = false;
                AppLogger.getInstance().error("업데이트 파일 URL 오류", e);
            } catch (IOException e2) {
                // downloadFallbackApk may supply another file. Its name replaces apkName, and its
                // version replaces updateVersion unless that version is empty, in which case the
                // requested version stays.
                File fallbackFile = LoginActivity.downloadFallbackApk(activity, activity.updateVersion, e2);
                if (fallbackFile != null) {
                    String fallbackVersion = activity.readApkVersion(fallbackFile);
                    activity.apkName = fallbackFile.getName();
                    if (fallbackVersion.equals("")) {
                        fallbackVersion = activity.updateVersion;
                    }
                    activity.updateVersion = fallbackVersion;
                    activity.autoLogin = true;
                } else {
                    activity.autoLogin = false;
                    AppLogger.getInstance().error("파일 다운로드 오류", e2);
                    Log.d("ERROR2", e2.getMessage() != null ? e2.getMessage() : "");
                }
            }
        } catch (Exception e3) {
            // Any other failure, including one from the download itself, cancels the install.
            activity.autoLogin = false;
            AppLogger.getInstance().error("업데이트 확인 오류", e3);
        }
        // Paths that did not return already end here, and each early return sends its own message
        // first.
        this.handler.sendEmptyMessage(0);
    }
}

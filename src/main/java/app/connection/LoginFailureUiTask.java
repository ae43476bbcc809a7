/*
 * Runs a UI-thread step for LoginActivity chosen by kind. Kind 1 shows the message that server APK
 * download or install preparation failed, and any other value hides the update status indicator.
 */
package app.connection;

import android.view.View;

import util.AppUtils;

import com.example.jaitsign.ui.activity.LoginActivity;

public final class LoginFailureUiTask implements Runnable {
    public final int kind;
    public final LoginActivity activity;

    public LoginFailureUiTask(LoginActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // ApkDownloadTask posts kind 1 from the catch block that wraps the whole download attempt.
        switch (kind) {
            case 0:
                activity.setStatus(View.GONE, "update");
                break;
            case 1:
                AppUtils.showMessage(activity, "서버 APK 다운로드/설치 준비에 실패했습니다.");
                break;
            default:
                activity.setStatus(View.GONE, "update");
                break;
        }
    }
}

/*
 * Runs a UI-thread step for LoginActivity chosen by kind. Kind 0 shows the message that the server
 * download folder has no APK, and any other value hides the update status indicator.
 */
package app.connection;

import android.view.View;

import util.AppUtils;

import com.example.jaitsign.ui.activity.LoginActivity;

public final class LoginActivityUiTask implements Runnable {
    public final int kind;
    public final LoginActivity activity;

    public LoginActivityUiTask(LoginActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // ApkDownloadTask posts kind 0 when the server APK list is empty and kind 1 from its
        // finally block.
        switch (kind) {
            case 0:
                AppUtils.showMessage(activity, "서버 download 폴더에 APK가 없습니다.");
                break;
            case 1:
                activity.setStatus(View.GONE, "update");
                break;
            default:
                activity.setStatus(View.GONE, "update");
                break;
        }
    }
}

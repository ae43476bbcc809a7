/*
 * Handles the Retrofit login response for LoginActivity. On a response it swaps the login
 * indicator for the update indicator and keeps the update link from a 200 body. It then stores the
 * installed app version as updateVersion and either starts the update check or, when offline,
 * shows a connection message. On failure it shows an error alert and continues with
 * onLoggedIn(null).
 */
package app.connection;

import android.view.View;

import util.AppUtils;

import com.example.jaitsign.MainApplication;
import com.example.jaitsign.data.login.LoginUser;
import com.example.jaitsign.ui.activity.LoginActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class LoginResponseCallback implements Callback<LoginUser> {
    public final LoginActivity activity;

    public LoginResponseCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResponse(Call<LoginUser> call, Response<LoginUser> response) {
        activity.setStatus(View.GONE, "login");
        activity.setStatus(View.VISIBLE, "update");
        // Stays null for a non-200 code or an empty body, and checkForUpdates then receives that
        // null.
        LoginUser loginUser = null;
        if (response.code() == 200 && response.body() != null) {
            loginUser = response.body();
            activity.pendingApkName = loginUser.getupdatelink();
        }
        // Seeds updateVersion with the installed version, so a later equality check finds no
        // update unless the update check replaces it.
        activity.updateVersion = AppUtils.appVersion(activity);
        if (MainApplication.isOnline()) {
            activity.checkForUpdates(loginUser);
        } else {
            AppUtils.showMessage(activity, "인터넷연결이 안되어있거나 불안정합니다.");
            activity.setStatus(View.GONE, "update");
        }
    }

    @Override
    public final void onFailure(Call<LoginUser> call, Throwable t) {
        activity.setStatus(View.GONE, "login");
        AppUtils.showAlert(activity, "오류발생", "서버접속 실패 - " + t.getMessage());
        // Login continues with no user after a connection failure.
        activity.onLoggedIn(null);
    }
}

package app.action;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.data.Data;

import logging.AppLogger;
import util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class JuminDecryptCallback implements Callback<String> {

    public final MainActivity activity;
    public final Data data;

    public JuminDecryptCallback(MainActivity activity, Data data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // A non-success status, a null body and the literal body "실패" all count as failure. In
        // those cases data is left untouched and writeForm is not called.
        if (!response.isSuccessful() || response.body() == null || "실패".equals(response.body())) {
            AppLogger.getInstance().info("DecryptJuminAll() - response failed");
            AppUtils.showMessage(activity, "주민번호 복호화에 실패했습니다.");
            return;
        }
        AppLogger.getInstance().info("DecryptJuminAll() - onResponse result received");
        // The decrypted value is stored under "JUMIN_NO_ALL" before writeForm, so the written data
        // already includes it.
        data.put("JUMIN_NO_ALL", response.body());
        activity.writeForm(data);
    }

    @Override
    public void onFailure(Call<String> call, Throwable throwable) {
        // A transport failure is only logged. Unlike a failed response, no message is shown to the
        // user.
        AppLogger.getInstance().info("DecryptJuminAll() - request fail: " + throwable.getMessage());
    }

}

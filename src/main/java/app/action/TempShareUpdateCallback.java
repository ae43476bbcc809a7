/*
 * Handles the answer to a shared temp-save update. A missing or non-map body, or a result without
 * "성공", shows the error and ends the processing state. On success the row's fields are merged into
 * the shared formData. openTempForm then asks whether to continue writing, given one-element
 * arrays with the row's form code, the form name and the answer's form path. openTempForm takes
 * its dialog title from that name and its file from that path.
 */
package app.action;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.data.Data;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppUtils;

/**
 * Answer of Doctemshare_Update: on success the shared temp save is reopened from the form data the
 * answer names ("formPath").
 */
public final class TempShareUpdateCallback implements Callback<Object> {
    public final MainActivity activity;
    public final Data data;

    public TempShareUpdateCallback(MainActivity activity, Data data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {
        Map answer = response.body() instanceof Map ? (Map) response.body() : null;
        String result = answer == null ? "서버연결이 안되거나 결과를 못받았습니다." : String.valueOf(answer.get("result"));
        if (!result.contains("성공")) {
            AppUtils.showAlert(activity, "오류발생", result);
            activity.endProcessing();
            return;
        }
        MainActivity.formData.putAll(data.getMap());
        activity.openTempForm("temp", MainActivity.formData, new String[]{data.get("sign_code")},
                new String[]{data.get("서식명")}, new String[]{String.valueOf(answer.get("formPath"))}, false);
    }

    @Override
    public void onFailure(Call<Object> call, Throwable t) {
        AppUtils.showAlert(activity, "오류발생", "서버접속 실패 - " + t.getMessage());
        activity.endProcessing();
    }
}

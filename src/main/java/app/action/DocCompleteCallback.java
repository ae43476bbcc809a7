/*
 * Handles the server's answer to a record-completion request. A missing or non-map body, or a
 * result text without "성공", shows an error and ends the processing state. On success it builds the
 * record's data and chart paths from the answer's file name and copies the record's fields into
 * the shared formData. It then asks, in a dialog that cannot be cancelled by tapping outside,
 * whether to edit the record; confirming hands the paths, the form code and name, and the answer's
 * form path to UploadConfirmListener.
 */
package app.action;

import androidx.appcompat.app.AlertDialog;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.data.Data;

import java.io.File;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppUtils;

/**
 * Answer of DocComple_Update: on success the record is reopened for editing after a confirm. The
 * answer names the record's form data ("formPath") and its file name ("fileName").
 */
public final class DocCompleteCallback implements Callback<Object> {
    public final MainActivity activity;
    public final Data data;

    public DocCompleteCallback(MainActivity activity, Data data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {
        // A body that is not a map counts as no answer, so the fixed connection message is shown
        // instead of a result.
        Map answer = response.body() instanceof Map ? (Map) response.body() : null;
        String result = answer == null ? "서버연결이 안되거나 결과를 못받았습니다." : String.valueOf(answer.get("result"));
        if (!result.contains("성공")) {
            AppUtils.showAlert(activity, "오류발생", result);
            activity.endProcessing();
            return;
        }
        String fileName = String.valueOf(answer.get("fileName"));
        // Both files sit in the record folder under one base name, with ".pdf" added for the
        // chart: "r1" gives r1 and r1.pdf. A missing fileName becomes the text "null" through
        // String.valueOf.
        File dataFile = new File("/storage/emulated/0/jaitsign/record", fileName);
        File chartFile = new File("/storage/emulated/0/jaitsign/record", fileName + ".pdf");
        activity.recordPath = dataFile.getAbsolutePath();
        MainActivity.formData.putAll(data.getMap());
        String[] codes = {data.get("sign_code")};
        String[] names = {data.get("서식명")};
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle("기록수정")
                .setMessage(names[0] + " 기록을 수정하시겠습니까?")
                .setPositiveButton("확인", new UploadConfirmListener(activity, MainActivity.formData, codes, names, fileName,
                        dataFile, chartFile, 1, names[0], codes, names, new String[]{String.valueOf(answer.get("formPath"))}))
                .setNegativeButton("취소", new DialogClickListener(activity, 0))
                .show();
    }

    @Override
    public void onFailure(Call<Object> call, Throwable t) {
        AppUtils.showAlert(activity, "오류발생", "서버접속 실패 - " + t.getMessage());
        activity.endProcessing();
    }
}

/*
 * When the dialog button is pressed, it shows loading and sends data to DocComple_Update, wrapped
 * in two JSON layers with a DocCompleteCallback attached, then dismisses the dialog.
 */
package app.action;

import android.content.DialogInterface;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.data.Data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public final class DocCompleteClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final Data data;

    public DocCompleteClickListener(MainActivity activity, Data data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            activity.showLoading();
            // 문서 정보를 JSON 문자열로 감싸 완료 처리 요청 본문을 만든다
            JsonObject formJson = new JsonObject();
            JsonObject body = new JsonObject();
            GsonBuilder builder = new GsonBuilder();
            // Null fields of data are written as explicit nulls instead of being left out.
            builder.serializeNulls();
            Gson serializer = builder.create();
            formJson.addProperty("formInfo", serializer.toJson(data));
            // The inner object is turned into a string, so contents holds JSON text whose formInfo
            // value is itself a JSON string.
            body.addProperty("contents", String.valueOf(formJson));
            MainActivity.apiService.DocComple_Update(body).enqueue(
                    new DocCompleteCallback(activity, data));
            dialog.dismiss();
    }
}

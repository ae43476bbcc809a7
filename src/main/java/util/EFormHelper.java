package util;

import android.app.Activity;
import android.content.Intent;

import com.example.jaitsign.MainActivity;
import com.google.gson.JsonObject;

import app.action.SaveDataTask;
import app.action.SaveRunnable;
import kr.co.clipsoft.eform.EFormToolkit;
import logging.AppLogger;

/**
 * Opens reports in the e-form viewer and takes its answer. The answer's extras: "action" ("save"
 * or "temp"), "formName", "dataPath" (the saved form data), "chartPath", "images" and "audios"
 * (lists of file paths).
 */
public final class EFormHelper {
    public final EFormToolkit toolkit;
    public final MainActivity activity;
    public final String uiStyleFile;
    // 0 a form is open, 1 its upload succeeded, 2 a temp save is open
    public int mode = 0;

    public EFormHelper(EFormToolkit toolkit, MainActivity activity, String uiStyleFile) {
        this.toolkit = toolkit;
        this.activity = activity;
        this.uiStyleFile = uiStyleFile;
    }

    public void open(String xml, boolean encrypted, boolean tempSave) {
        mode = tempSave ? 2 : 0;
        toolkit.openDocument(xml, encrypted, uiStyleFile);
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != EFormToolkit.REQUEST_CODE) {
            return;
        }
        String action = data == null || resultCode != Activity.RESULT_OK ? null : data.getStringExtra("action");
        AppLogger.getInstance().log(1, "onResult() - mode=" + mode + " action=" + action);
        if ("save".equals(action)) {
            new Thread(new SaveDataTask(activity, data.getStringExtra("formName"), data.getStringArrayListExtra("images"),
                    data.getStringArrayListExtra("audios"), data.getStringExtra("dataPath"), data.getStringExtra("chartPath"))).start();
        } else if ("temp".equals(action)) {
            JsonObject params = new JsonObject();
            params.addProperty("임시파일위치", data.getStringExtra("dataPath"));
            new Thread(new SaveRunnable(activity, MainActivity.formData.get("docId"), MainActivity.formData.get("docVer"),
                    activity.formVersion, params)).start();
        } else {
            // closed without saving
            activity.endProcessing();
        }
    }
}

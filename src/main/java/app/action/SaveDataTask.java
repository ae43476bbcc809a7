/*
 * Holds the save arguments as final fields so run can log them and pass them to saveData
 * unchanged.
 */
package app.action;

import com.example.jaitsign.MainActivity;

import logging.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 저장 요청 내용을 로그로 남긴 뒤 MainActivity.saveData 를 실행한다.
 */
public final class SaveDataTask implements Runnable {

    public final MainActivity activity;
    public final String formName;
    public final ArrayList images;
    public final ArrayList audios;
    public final String dataPath;
    public final String chartPath;

    public SaveDataTask(MainActivity activity, String formName, ArrayList images,
                 ArrayList audios, String dataPath, String chartPath) {
        this.activity = activity;
        this.formName = formName;
        this.images = images;
        this.audios = audios;
        this.dataPath = dataPath;
        this.chartPath = chartPath;
    }

    @Override
    public void run() {
        AppLogger logger = AppLogger.getInstance();
        // Null image or audio lists are logged as a count of 0, and the same nulls still go to
        // saveData.
        StringBuilder builder = new StringBuilder("saveData() - form_name: ").append(formName)
                .append(" / currentTap=").append(activity.currentTab)
                .append(" / imgCount=").append(images == null ? 0 : images.size())
                .append(" / audioCount=").append(audios != null ? audios.size() : 0)
                .append(" / datafilepath=").append(dataPath).append(" / chartPath=");
        // The logged chart path comes from the "경로" entry of the static MainActivity.chartInfo,
        // not from the chartPath field, and is empty when chartInfo is null. The entry must be a
        // String for the cast to succeed.
        HashMap chartInfo = MainActivity.chartInfo;
        logger.log(1, builder.append(chartInfo != null ? (String) chartInfo.get("경로") : "").toString());
        // chartPath is passed before dataPath, the reverse of the constructor order.
        activity.saveData(0, formName, chartPath, dataPath, images, audios);
    }
}

package app.action;

import com.example.jaitsign.EncryptedRequestTask;
import com.example.jaitsign.MainActivity;
import com.example.jaitsign.PlainRequestTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 필요하면 파일을 기록하고, 폼 파라미터를 만들어 전송한 뒤
 * 그 결과로 요청 작업을 별도 스레드에서 시작한다.
 */
public final class SendFormTask implements Runnable {

    public final MainActivity activity;
    public final boolean useFile;
    public final File dataFile;
    public final String form_name;
    public final String[] formIds;
    public final File chartFile;
    public final boolean hasChart;
    public final Map addition;
    public final String contents;
    public final String api;
    public final String[] formNames;
    public final String[] formPaths;
    public final boolean isEncrypted;

    public SendFormTask(MainActivity activity, boolean useFile, File dataFile, String form_name,
                 String[] formIds, File chartFile, boolean hasChart, Map addition,
                 String[] formNames, String contents, String api,
                 String[] formPaths, boolean isEncrypted) {
        this.activity = activity;
        this.useFile = useFile;
        this.dataFile = dataFile;
        this.form_name = form_name;
        this.formIds = formIds;
        this.chartFile = chartFile;
        this.hasChart = hasChart;
        this.addition = addition;
        this.contents = contents;
        this.api = api;
        this.formNames = formNames;
        this.formPaths = formPaths;
        this.isEncrypted = isEncrypted;
    }

    @Override
    public void run() {
        String path = ""; // 결과 파일 경로를 넘기지 않음
        String oriPath = ""; // 원본 경로를 넘기지 않음
        boolean saveFile = false;
        int requestPage = -1;
        int file_array_cnt = 0;
        String title = "";
        // When useFile is set, formIds, dataFile and chartFile must be non-null. The file
        // count is the number of forms, requestPage is 0, saveFile is true and the form name
        // becomes the title. Otherwise only the chart path is passed, and only when hasChart is
        // set. The other values stay "", false, -1 and 0.
        if (useFile) {
            file_array_cnt = formIds.length;
            MainActivity.writeFiles(dataFile, form_name, 0, file_array_cnt);
            path = chartFile.getAbsolutePath();
            oriPath = dataFile.getAbsolutePath();
            saveFile = true;
            requestPage = 0;
            title = form_name;
        } else {
            if (hasChart) {
                path = chartFile.getAbsolutePath();
            }
        }
        activity.setFileInfo(path, oriPath, saveFile, requestPage, file_array_cnt, title);
        // contents goes into the form map only when hasChart is set; otherwise null is passed in
        // its place.
        HashMap paramsMap = activity.buildFormMap(addition, formIds, formNames, hasChart,
                hasChart ? contents : null);
        // The report returned by buildXmlReport is what the request task runs with.
        String report = activity.reportEncoder.buildXmlReport(api, paramsMap, formIds, formNames, formPaths);

        // isEncrypted only chooses the task class. Both kinds get an empty label and run on a new
        // thread, so run returns without waiting for the request.
        if (isEncrypted) {
            MainActivity.RequestTask task = new EncryptedRequestTask(activity, report);
            task.label = "";
            new Thread(task).start();
        } else {
            MainActivity.RequestTask task = new PlainRequestTask(activity, report);
            task.label = "";
            new Thread(task).start();
        }
    }
}

package app.action;

import android.content.DialogInterface;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.PlainRequestTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 확인 버튼: 폼 파라미터를 만들어 "temp" 로 전송하고 요청 작업을 별도 스레드에서 시작한다.
 */
public final class UploadConfirmListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final Map params;
    public final String[] files;
    public final String[] fileNames;
    public final String fileKeyName;
    public final File dataFile;
    public final File chartFile;
    public final int file_array_cnt;
    public final String title;
    public final String[] api;
    public final String[] fileName;
    public final String[] fileKeyNames;

    public UploadConfirmListener(
            MainActivity activity, Map params, String[] files, String[] fileNames, String fileKeyName,
            File dataFile, File chartFile, int file_array_cnt, String title,
            String[] api, String[] fileName, String[] fileKeyNames) {
        this.activity = activity;
        this.params = params;
        this.files = files;
        this.fileNames = fileNames;
        this.fileKeyName = fileKeyName;
        this.dataFile = dataFile;
        this.chartFile = chartFile;
        this.file_array_cnt = file_array_cnt;
        this.title = title;
        this.api = api;
        this.fileName = fileName;
        this.fileKeyNames = fileKeyNames;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            // hasChart is always true here. fileKeyName takes the argument slot that SendFormTask
            // fills with contents.
            HashMap paramsMap = activity.buildFormMap(params, files, fileNames, true, fileKeyName);
            // dataFile, chartFile and files must be non-null. The saveFile flag is always true.
            // file_array_cnt and files.length are passed as the fourth and fifth arguments.
            activity.setFileInfo(dataFile.getAbsolutePath(), chartFile.getAbsolutePath(),
                    true, file_array_cnt, files.length, title);

            // The map is built from files and fileNames, but the arrays sent to "temp" are api,
            // fileName and fileKeyNames.
            String temp = activity.reportEncoder.buildXmlReport("temp", paramsMap, api, fileName, fileKeyNames);

            // This path always uses PlainRequestTask, with an empty label, on its own thread.
            MainActivity.RequestTask task = new PlainRequestTask(activity, temp);
            task.label = "";
            new Thread(task).start();
    }

}

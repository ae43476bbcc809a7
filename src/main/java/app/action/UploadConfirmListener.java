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
    public final String[] formIds;
    public final String[] formNames;
    public final String contents;
    public final File dataFile;
    public final File chartFile;
    public final int requestPage;
    public final String title;
    public final String[] reportFormIds;
    public final String[] reportFormNames;
    public final String[] formPaths;

    public UploadConfirmListener(
            MainActivity activity, Map params, String[] formIds, String[] formNames, String contents,
            File dataFile, File chartFile, int requestPage, String title,
            String[] reportFormIds, String[] reportFormNames, String[] formPaths) {
        this.activity = activity;
        this.params = params;
        this.formIds = formIds;
        this.formNames = formNames;
        this.contents = contents;
        this.dataFile = dataFile;
        this.chartFile = chartFile;
        this.requestPage = requestPage;
        this.title = title;
        this.reportFormIds = reportFormIds;
        this.reportFormNames = reportFormNames;
        this.formPaths = formPaths;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            // hasChart is always true here.
            HashMap paramsMap = activity.buildFormMap(params, formIds, formNames, true, contents);
            // dataFile, chartFile and formIds must be non-null. The saveFile flag is always true.
            // requestPage and formIds.length are passed as the fourth and fifth arguments.
            activity.setFileInfo(dataFile.getAbsolutePath(), chartFile.getAbsolutePath(),
                    true, requestPage, formIds.length, title);

            // The map is built from formIds and formNames, the "temp" report from reportFormIds,
            // reportFormNames and formPaths.
            String report = activity.reportEncoder.buildXmlReport("temp", paramsMap, reportFormIds, reportFormNames, formPaths);

            // This path always uses PlainRequestTask, with an empty label, on its own thread.
            MainActivity.RequestTask task = new PlainRequestTask(activity, report);
            task.label = "";
            new Thread(task).start();
    }

}

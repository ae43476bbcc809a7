package app.action;

import com.example.jaitsign.MainActivity;
import logging.AppLogger;

/**
 * The fields path, name and code are forwarded to reportSaveError in that order, with the
 * exception message, which may be null.
 */
public final class ErrorRunnable implements Runnable
{
    public final MainActivity activity;
    public final String path;
    public final String name;
    public final String code;
    public final Exception error;

    public ErrorRunnable(MainActivity activity, String path, String name, String code, Exception error)
    {
        this.activity = activity;
        this.path = path;
        this.name = name;
        this.code = code;
        this.error = error;
    }

    @Override
    public final void run()
    {
        MainActivity activity = this.activity;
        Exception ex = this.error;
        String docId2 = this.path;
        activity.reportSaveError(docId2, this.name, this.code, ex.getMessage());
        String msg = "";
        AppLogger.getInstance().logError("서식 저장 에러: " + docId2 + " - " + ex.getMessage());
        String err_msg = ex.getMessage();
        if (err_msg != null) {
            if (err_msg.contains("이미지") || err_msg.contains("오디오"))
                msg = "인덱스";
            else
                msg = "서버";
        }

        // endProcessing runs on every path, whatever the error message holds.
        activity.endProcessing();
    }
}

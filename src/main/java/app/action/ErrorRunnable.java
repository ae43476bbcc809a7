/*
 * Handles a failed form save by reporting it to the activity, logging it, and ending the
 * activity's processing.
 */
package app.action;

import com.example.jaitsign.MainActivity;
import logging.AppLogger;

/**
 * The fields docId, docVer and formVer are forwarded to reportSaveError in that order, with the
 * exception message, which may be null.
 */
public final class ErrorRunnable implements Runnable
{
    public final MainActivity activity;
    public final String docId;
    public final String docVer;
    public final String formVer;
    public final Exception error;

    public ErrorRunnable(MainActivity activity, String docId, String docVer, String formVer, Exception error)
    {
        this.activity = activity;
        this.docId = docId;
        this.docVer = docVer;
        this.formVer = formVer;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // The error is reported before it is logged. Both steps read getMessage, so a null message
        // reaches reportSaveError as null and appears in the log text as "null".
        activity.reportSaveError(docId, docVer, formVer, error.getMessage());
        String msg = "";
        AppLogger.getInstance().logError("서식 저장 에러: " + docId + " - " + error.getMessage());
        String err_msg = error.getMessage();
        if (err_msg != null) {
            if (err_msg.contains("이미지") || err_msg.contains("오디오"))
                msg = "인덱스";
            else
                msg = "서버";
        }

        // Processing ends on every run, whatever the message.
        activity.endProcessing();
    }
}

package com.example.jaitsign;

/**
 * Opens a temp save, in temp-save mode in the viewer, on the UI thread.
 */
public final class TempSaveUploadTask extends MainActivity.RequestTask {
    public TempSaveUploadTask(MainActivity activity, String xml) {
        super(activity, xml);
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> activity.formHelper.open(xml, false, true));
    }
}

package com.example.jaitsign;

/**
 * Opens a form whose report is encrypted by the viewer in the viewer, on the UI thread.
 */
public final class EncryptedRequestTask extends MainActivity.RequestTask {
    public EncryptedRequestTask(MainActivity activity, String xml) {
        super(activity, xml);
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> activity.formHelper.open(xml, true, false));
    }
}

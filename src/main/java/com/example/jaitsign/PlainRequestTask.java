package com.example.jaitsign;

/**
 * Opens a new or reopened form in the viewer, on the UI thread.
 */
public final class PlainRequestTask extends MainActivity.RequestTask {
    public PlainRequestTask(MainActivity activity, String xml) {
        super(activity, xml);
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> activity.formHelper.open(xml, false, false));
    }
}

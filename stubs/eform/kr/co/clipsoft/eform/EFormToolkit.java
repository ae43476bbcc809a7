/*
 * Stand-in for the e-form viewer's SDK, which can't be had here. It keeps only what the app calls:
 * it starts the viewer app (package kr.co.clipsoft.eform) for a result, with the report xml, the
 * encryption flag and the UI style file as extras. The viewer's answer comes back through the
 * calling activity's onActivityResult with REQUEST_CODE.
 */
package kr.co.clipsoft.eform;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

public class EFormToolkit {
    public static final String VIEWER_PACKAGE = "kr.co.clipsoft.eform";
    public static final String ACTION_OPEN = "kr.co.clipsoft.eform.OPEN";
    public static final int REQUEST_CODE = 7100;

    private final Activity activity;
    private long preventMillis = 0L;
    private long lastCall = Long.MIN_VALUE;

    public EFormToolkit(Activity activity) {
        this.activity = activity;
    }

    // Calls within this many milliseconds of the last one are ignored.
    public void setMilisecondToPreventDuplicateCalls(long millis) {
        this.preventMillis = millis;
    }

    public boolean openDocument(String reportXml, boolean encrypt, String uiStyleFile) {
        long now = SystemClock.elapsedRealtime();
        if (lastCall != Long.MIN_VALUE && now - lastCall < preventMillis) {
            return false;
        }
        lastCall = now;
        Intent intent = new Intent(ACTION_OPEN);
        intent.setPackage(VIEWER_PACKAGE);
        intent.putExtra("report", reportXml);
        intent.putExtra("encrypt", encrypt);
        intent.putExtra("uiStyle", uiStyleFile);
        activity.startActivityForResult(intent, REQUEST_CODE);
        return true;
    }
}

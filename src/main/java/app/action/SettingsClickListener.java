/*
 * Handles a dialog button by opening the system request to exempt this app from battery
 * optimisation, naming the app with a "package:" URI built from its package name, and then closing
 * the dialog.
 */
package app.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Dialog button that asks the system to stop optimising the battery use of this app.
 */
public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;

    public SettingsClickListener(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
        dialog.dismiss();
    }
}

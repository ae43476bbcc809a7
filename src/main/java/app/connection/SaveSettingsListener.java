/*
 * Saves the settings form on click. The server host goes through AppPrefs.saveServerHost, while
 * hostname, IP and the temp-save refresh flag go into the shared preferences returned by
 * PrefsHelper. A "saved" toast is then shown and the activity's reload is called.
 */
package app.connection;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import prefs.PrefsHelper;
import util.AppPrefs;

import com.example.jaitsign.MainApplication;
import com.example.jaitsign.ui.activity.SettingActivity;
import com.google.android.material.textfield.TextInputEditText;

public final class SaveSettingsListener implements View.OnClickListener {
    public final SettingActivity settingsActivity;
    public final TextInputEditText hostField;
    public final TextInputEditText hostnameField;
    public final TextInputEditText ipField;
    public final CheckBox tempSaveCheckBox;

    public SaveSettingsListener(
            SettingActivity settingsActivity,
            TextInputEditText hostField,
            TextInputEditText hostnameField,
            TextInputEditText ipField,
            CheckBox tempSaveCheckBox
    ) {
        this.settingsActivity = settingsActivity;
        this.hostField = hostField;
        this.hostnameField = hostnameField;
        this.ipField = ipField;
        this.tempSaveCheckBox = tempSaveCheckBox;
    }

    @Override
    public final void onClick(View v) {
        // Only the host goes through AppPrefs, and the other three values are written directly
        // under literal keys that readers must match exactly.
        AppPrefs.saveServerHost(SettingActivity.textOf(hostField));
        String hostname = SettingActivity.textOf(hostnameField);
        // Each value uses its own edit and apply. apply updates the in-memory preferences at once
        // and writes to disk later, so the reload below already sees the new values.
        PrefsHelper.getPrefs(MainApplication.getContext()).edit().putString("shared_pref_Hosname", hostname).apply();
        String ip = SettingActivity.textOf(ipField);
        PrefsHelper.getPrefs(MainApplication.getContext()).edit().putString("shared_pref_ip", ip).apply();
        // This flag decides whether reopening a temp-saved consent form refreshes its date to
        // today, as the hint in TempSaveCheckListener explains.
        boolean tempRefresh = tempSaveCheckBox.isChecked();
        PrefsHelper.getPrefs(MainApplication.getContext())
                .edit()
                .putBoolean("shared_pref_temp_save_refresh_date", tempRefresh)
                .apply();

        Toast.makeText(settingsActivity, "저장되었습니다", Toast.LENGTH_SHORT).show();
        settingsActivity.reload();
    }
}

/*
 * Builds the settings screen, hands each button to a listener built with this activity, and
 * refills the fields from the saved preferences. The public fields hold shared state: two volatile
 * flags and a Future for the ping test, a single-thread executor for background jobs, and
 * tempSaveInfo, the text tied to the temp-save box. Static helpers turn the IP field into a base
 * URL, read trimmed field text, and hide the progress views.
 */
package com.example.jaitsign.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.jaitsign.MainApplication;
import com.example.jaitsign.R;
import com.example.jaitsign.api.RetrofitService;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.connection.ConnectionTestClickListener;
import app.connection.DeleteAutoListener;
import app.connection.DeleteFavoritesListener;
import app.connection.SaveSettingsListener;
import app.connection.TaskRunnable;
import app.connection.TempSaveCheckListener;
import app.report.BaseActivity;
import app.sync.ProgressDialogHolder;
import prefs.PrefsHelper;

/**
 * Settings screen: server settings, the ping test, deleting autosets and favorites, and the upload
 * of the temp-save folder.
 */
public class SettingActivity extends BaseActivity {

    /**
     * volatile, so a write on a background thread is seen on the UI thread and the other way
     * round.
     */
    public volatile boolean testing = false;
    public volatile boolean testCancelled = false;
    public Future<?> testFuture;
    /**
     * With one worker thread, submitted jobs run in submission order and never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public TextView tempSaveInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        TextInputEditText hostField = findViewById(R.id.hostField);
        TextInputEditText hostnameField = findViewById(R.id.hostnameField);
        TextInputEditText ipField = findViewById(R.id.ipField);
        CheckBox tempSaveCheck = findViewById(R.id.tempSaveCheck);
        MaterialButton btnTestIp = findViewById(R.id.btnTestIp);
        TextView tvUpdateProgress = findViewById(R.id.tvUpdateProgress);
        TextView tvProgressPercent = findViewById(R.id.tvProgressPercent);
        tempSaveInfo = findViewById(R.id.tempSaveInfo);

        // Kept in a local, so it can also be called directly once the saved state is loaded.
        TempSaveCheckListener tempSaveListener = new TempSaveCheckListener(this);
        tempSaveCheck.setOnCheckedChangeListener(tempSaveListener);
        findViewById(R.id.btnSave).setOnClickListener(new SaveSettingsListener(this, hostField, hostnameField, ipField, tempSaveCheck));
        btnTestIp.setOnClickListener(new ConnectionTestClickListener(this, ipField, btnTestIp, (TextView) findViewById(R.id.pingResult)));
        findViewById(R.id.btnDeleteAuto).setOnClickListener(new DeleteAutoListener(this, tvUpdateProgress, tvProgressPercent));
        findViewById(R.id.btnDeleteFavorites).setOnClickListener(new DeleteFavoritesListener(this, tvUpdateProgress, tvProgressPercent));
        // The base URL is read from the IP field at click time, so an unsaved edit takes effect.
        // The upload runs on its own new Thread, not on executor.
        findViewById(R.id.btnUploadSync).setOnClickListener(v -> new Thread(new TaskRunnable(
                new ProgressDialogHolder(this), getBaseUrl(ipField), "/storage/emulated/0/jaitsign/doc_save", 3)).start());
        // Must come before the call below, because it sets the box from preferences. setChecked
        // fires the listener only when the state changes, so the listener is also called by hand.
        reload();
        // the info text follows the box from the start, ticked or not
        tempSaveListener.onCheckedChanged(tempSaveCheck, tempSaveCheck.isChecked());
    }

    // "" for an empty field; a short IP is completed as the login screen does.
    public static String getBaseUrl(TextInputEditText field) {
        String ip = textOf(field);
        if (ip.isEmpty()) {
            return "";
        }
        if (ip.length() < 4) {
            ip = "192.168.0." + ip;
        }
        return RetrofitService.normalizeBaseUrl(ip);
    }

    public static String textOf(TextInputEditText field) {
        // A null Editable counts as empty.
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * GONE also frees the views' space in the layout, unlike INVISIBLE.
     */
    public static void resetProgressViews(TextView progress, TextView percent) {
        progress.setText("");
        progress.setVisibility(View.GONE);
        percent.setText("");
        percent.setVisibility(View.GONE);
    }

    // Fills the fields with the saved settings.
    public void reload() {
        // With nothing saved, the fields get blank text and the box stays unticked.
        SharedPreferences prefs = PrefsHelper.getPrefs(MainApplication.getContext());
        ((TextView) findViewById(R.id.hostField)).setText(prefs.getString("shared_pref_host", ""));
        ((TextView) findViewById(R.id.hostnameField)).setText(prefs.getString("shared_pref_Hosname", ""));
        ((TextView) findViewById(R.id.ipField)).setText(prefs.getString("shared_pref_ip", ""));
        ((CheckBox) findViewById(R.id.tempSaveCheck)).setChecked(prefs.getBoolean("shared_pref_temp_save_refresh_date", false));
    }

    /**
     * The action runs only on the positive button; the negative button just closes the dialog.
     */
    public void showConfirm(String message, Runnable action) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("확인", (dialog, which) -> action.run())
                .setNegativeButton("취소", null)
                .show();
    }
}

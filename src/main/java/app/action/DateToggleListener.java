/*
 * Shows the save date and time fields when the checkbox is checked and hides them when it is
 * unchecked. On checking, each field's text is rebuilt from its current text and the current
 * moment, then both values are logged.
 */
package app.action;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.example.jaitsign.MainActivity;

import java.util.Date;

import logging.AppLogger;

public final class DateToggleListener implements CompoundButton.OnCheckedChangeListener
{

    public final MainActivity activity;
    public DateToggleListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking only hides the fields and keeps their text.
        activity.binding.saveDateText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        activity.binding.saveTimeText.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        if (isChecked) {
            // Both formatters share a single Date, so the date and time come from the same
            // instant.
            Date now = new Date();
            TextView dateText = activity.binding.saveDateText;
            String currentDate = dateText.getText().toString();
            dateText.setText(MainActivity.formatSaveDate(currentDate, now));
            TextView timeText = activity.binding.saveTimeText;
            String currentTime = timeText.getText().toString();
            timeText.setText(MainActivity.formatSaveTime(currentTime, now));

            // The log reads the fields back, so it records the formatted values.
            AppLogger.getInstance().log(1, "[SaveDate] cst96 controls enabled date=" + activity.binding.saveDateText.getText() + " time=" + activity.binding.saveTimeText.getText());
        }
    }

}

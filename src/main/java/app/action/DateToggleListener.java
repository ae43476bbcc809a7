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
            Date now = new Date();
            TextView textView = activity.binding.saveDateText;
            String current = textView.getText().toString();
            // Both texts are rebuilt from their current contents and the same instant, so date and
            // time stay consistent.
            textView.setText(MainActivity.formatSaveDate(current, now));
            TextView textView2 = activity.binding.saveTimeText;
            String current2 = textView2.getText().toString();
            textView2.setText(MainActivity.formatSaveTime(current2, now));

            AppLogger.getInstance().log(1, "[SaveDate] cst96 controls enabled date=" + activity.binding.saveDateText.getText() + " time=" + activity.binding.saveTimeText.getText());
        }
    }

}

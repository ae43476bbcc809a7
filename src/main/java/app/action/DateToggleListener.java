package app.action;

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
    public final void onCheckedChanged(CompoundButton b, boolean b2) {
        MainActivity activity = this.activity;

        // 0 is View.VISIBLE and 8 is View.GONE. Unchecking only hides the fields and keeps their
        // text.
        activity.binding.saveDateText.setVisibility(b2 ? 0 : 8);
        activity.binding.saveTimeText.setVisibility(b2 ? 0 : 8);

        if (b2) {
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

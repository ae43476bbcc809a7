package app.connection;

import android.widget.TextView;

import com.example.jaitsign.R;
import com.example.jaitsign.ui.activity.SettingActivity;

/**
 * Posted via runOnUiThread when a test ends. It shows the summary in its color, runs onDone, then
 * re-enables the test button and the IP field.
 */
public final class ResultPresenter implements Runnable {
	public final SettingActivity activity;
	public final TextView resultText;
	public final String summary;
	public final int color;
	public final Runnable onDone;

	public ResultPresenter(final int color, final TextView resultText, final SettingActivity activity, final Runnable onDone, final String summary) {
		this.activity = activity;
		this.resultText = resultText;
		this.summary = summary;
		this.color = color;
		this.onDone = onDone;
	}

	@Override
	public void run() {
		resultText.setText(summary);
		resultText.setTextColor(color);
		// onDone runs before btnTestIp is re-enabled.
		onDone.run();
		activity.findViewById(R.id.btnTestIp).setEnabled(true);
		activity.findViewById(R.id.ipField).setEnabled(true);
	}
}

/*
 * Runs or stops a TCP reachability test for the address typed on a settings screen. The first
 * click turns the input into a host and port, puts the button, field and result text into running
 * state, and submits a PingTestTask to the activity's executor. A click while a test runs raises
 * the activity's testCancelled flag and cancels the stored future instead. The task receives an
 * ApkDownloadTask built with mode 1 as its onDone callback.
 */
package app.connection;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jaitsign.ui.activity.SettingActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Starts a connection test against the entered server address, or cancels the running one.
 */
public final class ConnectionTestClickListener implements View.OnClickListener {
	public final SettingActivity activity;
	public final TextInputEditText ipInput;
	public final MaterialButton testButton;
	public final TextView resultText;

	public ConnectionTestClickListener(final SettingActivity activity,
			final TextInputEditText ipInput,
			final MaterialButton testButton,
			final TextView resultText) {
		this.activity = activity;
		this.ipInput = ipInput;
		this.testButton = testButton;
		this.resultText = resultText;
	}

	@Override
	public void onClick(final View view) {
		// While a test runs, the click acts as stop. The loop sees the flag before its next
		// attempt, cancel(true) interrupts the worker, and the disabled button blocks repeated
		// clicks.
		if (activity.testing) {
		activity.testCancelled = true;
		if (activity.testFuture != null) {
		activity.testFuture.cancel(true);
	}
		testButton.setEnabled(false);
		return;
	}
		final String url = SettingActivity.getBaseUrl(ipInput);
		// Empty input only shows a toast and leaves the test state untouched.
		if (url.isEmpty()) {
		Toast.makeText(activity, "IP를 입력하세요", Toast.LENGTH_SHORT).show();
		return;
	}
		// The flags are set before submitting, so a fast second click already takes the cancel
		// branch.
		activity.testing = true;
		activity.testCancelled = false;
		testButton.setText("중지");
		ipInput.setEnabled(false);
		resultText.setText("핑 시작...");
		resultText.setTextColor(Color.DKGRAY);
		final ApkDownloadTask onDone = new ApkDownloadTask(activity, testButton, 1);
		String hostOnly = url.trim();
		if (hostOnly.startsWith("http://") || hostOnly.startsWith("https://")) {
		final int schemeEnd = hostOnly.indexOf("://") + 3;
		hostOnly = hostOnly.substring(schemeEnd);
	}
		final int slash = hostOnly.indexOf('/');
		if (slash >= 0) hostOnly = hostOnly.substring(0, slash);
		hostOnly = hostOnly.replaceAll("[\\s]", "");
		if (hostOnly.startsWith("localhost") || hostOnly.startsWith("127.0.0.1")) {
		hostOnly = hostOnly.replaceFirst("^(localhost|127\\.0\\.0\\.1)", "10.0.2.2");
	}
		// The host is the text before the first colon. The default port comes from the trimmed
		// url: 443 for https, otherwise 80, including when there is no scheme.
		final String host = hostOnly.split(":")[0];
		int port = ConnectionTestClickListener.getPort(hostOnly, url.trim().startsWith("https://") ? 443 : 80);
		final PingTestTask pingTestTask = new PingTestTask(port, resultText, activity, onDone, host);
		// The future is kept on the activity so that the cancel branch can reach it.
		activity.testFuture = activity.executor.submit(pingTestTask);
	}

	// Port after the colon if it is a valid port number, otherwise the scheme's port.
	private static int getPort(String hostOnly, int port) {
		try {
			if (hostOnly.contains(":")) {
			// For "a:b:c" only "b" is read. Non-numeric text lands in the catch, and 0 or values
			// above 65535 keep the scheme's port.
			final int p = Integer.parseInt(hostOnly.split(":")[1]);
			if (p > 0 && p < 65536) port = p;
		}
		} catch (final Exception ignored) {
		}
		return port;
	}
}

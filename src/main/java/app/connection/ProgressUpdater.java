/*
 * Posted to the UI thread after each ping attempt, it writes the attempt number, success count and
 * elapsed milliseconds into the result text. The total of 15 is fixed text that matches
 * PingTestTask's attempt limit.
 */
package app.connection;

import android.widget.TextView;

public final class ProgressUpdater implements Runnable {
	public final TextView resultText;
	public final int attempt;
	public final int successCount;
	public final long elapsedMs;

	public ProgressUpdater(final TextView resultText, final int attempt, final int successCount, final long elapsedMs) {
		this.resultText = resultText;
		this.attempt = attempt;
		this.successCount = successCount;
		this.elapsedMs = elapsedMs;
	}

	@Override
	public void run() {
		this.resultText.setText("진행: " + this.attempt + "/15  성공: " + this.successCount + "  경과: " + this.elapsedMs + "ms");
	}
}

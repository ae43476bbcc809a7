/*
 * Measures TCP connect latency to host:port on a worker thread, with up to 15 attempts. A
 * ProgressUpdater is posted after each attempt and a ResultPresenter at the end. The loop stops on
 * the activity's cancel flag, once more than 5 seconds have elapsed, or once at least 5 samples
 * are stable. Failed connects add no sample but still count as attempts.
 */
package app.connection;

import android.graphics.Color;
import android.widget.TextView;

import com.example.jaitsign.ui.activity.SettingActivity;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public final class PingTestTask implements Runnable {
	public final SettingActivity activity;
	public final String host;
	public final int port;
	public final TextView resultText;
	public final Runnable onDone;

	/**
	 * onDone takes an ApkDownloadTask but is stored as a plain Runnable.
	 */
	public PingTestTask(final int port, final TextView resultText, final SettingActivity activity, final ApkDownloadTask onDone, final String host) {
		this.activity = activity;
		this.host = host;
		this.port = port;
		this.resultText = resultText;
		this.onDone = onDone;
	}

	@Override
	public void run() {
		final int n = 15;
		final int sampleWindow = 5;
		final double cvCut = 0.15;
		final int minTime = 5000;
		// If the host never answers, each attempt lasts about 1200 ms, so the 5000 ms limit ends
		// the loop after roughly five attempts (4800 ms is not over the limit, 6000 ms is).
		final int connectTimeoutMs = 1200;

		final ArrayList<Long> lat = new ArrayList<Long>(n);
		boolean canceled = false;
		// The start time is taken once, so elapsed time covers the whole run rather than one
		// attempt.
		long sendT0 = System.nanoTime();
		for (int i = 0; i < n; i++) {
			if (activity.testCancelled) {
				canceled = true;
				break;
			}
			final long t0 = System.nanoTime();
			try {
				try (final Socket s = new Socket()) {
					s.connect(new InetSocketAddress(host, port), connectTimeoutMs);
					// Latency is truncated to whole milliseconds, so a very fast local connect can
					// record 0.
					final long ms = (System.nanoTime() - t0) / 1000000L;
					lat.add(ms);
				}
			} catch (final Exception ignored) {
			}
			long elapsedMs = (System.nanoTime() - sendT0) / 1000000L;
			activity.runOnUiThread(new ProgressUpdater(resultText, i + 1, lat.size(), elapsedMs));
			// The time limit is checked before the stability test, so it ends the loop even with
			// too few samples.
			if (elapsedMs > minTime) break;
			if (lat.size() < sampleWindow) continue;
			// stop early once the latencies are stable (coefficient of variation below cvCut)
			final double avg = lat.stream().mapToLong(Long::longValue).average().orElse(0);
			double var = 0;
			for (final Long v : lat) {
				var += (v - avg) * (v - avg);
			}
			var /= lat.size();
			final double sd = Math.sqrt(var);
			// Example: 20, 22, 18, 20, 20 ms give avg 20, variance 1.6 and sd about 1.26, so cv is
			// about 0.063 and the loop stops. The avg > 0 guard avoids dividing by zero when every
			// sample is 0 ms.
			if (avg > 0 && (sd / avg) < cvCut) break;
		}
		final int color;
		final String summary;
		// With no samples the red message only says whether the run was cancelled or failed.
		if (lat.isEmpty()) {
			summary = canceled ? "취소됨 (응답 없음)" : "실패: 연결 불가";
			color = Color.parseColor("#D32F2F");
		} else {
			long min = Long.MAX_VALUE, max = Long.MIN_VALUE, sum = 0;
			for (final long v : lat) {
				sum += v;
				if (v < min) min = v;
				if (v > max) max = v;
			}
			// The average uses integer division. Grade tiers split at 50/100/200/400 ms and colors
			// split at 100/200/400, so avg 150 gives the third grade with amber.
			final long avg = sum / lat.size();
			final String grade = avg < 50 ? "매우 빠름" : avg < 100 ? "빠름" : avg < 200 ? "보통" : avg < 400 ? "느림" : "매우 느림";
			String prefix = canceled ? "[취소]" : "[완료]";
			summary = prefix + " 성공 " + lat.size() + "회  avg " + avg + "ms  min " + min + "  max " + max + " (" + grade + ")";
			final String colorHex = avg < 100 ? "#388E3C" : avg < 200 ? "#F9A825" : avg < 400 ? "#F57C00" : "#D32F2F";
			color = Color.parseColor(colorHex);
		}
		// The summary is posted to the UI thread because the views may only be changed there.
		activity.runOnUiThread(new ResultPresenter(color, resultText, activity, onDone, summary));
	}
}

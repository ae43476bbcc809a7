/*
 * Runs one of four jobs chosen at construction from an untyped target and two arguments. The two
 * clearing modes remove a preferences key and its matching file, then reset two progress views and
 * reload the settings activity. The default mode drives a ProgressDialogHolder through the whole
 * upload: check, collect, per-file progress and result message, then dismissal whatever the
 * outcome.
 */
package app.connection;

import android.widget.TextView;

import com.example.jaitsign.MainApplication;
import com.example.jaitsign.ui.activity.LoginActivity;
import com.example.jaitsign.ui.activity.SettingActivity;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import logging.AppLogger;
import prefs.PrefsHelper;
import app.sync.ProgressDialogHolder;

/**
 * The mode selects the job: 0 clears saved autosets, 1 installs a downloaded apk, 2 clears saved
 * favorites, and any other value uploads temporary files.
 * The casts below fix what target, arg1 and arg2 must be for each mode. Wrong types throw
 * ClassCastException.
 */
public final class TaskRunnable implements Runnable {
	public final int mode;
	public final Object target;
	public final Object arg1;
	public final Object arg2;

	public TaskRunnable(final Object target, final Object arg1, final Object arg2, final int mode) {
		this.mode = mode;
		this.target = target;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: // clears the saved autosets
				// In this mode, arg1 and arg2 are the two progress TextViews reset after deletion.
				final SettingActivity activity = (SettingActivity) target;
				final TextView tvUpdateProgress = (TextView) arg1;
				final TextView tvProgressPercent = (TextView) arg2;
				// shared_prefs
				PrefsHelper.getPrefs(MainApplication.getContext()).edit().remove("shared_pref_autosets").apply();
				// autosets file on storage
				try {
					// A missing file is skipped and the delete result is ignored. An exception is
					// only printed, so the reset and reload still run.
					final File file = new File("/storage/emulated/0/jaitsign/favorite/autosets.txt");
					if (file.exists()) file.delete();
				} catch (final Exception e) {
					e.printStackTrace();
				}
				SettingActivity.resetProgressViews(tvUpdateProgress, tvProgressPercent);
				activity.reload();
				break;
			case 1: // installs the downloaded apk
				final LoginActivity loginActivity = (LoginActivity) target;
				// updateVersion is the version installApk requires of the file.
				loginActivity.updateVersion = (String) arg2;
				// arg1 must be a File and arg2 a String; only the file's absolute path is passed
				// on.
				loginActivity.installApk(((File) arg1).getAbsolutePath());
				break;
			case 2: // clears the saved favorites
				final SettingActivity settingActivity = (SettingActivity) target;
				// apply() updates the in-memory preferences at once and writes them to disk in the
				// background.
				PrefsHelper.getPrefs(MainApplication.getContext()).edit().remove("shared_pref_favorites").apply();
				try {
					final File file = new File("/storage/emulated/0/jaitsign/favorite/favorites.txt");
					if (file.exists()) file.delete();
				} catch (final Exception e) {
					e.printStackTrace();
				}
				SettingActivity.resetProgressViews((TextView) arg1, (TextView) arg2);
				settingActivity.reload();
				break;
			default: // uploads the temporary files
				// Here target is the holder, arg1 the base URL and arg2 the data directory.
				final ProgressDialogHolder holder = (ProgressDialogHolder) target;
				final String baseUrl = (String) arg1;
				final String dataDir = (String) arg2;
				try {
					// When canSync is false, no result is shown and only the dismissal in finally
					// runs.
					if (holder.canSync(baseUrl)) {
						final ArrayList<ProgressDialogHolder.UploadEntry> uploadQueue = ProgressDialogHolder.collectUploadEntries(dataDir);
						String summary;
						if (uploadQueue.isEmpty()) {
							AppLogger.getInstance().log(1, "manual upload sync no files to upload: folder=" + dataDir);
							summary = "업로드할 임시파일이 없습니다.";
						} else {
							final long totalBytes = ProgressDialogHolder.totalSize(uploadQueue);
							// The dialog is shown on the UI thread, then progress starts at 0 of
							// totalBytes.
							holder.activity.runOnUiThread(new ProgressDialogTask(holder, "임시파일 업로드 중", 1));
							holder.updateProgress("임시파일 업로드 중", 0, 0L, totalBytes);
							long uploadedBytes = 0L;
							for (int index = 0; index < uploadQueue.size(); index++) {
								final ProgressDialogHolder.UploadEntry entry = uploadQueue.get(index);
								// Null entries, or entries with a blank name or path, add no bytes
								// but still use up an index. A queue of 3 with a blank second
								// entry shows 1/3 and then 3/3.
								if (entry == null || ProgressDialogHolder.isBlank(entry.name) || ProgressDialogHolder.isBlank(entry.path))
									continue;
								final int uploadIndex = index + 1;
								holder.updateProgress("업로드 중... (" + uploadIndex + "/" + uploadQueue.size() + ") " + entry.name, ProgressDialogHolder.percent(uploadedBytes, totalBytes), uploadedBytes, totalBytes);
								AppLogger.getInstance().log(1, "manual upload sync file start: " + entry.name + " (" + uploadIndex + "/" + uploadQueue.size() + ")");
								// uploadFile's return value is added to the running total. The
								// percent in each label therefore reflects only the files already
								// finished.
								uploadedBytes += holder.uploadFile(baseUrl, entry, uploadIndex, uploadQueue.size(), uploadedBytes, totalBytes);
							}
							AppLogger.getInstance().log(1, "manual upload sync completed");
							summary = "업로드가 완료되었습니다.";
						}
						holder.showResult(summary);
					}
				} catch (Exception e) {
					AppLogger.getInstance().error("manual upload sync failed", e);
					// A SocketTimeoutException gets its own message; any other exception gets the
					// generic one. A failure stops the files still left in the queue.
					final String failMessage = e instanceof SocketTimeoutException ? "업로드 응답이 지연되어 동기화를 중단했습니다." : "업로드 동기화에 실패했습니다.";
					holder.showResult(failMessage);
				} finally {
					// Dismissal runs after success, after failure, and when canSync refused.
					holder.dismiss();
				}
				break;
		}

	}
}

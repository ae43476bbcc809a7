/*
 * Drives the upload sync's on-screen feedback and its per-file uploads. canSync first checks for a
 * server address and a network connection. collectUploadEntries lists a folder's files in sorted
 * order, and totalSize adds up their lengths. uploadFile then posts each file synchronously and
 * reports running progress, with percent turning bytes done into a value from 0 to 100. Every view
 * change is posted through runOnUiThread, so these methods can be called from a worker thread, and
 * progress updates are dropped until dialog is set.
 */
package app.sync;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.jaitsign.MainApplication;
import com.example.jaitsign.api.RetrofitService;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;
import util.AppUtils;

/**
 * The upload sync's progress dialog and the steps of the upload. The views are made by
 * ProgressDialogTask; every change of them goes through the UI thread.
 */
public final class ProgressDialogHolder {
    public final Activity activity;
    public AlertDialog dialog;
    public TextView messageView;
    public ProgressBar progressBar;
    public TextView percentView;

    public static final class UploadEntry {
        public final String name;
        public final String path;

        public UploadEntry(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    public ProgressDialogHolder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns false after showing a message when the address is null or blank, or when the device
     * is offline; the address is checked first.
     */
    public boolean canSync(String url) {
        if (isBlank(url)) {
            activity.runOnUiThread(() -> AppUtils.showMessage(activity, "서버 IP를 입력해 주세요."));
            return false;
        }
        if (!MainApplication.isOnline()) {
            activity.runOnUiThread(() -> AppUtils.showMessage(activity, "네트워크 연결을 확인해 주세요."));
            return false;
        }
        return true;
    }

    // The files of the folder, by name.
    public static ArrayList<UploadEntry> collectUploadEntries(String dir) {
        ArrayList<UploadEntry> entries = new ArrayList<UploadEntry>();
        // listFiles returns null for a missing folder or a path that is not a folder, which yields
        // an empty list; subfolders are filtered out.
        File[] files = new File(dir).listFiles(File::isFile);
        if (files != null) {
            // Files compare by path name, so entries come in name order.
            Arrays.sort(files);
            for (File file : files) {
                entries.add(new UploadEntry(file.getName(), file.getAbsolutePath()));
            }
        }
        return entries;
    }

    public static long totalSize(List<UploadEntry> entries) {
        long total = 0L;
        for (UploadEntry entry : entries) {
            // Null entries and blank paths add nothing, and a missing file adds 0 because
            // File.length returns 0 for it.
            if (entry != null && !isBlank(entry.path)) total += new File(entry.path).length();
        }
        return total;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static int percent(long done, long total) {
        // Integer division rounds down: 512 of 2048 bytes gives 25. A zero or negative total gives
        // 0, and a done value past the total is capped at 100.
        return total <= 0L ? 0 : (int) Math.min(100L, done * 100L / total);
    }

    public void updateProgress(String text, int percent, long done, long total) {
        activity.runOnUiThread(() -> {
            if (dialog == null) return;
            messageView.setText(text);
            progressBar.setProgress(percent);
            percentView.setText(percent + "% (" + done + " B / " + total + " B)");
        });
    }

    // Posts the file to the server's temp-file upload and returns its size.
    public long uploadFile(String url, UploadEntry entry, int index, int count, long done, long total) throws IOException {
        File file = new File(entry.path);
        // the name goes in a header, which takes ASCII only
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", URLEncoder.encode(entry.name, "UTF-8"),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        // execute() blocks until the server answers, so this must run off the UI thread. Any
        // status outside the success range becomes an IOException that names the file.
        Response<Object> response = RetrofitService.create(url).TempFileUpload(part).execute();
        if (!response.isSuccessful()) {
            throw new IOException("upload failed: HTTP " + response.code() + " " + entry.name);
        }
        // The size is read after the upload and added to the progress. For example, file 2 of 3
        // with 1000 bytes already done and a 500-byte file reports 1500 bytes.
        long size = file.length();
        updateProgress("업로드 완료 (" + index + "/" + count + ") " + entry.name, percent(done + size, total), done + size, total);
        return size;
    }

    public void showResult(String text) {
        activity.runOnUiThread(() -> AppUtils.showMessage(activity, text));
    }

    public void dismiss() {
        activity.runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        });
    }
}

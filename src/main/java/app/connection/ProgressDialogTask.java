/*
 * Runs a UI-thread step that does one of two things. Kind 0 shows a download status line on a
 * LoginActivity target. Any other kind shows a progress dialog kept in a ProgressDialogHolder. The
 * dialog branch builds the dialog the first time: a vertical layout with message text, a
 * horizontal ProgressBar capped at 100 and a percentage label, all stored in the holder. On every
 * call it resets those views to zero and shows the dialog if it is hidden and the activity is not
 * finishing.
 */
package app.connection;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import util.AppUtils;
import app.sync.ProgressDialogHolder;

import com.example.jaitsign.ui.activity.LoginActivity;

public final class ProgressDialogTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String message;

    public ProgressDialogTask(Object target, String message, int kind) {
        this.kind = kind;
        this.target = target;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LoginActivity loginActivity = (LoginActivity) target;
                // message is the APK file name passed by ApkDownloadTask before each download
                // attempt.
                loginActivity.setStatus(View.VISIBLE, "서버 APK 다운로드 중: " + message);
                break;
            default:
                ProgressDialogHolder holder = (ProgressDialogHolder) target;
                Activity activity = holder.activity;
                // Build the progress dialog once and reuse it afterwards
                if (holder.dialog == null) {
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    int pad = AppUtils.dp(16.0f);
                    layout.setPadding(pad, pad, pad, pad);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    holder.messageView = new TextView(activity);
                    holder.messageView.setTextSize(16.0f);
                    layout.addView(holder.messageView);

                    holder.progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                    // A maximum of 100 lets callers pass a percentage straight to setProgress.
                    holder.progressBar.setMax(100);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    p.topMargin = AppUtils.dp(12.0f);
                    layout.addView(holder.progressBar, p);

                    holder.percentView = new TextView(activity);
                    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    pp.topMargin = AppUtils.dp(8.0f);
                    layout.addView(holder.percentView, pp);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The dialog is not cancelable, so back presses and outside taps cannot close
                    // it, and it has to be dismissed in code.
                    builder.setCancelable(false);
                    builder.setView(layout);
                    holder.dialog = builder.create();
                }
                // These resets run on every call, so reusing the holder for another download
                // starts again from 0% with the new message.
                holder.messageView.setText(message);
                holder.progressBar.setProgress(0);
                // The label shows the percentage, then the bytes transferred and the total in
                // parentheses.
                holder.percentView.setText("0% (0 B / 0 B)");
                // Skipping show on an already visible dialog avoids re-showing it, and skipping a
                // finishing activity avoids attaching a window to a closing screen.
                if (!holder.dialog.isShowing() && !activity.isFinishing()) {
                    holder.dialog.show();
                }
                break;
        }
    }
}

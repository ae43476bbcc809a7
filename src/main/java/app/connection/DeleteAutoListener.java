/*
 * Turns a click into a confirmation prompt. onClick passes SettingActivity.showConfirm the
 * question "delete all auto-sets?" and a TaskRunnable of kind 0 built from the activity and both
 * text views, so the deletion work lives in that TaskRunnable.
 */
package app.connection;

import android.view.View;
import android.widget.TextView;

import com.example.jaitsign.ui.activity.SettingActivity;

public final class DeleteAutoListener implements View.OnClickListener {
    public final SettingActivity activity;
    public final TextView firstView;
    public final TextView secondView;

    public DeleteAutoListener(SettingActivity activity, TextView firstView, TextView secondView) {
        this.activity = activity;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 selects TaskRunnable's auto-set branch, while DeleteFavoritesListener uses the
        // same runnable with kind 2.
        activity.showConfirm("오토셋을 모두 삭제하시겠습니까?", new TaskRunnable(
                activity,
                firstView,
                secondView,
                0)
        );
    }
}

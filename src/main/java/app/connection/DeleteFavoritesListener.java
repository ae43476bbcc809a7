/*
 * Turns a click into a confirmation prompt. onClick passes SettingActivity.showConfirm the
 * question "delete all favorites?" and a TaskRunnable of kind 2 built from the activity and both
 * text views, so the deletion work lives in that TaskRunnable.
 */
package app.connection;

import android.view.View;
import android.widget.TextView;

import com.example.jaitsign.ui.activity.SettingActivity;

public final class DeleteFavoritesListener implements View.OnClickListener {
    public final SettingActivity activity;
    public final TextView firstView;
    public final TextView secondView;

    public DeleteFavoritesListener(SettingActivity activity, TextView firstView, TextView secondView) {
        this.activity = activity;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    @Override
    public final void onClick(View v) {
        // Kind 2 selects TaskRunnable's favorites branch, while DeleteAutoListener uses kind 0.
        activity.showConfirm("즐겨찾기를 모두 삭제하시겠습니까?", new TaskRunnable(
                activity,
                firstView,
                secondView,
                2)
        );
    }
}

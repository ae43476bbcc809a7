/*
 * Forwards a swipe-to-refresh gesture to MainActivity.refresh with the activity given at
 * construction, holding no other state.
 */
package app.action;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.jaitsign.MainActivity;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener
{
    public final MainActivity activity;
    public RefreshListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onRefresh()
    {
        MainActivity.refresh(this.activity);
    }
}

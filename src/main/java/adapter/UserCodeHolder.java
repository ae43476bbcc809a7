/*
 * Shows the favorite forms, each followed by a cross mark, and highlights the entry equal to
 * selected. items is the same list as the star list's favoriteCodes in MainActivity, so removing
 * an entry here changes what the star list sees. MainActivity refreshes the star list when this
 * adapter reports removed items. Each row's clicks go to a ClickDispatcher given the holder.
 */
package adapter;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.data.initSet.CodeName;

import java.lang.ref.WeakReference;
import java.util.List;

import app.action.ClickDispatcher;
import util.AppUtils;

/**
 * The favorite forms; a tap on a row removes it from the favorites.
 */
public final class UserCodeHolder extends RecyclerView.Adapter<UserCodeHolder.ViewHolder> {
    public final List<CodeName> items;
    /**
     * Held weakly so this adapter alone does not keep the activity alive; get() may return null
     * once the activity is gone.
     */
    public final WeakReference<MainActivity> activityRef;
    public CodeName selected;

    public UserCodeHolder(MainActivity activity, List<CodeName> items) {
        this.activityRef = new WeakReference<>(activity);
        this.items = items;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final UserCodeHolder owner;
        public final TextView text;

        public ViewHolder(UserCodeHolder owner, TextView text) {
            super(text);
            this.owner = owner;
            this.text = text;
            text.setOnClickListener(new ClickDispatcher(3, this));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setPadding(AppUtils.dp(8), AppUtils.dp(4), AppUtils.dp(8), AppUtils.dp(4));
        return new ViewHolder(this, text);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CodeName code = items.get(position);
        holder.text.setText(code.getName() + "  ✕");
        holder.text.setBackgroundColor(code.equals(selected) ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

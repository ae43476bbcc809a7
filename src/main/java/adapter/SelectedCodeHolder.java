/*
 * The star-editing list: each row shows a form with a filled or hollow star, and the row equal to
 * pending is highlighted. It holds three lists: allCodes with every form, favoriteCodes with the
 * starred ones, and visibleCodes, the display order, which MainActivity fills with favorites first
 * and then the rest. favoriteCodes is the same list object a UserCodeHolder displays. MainActivity
 * watches this adapter's change notices to rebuild the favorite codes, the main list's marks and
 * the favorites file.
 */
package adapter;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.jaitsign.data.initSet.CodeName;

import java.util.List;

import app.action.ClickDispatcher;
import util.AppUtils;

/**
 * Every form with its star; a tap on a row toggles the star, favorites listed first.
 */
public final class SelectedCodeHolder extends RecyclerView.Adapter<SelectedCodeHolder.ViewHolder> {
    public final List<CodeName> allCodes;
    public final List<CodeName> visibleCodes;
    public final List<CodeName> favoriteCodes;
    // the form chosen in the linked form list, shown highlighted
    public CodeName pending;

    public SelectedCodeHolder(List<CodeName> allCodes, List<CodeName> visibleCodes, List<CodeName> favoriteCodes) {
        this.allCodes = allCodes;
        this.visibleCodes = visibleCodes;
        this.favoriteCodes = favoriteCodes;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final SelectedCodeHolder owner;
        public final TextView text;

        public ViewHolder(SelectedCodeHolder owner, TextView text) {
            super(text);
            this.owner = owner;
            this.text = text;
            text.setOnClickListener(new ClickDispatcher(2, this));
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
        CodeName code = visibleCodes.get(position);
        // The star reads the item's own favorite flag, not membership in favoriteCodes, so the
        // flag and the list must be kept in agreement.
        holder.text.setText((code.isFavorite() ? "★ " : "☆ ") + code.getName());
        holder.text.setBackgroundColor(code.equals(pending) ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return visibleCodes.size();
    }
}

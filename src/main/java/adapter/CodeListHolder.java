/*
 * Shows a list of forms, putting a star before each one marked as a favorite, and keeps a separate
 * count label in step. It holds two lists: allCodes, over which favorites are counted, and
 * shownCodes, which the rows display. The count therefore covers every form even when only some
 * are shown. Favorite marks are set on the items from outside, and each change must be followed by
 * refreshCount and a data-change notice.
 */
package adapter;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.jaitsign.data.initSet.CodeName;

import java.util.List;

import util.AppUtils;

/**
 * The main screen's form list with each form's favorite mark and the favorite count.
 */
public final class CodeListHolder extends RecyclerView.Adapter<CodeListHolder.ViewHolder> {
    public final List<CodeName> allCodes;
    public final List<CodeName> shownCodes;
    public final TextView countView;

    public CodeListHolder(List<CodeName> allCodes, List<CodeName> shownCodes, TextView countView) {
        this.allCodes = allCodes;
        this.shownCodes = shownCodes;
        this.countView = countView;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final CodeListHolder owner;
        public final TextView text;

        public ViewHolder(CodeListHolder owner, TextView text) {
            super(text);
            this.owner = owner;
            this.text = text;
        }
    }

    /**
     * Counts across allCodes, not shownCodes, and writes the total into countView; with no
     * favorites the label shows 0.
     */
    public void refreshCount() {
        int count = 0;
        for (CodeName code : allCodes) {
            if (code.isFavorite()) count++;
        }
        countView.setText("즐겨찾기 " + count + "개");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setPadding(AppUtils.dp(8), AppUtils.dp(4), AppUtils.dp(8), AppUtils.dp(4));
        return new ViewHolder(this, text);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CodeName code = shownCodes.get(position);
        holder.text.setText((code.isFavorite() ? "★ " : "") + code.getName());
    }

    @Override
    public int getItemCount() {
        return shownCodes.size();
    }
}

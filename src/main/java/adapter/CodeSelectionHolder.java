/*
 * The form list, which besides its rows holds links to the main activity, a SelectionListener, and
 * the favorite and star adapters, so click handling can reach all of them from a row's owner. Rows
 * bind from codes, and the entry equal to selected is shaded light blue while the others stay
 * transparent. Each row hands its clicks to a ClickDispatcher with its holder. MainActivity fills
 * codes with the same form objects the star list holds, so favorite marks set on one show in the
 * other.
 */
package adapter;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.data.initSet.CodeName;

import java.util.List;

import app.action.ClickDispatcher;
import util.AppUtils;

/**
 * The form list; a tap chooses the form to write, a second tap clears the choice.
 */
public final class CodeSelectionHolder extends RecyclerView.Adapter<CodeSelectionHolder.ViewHolder> {
    public final MainActivity activity;
    public final List<CodeName> codes;
    public final SelectionListener listener;
    public final UserCodeHolder userCodeHolder;
    public final SelectedCodeHolder selectedCodeHolder;
    /**
     * Null when no form is chosen; changing it needs a data-change notice before the rows repaint.
     */
    public CodeName selected;

    public CodeSelectionHolder(MainActivity activity, List<CodeName> codes, SelectionListener listener,
                               UserCodeHolder userCodeHolder, SelectedCodeHolder selectedCodeHolder) {
        this.activity = activity;
        this.codes = codes;
        this.listener = listener;
        this.userCodeHolder = userCodeHolder;
        this.selectedCodeHolder = selectedCodeHolder;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final CodeSelectionHolder owner;
        public final TextView text;

        public ViewHolder(CodeSelectionHolder owner, TextView text) {
            super(text);
            this.owner = owner;
            this.text = text;
            text.setOnClickListener(new ClickDispatcher(6, this));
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
        CodeName code = codes.get(position);
        holder.text.setText(code.getName());
        holder.text.setBackgroundColor(code.equals(selected) ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return codes.size();
    }
}

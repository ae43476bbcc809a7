/*
 * A single-choice list of names that highlights the chosen entry. Rows bind from codes and compare
 * each item with selected by equals, so after selected changes the rows need a data-change notice
 * to repaint. Each row's clicks go to a ClickDispatcher given that row's holder, which reaches
 * this adapter through owner.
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
 * A doctor picker; a tap selects a doctor, a second tap clears the choice.
 */
public final class CodeSelectHolder extends RecyclerView.Adapter<CodeSelectHolder.ViewHolder> {
    public final List<CodeName> codes;
    /**
     * Null means no row is highlighted; rows are matched with equals, so two equal entries would
     * both light up.
     */
    public CodeName selected;

    public CodeSelectHolder(List<CodeName> codes) {
        this.codes = codes;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final CodeSelectHolder owner;
        public final TextView text;

        public ViewHolder(CodeSelectHolder owner, TextView text) {
            super(text);
            this.owner = owner;
            this.text = text;
            text.setOnClickListener(new ClickDispatcher(5, this));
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

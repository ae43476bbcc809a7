/*
 * Lists Data rows and highlights one selected row. A row's title depends on its contents: a row
 * with a "ptname" field shows "ptno ptname", and any other row shows its "서식명" field. Rows pass
 * their clicks to a ClickDispatcher given the holder, and selectedItem is matched by equals when
 * binding.
 */
package adapter;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.jaitsign.data.Data;

import java.util.List;

import app.action.ClickDispatcher;
import util.AppUtils;

/**
 * A tab's rows (patients, records, temp saves); a tap selects a row, a second tap clears it.
 */
public final class DataSelectHolder extends RecyclerView.Adapter<DataSelectHolder.ViewHolder> {
    public final List<Data> items;
    public Data selectedItem;

    public DataSelectHolder(List<Data> items) {
        this.items = items;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final DataSelectHolder owner;
        public final TextView text;

        public ViewHolder(DataSelectHolder owner, TextView text) {
            super(text);
            this.owner = owner;
            this.text = text;
            text.setOnClickListener(new ClickDispatcher(4, this));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        // Padding is 8 dp on all four sides, so these rows are taller than the code lists, which
        // use 4 dp top and bottom.
        text.setPadding(AppUtils.dp(8), AppUtils.dp(8), AppUtils.dp(8), AppUtils.dp(8));
        return new ViewHolder(this, text);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = items.get(position);
        // For example, ptno "1001" with ptname "A" shows "1001 A". A row that has ptname but no
        // ptno prints "null A" through string concatenation.
        String title = data.get("ptname") != null ? data.get("ptno") + " " + data.get("ptname") : data.get("서식명");
        holder.text.setText(title);
        holder.text.setBackgroundColor(data.equals(selectedItem) ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

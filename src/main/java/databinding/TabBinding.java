package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.jaitsign.R;

/**
 * The views of fragment_tab that TabFragment uses.
 */
public final class TabBinding {
    public final View root;
    public final Button refreshButton;
    public final SwipeRefreshLayout swipe;
    public final RecyclerView list;

    private TabBinding(View root) {
        this.root = root;
        refreshButton = root.findViewById(R.id.refreshButton);
        swipe = root.findViewById(R.id.swipe);
        list = root.findViewById(R.id.list);
    }

    public static TabBinding inflate(LayoutInflater inflater, ViewGroup container) {
        return new TabBinding(inflater.inflate(R.layout.fragment_tab, container, false));
    }
}

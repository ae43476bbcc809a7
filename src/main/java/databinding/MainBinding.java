package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.jaitsign.R;
import com.google.android.material.tabs.TabLayout;

/**
 * The views of activity_main that MainActivity uses.
 */
public final class MainBinding {
    public final View root;
    public final TextView title;
    public final Button btnRefresh;
    public final Button btnWrite;
    public final Button btnLogout;
    public final CheckBox saveDateCheck;
    public final TextView saveDateText;
    public final TextView saveTimeText;
    public final TabLayout tabs;
    public final FrameLayout tabContainer;
    public final RecyclerView doctorList;
    public final RecyclerView subDoctorList;
    public final RecyclerView formList;
    public final TextView favoriteCount;
    public final RecyclerView mainFormList;
    public final RecyclerView favoriteEditList;
    public final RecyclerView favoriteList;
    public final ProgressBar loading;

    private MainBinding(View root) {
        this.root = root;
        title = root.findViewById(R.id.title);
        btnRefresh = root.findViewById(R.id.btnRefresh);
        btnWrite = root.findViewById(R.id.btnWrite);
        btnLogout = root.findViewById(R.id.btnLogout);
        saveDateCheck = root.findViewById(R.id.saveDateCheck);
        saveDateText = root.findViewById(R.id.saveDateText);
        saveTimeText = root.findViewById(R.id.saveTimeText);
        tabs = root.findViewById(R.id.tabs);
        tabContainer = root.findViewById(R.id.tabContainer);
        doctorList = root.findViewById(R.id.doctorList);
        subDoctorList = root.findViewById(R.id.subDoctorList);
        formList = root.findViewById(R.id.formList);
        favoriteCount = root.findViewById(R.id.favoriteCount);
        mainFormList = root.findViewById(R.id.mainFormList);
        favoriteEditList = root.findViewById(R.id.favoriteEditList);
        favoriteList = root.findViewById(R.id.favoriteList);
        loading = root.findViewById(R.id.loading);
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        return new MainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}

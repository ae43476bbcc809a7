package tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.data.Data;
import com.example.jaitsign.data.initSet.TabType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import adapter.DataSelectHolder;
import databinding.TabBinding;
import app.action.RefreshListener;
import logging.AppLogger;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import util.AppUtils;

/**
 * One tab's list: the server's rows for its tab key, or the temp saves kept on the device.
 */
public class TabFragment extends Fragment {
    // the patient fields the report is built from
    public static final String[] FORM_KEYS = {
            "ptno", "ptname", "age", "sex", "JUMIN_NO", "JUMIN_NO_ALL", "PT_BIRTHDAY", "PT_ADDRESS",
            "PT_PHONE", "PT_HOME_PHONE", "PT_EMAIL", "DR_NAME", "DEPT", "WARD", "ROOM", "진단명",
            "수술명", "surgery_date", "admission_date", "blood_1", "blood_2", "writer", "의사면허", "hos_name"};

    public int position;
    public TabBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        position = requireArguments().getInt("position");
        MainActivity activity = (MainActivity) requireActivity();
        binding = TabBinding.inflate(inflater, container);
        binding.list.setLayoutManager(new LinearLayoutManager(activity));
        binding.list.setAdapter(new DataSelectHolder(new ArrayList<Data>()));
        binding.refreshButton.setOnClickListener(v -> refresh());
        binding.swipe.setOnRefreshListener(new RefreshListener(activity));
        refresh();
        return binding.root;
    }

    public Data getSelectedData() {
        return ((DataSelectHolder) binding.list.getAdapter()).selectedItem;
    }

    public void refresh() {
        TabType tab = TabType.values()[position];
        if (tab == TabType.TEMP_SAVE) {
            List<Data> rows = new ArrayList<Data>();
            File[] files = new File(((MainActivity) requireActivity()).tempSaveDir).listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    try {
                        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                        HashMap<String, String> saved = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
                        Data row = new Data();
                        row.getMap().putAll(saved);
                        row.put("파일위치", file.getPath());
                        rows.add(row);
                    } catch (Exception e) {
                        AppLogger.getInstance().logException("refresh() - unreadable temp save: " + file, e);
                    }
                }
            }
            show(rows);
            return;
        }
        MainActivity.apiService.PatientList(tab.getKey(), MainActivity.loginUser.getcst()).enqueue(new Callback<List<Data>>() {
            @Override
            public void onResponse(Call<List<Data>> call, Response<List<Data>> response) {
                show(response.body() == null ? new ArrayList<Data>() : response.body());
            }

            @Override
            public void onFailure(Call<List<Data>> call, Throwable t) {
                binding.swipe.setRefreshing(false);
                AppUtils.showMessage(binding.root.getContext(), "목록을 받지 못했습니다. - " + t.getMessage());
            }
        });
    }

    private void show(List<Data> rows) {
        DataSelectHolder adapter = (DataSelectHolder) binding.list.getAdapter();
        adapter.items.clear();
        adapter.items.addAll(rows);
        adapter.selectedItem = null;
        adapter.notifyDataSetChanged();
        binding.swipe.setRefreshing(false);
    }
}

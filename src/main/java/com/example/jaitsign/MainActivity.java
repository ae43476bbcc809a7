/*
 * Runs the main screen after login and the form jobs around it. onCreate takes the user and the
 * server address from the starting intent, wires the pickers and lists, loads favorites from a
 * file, fetches the initial doctors and forms, and adds one tab per TabType; each tab selection
 * swaps in a TabFragment that reloads its list. Form jobs share the static formData map: a write
 * or reopen fills it, openForm hands it to a SendFormTask on a new thread, and saveData,
 * sendTempSave and completeTempSave read it back. onUploadSuccess replaces the map once an upload
 * is done, and showLoading and endProcessing bracket each job with a blocking dialog.
 */
package com.example.jaitsign;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.jaitsign.api.RetrofitService;
import com.example.jaitsign.data.Data;
import com.example.jaitsign.data.initSet.CodeName;
import com.example.jaitsign.data.initSet.InitSet;
import com.example.jaitsign.data.initSet.TabType;
import com.example.jaitsign.data.login.LoginUser;
import com.example.jaitsign.ui.activity.LoginActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import access.AccessRules;
import adapter.CodeListHolder;
import adapter.CodeSelectHolder;
import adapter.CodeSelectionHolder;
import adapter.SelectedCodeHolder;
import adapter.SelectionHandler;
import adapter.UserCodeHolder;
import app.action.ButtonClickListener;
import app.action.ClickDispatcher;
import app.action.DateToggleListener;
import app.action.DialogClickListener;
import app.action.ErrorRunnable;
import app.action.SendFormTask;
import app.action.TempSaveClickListener;
import app.action.UploadCallback;
import app.report.BaseActivity;
import app.report.ReportEncoder;
import databinding.MainBinding;
import kr.co.clipsoft.eform.EFormToolkit;
import logging.AppLogger;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import prefs.PrefsHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import tab.TabFragment;
import util.AppUtils;
import util.EFormHelper;
import util.ResultCallback;

/**
 * Main screen: the tabs with their lists, the doctor and form pickers, and the form jobs (write,
 * reopen, save and upload, temp save).
 */
public class MainActivity extends BaseActivity {

    /**
     * Static, so it is set once in onCreate from the intent's address and then used by every
     * request the screen makes.
     */
    public static RetrofitService apiService;
    public static LoginUser loginUser;
    /**
     * The working form's fields, shared by the write, reopen, save and upload paths. After a
     * successful upload it is replaced with a new map, so holders of the old map keep its
     * contents.
     */
    public static HashMap<String, String> formData = new HashMap<String, String>();
    /**
     * File details set by setFileInfo, which replaces the whole map rather than changing it in
     * place.
     */
    public static HashMap<String, Object> chartInfo = new HashMap<String, Object>();
    /**
     * Codes of the favorite forms, one per line in the favorites file; rebuilt from the shared
     * favorites list whenever the star list reports a change.
     */
    public static Set<String> favoriteCodes = new HashSet<String>();
    public static final Set<String> directWriteCsts = Collections.singleton("cst96");
    public static String alertTag = "MainActivity";
    /**
     * The single loading dialog: showLoading replaces it, and endProcessing and UploadListener
     * dismiss it.
     */
    public static AlertDialog alertDialog;

    // the working files the e-form viewer saves into
    private static final String WORK_DIR = "/storage/emulated/0/jaitsign/eform";

    public MainBinding binding;
    /**
     * Kept in step with the selected tab; it also decides which tab onCreate selects first and
     * whether reloadTempSaves refreshes the list.
     */
    public TabType currentTab = TabType.OUTPATIENT;
    public int mode = 0;
    /**
     * The form chosen for writing; writeForm stops with a message while it is null.
     */
    public CodeName selectedCode;
    public InitSet initSet = new InitSet();
    /**
     * Set in onCreate from the normalised server address with the e-form path appended, and copied
     * into formData by prepareWrite.
     */
    public String serverInfo = "";
    /**
     * Taken from the "FORM_VERSION" entry of the initial set; it stays empty until that answer
     * arrives.
     */
    public String formVersion = "";
    /**
     * sendTempSave reuses a saved path only if that path lies inside this folder.
     */
    public String tempSaveDir = "/storage/emulated/0/jaitsign/doc_save";
    public String recordPath = "";
    public CodeListHolder userHolder;
    public CodeSelectHolder doctorPicker;
    public CodeSelectHolder subDoctorPicker;
    public EFormToolkit eformToolkit;
    public EFormHelper formHelper;
    public ReportEncoder reportEncoder;
    /**
     * The fragment of the current tab; it is null until the first tab is selected, and until then
     * refresh does nothing.
     */
    public TabFragment tabRefresher;
    public long lastSettingTapTime = 0L;
    public int settingTapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = MainBinding.inflate(getLayoutInflater());
        setContentView(binding.root);

        // The login screen must supply both extras; a missing "user" leaves loginUser null, and
        // setIp on the next line then fails.
        String ip = getIntent().getStringExtra("ip");
        loginUser = (LoginUser) getIntent().getSerializableExtra("user");
        loginUser.setIp(ip);
        apiService = RetrofitService.create(ip);
        serverInfo = RetrofitService.normalizeBaseUrl(ip) + "jaitsign/eform";

        binding.title.setOnClickListener(new ButtonClickListener(this, 0));
        binding.btnWrite.setOnClickListener(new ButtonClickListener(this, 1));
        binding.btnLogout.setOnClickListener(new ButtonClickListener(this, 2));
        binding.btnRefresh.setOnClickListener(new ClickDispatcher(0, this));

        // The date and time override is offered only to user code "cst96", and buildFormMap reads
        // it only for that user.
        int dateVisibility = isCst96() ? View.VISIBLE : View.GONE;
        binding.saveDateCheck.setVisibility(dateVisibility);
        binding.saveDateCheck.setOnCheckedChangeListener(new DateToggleListener(this));

        doctorPicker = new CodeSelectHolder(new ArrayList<CodeName>());
        subDoctorPicker = new CodeSelectHolder(new ArrayList<CodeName>());
        // The star list and the favorites list keep their favorites in one list.
        List<CodeName> favorites = new ArrayList<CodeName>();
        SelectedCodeHolder starList = new SelectedCodeHolder(new ArrayList<CodeName>(), new ArrayList<CodeName>(), favorites);
        UserCodeHolder favoriteList = new UserCodeHolder(this, favorites);
        CodeSelectionHolder formList = new CodeSelectionHolder(this, new ArrayList<CodeName>(), new SelectionHandler(this), favoriteList, starList);
        userHolder = new CodeListHolder(new ArrayList<CodeName>(), new ArrayList<CodeName>(), binding.favoriteCount);
        binding.doctorList.setLayoutManager(new LinearLayoutManager(this));
        binding.doctorList.setAdapter(doctorPicker);
        binding.subDoctorList.setLayoutManager(new LinearLayoutManager(this));
        binding.subDoctorList.setAdapter(subDoctorPicker);
        binding.formList.setLayoutManager(new LinearLayoutManager(this));
        binding.formList.setAdapter(formList);
        binding.favoriteEditList.setLayoutManager(new LinearLayoutManager(this));
        binding.favoriteEditList.setAdapter(starList);
        binding.favoriteList.setLayoutManager(new LinearLayoutManager(this));
        binding.favoriteList.setAdapter(favoriteList);
        binding.mainFormList.setLayoutManager(new LinearLayoutManager(this));
        binding.mainFormList.setAdapter(userHolder);

        // The favorites file that the login screen names: one form code a line.
        String favoritesPath = PrefsHelper.getPrefs(this).getString("shared_pref_favorites", "");
        // An empty preference gives an empty path, and isFile is then false: favorites start empty
        // and later saves skip the file.
        File favoritesFile = new File(favoritesPath);
        favoriteCodes = new HashSet<String>();
        try {
            // Each line becomes one code, and duplicate lines collapse in the set; a read error is
            // logged and leaves the set empty.
            if (favoritesFile.isFile()) favoriteCodes.addAll(Files.readAllLines(favoritesFile.toPath()));
        } catch (IOException e) {
            AppLogger.getInstance().logException("favorites", e);
        }
        // A star (or a removal below) changes the star list: the other lists and the file follow.
        starList.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // The set is rebuilt from the shared favorites list rather than patched, so after
                // each change it matches that list exactly. Stored codes with no matching form
                // drop out.
                favoriteCodes.clear();
                for (CodeName form : favorites) favoriteCodes.add(form.getCode());
                // The main list holds copies, not the shared form objects, so their marks are set
                // here by code before the count is redone.
                for (CodeName form : userHolder.allCodes) form.setFavorite(favoriteCodes.contains(form.getCode()));
                favoriteList.notifyDataSetChanged();
                userHolder.refreshCount();
                userHolder.notifyDataSetChanged();
                // An empty preference means there is no file to keep, so only the in-memory state
                // changes.
                if (favoritesPath.isEmpty()) return;
                try {
                    favoritesFile.getParentFile().mkdirs();
                    // Writes one code per line, the layout the read above expects; the order of
                    // codes is not kept across saves.
                    Files.write(favoritesFile.toPath(), favoriteCodes);
                } catch (IOException e) {
                    AppLogger.getInstance().logException("favorites", e);
                }
            }
        });
        // A removal in the favorites list is passed on as a full change of the star list, which
        // runs the observer above. That observer's full-change notice on favoriteList does not
        // fire onItemRangeRemoved, so the two observers do not loop.
        favoriteList.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                starList.notifyDataSetChanged();
            }
        });

        apiService.InitSet(loginUser.getcst()).enqueue(new Callback<InitSet>() {
            @Override
            public void onResponse(Call<InitSet> call, Response<InitSet> response) {
                // A null body, which is also what an error status yields, stops setup with an
                // alert and leaves every list empty.
                if (response.body() == null) {
                    AppUtils.showAlert(MainActivity.this, "오류발생", "초기 설정을 받지 못했습니다.");
                    return;
                }
                initSet = response.body();
                for (CodeName entry : initSet.getinitdata()) {
                    // If there are several "FORM_VERSION" entries, the last one wins.
                    if ("FORM_VERSION".equals(entry.getCode())) formVersion = entry.getName();
                }
                // Both doctor pickers get the same doctor objects.
                doctorPicker.codes.addAll(initSet.getDoctorcode());
                subDoctorPicker.codes.addAll(initSet.getDoctorcode());
                // The form lists share the form objects; the main list holds copies of them, marked
                // by the star list's observer.
                for (CodeName form : initSet.getFormcode()) {
                    // Marks come from the stored codes, so a stored code with no matching form has
                    // no effect.
                    form.setFavorite(favoriteCodes.contains(form.getCode()));
                    formList.codes.add(form);
                    starList.allCodes.add(form);
                    if (form.isFavorite()) starList.favoriteCodes.add(form);
                    CodeName copy = new CodeName(form.getCode(), form.getName());
                    userHolder.allCodes.add(copy);
                    userHolder.shownCodes.add(copy);
                }
                // Favorites come first, then the rest, each in the order the server sent. For
                // example, forms A, B and C with B starred show as B, A, C.
                starList.visibleCodes.addAll(starList.favoriteCodes);
                for (CodeName form : starList.allCodes) {
                    if (!form.isFavorite()) starList.visibleCodes.add(form);
                }
                doctorPicker.notifyDataSetChanged();
                subDoctorPicker.notifyDataSetChanged();
                formList.notifyDataSetChanged();
                // This change notice runs the star list's observer, which marks the main list's
                // copies, updates the count and rewrites the favorites file. It must therefore
                // come after the copies are added.
                starList.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<InitSet> call, Throwable t) {
                AppUtils.showAlert(MainActivity.this, "오류발생", "서버접속 실패 - " + t.getMessage());
            }
        });

        for (TabType tab : TabType.values()) {
            binding.tabs.addTab(binding.tabs.newTab().setText(tab.getLabel()), false);
        }
        binding.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab's position indexes values(), so the order in which tabs were added must
                // match the enum order.
                currentTab = TabType.values()[tab.getPosition()];
                tabRefresher = new TabFragment();
                Bundle args = new Bundle();
                args.putInt("position", tab.getPosition());
                tabRefresher.setArguments(args);
                // commitNow attaches the fragment at once, so tabRefresher is usable as soon as
                // this returns. Each selection creates a new fragment, with the position as its
                // argument.
                getSupportFragmentManager().beginTransaction().replace(R.id.tabContainer, tabRefresher).commitNow();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // No tab was selected when the tabs were added, so this fires onTabSelected for the
        // starting tab and loads its list.
        binding.tabs.selectTab(binding.tabs.getTabAt(currentTab.getPosition()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (formHelper != null) {
            // The viewer's results arrive here and are passed to formHelper once it has been set.
            formHelper.onResult(requestCode, resultCode, data);
        }
    }

    // reloads the current tab's list
    public static void refresh(MainActivity activity) {
        if (activity.tabRefresher != null) {
            activity.tabRefresher.refresh();
        }
    }

    // log out: back to the login screen
    public static void handleButtonClick(MainActivity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TOP removes screens above an existing login screen, and finish closes this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static boolean isCst96() {
        // False until the login data is set.
        return loginUser != null && "cst96".equals(loginUser.getcst());
    }

    // Creates the empty data file and the count image files (name_from .. name_from+count-1) the
    // viewer saves into.
    public static void writeFiles(File file, String name, int from, int count) {
        File dir = file.getParentFile();
        try {
            if (dir != null) dir.mkdirs();
            file.createNewFile();
            // Names run from from to from+count-1: name "p", from 2 and count 3 give p_2.png,
            // p_3.png and p_4.png, while a count of 0 makes none. createNewFile leaves existing
            // files unchanged.
            for (int i = from; i < from + count; i++) {
                new File(dir, name + "_" + i + ".png").createNewFile();
            }
        } catch (IOException e) {
            // The first failure stops the loop, and files made before it remain.
            AppLogger.getInstance().logException("writeFiles() - failed: " + file, e);
        }
    }

    // A date the user typed is kept; an empty field takes the given date.
    public static String formatSaveDate(String text, Date date) {
        // A null, empty or blank text takes the given date as yyyy-MM-dd; any other text is kept,
        // trimmed, without checking its format.
        return text == null || text.trim().isEmpty() ? new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(date) : text.trim();
    }

    public static String formatSaveTime(String text, Date date) {
        // Follows the same rule, using an HH:mm time.
        return text == null || text.trim().isEmpty() ? new SimpleDateFormat("HH:mm", Locale.KOREA).format(date) : text.trim();
    }

    public File getUiStyleFile() {
        return new File("/storage/emulated/0/jaitsign/setUiStyle2.json");
    }

    /**
     * Opens the forms in the viewer: with useFile the working files are made first; contents, when
     * given, goes into the report as its file name.
     */
    public void openForm(String api, HashMap<String, String> addition, String[] formIds, String[] formNames,
                         String contents, boolean useFile, boolean isEncrypted) {
        showLoading();
        // These keys are written into the caller's map, which is usually the shared formData.
        // Several forms are joined with commas, so codes "a" and "b" give "a,b".
        addition.put("sign_code", TextUtils.join(",", formIds));
        addition.put("서식명", TextUtils.join(",", formNames));
        // Both working files share one millisecond stamp, so a data file and its chart pair up by
        // name.
        String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.KOREA).format(new Date());
        File dataFile = new File(WORK_DIR, stamp + ".xml");
        File chartFile = new File(WORK_DIR, stamp + ".pdf");
        // The task runs on its own thread, and whether contents was given is passed as a separate
        // flag.
        new Thread(new SendFormTask(this, useFile, dataFile, TextUtils.join(",", formNames), formIds, chartFile,
                contents != null, addition, formNames, contents, api, null, isEncrypted)).start();
    }

    // Asks before a temp save is reopened from its saved form file.
    public void openTempForm(String api, Map<String, String> params, String[] codes, String[] names, String[] files, boolean cancelable) {
        // Only the first file path is used, and the dialog title is the first name.
        AppLogger.getInstance().log(1, "openTempForm() - " + api + ": " + files[0]);
        // Confirming hands the params, codes, names, current tab label and that file to
        // TempSaveClickListener; cancelling goes to a DialogClickListener.
        new AlertDialog.Builder(this)
                .setCancelable(cancelable)
                .setTitle(names[0])
                .setMessage("임시저장된 동의서를 이어서 작성하시겠습니까?")
                .setPositiveButton("확인", new TempSaveClickListener(this, params, codes, names, currentTab.getLabel(), new File(files[0])))
                .setNegativeButton("취소", new DialogClickListener(this, 0))
                .show();
    }

    // The patient's fields and the chosen form go to the viewer as a new form.
    public void writeForm(Data data) {
        if (selectedCode == null) {
            AppUtils.showMessage(this, "서식을 선택하세요.");
            return;
        }
        // The server, form-version and tab keys go in first, so a patient field with the same key
        // overwrites them.
        prepareWrite();
        formData.putAll(data.getMap());
        // useFile is true, so the working files are made before opening. The last flag is true
        // when the user's code is in JUMIN_DECRYPT_CSTS.
        openForm("new", formData, new String[]{selectedCode.getCode()}, new String[]{selectedCode.getName()}, null, true,
                AccessRules.JUMIN_DECRYPT_CSTS.contains(loginUser.getcst()));
    }

    // Reads the temp save's file into formData.
    public void loadTempSave(Data data) {
        String path = data.get("파일위치");
        try {
            String json = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            // Every value is read as a string. If the read or the parse fails, the error is logged
            // and formData is left unchanged.
            HashMap<String, String> saved = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
            // Merged into formData without clearing it first, so keys from an earlier form stay
            // unless the saved file has them too.
            formData.putAll(saved);
            // Recording the path lets sendTempSave write over this same file and lets
            // completeTempSave find it.
            formData.put("파일위치", path);
        } catch (Exception e) {
            AppLogger.getInstance().logException("loadTempSave() - failed: " + path, e);
        }
    }

    public void prepareWrite() {
        formData.put("serverInfo", serverInfo);
        formData.put("formVersion", formVersion);
        formData.put("tab", currentTab.getKey());
    }

    // Shows the processing state until endProcessing.
    public void showLoading() {
        // Runs on the UI thread, so callers may be on any thread; the earlier dialog is dismissed
        // first so only one stays open.
        runOnUiThread(() -> {
            if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
            binding.loading.setVisibility(View.VISIBLE);
            alertDialog = new AlertDialog.Builder(this).setCancelable(false).setMessage("처리중입니다.").show();
        });
    }

    public void endProcessing() {
        // Touches views directly, so it must run on the UI thread, where Retrofit callbacks on
        // Android already arrive.
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        binding.loading.setVisibility(View.GONE);
    }

    // The report's parameters: the form data plus the write date, time, writer and logo.
    public HashMap<String, String> buildFormMap(Map<String, String> addition, String[] formIds, String[] formNames,
                                                boolean hasChart, String contents) {
        // Works on a copy, so the caller's map is not changed.
        HashMap<String, String> map = new HashMap<String, String>(addition);
        Date now = new Date();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(now);
        String time = new SimpleDateFormat("HH:mm", Locale.KOREA).format(now);
        // For user "cst96" with the box checked, the typed date and time are used as they stand,
        // even when empty.
        if (isCst96() && binding.saveDateCheck.isChecked()) {
            today = binding.saveDateText.getText().toString();
            time = binding.saveTimeText.getText().toString();
        }
        map.put("today", today);
        map.put("time", time);
        // Joins the two with a space, in the form "yyyy-MM-dd HH:mm".
        map.put("today_time", today + " " + time);
        map.put("writer", loginUser.getName());
        map.put("hos_logo", MainApplication.hosLogo);
        map.put("hos_name", loginUser.gethos2());
        // Null when no contents was given.
        map.put("filename", contents);
        return map;
    }

    public void setFileInfo(String path, String oriPath, boolean saveFile, int requestPage, int fileCount, String title) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("경로", path);
        info.put("원본경로", oriPath);
        info.put("저장", saveFile);
        info.put("요청페이지", requestPage);
        info.put("파일수", fileCount);
        info.put("제목", title);
        // A new map each time, so earlier readers keep the previous details.
        chartInfo = info;
    }

    // Uploads the saved form: the form data as fields, the data, chart, image and audio files as parts.
    public void saveData(int saveType, String formName, String chartPath, String dataPath, ArrayList images, ArrayList audios) {
        // Read before the try so the error path can report them even when building the request
        // fails.
        String docId = formData.get("docId");
        String docVer = formData.get("docVer");
        try {
            MediaType text = MediaType.parse("text/plain");
            MediaType binary = MediaType.parse("application/octet-stream");
            // Part names and file names travel in headers, which take ASCII only: the form data
            // goes as one JSON field and the file names are URL-encoded.
            Map<String, RequestBody> fields = new HashMap<String, RequestBody>();
            fields.put("contents", RequestBody.create(text, new Gson().toJson(formData)));
            fields.put("saveType", RequestBody.create(text, String.valueOf(saveType)));
            fields.put("form_name", RequestBody.create(text, String.valueOf(formName)));
            fields.put("userId", RequestBody.create(text, loginUser.getIdnumber()));
            List<MultipartBody.Part> parts = new ArrayList<MultipartBody.Part>();
            File dataFile = new File(dataPath);
            // The data file is required: a missing one ends the method through the catch, and no
            // request is sent.
            if (!dataFile.isFile()) throw new IOException("데이터 파일이 없습니다: " + dataPath);
            parts.add(MultipartBody.Part.createFormData("data", URLEncoder.encode(dataFile.getName(), "UTF-8"), RequestBody.create(binary, dataFile)));
            // The chart is optional, and a null or missing path is skipped without an error.
            if (chartPath != null && new File(chartPath).isFile()) {
                File chartFile = new File(chartPath);
                parts.add(MultipartBody.Part.createFormData("chart", URLEncoder.encode(chartFile.getName(), "UTF-8"), RequestBody.create(binary, chartFile)));
            }
            String[] kinds = {"이미지", "오디오"};
            ArrayList[] lists = {images, audios};
            // k 0 covers images and k 1 covers audio. A null list is skipped, but any listed path
            // that is not a file stops the whole upload before anything is sent.
            for (int k = 0; k < 2; k++) {
                if (lists[k] == null) continue;
                for (Object path : lists[k]) {
                    File file = new File(String.valueOf(path));
                    if (!file.isFile()) throw new IOException(kinds[k] + " 파일이 없습니다: " + path);
                    parts.add(MultipartBody.Part.createFormData(k == 0 ? "image" : "audio", URLEncoder.encode(file.getName(), "UTF-8"), RequestBody.create(binary, file)));
                }
            }
            // The outcome goes to UploadCallback, with an UploadListener carrying this document's
            // id, version and form version.
            apiService.Upload(fields, parts).enqueue(new UploadCallback(this, new UploadListener(this, docId, docVer, formVersion)));
        } catch (Exception e) {
            // Any failure while building the request is shown on the UI thread, so this method may
            // run off it.
            runOnUiThread(new ErrorRunnable(this, docId, docVer, formVersion, e));
        }
    }

    /**
     * Keeps the temp save as a file of tempSaveDir (a reopened one is written over) and sends it
     * to the server.
     */
    public void sendTempSave(String docId, String docVer, String formVer, JsonObject params, int retry) {
        // A copy of formData with params laid on top, so formData itself is not changed.
        HashMap<String, String> saved = new HashMap<String, String>(formData);
        for (String key : params.keySet()) {
            saved.put(key, params.get(key).getAsString());
        }
        saved.put("docId", docId);
        saved.put("docVer", docVer);
        saved.put("formVer", formVer);
        // Marked as not completed; completeTempSave later sets the completed value and the
        // document number.
        saved.put("저장여부", "미완료");
        String path = saved.get("파일위치");
        // A saved path is reused only when it lies inside tempSaveDir; the separator stops a
        // sibling folder whose name merely starts the same way from matching. A new name joins
        // ptno, a stamp to the second and the not-completed marker, so ptno "1001" gives
        // 1001_yyyyMMddHHmmss_미완료.
        if (path == null || !path.startsWith(tempSaveDir + File.separator)) {
            String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
            path = new File(tempSaveDir, saved.get("ptno") + "_" + stamp + "_미완료").getPath();
            saved.put("파일위치", path);
        }
        String json = new Gson().toJson(saved);
        try {
            new File(tempSaveDir).mkdirs();
            // The device copy is written first; if that fails, the error is shown and nothing is
            // sent.
            Files.write(new File(path).toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            runOnUiThread(new ErrorRunnable(this, docId, docVer, formVer, e));
            return;
        }
        JsonObject body = new JsonObject();
        // The whole saved map travels as one JSON string under "contents".
        body.addProperty("contents", json);
        apiService.TempSave(body).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                String result = response.body() instanceof Map ? String.valueOf(((Map) response.body()).get("result")) : "HTTP " + response.code();
                // The device copy stays in every case: only the message depends on the server's
                // answer, and the temp-save list is reloaded either way.
                String message = result.contains("성공") ? "임시저장되었습니다." : "임시저장은 기기에만 되었습니다. - " + result;
                AppUtils.showResultDialog(MainActivity.this, "  ", message, alertTag, alertDialog);
                reloadTempSaves();
                endProcessing();
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                AppUtils.showResultDialog(MainActivity.this, "  ", "임시저장은 기기에만 되었습니다. - " + t.getMessage(), alertTag, alertDialog);
                reloadTempSaves();
                endProcessing();
            }
        });
    }

    // Records the saved document on the server.
    public void saveRecord(String saveType, String recordPath, String docId, String docVer, String formVer, String docNo) {
        JsonObject contents = new JsonObject();
        contents.addProperty("saveType", saveType);
        contents.addProperty("recordPath", recordPath);
        contents.addProperty("docId", docId);
        contents.addProperty("docVer", docVer);
        contents.addProperty("formVer", formVer);
        contents.addProperty("docNo", docNo);
        contents.addProperty("userId", loginUser.getIdnumber());
        contents.addProperty("ptno", formData.get("ptno"));
        contents.addProperty("서식명", formData.get("서식명"));
        JsonObject body = new JsonObject();
        // The fields are sent as a JSON string inside the "contents" property, not as a nested
        // object.
        body.addProperty("contents", contents.toString());
        apiService.SaveRecord(body).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // The answer is only logged, and nothing on screen changes.
                AppLogger.getInstance().log(1, "saveRecord() - " + response.body());
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                AppLogger.getInstance().log(3, "saveRecord() - request fail: " + t.getMessage());
            }
        });
    }

    // Marks the reopened temp save as completed with its document number.
    public void completeTempSave(String docNo) {
        String path = formData.get("파일위치");
        File file = path == null ? null : new File(path);
        // Only a reopened temp save whose file still exists is updated; otherwise the list is not
        // reloaded either.
        if (file == null || !file.isFile()) return;
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            HashMap<String, String> saved = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
            saved.put("저장여부", "완료");
            saved.put("docNo", docNo);
            // The file is rewritten in place with the completed marker and the document number; a
            // failure is logged, and the list is still reloaded.
            Files.write(file.toPath(), new Gson().toJson(saved).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            AppLogger.getInstance().logException("completeTempSave() - failed: " + path, e);
        }
        reloadTempSaves();
    }

    public void reloadTempSaves() {
        // Refreshes only the temp-save tab; on any other tab the call does nothing.
        if (currentTab == TabType.TEMP_SAVE) {
            refresh(this);
        }
    }

    // The uploaded form's data is done with.
    public void onUploadSuccess() {
        AppLogger.getInstance().log(1, "onUploadSuccess() - " + formData.get("서식명"));
        // New maps rather than clear(), so maps already handed to listeners or tasks keep their
        // contents.
        formData = new HashMap<String, String>();
        chartInfo = new HashMap<String, Object>();
    }

    public void reportSaveError(String docId, String docVer, String formVer, String message) {
        AppLogger.getInstance().logError("reportSaveError() - " + docId + "/" + docVer + "/" + formVer + ": " + message);
        AppUtils.showAlert(this, "저장 실패", "서식 저장에 실패했습니다.\r\n" + message);
    }

    public static final class UploadListener implements ResultCallback {
        public final MainActivity activity;
        public final String docId;
        public final String docVer;
        public final String formVer;

        public UploadListener(MainActivity activity, String docId, String docVer, String formVer) {
            this.activity = activity;
            this.docId = docId;
            this.docVer = docVer;
            this.formVer = formVer;
        }

        @Override
        public void onFail(String message, String detail) {
            // Closes the loading dialog before showing the failure dialog, which the user must
            // confirm.
            if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle("저장 실패")
                    .setMessage(detail.isEmpty() ? message : message + "\r\n" + detail)
                    .setPositiveButton("확인", new DialogClickListener(activity, 0))
                    .show();
        }
    }

    // Hands a report to the viewer; the subclasses choose how it is opened.
    public abstract static class RequestTask implements Runnable {
        public final MainActivity activity;
        public final String xml;
        public String label = "";

        public RequestTask(MainActivity activity, String xml) {
            this.activity = activity;
            this.xml = xml;
        }
    }
}

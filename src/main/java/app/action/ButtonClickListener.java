/*
 * Handles clicks for MainActivity's buttons and picks the behaviour from the action number fixed
 * at construction. Action 0 counts rapid taps toward opening SettingActivity, keeping the count
 * and the last tap time on the activity. Action 1 rebuilds the form toolkit, helper and report
 * encoder, and resets the static MainActivity.formData. It then either opens a blank form for
 * direct-write users or takes the selected row of the visible TabFragment and routes it by current
 * tab: temp save, record edit, temp share, ID-number decryption or a plain write. Other action
 * values go to MainActivity.handleButtonClick.
 */
package app.action;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.report.ReportEncoder;
import viewutil.FormDataUtil;
import com.example.jaitsign.MainActivity;
import com.example.jaitsign.data.Data;
import com.example.jaitsign.data.initSet.CodeName;
import com.example.jaitsign.data.initSet.InitSet;
import com.example.jaitsign.data.initSet.TabType;
import com.example.jaitsign.data.login.LoginUser;
import com.example.jaitsign.ui.activity.SettingActivity;

import access.AccessRules;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import kr.co.clipsoft.eform.EFormToolkit;

import tab.TabFragment;
import util.AppUtils;
import util.EFormHelper;
import logging.AppLogger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public final class ButtonClickListener implements View.OnClickListener
{
    public final MainActivity activity;
    /**
     * 0 runs the settings tap counter, 1 starts form writing, and any other value falls to the
     * default branch.
     */
    public final int action;

    public ButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action)
        {
            case 0: {
                // seven quick taps open the settings screen
                MainActivity activity = this.activity;
                long now = System.currentTimeMillis();
                // A gap of more than 1500 ms since the previous tap restarts the count, so taps at
                // 0, 1000 and 3000 ms give counts 1, 2 and 1.
                if (now - activity.lastSettingTapTime > 1500L) {
                    activity.settingTapCount = 0;
                }
                int count = activity.settingTapCount + 1;
                activity.settingTapCount = count;
                activity.lastSettingTapTime = now;
                if (count < 7) {
                    int remaining = 7 - count;
                    // Hints appear only for the last three taps: counts 4, 5 and 6 show 3, 2 and 1
                    // remaining.
                    if (4 > remaining) {
                        Toast.makeText(activity, "설정창까지 " + remaining + "회", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The count is cleared before launching, so the next sequence starts from
                    // zero.
                    activity.settingTapCount = 0;
                    activity.startActivity(new Intent(activity, SettingActivity.class));
                }
                break;
            }

            case 1: {
                MainActivity activity = this.activity;
                File oldUiStyleFile = activity.getUiStyleFile();
                // If a file exists at getUiStyleFile(), the helper gets setUiStyle2.json;
                // otherwise it gets setUiStyle.json.
                String uiStyleFile = oldUiStyleFile.exists() ? "setUiStyle2.json" : "setUiStyle.json";

                // Every click builds a new toolkit, helper and encoder and stores them on the
                // activity, replacing those from earlier clicks.
                EFormToolkit toolkit = new EFormToolkit(activity);
                activity.eformToolkit = toolkit;

                EFormHelper helper = new EFormHelper(toolkit, activity, uiStyleFile);
                activity.formHelper = helper;
                activity.reportEncoder = new ReportEncoder(activity);
                activity.eformToolkit.setMilisecondToPreventDuplicateCalls(2000L);

                Data data = null;

                // The shared static form map is emptied before any branch, so every path starts
                // without values from an earlier form.
                MainActivity.formData = new HashMap<String, String>();

                // Users whose cst is in directWriteCsts skip patient selection when on the
                // outpatient, inpatient or surgery tab. The form opens as "new" with the
                // doctorPicker's current selection.
                if (MainActivity.directWriteCsts.contains(MainActivity.loginUser.getcst())) {
                    TabType lastTab = activity.currentTab;
                    if (lastTab == TabType.OUTPATIENT || lastTab == TabType.INPATIENT || lastTab == TabType.SURGERY) {
                        MainActivity.formData = new HashMap<String, String>();
                        MainActivity.formData.put("serverInfo", activity.serverInfo);
                        MainActivity.formData.put("formVersion", activity.formVersion);
                        // The tab key is the outpatient key even when the current tab is inpatient
                        // or surgery.
                        MainActivity.formData.put("tab", TabType.OUTPATIENT.getKey());

                        MainActivity.formData.put("ptno", "1");
                        // Each of the first 24 FORM_KEYS not already set above gets "1", so
                        // FORM_KEYS must hold at least 24 entries.
                        for (int i = 0; i < 24; i++) {
                            MainActivity.formData.putIfAbsent(TabFragment.FORM_KEYS[i], "1");
                        }
                        activity.openForm("new", MainActivity.formData,
                                new String[]{activity.doctorPicker.selected.getCode()},
                                new String[]{activity.doctorPicker.selected.getName()}, null, true, true);
                        // Returning here skips the fragment lookup below.
                        return;
                    }
                }

                Iterator<Fragment> iterator = activity.getSupportFragmentManager().getFragments().iterator();

                String message;
                // The loop advances through fragments only by continue. Once the first TabFragment
                // at the current tab's position is found, or the fragments run out, the body below
                // runs once and each of its paths leaves with break or return.
                while(true) {
                    if (iterator.hasNext()) {
                        Fragment fragment = iterator.next();
                        if (!(fragment instanceof TabFragment))
                            continue;
                        TabFragment tabFragment = (TabFragment)fragment;
                        if (tabFragment.position != activity.currentTab.getPosition())
                            continue;
                        // A matching fragment with no selected row leaves data null, which ends in
                        // the patient-selection message, the same as finding no fragment.
                        Data tmp = tabFragment.getSelectedData();
                        if( tmp != null )
                            data = tmp.DeepCopy();
                    }

                    if (data == null) {
                        AppUtils.showMessage(activity,"환자를 선택하세요. ");
                        break;
                    }

                    String[] code_arr = null;
                    String[] name_arr = null;

                    try {

                        // A selected sub-doctor takes priority over the main doctor. With neither
                        // selected, both arrays stay null and the log lines below print "null".
                        if(activity.subDoctorPicker != null && activity.subDoctorPicker.selected != null){
                            CodeName subDoctor =  activity.subDoctorPicker.selected;
                            if(subDoctor != null) {
                                code_arr = new String[] {subDoctor.getCode()};
                                name_arr = new String[] {subDoctor.getName()};
                            }
                        }
                        else if(activity.doctorPicker != null && activity.doctorPicker.selected != null){
                            CodeName doctor =  activity.doctorPicker.selected;
                            if(doctor != null) {
                                code_arr = new String[] {doctor.getCode()};
                                name_arr = new String[] {doctor.getName()};
                            }
                        }

                    } catch(Exception e) {
                        // A failure while reading the pickers is only logged, and the flow
                        // continues with whatever arrays were already set.
                        AppLogger.getInstance().logException("writeEformDebugLog() - get selected code/name error", e);
                    }

                    String code_str = code_arr == null ? "null" : TextUtils.join(",", code_arr);
                    String name_str = name_arr == null ? "null" : TextUtils.join(",", name_arr);
                    // A null map is logged as "<null>" rather than stringified.
                    String data_str = data.getMap() == null ? "<null>" : FormDataUtil.stringify(data.getMap(), FormDataUtil.DEFAULT);
                    AppLogger.getInstance().log(1, "writeEformDebugLog() - data: " + data_str);
                    AppLogger.getInstance().log(1, "writeEformDebugLog() - tap: " + activity.currentTab.getLabel());
                    AppLogger.getInstance().log(1, "writeEformDebugLog() - code_arr: " + code_str);
                    AppLogger.getInstance().log(1, "writeEformDebugLog() - name_arr: " + name_str);
                    if (activity.currentTab == TabType.TEMP_SAVE) {
                        // The checks below read MainActivity.formData, which was emptied above, so
                        // they see only entries added after that reset, such as by loadTempSave.
                        activity.loadTempSave(data);
                        if (!MainActivity.formData.containsKey("저장여부")) {
                            message = "해당 임시저장 데이터는 처리가 불가능합니다.";
                        } else {
                            // Any status other than "완료" or "데모완료" reopens the temp form, passing
                            // the stored sign_code, 서식명 and 임시파일위치 as one-element arrays. Finished
                            // entries fall through to the error alert.
                            if (!MainActivity.formData.get("저장여부").equals("완료") && !MainActivity.formData.get("저장여부").equals("데모완료")) {
                                activity.openTempForm("temp", MainActivity.formData, new String[]{MainActivity.formData.get("sign_code")}, new String[]{MainActivity.formData.get("서식명")}, new String[]{MainActivity.formData.get("임시파일위치")}, false);
                                break;
                            }

                            message = "이미 완료된 임시저장데이터 입니다.";
                        }
                    } else if (activity.currentTab == TabType.RECORD) {

                        activity.prepareWrite();
                        // nurseOK stays true only when the labeled block is left through break
                        // nurseCheck. Reaching the end of the block sets it false, including when
                        // user, initSet or its data is null.
                        boolean nurseOK = true;
                        InitSet initSet = activity.initSet;
                        LoginUser user = MainActivity.loginUser;
                        // users registered with a "HOS_ADMIN_" code may edit records regardless of the author
                        nurseCheck: {
                            if (user != null && initSet != null && initSet.getinitdata() != null) {
                                for (CodeName entry : initSet.getinitdata()) {
                                    String code = entry.getCode();
                                    if (code != null && code.contains("HOS_ADMIN_")) {
                                        String name = entry.getName();
                                        if (name != null && (name.equals(user.getName()) || name.equals(user.getIdnumber()))) {
                                            break nurseCheck;
                                        }
                                    }
                                }
                            }
                            nurseOK = false;
                        }

                        // Editing needs either the HOS_ADMIN_ match or an admin cst. Users with
                        // neither get endProcessing and the error alert.
                        boolean admin = AccessRules.ADMIN_CSTS.contains(MainActivity.loginUser.getcst());
                        String wrote;
                        if (nurseOK || admin) {
                            // An admin cst without the HOS_ADMIN_ match may edit only records
                            // whose "작성자" equals the user's id number. For example, an admin with
                            // id A editing a record by B gets the no-permission dialog, while A's
                            // own record goes on to the warning.
                            if (!nurseOK) {
                                wrote = data.get("작성자");
                                if (!MainActivity.loginUser.getIdnumber().equals(wrote)) {
                                AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                                bld.setCancelable(false);
                                bld.setTitle("기록수정");
                                bld.setMessage("기록수정 권한이 없습니다.\r\n" +
                                        "\r\n" +
                                        "작성자 아이디로만 기록수정할 수 있습니다.");
                                bld.setPositiveButton("확인", null);
                                AlertDialog dialog = bld.create();
                                dialog.show();
                                // Processing is ended before returning because no later step will
                                // end it.
                                activity.endProcessing();
                                return;
                                }
                            }

                            // The dialog cannot be cancelled by tapping outside, so one of its
                            // buttons must be chosen. Confirm continues through
                            // DocCompleteClickListener, and cancel goes through
                            // DialogClickListener (action 0).
                            AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                            bld.setCancelable(false);
                            bld.setTitle("- 경고 -");
                            bld.setMessage("동의자(환자) 승인없이 수정된 동의서는\r\n수정자 본인에게 책임이 있습니다\r\n\r\n(기록변경은 임시저장 불가)");
                            bld.setPositiveButton("확인", new DocCompleteClickListener(activity, data));
                            bld.setNegativeButton("취소", new DialogClickListener(activity, 0));
                            AlertDialog dialog = bld.create();
                            dialog.show();
                            // Processing stays open at this break; action 0 of DialogClickListener
                            // is what calls endProcessing when the user cancels.
                            break;
                        }

                        activity.endProcessing();
                        message = "기록탭에서는 동의서작성이 불가능합니다.";
                    } else {
                        if (activity.currentTab == TabType.TEMPSHARE) {
                            activity.prepareWrite();
                            // serializeNulls keeps the null fields of data in the JSON instead of
                            // dropping them.
                            GsonBuilder serializer = new GsonBuilder();
                            serializer.serializeNulls();

                            JsonObject formInfo = new JsonObject();
                            JsonObject contents = new JsonObject();

                            // The payload is encoded twice: data becomes a JSON string under
                            // "formInfo", and that whole object is stringified again under
                            // "contents", e.g. {"contents":"{\"formInfo\":\"{...}\"}"}.
                            formInfo.addProperty("formInfo", serializer.create().toJson(data));

                            contents.addProperty("contents", String.valueOf(formInfo));

                            // The update runs asynchronously, and TempShareUpdateCallback receives
                            // the result along with data.
                            MainActivity.apiService.Doctemshare_Update(contents).enqueue(new TempShareUpdateCallback(activity, data));
                            break;
                        } else {
                            // For csts in JUMIN_DECRYPT_CSTS, the full ID number in "JUMIN_NO_ALL"
                            // is first sent for decryption and JuminDecryptCallback carries on
                            // from there. Other users write the form directly.
                            if (AccessRules.JUMIN_DECRYPT_CSTS.contains(MainActivity.loginUser.getcst())) {
                                MainActivity.apiService.DecryptJuminAll(data.get("JUMIN_NO_ALL")).enqueue(
                                        new JuminDecryptCallback(activity,data ));
                                return;

                            }else{
                                activity.writeForm( data );
                                break;
                            }
                        }
                    }

                    // Reached only on paths that set a message.
                    AppUtils.showAlert(activity, "오류발생", message);
                    break;

                }

                break;
            }

            default:
                // Any action other than 0 or 1 is handled by the activity's shared button handler.
                MainActivity.handleButtonClick(this.activity);
                break;
        }
    }
}

/*
 * Handles the server reply to a form upload. A reply counts as success only when it is HTTP 200
 * with a body whose "result" contains "성공". Success either completes a shared cst96 temp save by
 * renaming its file, or saves the record or temp-save state for the current tab; it then refreshes
 * the tabs and ends processing. Any other reply, and any transport failure, ends in the listener's
 * onFail with a message chosen from the save type and tab.
 */
package app.action;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.data.initSet.TabType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tab.TabFragment;
import util.AppUtils;
import util.ResultCallback;
import logging.AppLogger;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class UploadCallback implements Callback<Object> {
	public final MainActivity activity;
	public final ResultCallback listener;
	public UploadCallback(MainActivity activity, MainActivity.UploadListener listener) {
		this.activity = activity;
		this.listener = listener;
	}
	@Override
	public void onResponse(Call<Object> call, Response<Object> response) {
		String code = "fail";
		String msg = "서버연결이 안되거나 결과를 못받았습니다. - response";
		if (response.code() == 200 && response.body() != null) {
			// The body is cast to a string map. A missing "result" key leaves the default "fail"
			// code and the connection message.
			Map<String,String> result = (Map<String,String>)response.body();
			if (result.containsKey("result")) {
				code = result.get("result");
				msg = code;
				if(code.contains("성공"))
					msg = "작성완료";
			}
		}
		AppLogger.getInstance().log(1, "createUploadCallback() - onResponse result: "+code);
		if(code.contains("성공")) {
			// From here on the local activity is the UploadListener's, shadowing the field. The
			// constructor only accepts an UploadListener, so this cast holds.
			MainActivity.UploadListener uploadListener = (MainActivity.UploadListener) this.listener;
			String formVer = uploadListener.formVer;
			String docVer = uploadListener.docVer;
			String docId = uploadListener.docId;
			MainActivity activity = uploadListener.activity;
			AppUtils.showResultDialog(activity, "  ", msg, MainActivity.alertTag, MainActivity.alertDialog);
			if( MainActivity.formData.containsKey("저장형태") &&
					MainActivity.formData.get("저장형태").equals("임시공유") ){
				// cst96: a temp-save file that was shared is marked as completed
				if (MainActivity.isCst96() && activity.currentTab == TabType.TEMP_SAVE) {
					HashMap<String, String> formData = MainActivity.formData;
					if (formData != null) {
						String path = formData.get("파일위치");
						if (!TextUtils.isEmpty(path)) {
							File file = new File(path);
							if (file.exists() && !file.getName().endsWith("_완료")) {
								File tempSaveDir = new File(activity.tempSaveDir);
								boolean underTempSaveDir;
								try {
									// The separator is appended so that only files inside
									// tempSaveDir pass: with dir /data/temp, /data/temp/a passes
									// but /data/temp2/a does not. Any path error counts as
									// outside.
									underTempSaveDir = file.getCanonicalPath()
											.startsWith(tempSaveDir.getCanonicalPath() + File.separator);
								} catch (IOException e) {
									AppLogger.getInstance().logException("isFileUnderDirectory() - failed", e);
									underTempSaveDir = false;
								}
								if (!underTempSaveDir) {
									AppLogger.getInstance().log(3,
											"completeCst96TempSaveAfterTempShareSuccess() - skip non temp-save file: " + path);
								} else {
									File parent = file.getParentFile();
									String name = file.getName();
									// The 4-character "_미완료" suffix is stripped first, so
									// "doc_미완료" becomes "doc_완료".
									if (name.endsWith("_미완료")) {
										name = name.substring(0, name.length() - 4);
									}
									File target = new File(parent, name + "_완료");
									if (target.exists()) {
										// avoid overwriting an existing completed file
										String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.KOREA)
												.format(new Date());
										// On a collision the loop tries name_stamp_완료, then
										// name_stamp_1_완료, name_stamp_2_완료 and so on until it
										// finds a free name.
										int count = 0;
										while (target.exists()) {
											String suffix = count == 0 ? "" : "_" + count;
											target = new File(parent, name + "_" + stamp + suffix + "_완료");
											count++;
										}
									}
									try {
										// formData is updated and the list reloaded only after the
										// move succeeds. A failed move is logged and the file
										// keeps its name.
										Files.move(file.toPath(), target.toPath());
										MainActivity.formData.put("파일위치", target.getPath());
										MainActivity.formData.put("저장여부", "완료");
										AppLogger.getInstance().log(1,
												"completeCst96TempSaveAfterTempShareSuccess() - " + file.getPath()
												+ " -> " + target.getPath());
										activity.reloadTempSaves();
									} catch (Exception e) {
										AppLogger.getInstance().logException("completeCst96TempSaveAfterTempShareSuccess() - failed", e);
									}
								}
							}
						}
					}
				}
			} else {
				TabType tab = activity.currentTab;
				String recordPath = activity.recordPath;
				if (tab == TabType.RECORD) {
					activity.saveRecord("작성저장", recordPath, docId, docVer, formVer, null);
				} else {
					// The document number is the result with "성공 " removed, e.g. "성공 123" gives
					// "123". The record tab saves with a null number instead.
					String docNo = code.replace("성공 ", "");
					if (tab == TabType.TEMP_SAVE) {
						activity.completeTempSave(docNo);
					} else {
						activity.saveRecord("작성저장", recordPath, docId, docVer, formVer, docNo);
					}
				}
			}
			activity.onUploadSuccess();
			// Only a TabFragment showing the current tab, and only on the temp-share tab, has its
			// refresh button clicked.
			for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
				if (fragment instanceof TabFragment) {
					TabFragment tabFragment = (TabFragment) fragment;
					if (tabFragment.position == activity.currentTab.getPosition() && activity.currentTab == TabType.TEMPSHARE) {
						tabFragment.binding.refreshButton.performClick();
						break;
					}
				}
			}
			activity.formHelper.mode = 1;
			activity.endProcessing();
			activity.tabRefresher.refresh();
		}else{
			// The failure message is wrapped in parentheses, e.g. a result "X" is passed as "(X)".
			this.listener.onFail("("+msg+")","");
		}
	}

	@Override
	public void onFailure(Call<Object> call, Throwable t) {
		AppLogger.getInstance().log(1, "createUploadCallback() - request fail: " +t.getMessage());
		String msg = (t.getMessage() != null) ? t.getMessage() : "(서버연결 실패)";
		String msgEx="서버연결이 안되거나 결과를 못받았습니다. - onFailure";
		// Shared saves and record edits get a longer notice appended, and any other case replaces
		// the notice with "(onFail)". The throwable's message, or a default, goes as the second
		// argument.
		if( MainActivity.formData.containsKey("저장형태") &&
				MainActivity.formData.get("저장형태").equals("임시공유") ){
			msgEx += "\r\n공유탭에서 확인바랍니다.";
		}else if(activity.currentTab==TabType.RECORD){
			msgEx += "\r\n최종기록수정이 취소되었습니다";
		}else
			msgEx = "(onFail)";
		listener.onFail(msgEx, msg);
	}
}

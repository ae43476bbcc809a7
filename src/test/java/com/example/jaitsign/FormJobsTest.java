package com.example.jaitsign;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import stubserver.StubServer;

// The form jobs from the main screen, the viewer's part played by its result.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h2048dp")
public class FormJobsTest {
    static final String J = "/storage/emulated/0/jaitsign/", DOCS = J + "doc_save";
    static final String REOPEN = "임시저장된 동의서를 이어서 작성하시겠습니까?";
    static final String WARN = "동의자(환자) 승인없이";
    StubServer server;
    MainActivity a;
    Intent viewer;

    @Before
    public void setUp() throws Exception {
        clean();
        MainActivity.formData = new HashMap<>();
        MainActivity.chartInfo = new HashMap<>();
        MainActivity.favoriteCodes = new HashSet<>();
        Device.grant();
        server = Device.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        clean();
    }

    // Job 1: patient and form chosen, the write button opens the viewer with the patient's report.
    @Test
    public void writeForm() throws Exception {
        has(start("user1", "pw1", 0), "ptname'><![CDATA[홍길동]", "deptname'><![CDATA[내과]", "'dept'><![CDATA[IM]",
                "ward'><![CDATA[외래]", "writer'><![CDATA[박사용]", "name= '수술 동의서'", "path='" + a.serverInfo + "'",
                "{'formId':'F001', 'formVersion':'3'}");
        assertFalse(viewer.getBooleanExtra("encrypt", true));
        assertTrue(new File(info("원본경로")).isFile() && new File(J + "eform/수술 동의서_0.png").isFile());
    }

    // Job 1 branches: no patient / no form; a JUMIN cst decrypts first (and names the dept), a
    // failed decrypt opens nothing; a direct-write cst opens the chosen doctor's form, no patient.
    @Test
    public void writeBranches() throws Exception {
        Path p = new File(server.dataDir(), "patients.json").toPath();
        Files.writeString(p, Files.readString(p).replace("ENC-19F4B8A2C6D0", ""));
        a = Device.startMain(server, "user1", "pw1");
        pressWrite();
        assertEquals("환자를 선택하세요. ", ShadowToast.getTextOfLatestToast());
        row(0);
        pressWrite();
        assertEquals("서식을 선택하세요.", ShadowToast.getTextOfLatestToast());

        has(start("doctor106", "pw106", 0), "jumin_no_all'><![CDATA[790315-1000001]", "'dept'><![CDATA[내과]");
        assertTrue(viewer.getBooleanExtra("encrypt", false));
        row(1);
        pressWrite();
        Device.await(() -> "주민번호 복호화에 실패했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).peekNextStartedActivityForResult());

        a = Device.startMain(server, "nurse96", "pw96");
        a.binding.tabs.getTabAt(1).select();
        tap(a.binding.doctorList, 0);
        pressWrite();
        has(report(), "name= '김철수'", "{'formId':'D001', 'formVersion':'5'}", "ptname'><![CDATA[1]");
    }

    // Job 6 then job 2: "temp" keeps the form on the device and the server, the temp-save tab
    // lists it, it reopens from the viewer's file, and its upload marks it completed.
    @Test
    public void tempSaveListedReopenedCompleted() throws Exception {
        start("user1", "pw1", 0);
        String saved = info("원본경로");
        answer("temp", saved);
        awaitMsg("임시저장되었습니다.");
        assertTrue(last("tempsaves.json").toString().contains(saved));
        a.binding.tabs.getTabAt(3).select();
        row(0);
        assertEquals("10001 홍길동", ((TextView) a.tabRefresher.binding.list.getChildAt(0)).getText().toString());
        pressWrite();
        String r = confirm(REOPEN);
        assertTrue(r.contains("<form name='수술 동의서' open-sequence='0' path='" + saved + "'") && !r.contains("ptname"));
        assertEquals(2, a.formHelper.mode);
        answer("save", info("경로"));
        awaitMsg("작성완료");
        String json = Files.readString(new File(DOCS).listFiles()[0].toPath());
        assertTrue(json, json.contains("\"저장여부\":\"완료\"") && json.contains("\"docNo\":\"3\""));
        row(0);
        pressWrite();
        awaitMsg("이미 완료된 임시저장데이터 입니다.");
    }

    // Job 2: a temp save without "저장여부", or a demo-completed one, is not reopened.
    @Test
    public void tempSaveNotReopened() throws Exception {
        a = Device.startMain(server, "user1", "pw1");
        new File(DOCS).mkdirs();
        Files.writeString(Path.of(DOCS, "a"), "{\"서식명\":\"a\"}");
        Files.writeString(Path.of(DOCS, "b"), "{\"저장여부\":\"데모완료\"}");
        a.binding.tabs.getTabAt(3).select();
        row(0);
        pressWrite();
        awaitMsg("해당 임시저장 데이터는 처리가 불가능합니다.");
        row(1);
        pressWrite();
        awaitMsg("이미 완료된 임시저장데이터 입니다.");
    }

    // Job 3: a HOS_ADMIN_ user edits another's record; the upload replaces it and is recorded.
    @Test
    public void editRecord() throws Exception {
        a = Device.startMain(server, "head1", "pw1h");
        a.binding.tabs.getTabAt(4).select();
        row(0);
        pressWrite();
        awaitMsg(WARN);
        press(BUTTON_POSITIVE);
        has(confirm("개인정보 수집 동의서 기록을 수정하시겠습니까?"), "filename'><![CDATA[2_F004.xml]",
                "path='http://" + server.address() + "/docs/2_F004.xml'");
        answer("save", info("경로"));
        awaitMsg("작성완료");
        Device.await(() -> new File(server.dataDir(), "saverecords.json").isFile());
        JsonObject c = last("saverecords.json").getAsJsonObject("contents");
        assertEquals(J + "record/2_F004.xml", c.get("recordPath").getAsString());
        assertTrue(c.get("docNo") == null || c.get("docNo").isJsonNull());
        assertEquals("3", table("documents.json").get(1).getAsJsonObject().get("replacedBy").getAsString());
    }

    // Job 3 rights: an ADMIN cst user edits only their own records (취소 sends nothing); others none.
    @Test
    public void editRecordRights() throws Exception {
        a = Device.startMain(server, "nurse96", "pw96");
        a.binding.tabs.getTabAt(4).select();
        row(0);
        pressWrite();
        awaitMsg("기록수정 권한이 없습니다.\r\n\r\n작성자 아이디로만 기록수정할 수 있습니다.");
        row(1);
        pressWrite();
        awaitMsg(WARN);
        press(BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(server.dataDir(), "updates.json").exists());

        a = Device.startMain(server, "user1", "pw1");
        a.binding.tabs.getTabAt(4).select();
        row(0);
        pressWrite();
        awaitMsg("기록탭에서는 동의서작성이 불가능합니다.");
    }

    // Job 4 with its save: a shared temp save reopens from the server's file; its upload is not
    // recorded and the refreshed list no longer holds it.
    @Test
    public void tempShare() throws Exception {
        a = Device.startMain(server, "user1", "pw1");
        a.binding.tabs.getTabAt(5).select();
        row(0);
        pressWrite();
        assertTrue(confirm(REOPEN).contains("path='" + new File(server.dataDir(), "docs/share_S1.xml").getAbsolutePath() + "'"));
        answer("save", info("경로"));
        awaitMsg("작성완료");
        Device.await(() -> a.tabRefresher.binding.list.getAdapter().getItemCount() == 1);
        assertFalse(new File(server.dataDir(), "saverecords.json").exists());
    }

    // Job 5: the viewer's "save" uploads the form and its image; the document number is recorded.
    @Test
    public void saveUploads() throws Exception {
        start("user1", "pw1", 0);
        answer("save", info("원본경로"), J + "eform/수술 동의서_0.png");
        awaitMsg("작성완료");
        JsonObject d = last("documents.json");
        assertEquals("10001", d.getAsJsonObject("map").get("ptno").getAsString());
        assertEquals("[\"uploads/3/image_1_수술 동의서_0.png\"]", d.get("uploads").toString());
        Device.await(() -> new File(server.dataDir(), "saverecords.json").isFile());
        assertEquals("3", last("saverecords.json").getAsJsonObject("contents").get("docNo").getAsString());
        assertTrue(MainActivity.formData.isEmpty());
        assertEquals(1, a.formHelper.mode);
        assertEquals(View.GONE, a.binding.loading.getVisibility());
    }

    // Job 5, cst96: a shared temp save kept on the device is renamed "_완료" after its upload, to a
    // free name when that is taken, never twice, never when it lies outside tempSaveDir.
    @Test
    public void cst96SharedTempSaveRenamed() throws Exception {
        a = Device.startMain(server, "nurse96", "pw96");
        a.binding.tabs.getTabAt(5).select();
        row(1);
        pressWrite();
        confirm(REOPEN);
        answer("temp", info("경로"));
        awaitMsg("임시저장되었습니다.");
        String base = new File(DOCS).list()[0].replace("_미완료", "");
        new File(DOCS, base + "_완료").createNewFile();
        Path out = Path.of(J, "eform/out_미완료");
        new File(J + "eform").mkdirs();
        Files.copy(Path.of(DOCS, base + "_미완료"), out);
        Files.createSymbolicLink(Path.of(DOCS, "z_미완료"), out);
        a.binding.tabs.getTabAt(3).select();
        for (int i : new int[]{0, 0, 1}) {
            row(i);
            pressWrite();
            confirm(REOPEN);
            answer("save", info("경로"));
            awaitMsg("작성완료");
        }
        String[] names = new File(DOCS).list();
        Arrays.sort(names);
        assertEquals(3, names.length);
        assertTrue(names[0], names[0].matches(base + "_\\d{17}_완료"));
        assertEquals(base + "_완료", names[1]);
        assertEquals("z_미완료", names[2]);
        assertTrue(Files.isRegularFile(out));
    }

    // Job 5 failures: a missing image file (refused before sending, so the next save still
    // works), an answer without "성공", a transport failure (its message per tab and save type).
    @Test
    public void saveFailures() throws Exception {
        start("user1", "pw1", 0);
        String d = info("원본경로");
        answer("save", d, "/x.png");
        awaitMsg("서식 저장에 실패했습니다.\r\n이미지 파일이 없습니다: /x.png");
        assertEquals(View.GONE, a.binding.loading.getVisibility());
        answer("save", d);
        awaitMsg("작성완료");
        File docs = new File(server.dataDir(), "docs");
        delete(docs);
        docs.createNewFile();
        answer("save", d);
        awaitMsg("(서버연결이 안되거나 결과를 못받았습니다. - response)");
        server.stop();
        answer("save", d);
        awaitMsg("(onFail)\r\n");
        a.binding.tabs.getTabAt(4).select();
        answer("save", d);
        awaitMsg("서버연결이 안되거나 결과를 못받았습니다. - onFailure\r\n최종기록수정이 취소되었습니다\r\n");
        MainActivity.formData.put("저장형태", "임시공유");
        answer("save", d);
        awaitMsg("서버연결이 안되거나 결과를 못받았습니다. - onFailure\r\n공유탭에서 확인바랍니다.\r\n");
    }

    // logs in, taps the patient row and the first form, presses write: the viewer's report
    private String start(String id, String pw, int row) throws Exception {
        a = Device.startMain(server, id, pw);
        row(row);
        tap(a.binding.formList, 0);
        pressWrite();
        return report();
    }

    private String report() {
        Device.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        viewer = shadowOf(a).getNextStartedActivityForResult().intent;
        return viewer.getStringExtra("report");
    }

    private String confirm(String message) {
        awaitMsg(message);
        press(BUTTON_POSITIVE);
        return report();
    }

    // the viewer's answer, after it saved into dataPath
    private void answer(String action, String dataPath, String... images) throws Exception {
        new File(dataPath).getParentFile().mkdirs();
        new File(dataPath).createNewFile();
        shadowOf(a).receiveResult(viewer, Activity.RESULT_OK, new Intent().putExtra("action", action).putExtra("formName", "f")
                .putExtra("dataPath", dataPath).putStringArrayListExtra("images", new ArrayList<>(List.of(images))));
    }

    private static void has(String report, String... parts) {
        for (String s : parts) assertTrue(s, report.contains(s));
    }

    private static String info(String key) {
        return (String) MainActivity.chartInfo.get(key);
    }

    private JsonArray table(String name) throws Exception {
        return JsonParser.parseString(Files.readString(new File(server.dataDir(), name).toPath())).getAsJsonArray();
    }

    private JsonObject last(String name) throws Exception {
        JsonArray t = table(name);
        return t.get(t.size() - 1).getAsJsonObject();
    }

    private static void awaitMsg(String prefix) {
        Device.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return t != null && t.getText().toString().startsWith(prefix);
        });
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressWrite() {
        a.binding.btnWrite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void row(int i) {
        Device.await(() -> a.tabRefresher.binding.list.getAdapter().getItemCount() > i);
        tap(a.tabRefresher.binding.list, i);
    }

    private static void tap(RecyclerView r, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        r.findViewHolderForAdapterPosition(i).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clean() {
        for (String d : new String[]{"doc_save", "eform", "record"}) delete(new File(J + d));
    }

    private static void delete(File f) {
        File[] fs = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
        if (fs != null) for (File c : fs) delete(c);
        f.delete();
    }
}

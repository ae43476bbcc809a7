/*
 * Robolectric tests of the main patient screen, each resetting the document folder and favorites
 * file, granting device permissions and starting a stub server through Device before it runs.
 * MainActivity's static favoriteCodes and formData are cleared in setUp because static fields
 * outlive any one activity instance. A test reaches the screen through Device.startMain or through
 * the real login screen, waits until the current tab's adapter holds rows, then taps rows and
 * buttons and checks adapter items, selections, backgrounds, toasts and started activities. The
 * row and tap helpers idle the main looper so that clicks and rebinds take effect before anything
 * is read.
 */
package com.example.jaitsign;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.jaitsign.api.RetrofitService;
import com.example.jaitsign.data.initSet.CodeName;
import com.example.jaitsign.data.initSet.TabType;
import com.example.jaitsign.ui.activity.LoginActivity;
import com.example.jaitsign.ui.activity.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

import adapter.*;
import stubserver.StubServer;

/**
 * The tall screen lets the lists lay out every row the tests reach, so
 * findViewHolderForAdapterPosition in row returns a holder to click or read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h2048dp")
public class MainScreenTest {
    /**
     * Folder the saved-documents tab (tab 3) lists; each file in it becomes one row.
     */
    static final File DOCS = new File("/storage/emulated/0/jaitsign/doc_save");
    /**
     * Favorites file, holding one form code per line as read back with readAllLines.
     */
    static final File FAVORITES = new File("/storage/emulated/0/jaitsign/favorite/favorites.txt");
    StubServer server;
    /**
     * Replaced both by start and by login, so it always refers to the latest main screen.
     */
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Cleaning first as well as in tearDown keeps files from a test that failed midway out of
        // the next one.
        clean();
        Device.grant();
        server = Device.startServer();
        MainActivity.favoriteCodes.clear();
        MainActivity.formData = new HashMap<>();
    }

    @After
    public void tearDown() {
        server.stop();
        clean();
    }

    /**
     * File.delete only removes empty folders, so the files go first; listFiles returns null when
     * the folder is missing, which the guard skips.
     */
    static void clean() {
        File[] files = DOCS.listFiles();
        if (files != null) for (File f : files) f.delete();
        DOCS.delete();
        FAVORITES.delete();
    }

    void start(String id, String pw) throws Exception {
        a = Device.startMain(server, id, pw);
        // Waiting for at least one row keeps tests from reading an adapter whose first load has
        // not yet arrived.
        Device.await(() -> rows().items.size() > 0);
    }

    DataSelectHolder rows() {
        // The adapter of whichever tab is showing, so after showTab it reads the new tab's rows.
        return (DataSelectHolder) a.tabRefresher.binding.list.getAdapter();
    }

    List<String> col(String key) {
        // One value per row in adapter order; a row without the key gives null, as for the form
        // file "b" in the saved tab.
        return rows().items.stream().map(d -> d.get(key)).collect(Collectors.toList());
    }

    void showTab(int i) {
        a.binding.tabs.getTabAt(i).select();
        // This wait never ends on an empty tab, which is why refreshRules selects the empty saved
        // tab directly.
        Device.await(() -> rows().items.size() > 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView row(RecyclerView list, int i) {
        // Idling first runs pending layout so the holder exists; the cast assumes each row view is
        // a TextView.
        idle();
        return (TextView) list.findViewHolderForAdapterPosition(i).itemView;
    }

    static void tap(RecyclerView list, int i) {
        row(list, i).performClick();
        idle();
    }

    static void write(String name, String json) throws Exception {
        DOCS.mkdirs();
        // The name has no extension, and the content is written exactly as given, even when it is
        // not JSON.
        Files.write(new File(DOCS, name).toPath(), json.getBytes(UTF_8));
    }

    @Test
    public void tabsShowTheirLists() throws Exception {
        start("user1", "pw1");
        assertEquals(View.GONE, a.binding.saveDateCheck.getVisibility()); // the box is for cst96 only
        assertEquals(Arrays.asList("10001", "10002", "10003"), col("ptno"));
        showTab(1);
        assertEquals(TabType.INPATIENT, a.currentTab);
        assertEquals(Arrays.asList("20001", "20002", "20003"), col("ptno"));
        // File "b" carries its own 파일위치 of "x", yet the row reports DOCS/b, so the screen sets
        // that key from where the file lies.
        write("b", "{\"서식명\":\"수혈 동의서\",\"파일위치\":\"x\"}");
        write("a", "{\"ptno\":\"10002\",\"ptname\":\"김영희\"}");
        // A file that is not JSON produces no row: three files give two rows, listed as a then b
        // although b was written first.
        write("c", "not json");
        showTab(3);
        assertEquals(Arrays.asList("10002", null), col("ptno"));
        assertEquals(Arrays.asList(DOCS + "/a", DOCS + "/b"), col("파일위치"));
        // A form file's row shows its 서식명 rather than a patient number.
        assertEquals("수혈 동의서", row(a.tabRefresher.binding.list, 1).getText().toString());
    }

    @Test
    public void refreshButtonAndPullReloadTheTab() throws Exception {
        start("user1", "pw1");
        File patients = new File(server.dataDir(), "patients.json");
        String json = new String(Files.readAllBytes(patients.toPath()), UTF_8);
        // Prepends one outpatient entry with ptno 9 to the server's data, so after refresh the tab
        // has 4 rows with "9" first.
        Files.write(patients.toPath(), json.replaceFirst("\\[", "[{\"tabs\":\"outpatient\",\"map\":{\"ptno\":\"9\"}},").getBytes(UTF_8));
        a.binding.btnRefresh.performClick();
        Device.await(() -> rows().items.size() == 4);
        assertEquals("9", col("ptno").get(0));

        // Restoring the file lets the pull-to-refresh below show the count drop back to 3.
        Files.write(patients.toPath(), json.getBytes(UTF_8));
        // the pull itself is the library's: Robolectric does not end its spinner animation
        SwipeRefreshLayout swipe = a.tabRefresher.binding.swipe;
        // The private listener is read by reflection so onRefresh can be called directly, as a
        // finished pull would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Spinning first lets assertFalse below show that the screen stops the spinner after
        // reloading.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        Device.await(() -> rows().items.size() == 3);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void refreshRules() throws Exception {
        start("user1", "pw1");
        // Selected without showTab because the saved tab is empty here, and showTab would wait
        // forever.
        a.binding.tabs.getTabAt(3).select();
        assertEquals(0, rows().getItemCount());
        write("a", "{\"ptno\":\"1\"}");
        a.binding.btnRefresh.performClick();
        // Read at once with no wait: the saved tab reloads from the folder before the click
        // returns.
        assertEquals(Arrays.asList("1"), col("ptno"));
        showTab(0);
        // Nothing is expected to answer on port 1, so the list request fails.
        MainActivity.apiService = RetrofitService.create("127.0.0.1:1");
        a.binding.btnRefresh.performClick();
        Device.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("목록을 받지 못했습니다. - "));
        // A failed reload shows a toast and leaves the 3 rows from the last good load in place.
        assertEquals(3, rows().getItemCount());
    }

    @Test
    public void selectPatient() throws Exception {
        start("user1", "pw1");
        RecyclerView list = a.tabRefresher.binding.list;
        tap(list, 0);
        assertEquals("10001", a.tabRefresher.getSelectedData().get("ptno"));
        tap(list, 1);
        assertEquals("10002", a.tabRefresher.getSelectedData().get("ptno"));
        // The selected row gets a non-zero background color while the others stay at 0; tapping
        // the selected row again clears the selection.
        assertNotEquals(0, color(row(list, 1)));
        assertEquals(0, color(row(list, 0)));
        tap(list, 1);
        assertNull(a.tabRefresher.getSelectedData());
    }

    @Test
    public void selectDoctorAndForm() throws Exception {
        start("user1", "pw1");
        tap(a.binding.doctorList, 1);
        // Picking a doctor leaves the sub-doctor picker empty, and a second tap on the same doctor
        // clears the pick.
        assertEquals("D002", a.doctorPicker.selected.getCode());
        assertNull(a.subDoctorPicker.selected);
        tap(a.binding.doctorList, 1);
        assertNull(a.doctorPicker.selected);

        CodeSelectionHolder forms = (CodeSelectionHolder) a.binding.formList.getAdapter();
        tap(a.binding.formList, 0);
        assertEquals("F001", a.selectedCode.getCode());
        assertNull(forms.userCodeHolder.selected);
        // In mode 1 a form tap also selects the same object in userCodeHolder and clears
        // selectedCodeHolder.pending; in mode 0 userCodeHolder stays empty.
        a.mode = 1;
        // Set only so the next tap can be seen clearing it.
        forms.selectedCodeHolder.pending = forms.codes.get(3);
        tap(a.binding.formList, 1);
        assertEquals("F002", a.selectedCode.getCode());
        assertSame(a.selectedCode, forms.userCodeHolder.selected);
        assertNull(forms.selectedCodeHolder.pending);
        tap(a.binding.formList, 1);
        assertNull(a.selectedCode);
        assertNull(forms.userCodeHolder.selected);
    }

    // Stars make favorites that last in the file the login screen names, until the settings
    // screen deletes them.
    @Test
    public void favoritesFollowStarsAndLast() throws Exception {
        // Logging in through the login screen makes the main screen use the favorites file that
        // login saves to preferences.
        login();
        UserCodeHolder favs = (UserCodeHolder) a.binding.favoriteList.getAdapter();
        tap(a.binding.favoriteEditList, 1);
        tap(a.binding.favoriteEditList, 3);
        assertEquals("[F002, F004]", codes(favs.items));
        // With two favorites the count reads "즐겨찾기 2개" and the starred form's row in the main list
        // gains the ★ prefix.
        assertEquals("즐겨찾기 2개|★ 마취 동의서", a.binding.favoriteCount.getText() + "|" + row(a.binding.mainFormList, 1).getText());
        // Compared as sets because the order of lines in the file is not checked.
        assertEquals(new HashSet<>(Arrays.asList("F002", "F004")), new HashSet<>(Files.readAllLines(FAVORITES.toPath())));
        // Tapping a row in the favorites list removes that favorite, here F002 at position 0.
        tap(a.binding.favoriteList, 0);
        assertEquals("[F004]", codes(favs.items));
        assertEquals(Collections.singleton("F004"), MainActivity.favoriteCodes);
        assertEquals("즐겨찾기 1개|마취 동의서", a.binding.favoriteCount.getText() + "|" + row(a.binding.mainFormList, 1).getText());
        assertEquals("☆ 마취 동의서", row(a.binding.favoriteEditList, 0).getText().toString());
        SelectedCodeHolder stars = (SelectedCodeHolder) a.binding.favoriteEditList.getAdapter();
        tap(a.binding.favoriteEditList, 0);
        // After this tap F004 and F002 lead and F001, F003 follow in code order; untapping F004
        // then moves it to the end after F003.
        assertEquals("[F004, F002, F001, F003]", codes(stars.visibleCodes));
        tap(a.binding.favoriteEditList, 0);
        assertEquals("[F002, F001, F003, F004]", codes(stars.visibleCodes));
        // A fresh login reads the file again, so finding only F002 shows that each star change was
        // written through.
        login();
        assertEquals("[F002]", codes(((UserCodeHolder) a.binding.favoriteList.getAdapter()).items));
        a.binding.btnLogout.performClick();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        s.findViewById(R.id.btnDeleteFavorites).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the file to disappear instead of assuming the confirm click deletes it at
        // once.
        Device.await(() -> !FAVORITES.exists());
        login();
        assertEquals("즐겨찾기 0개", a.binding.favoriteCount.getText().toString());
    }

    // logs user1 in on the login screen and opens the main screen that it starts
    void login() {
        // Robolectric only records the intent the login screen starts, so the main screen is built
        // from that recorded intent.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.binding.editTextID.setText("user1");
        l.binding.editTextPW.setText("pw1");
        l.binding.buttonLogin.performClick();
        Intent[] main = {null};
        // Each poll removes one recorded intent, so intents without a "user" extra are dropped
        // until the one for the main screen appears; the one-element array lets the lambda hand it
        // out.
        Device.await(() -> (main[0] = shadowOf(l).getNextStartedActivity()) != null && main[0].hasExtra("user"));
        a = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        // Waits until the form codes have loaded, then idles so the lists bind them before any
        // tap.
        Device.await(() -> !a.initSet.getFormcode().isEmpty());
        idle();
    }

    static int color(View v) {
        // Throws ClassCastException if a row's background is not a plain color; 0 means no color
        // was set.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static String codes(List<CodeName> list) {
        // Turns codes into a string like "[F002, F004]" so list order can be compared in one
        // assert.
        return list.stream().map(CodeName::getCode).collect(Collectors.toList()).toString();
    }

    @Test
    public void sevenTapsOpenSettings() throws Exception {
        start("user1", "pw1");
        List<String> toasts = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            a.binding.title.performClick();
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        // Taps 4 to 6 count down to the settings screen; the 7th opens it without a new toast, so
        // the latest toast still reads "1회".
        assertEquals(Arrays.asList(null, null, null, "설정창까지 3회", "설정창까지 2회", "설정창까지 1회", "설정창까지 1회"), toasts);
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Opening the settings screen resets the tap count to 0.
        assertEquals(0, a.settingTapCount);
        for (int i = 0; i < 6; i++) a.binding.title.performClick();
        // Pushing the last tap 1600 ms into the past makes the 7th tap too late, so the count
        // restarts at 1 and nothing opens.
        a.lastSettingTapTime -= 1600;
        a.binding.title.performClick();
        assertEquals(1, a.settingTapCount);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void cst96SaveDate() throws Exception {
        start("nurse96", "pw96");
        assertEquals(View.VISIBLE, a.binding.saveDateCheck.getVisibility());
        // Ticking shows the date and time fields filled with the current date as yyyy-MM-dd and
        // time as HH:mm.
        a.binding.saveDateCheck.performClick();
        assertEquals(View.VISIBLE, a.binding.saveTimeText.getVisibility());
        assertTrue(a.binding.saveDateText.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d"));
        assertTrue(a.binding.saveTimeText.getText().toString().matches("\\d\\d:\\d\\d"));
        a.binding.saveDateText.setText("2024-01-02");
        // Unticking hides the fields but keeps a typed date, and ticking again keeps it while
        // refilling a time left empty.
        a.binding.saveDateCheck.performClick();
        assertEquals(View.GONE, a.binding.saveDateText.getVisibility());
        assertEquals("2024-01-02", a.binding.saveDateText.getText().toString());
        a.binding.saveTimeText.setText("");
        a.binding.saveDateCheck.performClick();
        assertEquals("2024-01-02", a.binding.saveDateText.getText().toString());
        assertFalse(a.binding.saveTimeText.getText().toString().isEmpty());
    }

    @Test
    public void logOut() throws Exception {
        start("user1", "pw1");
        a.binding.btnLogout.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logging out both opens the login screen and finishes the main screen.
        assertTrue(a.isFinishing());
    }
}

/*
 * Updates SettingActivity's tempSaveInfo hint when the temp-save checkbox changes. When checked,
 * it says reopening a temp-saved consent form refreshes it to today's date while keeping manually
 * edited dates. When unchecked, it says temp-saved forms keep their existing date.
 */
package app.connection;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.example.jaitsign.ui.activity.SettingActivity;

public final class TempSaveCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingActivity activity;

    public TempSaveCheckListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TextView tempSaveInfo = activity.tempSaveInfo;
        // Nothing happens while tempSaveInfo is null.
        if (tempSaveInfo != null) {
            tempSaveInfo.setText(isChecked
                    ? "임시저장 동의서를 다시 열 때 오늘 날짜로 갱신(직접 수정한 날짜는 그대로 유지)"
                    : "임시저장 동의서도 기존 날짜 유지");
        }
    }
}

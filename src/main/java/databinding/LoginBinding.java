/*
 * Holds the login layout's views in final fields, set once by the constructor, so code can reach
 * each view through a field instead of a lookup. The constructor takes the views in field order,
 * alphabetical after root. Callers must put each view in its own slot, since several share a type:
 * five TextView, four AppCompatEditText and two ProgressBar. Two swapped views of one type would
 * still compile but bind the wrong view.
 */
package databinding;

import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The views of activity_login that LoginActivity uses.
 */
public final class LoginBinding {
    public final ConstraintLayout root;
    public final TextView btnLayoutSetting;
    public final TextView buttonLogin;
    public final CheckBox chkIdsave;
    public final ProgressBar downloadProgressBar;
    public final TextView downloadProgressText;
    public final AppCompatEditText editTextID;
    public final AppCompatEditText editTextIP;
    public final AppCompatEditText editTextPW;
    public final AppCompatEditText hospitalname;
    public final LinearLayout layoutSetting;
    public final ProgressBar loading;
    public final FrameLayout loadingLayout;
    public final TextView textMessage;
    public final TextView txtvVersion;

    /**
     * Each argument is stored as given, with no check, so a null view stays null in its field.
     */
    public LoginBinding(ConstraintLayout root, TextView btnLayoutSetting, TextView buttonLogin, CheckBox chkIdsave,
                        ProgressBar downloadProgressBar, TextView downloadProgressText, AppCompatEditText editTextID,
                        AppCompatEditText editTextIP, AppCompatEditText editTextPW, AppCompatEditText hospitalname,
                        LinearLayout layoutSetting, ProgressBar loading, FrameLayout loadingLayout,
                        TextView textMessage, TextView txtvVersion) {
        this.root = root;
        this.btnLayoutSetting = btnLayoutSetting;
        this.buttonLogin = buttonLogin;
        this.chkIdsave = chkIdsave;
        this.downloadProgressBar = downloadProgressBar;
        this.downloadProgressText = downloadProgressText;
        this.editTextID = editTextID;
        this.editTextIP = editTextIP;
        this.editTextPW = editTextPW;
        this.hospitalname = hospitalname;
        this.layoutSetting = layoutSetting;
        this.loading = loading;
        this.loadingLayout = loadingLayout;
        this.textMessage = textMessage;
        this.txtvVersion = txtvVersion;
    }
}

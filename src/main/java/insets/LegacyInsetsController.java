package insets;

import android.view.View;
import android.view.Window;

/**
 * Dark status bar icons through the decor view's system UI flags (before API 30).
 */
public class LegacyInsetsController {
    public final Window window;

    public LegacyInsetsController(Window window) {
        this.window = window;
    }

    public void applyLightStatusBar() {
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}

package insets;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Dark status bar icons through WindowInsetsController (API 30 and above).
 */
public class Api30InsetsController extends LegacyInsetsController {
    public Api30InsetsController(Window window) {
        super(window);
    }

    @Override
    public void applyLightStatusBar() {
        window.getInsetsController().setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}

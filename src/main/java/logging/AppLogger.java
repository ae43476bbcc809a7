package logging;

import android.util.Log;

/**
 * The app's log. Levels: 1 info, 2 debug, 3 warning, anything else error.
 */
public final class AppLogger {
    private static final String TAG = "jaitsign";
    private static final AppLogger INSTANCE = new AppLogger();

    public static AppLogger getInstance() {
        return INSTANCE;
    }

    public void log(int level, String message) {
        switch (level) {
            case 1:
                Log.i(TAG, message);
                break;
            case 2:
                Log.d(TAG, message);
                break;
            case 3:
                Log.w(TAG, message);
                break;
            default:
                Log.e(TAG, message);
                break;
        }
    }

    public void info(String message) {
        log(1, message);
    }

    public void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    public void logException(String message, Exception error) {
        error(message, error);
    }

    public void logError(String message) {
        log(4, message);
    }
}

package util;

import com.example.jaitsign.MainApplication;

import prefs.PrefsHelper;

/**
 * The saved settings the screens share.
 */
public final class AppPrefs {
    public static String getServerIp() {
        return PrefsHelper.getPrefs(MainApplication.getContext()).getString("shared_pref_ip", "");
    }

    public static void putString(String key, String value) {
        PrefsHelper.getPrefs(MainApplication.getContext()).edit().putString(key, value).apply();
    }

    public static void saveServerHost(String host) {
        putString("shared_pref_host", host);
    }
}

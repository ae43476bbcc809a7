package shortcut;

import android.content.pm.ShortcutInfo;

public final class ShortcutCompatHelper {
    public static void disableLongLived(ShortcutInfo.Builder builder) {
        builder.setLongLived(false);
    }
}

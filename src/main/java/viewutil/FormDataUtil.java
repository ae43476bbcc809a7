package viewutil;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public final class FormDataUtil {
    public static final int DEFAULT = 0;

    // Searches the root's children, depth first, for the view with the given id.
    public static View findChildViewById(View root, int id) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() == id) {
                return child;
            }
            View found = findChildViewById(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // One "key=value" line per entry.
    public static String stringify(Map<?, ?> map, int flags) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }
}

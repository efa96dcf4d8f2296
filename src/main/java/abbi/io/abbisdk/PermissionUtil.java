package abbi.io.abbisdk;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Small helpers: the resumed activity found through the framework when none was recorded, and the
 * text forms of goals and view names that the events carry.
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * The first activity the process's ActivityThread holds as not paused, or null when there is
     * none or the lookup is blocked.
     */
    public static Activity getTopActivity() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = threadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(thread);
            if (activities == null) {
                return null;
            }
            for (Object record : activities.values()) {
                Class<?> recordClass = record.getClass();
                Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Exception e) {
            Logger.error("getTopActivity failed: %s", e.toString());
        }
        return null;
    }

    /**
     * The first max items joined by separator, e.g. ([a, b, c], 2, "|") gives "a|b". A null list
     * gives "".
     */
    public static String join(List<?> items, int max, String separator) {
        StringBuilder joined = new StringBuilder();
        if (items != null) {
            int count = Math.min(max, items.size());
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    joined.append(separator);
                }
                joined.append(items.get(i));
            }
        }
        return joined.toString();
    }

    /**
     * Trimmed, with ':' and '|' replaced by '_', since the view path uses them as separators
     * ("name:duration|name:duration").
     */
    public static String normalizeViewName(String viewName) {
        return viewName.trim().replace(':', '_').replace('|', '_');
    }
}

/*
 * Small static helpers for the tooltip code: finding the Activity behind a Context, debug-gated
 * logging, checking that a rect shrunk by an inset fits inside another, and null-safe equality.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

final class SdkUtils {

    @Nullable
    static Activity getActivity(@Nullable Context context) {
        // Unwraps ContextWrapper base contexts recursively until an Activity is found. It returns
        // null when the chain ends without one.
        return context == null ? null : (context instanceof Activity ? (Activity) context : (context instanceof ContextWrapper ? getActivity(((ContextWrapper) context).getBaseContext()) : null));
    }

    /**
     * The levels follow android.util.Log priorities: 3 debug, 4 info, 5 warn, 6 error, anything
     * else verbose. Nothing is logged unless TooltipManager.debugEnabled.
     */
    static void log(String TAG, int level, String format, Object... objects) {
        if (TooltipManager.debugEnabled) {
            switch (level) {
                case Log.DEBUG:
                    Logger.debug(String.format(format, objects));
                    return;
                case Log.INFO:
                    Logger.info(String.format(format, objects));
                    return;
                case Log.WARN:
                    Logger.w(String.format(format, objects));
                    return;
                case Log.ERROR:
                    Logger.error(String.format(format, objects));
                    return;
                default:
                    Logger.verbose(String.format(format, objects));
            }
        }
    }

    /**
     * Shrinks inner by the inset before the test. Example: outer (0,0,100,100), inner
     * (-5,-5,105,105) and inset 5 test (0,0,100,100), which fits.
     */
    static boolean containsInset(@NonNull Rect outer, @NonNull Rect inner, int inset) {
        return outer.contains(inner.left + inset, inner.top + inset, inner.right - inset, inner.bottom - inset);
    }

    static boolean equalsNullSafe(@Nullable Object first, @Nullable Object second) {
        // Two nulls are equal, and null never equals a non-null value.
        return first == null ? second == null : first.equals(second);
    }
}

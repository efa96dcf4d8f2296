package abbi.io.abbisdk;

import android.view.View;

/**
 * Locates a view on screen.
 */
public final class ComputeVisibility {

    private ComputeVisibility() {
    }

    /**
     * Returns the view's top-left corner in screen coordinates as {x, y}. A fresh array is
     * returned on every call, so callers may keep it as a snapshot.
     */
    public static int[] compute(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }
}

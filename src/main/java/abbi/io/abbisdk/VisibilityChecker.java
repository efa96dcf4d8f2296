package abbi.io.abbisdk;

import android.view.View;

/**
 * Tells whether a found view still belongs to a live screen.
 */
public final class VisibilityChecker {

    private VisibilityChecker() {
    }

    /**
     * False for null, and for a view that has been detached from its window or whose window's
     * root view is no longer shown (a stopped activity hides its decor view).
     */
    public static boolean isValid(View view) {
        return view != null
                && view.getWindowToken() != null
                && view.getRootView().isShown();
    }
}

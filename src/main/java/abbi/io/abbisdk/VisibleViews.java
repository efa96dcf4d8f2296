package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Collects the shown views that cover a screen area.
 */
public final class VisibleViews {

    private VisibleViews() {
    }

    /**
     * Returns every shown view under root whose visible screen rect contains rect, in drawing
     * order: parents before their children, and siblings in child order, in which they are
     * drawn. The last view is thus the topmost one that covers the whole area.
     */
    public static ArrayList<View> findViewsInRect(ViewGroup root, Rect rect) {
        ArrayList<View> views = new ArrayList<>();
        if (root != null) {
            collect(root, rect, views);
        }
        return views;
    }

    /**
     * The operator's bubble floats over the app's screen in power mode and covers none of it.
     */
    private static void collect(View view, Rect rect, ArrayList<View> views) {
        if (!view.isShown() || view instanceof BubbleContainer) {
            return;
        }
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible) || !Rect.intersects(visible, rect)) {
            return;
        }
        if (visible.contains(rect)) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), rect, views);
            }
        }
    }
}

package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The geometry of a step's target: the screen size, and the target's size and top-left corner on
 * screen, in pixels.
 */
public class ElementMetrics {
    private final View view;
    private final int screenWidth;
    private final int screenHeight;
    private final int elementWidth;
    private final int elementHeight;
    private final int x;
    private final int y;

    /**
     * Measures the view as it is laid out now.
     */
    public ElementMetrics(Activity activity, View view) {
        this(activity, view, null);
    }

    /**
     * With bounds, the target is the area they give on screen (a web element inside view);
     * without, it is the view itself.
     */
    public ElementMetrics(Activity activity, View view, RectF bounds) {
        this.view = view;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        if (bounds != null) {
            this.elementWidth = Math.round(bounds.width());
            this.elementHeight = Math.round(bounds.height());
            this.x = Math.round(bounds.left);
            this.y = Math.round(bounds.top);
        } else {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            this.elementWidth = view.getWidth();
            this.elementHeight = view.getHeight();
            this.x = location[0];
            this.y = location[1];
        }
    }

    public View getView() {
        return view;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getElementWidth() {
        return elementWidth;
    }

    public int getElementHeight() {
        return elementHeight;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * A tooltip arrow is drawn only when the whole target is on screen, so it never points off
     * screen.
     */
    public boolean getIsArrow() {
        return x >= 0 && y >= 0 && x + elementWidth <= screenWidth && y + elementHeight <= screenHeight;
    }
}

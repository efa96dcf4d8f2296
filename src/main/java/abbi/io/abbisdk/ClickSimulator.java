package abbi.io.abbisdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Injects a tap into a view hierarchy.
 */
public final class ClickSimulator {

    private ClickSimulator() {
    }

    /**
     * Dispatches a DOWN then an UP event at (x, y), in the root view's coordinates, so the view
     * under that point receives an ordinary click.
     */
    public static void performClick(View root, float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        try {
            root.dispatchTouchEvent(down);
            root.dispatchTouchEvent(up);
        } finally {
            down.recycle();
            up.recycle();
        }
    }
}

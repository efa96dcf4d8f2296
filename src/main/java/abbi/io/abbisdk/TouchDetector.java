package abbi.io.abbisdk;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Counts taps in a stream of screen touches. A tap is a press released within timeoutMs without
 * moving past the touch slop. Taps that follow each other within timeoutMs form a series; when a
 * series reaches maxTaps, the callback gets the release of the last tap and counting starts over.
 */
public class TouchDetector {

    public interface Callback {
        void onTouch(MotionEvent event);
    }

    private final long timeoutMs;
    private final int maxTaps;
    private final int touchSlop;
    private final Callback callback;

    private float downX;
    private float downY;
    private long downTime;
    private long lastTapTime;
    private int tapCount;

    public TouchDetector(long timeoutMs, int maxTaps, View view, Callback callback) {
        this.timeoutMs = timeoutMs;
        // At least one tap is needed to report anything.
        this.maxTaps = Math.max(1, maxTaps);
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        this.callback = callback;
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                boolean quick = event.getEventTime() - downTime <= timeoutMs;
                boolean still = Math.abs(event.getRawX() - downX) <= touchSlop
                        && Math.abs(event.getRawY() - downY) <= touchSlop;
                if (!quick || !still) {
                    tapCount = 0;
                    break;
                }
                if (tapCount > 0 && downTime - lastTapTime > timeoutMs) {
                    tapCount = 0;
                }
                tapCount++;
                lastTapTime = event.getEventTime();
                if (tapCount >= maxTaps) {
                    tapCount = 0;
                    callback.onTouch(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tapCount = 0;
                break;
        }
    }
}

package abbi.io.abbisdk;

import android.view.MotionEvent;

/**
 * Receives raw touch events. BalloonStepView implements it and passes itself to
 * AppInspector.setListener.
 */
public interface TouchEventHandler {
    void handleTouch(MotionEvent event);
}

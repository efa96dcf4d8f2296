package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lets the user drag a launcher around its parent by any of its elements. A touch that moves less
 * than the touch slop is left alone, so the element's own click still fires.
 */
public class LauncherTouchListener implements View.OnTouchListener {

    private final View launcherView;
    private final int touchSlop;
    private float downRawX;
    private float downRawY;
    private float startX;
    private float startY;
    private boolean dragging = false;

    public LauncherTouchListener(Context context, WMPromotionObject promotion, PromotionBuilderView launcherView, Cta.CtaListener listener, ElementStyle style) {
        this.launcherView = launcherView;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = launcherView.getX();
                startY = launcherView.getY();
                dragging = false;
                // A clickable element takes the press itself and so keeps getting the gesture;
                // any other element is claimed here so that it can still be dragged.
                return !v.isClickable();
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    // The element must not take the drag for a press.
                    v.setPressed(false);
                    v.cancelLongPress();
                }
                if (dragging) {
                    moveTo(startX + dx, startY + dy);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean consumed = dragging;
                dragging = false;
                return consumed;
            default:
                return dragging;
        }
    }

    /**
     * Keeps the launcher entirely inside its parent.
     */
    private void moveTo(float x, float y) {
        ViewGroup parent = (ViewGroup) launcherView.getParent();
        if (parent != null) {
            x = Math.max(0, Math.min(x, parent.getWidth() - launcherView.getWidth()));
            y = Math.max(0, Math.min(y, parent.getHeight() - launcherView.getHeight()));
        }
        launcherView.setX(x);
        launcherView.setY(y);
    }
}

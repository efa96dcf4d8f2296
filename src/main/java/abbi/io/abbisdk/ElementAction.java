/*
 * Checks whether an element step's target is present. When the target has recorded bounds, a
 * capture is requested and the captured rectangle must lie inside the screen with status 0;
 * otherwise a ViewFinder walks the current activity along the step's path. Either way the result
 * goes to the scheduler's callback, with up to 40 attempts 500 ms apart.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

public class ElementAction implements ActionStrategy {

    /**
     * Held weakly; every report checks it first, and a cleared reference drops the result.
     */
    private WeakReference<ActionScheduler.ActionCallback> callbackRef;

    @Override
    public int getRetryDelay() {
        return 500;
    }

    @Override
    public int getRetryCount() {
        return 40;
    }

    @Override
    public void execute(final PromotionData promotion, ActionScheduler.ActionCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
        if (promotion.getSettings().getTargetElement().getBounds() != null) {
            findOnScreen(promotion);
        } else {
            findElement(promotion);
        }
    }

    private void findElement(final PromotionData promotion) {
        try {
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            // The third argument is the inverse of the step's strict flag; an exception in this
            // method is only logged, so that attempt reports neither found nor not found.
            ViewFinder finder = new ViewFinder(activity, promotion.getSettings().getPath(), !promotion.isStrict(), true);
            // View state 0 means the view was found and is visible; any other state counts as not found.
            if (finder.getViewState() == 0) {
                // A fresh ElementData carrying only the finder, unlike the capture route, which
                // reports the step's own target element.
                ElementData elementSummary = new ElementData();
                elementSummary.setViewFinder(finder);
                if (callbackRef.get() != null) {
                    callbackRef.get().onFound(elementSummary);
                }
            } else {
                if (callbackRef.get() != null) {
                    callbackRef.get().onNotFound();
                }
            }
        } catch (Exception e) {
            Logger.debug(e.toString());
        }
    }

    private void findOnScreen(final PromotionData promotion) {
        ElementBounds pathElement = promotion.getSettings().getTargetElement().getBounds();
        ElementCaptureManager.getInstance().capture(promotion.getTargetKey(), pathElement, !promotion.isStrict(), new ElementCaptureManager.CaptureListener() {
            @Override
            public void onFailed() {
                if (callbackRef.get() != null) {
                    callbackRef.get().onNotFound();
                }
            }

            @Override
            public void onCaptured(ElementBounds bounds) {
                boolean isOnScreen = true;

                try {
                    Point point = ViewUtils.getScreenSize();
                    // Example: on a 1080x1920 screen, captured bounds 100,1850 to 300,1950 stick
                    // out below and are rejected; null bounds skip this test but fail the check
                    // below.
                    if (bounds != null) {
                        RectF pathElementBounds = bounds.getBounds();
                        RectF screenBounds = new RectF(0, 0, point.x, point.y);
                        // Rejected unless fully inside the screen
                        if (!screenBounds.contains(pathElementBounds)
                                || screenBounds.intersect(pathElementBounds)
                                && screenBounds.width() * screenBounds.height() < pathElementBounds.width() * pathElementBounds.height() * 0.1) {
                            isOnScreen = false;
                        }
                    }

                    if (bounds != null && bounds.getStatus() == 0 && isOnScreen) {
                        ElementData elementData = promotion.getSettings().getTargetElement();
                        // Writes the captured bounds into the promotion's own target element, so
                        // later reads of that element see them.
                        elementData.setBounds(bounds);

                        Activity activity = AppInspector.getInstance().getCurrentActivity();
                        // Unlike findElement, this finder is built with false there, whatever the
                        // strict flag.
                        ViewFinder finder = new ViewFinder(activity, promotion.getSettings().getPath(), false, true);
                        elementData.setViewFinder(finder);

                        if (callbackRef.get() != null) {
                            callbackRef.get().onFound(elementData);
                        }
                    } else {
                        if (callbackRef.get() != null) {
                            callbackRef.get().onNotFound();
                        }
                    }
                } catch (Exception e) {
                    // Any failure while checking counts as a miss, so the scheduler retries.
                    Logger.debug(e.toString());
                    if (callbackRef.get() != null) {
                        callbackRef.get().onNotFound();
                    }
                }
            }
        });
    }
}

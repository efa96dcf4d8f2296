/*
 * Shows one walkthrough step as a balloon tooltip tied to a target element, and advances the step
 * when the target is tapped or element capture events call for it. Content is not built when
 * added: a timer polls the target position every 100 ms, and the components are built on the main
 * thread once the position has held still for four ticks in a row. In intercept mode, touches
 * registered through AppInspector go to a TouchDetector; otherwise they are screened for short,
 * nearly still taps, and both paths end in handleAnchorTouch. onPause hides the tooltip and starts
 * a 30 s dismiss check, and onResume cancels it. Capture callbacks (started, changed, idle,
 * visibility, finished) update the tooltip bounds and visibility and share the editorIdle and
 * inputSubmitted flags.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Balloon step of a walkthrough. Content is built once the anchor stops moving. Taps come
 * through handleTouch, and a timer dismisses the step if the screen changes while paused.
 */
public class BalloonStepView extends PromotionFragment implements TouchEventHandler, WMJsBridgeInterface.Callback {

    /**
     * X and Y of the last ACTION_DOWN and its time. handleTouch records them only when intercept
     * is off, and checks them on ACTION_UP.
     */
    private float downY;
    private float downX;
    private long lastTapTime;
    /**
     * Current view name, set in onResume for walkthrough promotions. The dismiss timer compares it
     * with the view that is current later.
     */
    private String resumedView;
    private Timer dismissTimer;
    /**
     * Number of polls in a row that found the target where the previous poll left it. Any move
     * resets it to 0, and components are built once it passes 3.
     */
    private int stableCount = 0;
    /**
     * Created by addContent and cancelled and set to null by stopPolling. Only the latest timer is
     * kept here.
     */
    private Timer pollTimer;
    /**
     * Built once in onResume, and only when intercept is enabled. While it is null, handleTouch
     * drops intercepted events.
     */
    private TouchDetector touchDetector = null;
    private TouchDetector.Callback touchCallback;

    /**
     * Casts each float edge to int, which truncates toward zero (10.7 becomes 10). Does nothing
     * when the rect or the tooltip is null.
     */
    private void applyHighlightRect(RectF targetRect) {

        if (targetRect != null) {
            if (tooltip != null) {
                Rect rect = new Rect((int) targetRect.left, (int) targetRect.top,
                        (int) targetRect.right, (int) targetRect.bottom);

                tooltip.setBounds(rect);
            }
        }

    }

    /**
     * INVISIBLE rather than GONE, so the tooltip keeps its layout space while hidden.
     */
    private void setTooltipVisible(Boolean visible) {
        if (tooltip != null) {
            tooltip.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Runs on a Timer thread, first after 100 ms and then every 100 ms. Example: the anchor stays
     * at (5,10) and anchorPosition already holds (5,10); stableCount goes 1, 2, 3, 4, and on the
     * fourth tick (about 400 ms) the build is posted. A reading of (5,12) in between resets the
     * count to 0.
     */
    private void startPolling(final RelativeLayout layout) {
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    int[] location = ((WalkthroughPromotion) promotion).getTargetPosition();
                    if (location[0] != anchorPosition[0] || location[1] != anchorPosition[1]) {
                        Logger.debug("TargetView: Location Changed: X: " + location[0] + " , Y: " + location[1] + " , from: " + pollTimer.toString());
                        stableCount = 0;
                    } else {
                        Logger.debug("TargetView: Location: X: " + location[0] + " , Y: " + location[1] + " , from: " + pollTimer.toString());
                        stableCount++;
                    }

                    // The stored position is overwritten on every tick, so each tick compares with
                    // the previous reading, not the first.
                    anchorPosition[0] = location[0];
                    anchorPosition[1] = location[1];
                    if (stableCount > 3) {
                        // buildComponents works on views, so it is posted to the main looper
                        // instead of running on the timer thread.
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                buildComponents(layout);
                            }
                        };
                        mainHandler.post(myRunnable);
                        // Cancelling from inside the task lets this run finish but schedules no
                        // further ticks, so the build is posted once.
                        stopPolling();
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }

        }, 100, 100);
    }

    /**
     * Returns true only when the event falls inside v. For an EditText anchor with touch blocking
     * on, it requests input focus instead of advancing; for any other anchor, the step action
     * runs.
     */
    private boolean handleAnchorTouch(View v, MotionEvent event) {
        boolean consume = false;
        boolean isTouchInside = isTouchInside(v, event);
        if (isTouchInside) {
            WalkthroughPromotion imp = (WalkthroughPromotion) promotion;

            if (anchorView instanceof EditText && imp.getPromotionData().getSettings().isTouchBlocked()) {
                Logger.debug("Clicked on spotlight target-view, but target is EditText so stopped.");
                requestInputFocus(v);
                consume = true;
            } else {
                runStepAction();
                consume = true;
            }
        }

        return consume;
    }

    /**
     * Runs on a Timer thread, first after 30 s and then every 30 s. When the fragment is still not
     * resumed and the current view has changed, it posts a dismiss event carrying the promotion id
     * and tears the step down. dismissAndClear cancels this timer, so the dismissal happens at
     * most once per pause.
     */
    private void startDismissTimer() {
        dismissTimer = new Timer();
        dismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                 if (!isResumed() && isViewChanged()) {
                    Bundle data = new Bundle();
                    data.putLong("walkme.sdk.WALKTHROUGH_CALL_DISMISS", promotion.getPromotionId());
                    EventBus.getInstance().post("walkme.sdk.WALKTHROUGH_CALL_DISMISS", data);
                    dismissAndClear();
                }
            }
        }, 30 * 1000, 30 * 1000);
    }

    /**
     * The check uses equals on the stored name, so a null current view counts as changed.
     */
    private boolean isViewChanged() {
        // resumedView is set in onResume; this timer only starts in onPause, which follows it.
        return !resumedView.equals(AnalyticsTracker.getInstance().getCurrentView());
    }

    /**
     * Called from the timer thread. removeTooltip posts the UI work to the main thread, while both
     * timers are cancelled at once. For a WebView target in step mode with a trigger, this
     * fragment subscribes again to capture updates under the trigger's id.
     */
    private void dismissAndClear() {
        removeTooltip();
        stopTimers();

        if (hasWebViewTarget) {
            if (promotion != null && promotion.isWalkthrough() && ((WalkthroughPromotion) promotion).isStepMode()) {
                if (trigger != null) {
                    ElementCaptureManager.getInstance().subscribe(trigger.getId(), this);
                }
            }
        }
    }

    /**
     * Each cancel checks for null and clears its field, so calls after the first (from
     * hidePromotion, onDestroyView or dismissAndClear) do nothing.
     */
    private void stopTimers() {
        cancelDismissTimer();
        stopPolling();
    }


    @Override
    @NonNull
    protected BackgroundView createBackground(ElementStyle data) {
        return new BackgroundView(((WalkthroughPromotion) promotion).getElementMetrics(), data);
    }

    @Override
    public void onEventStarted(ElementBounds bounds) {
        super.onEventStarted(bounds);

        applyHighlightRect(bounds.getBounds());
    }

    /**
     * In intercept mode the detector decides what a tap is, and it calls back into
     * handleAnchorTouch. Otherwise the DOWN position and time are recorded here, and the matching
     * UP is tested against them.
     */
    @Override
    public void handleTouch(MotionEvent event) {
        try {
            WalkthroughPromotion wt = ((WalkthroughPromotion) promotion);
            if (wt.getPromotionData().getSettings().isInterceptEnabled()) {
                if (touchDetector != null) {
                    touchDetector.handleTouch(event);
                }
            } else {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTapTime = System.currentTimeMillis();
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (anchorView != null) {
                        float dist = ViewUtils.getDistance(downX, downY, event);
                        // The distance test is strict: an UP exactly 50 away from the DOWN point
                        // is not a tap. ViewUtils.isRecentTap must also accept the DOWN time.
                        if (dist < 50.0F && ViewUtils.isRecentTap(lastTapTime)) {
                            handleAnchorTouch(anchorView, event);
                        }
                    }
                }


            }
        } catch (Exception e) {
            // Every failure, including a wrong promotion type, ends here, so no exception leaves
            // the touch callback.
            Logger.error(e.getMessage());
        }

    }

    /**
     * Building is deferred to startPolling, which runs buildComponents only after the anchor has
     * settled.
     */
    @Override
    protected void addContent(RelativeLayout layout, ElementStyle style) {
        startPolling(layout);
    }

    /**
     * Timers are stopped before the superclass hides the promotion, so no further poll or dismiss
     * tick is scheduled. A build already posted may still run.
     */
    @Override
    public void hidePromotion(boolean forced) {
        stopTimers();
        super.hidePromotion(forced);
    }

    /**
     * Once the trigger is no longer active, this fragment subscribes to capture updates under the
     * bounds' id and the step advances.
     */
    @Override
    public void onEventEnded(ElementBounds bounds) {
        super.onEventEnded(bounds);
        if (!trigger.isActive()) {
            ElementCaptureManager.getInstance().subscribe(bounds.getId(), this);
            runStepAction();
        }
    }

    /**
     * A loss of visibility advances the step only when the editor is not idle, the tooltip is
     * shown and hide-on-visibility-loss is set. Any visible report clears editorIdle, so the next
     * loss can count again.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);

        if (!editorIdle && tooltip != null && tooltip.isShown()) {
            if (!visible) {
                PromotionData promotionData = ((WalkthroughPromotion) promotion).getPromotionData();
                if (promotionData.getSettings().isHideOnVisibilityLoss()) {

                    runStepAction();
                }
            }
        }

        if (visible) {
            editorIdle = false;
        }
    }

    @Override
    public void onEventChanged(ElementBounds bounds) {
        super.onEventChanged(bounds);

        // Advances on a change of an active trigger only with hide-on-background set, and only if
        // onEventIdle has not already advanced for submitted input.
        if (trigger.isActive()) {
            PromotionData promotionData = ((WalkthroughPromotion) promotion).getPromotionData();
            if (promotionData.getSettings().isHideOnBackground()) {
                if (!inputSubmitted) {
                    runStepAction();
                }
            }
        }
    }

    @Override
    protected void runStepAction() {
        super.runStepAction();
    }

    @Override
    public void onEventFinished(ElementBounds bounds) {
        super.onEventFinished(bounds);

        // A status of 0 is the only one that shows the tooltip; null bounds or any other status
        // hide it.
        boolean visible = bounds != null && bounds.getStatus() == 0;
        setTooltipVisible(visible);
    }

    public void cancelDismissTimer() {
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }

    @Override
    public void onEventIdle(ElementBounds bounds) {
        super.onEventIdle(bounds);

        // inputSubmitted is set before advancing so that onEventChanged does not advance a second
        // time. In the other case editorIdle makes onVisibilityChanged ignore visibility loss
        // until a visible report arrives.
        if (trigger.isActive()
                && ((WalkthroughPromotion) promotion).getPromotionData().getSettings().isHideOnEvent()) {
            inputSubmitted = true;
            runStepAction();
        } else {
            editorIdle = true;
        }
    }

    /**
     * Posted to the main looper because dismissAndClear calls this from the dismiss timer thread.
     */
    public void removeTooltip() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tooltip != null) {
                    Logger.debug("tooltip removed");
                    tooltip.hide();
                    tooltip.clear();
                }
            }
        });
    }

    /**
     * Called from both the poll timer thread and the main thread.
     */
    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * The root is returned only when the superclass built one and the promotion is a walkthrough.
     * A non-walkthrough promotion is also hidden. With accessibility enabled, a click event
     * reported by the anchor view advances the step.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (promotion != null && promotion.isWalkthrough()) {
            if (root != null) {
                // Raises the container's elevation so it draws above views with the default
                // elevation.
                ViewCompat.setTranslationZ(this.container, 1f);
                root.setTag("WALKME_VIEW");
                if (AppInspector.getInstance().getConfig().isAccessibilityEnabled()) {
                    anchorView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                            super.onPopulateAccessibilityEvent(host, event);
                            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                runStepAction();
                            }
                        }
                    });
                }
            } else {
                root = null;
            }
        } else {
            hidePromotion(false);
            root = null;
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopTimers();
    }

    /**
     * The global touch listener is cleared while paused. onResume cancels the dismiss timer
     * started here and, except for a WebView target, registers the listener again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (tooltip != null) {
            tooltip.hide();
        }
        AppInspector.getInstance().clearListener();
        startDismissTimer();
    }

    /**
     * Only a WebView anchor is tracked here. When its screen position moves, the trigger's bounds
     * are shifted by the vertical difference and reapplied to the tooltip. Example: stored y 200,
     * new y 150, so the rect moves up by 50. The stored position then becomes a copy of the new
     * one.
     */
    @Override
    public boolean onPreDraw() {
        try {
            if (anchorView != null && anchorView instanceof WebView) {
                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                if (!Arrays.equals(anchorPosition, location)) {
                    RectF targetRect = trigger.getBounds();

                    targetRect.offset(0, location[1] - anchorPosition[1]);
                    applyHighlightRect(targetRect);

                    anchorPosition = Arrays.copyOf(location, location.length);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return super.onPreDraw();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A WebView target gets no global touch listener. cancelDismissTimer cancels any dismiss
            // timer left from the previous pause.
            if (!hasWebViewTarget) {
                AppInspector.getInstance().setListener(BalloonStepView.this);
            }
            cancelDismissTimer();
            if (promotion != null && promotion.isWalkthrough()) {
                // Recorded on each resume, so the dismiss check measures changes from the latest
                // resume.
                resumedView = AnalyticsTracker.getInstance().getCurrentView();

                if (tooltip != null) {
                    tooltip.show();
                }

                PromotionData data = ((WalkthroughPromotion) promotion).getPromotionData();

                if (data.getSettings().isInterceptEnabled()) {

                    // The detector is built once from the settings' timeout and max taps; its taps
                    // go to handleAnchorTouch on the anchor.
                    if (touchDetector == null) {
                        touchCallback = new TouchDetector.Callback() {
                            @Override
                            public void onTouch(MotionEvent event) {
                                try {
                                    handleAnchorTouch(anchorView, event);
                                } catch (Exception e) {
                                    Logger.error(e.getMessage());
                                }
                            }
                        };
                        touchDetector = new TouchDetector(
                                data.getSettings().getTimeoutMs(),
                                data.getSettings().getMaxTaps(),
                                anchorView,
                                touchCallback
                        );
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }
}

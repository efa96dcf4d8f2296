/*
 * Highlights a walkthrough target and advances the step when the target is tapped or its capture
 * events call for it. handleTouch judges every tap against the target's bounds, whether it comes
 * through onTouch or through the TouchDetector built on the first screen touch. After layout
 * passes, onGlobalLayout keeps the promotion view below the status bar. It can pin the view to the
 * bottom of the visible frame and moves it to the other side of the target when the two overlap,
 * then animates it in once. onPreDraw and a capture subscription in onResume keep the highlight on
 * a moving target, and onDestroy removes the layout listener and the dispatcher registration.
 */
package abbi.io.abbisdk;

import android.app.Activity;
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
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Overlay for a walkthrough target. It watches touches on its own view, and through TouchDispatcher
 * on the whole screen when intercept is enabled. It also watches layout passes of the promotion
 * view to place it above or below the target.
 */
public class TargetOverlayView extends PromotionFragment implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Built from the step settings on the first screen touch, and cleared in onDestroy.
     */
    private TouchDetector   touchDetector   = null;
    private TouchDispatcher.TouchListener screenTouchListener;
    /**
     * Cleared by the first animateShow, so onGlobalLayout animates the view in at most once per
     * fragment.
     */
    private boolean repositionPending = true;
    private TouchDetector.Callback touchCallback;
    /**
     * Held weakly so the fragment does not keep the view alive. onGlobalLayout and onDestroy skip
     * their view work once it is gone.
     */
    private WeakReference<PromotionView> targetRef;

    /**
     * Tests the event against the target element's view, not v. Inside the target:
     * advance-on-target-touch advances and consumes the touch. In step mode or without touch
     * blocking, it advances without consuming, except on the last step in step mode. Otherwise it
     * only requests input focus on v. Outside the target, a touch is consumed only when a back
     * cover is shown.
     */
    private boolean handleTouch(final View v, MotionEvent event) {

        WalkthroughPromotion imp = (WalkthroughPromotion) promotion;

        View target = imp.getElementMetrics().getView();

        boolean consume = false;
        boolean isTouchInside = isTouchInside(target, event);

        if (isTouchInside) {

            PromotionData data = imp.getPromotionData();

            if (data.isAdvanceOnTargetTouch()) {
                runStepAction();
                consume = true;
            } else if (imp.isStepMode() || !data.getSettings().isTouchBlocked()) {
                // Example: in step mode on the last step nothing runs and false is returned, so
                // the touch passes through.
                if (!imp.isStepMode() || !imp.getPromotionData().isLastStep()) {
                    runStepAction();
                }
            } else {
                requestInputFocus(v);
            }

        } else if (promotionStyle.isShowBackCover()) {
            return true;
        }

        return consume;
    }

    @Override
    @NonNull
    protected BackgroundView createBackground(ElementStyle data) {
        return new BackgroundView(((WalkthroughPromotion) promotion).getElementMetrics(), data);
    }

    @Override
    public void onEventStarted(ElementBounds bounds) {
        super.onEventStarted(bounds);

        try {
            // The highlight and the element's stored bounds both take the new bounds; a failure is
            // only logged.
            background.setHighlight(bounds.getBounds());
            ((WalkthroughPromotion) promotion).getElement().setBounds(bounds);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Components are built on the next main-looper turn rather than inside this call.
     */
    @Override
    protected void addContent(RelativeLayout layout, final ElementStyle style) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                buildComponents(layout);
            }
        };

        mainHandler.post(myRunnable);
    }

    /**
     * Each view built here is held weakly and gets this fragment as its global layout listener.
     * onGlobalLayout calls the superclass builder directly, so changing sides neither adds another
     * listener nor replaces the reference.
     */
    @Override
    protected PromotionView buildPromotionView() {
        PromotionView targetPromotionView = super.buildPromotionView();
        targetRef = new WeakReference<>(targetPromotionView);
        targetPromotionView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return targetPromotionView;
    }

    @Override
    public void onEventEnded(ElementBounds bounds) {
        super.onEventEnded(bounds);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);

        // Advances at most once per visibility loss. editorIdle is set straight after, which
        // blocks further losses until a visible report clears it. Touch blocking and
        // hide-on-visibility-loss must both be set, and no input submitted.
        if (!editorIdle && !visible && !inputSubmitted) {
            PromotionData promotionData = ((WalkthroughPromotion) promotion).getPromotionData();
            if (promotionData.getSettings().isTouchBlocked()) {
                if (promotionData.getSettings().isHideOnVisibilityLoss()) {

                    runStepAction();
                    editorIdle = true;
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
        if (trigger.isActive()) {

            if (((WalkthroughPromotion) promotion).getPromotionData().getSettings().isHideOnBackground()) {
                if (!inputSubmitted) {
                    runStepAction();
                }
            }
        }
    }

    /**
     * In step mode, this fragment subscribes again to capture updates for the trigger before
     * advancing. The container's touch listener is removed so the finished step takes no more
     * touches. Errors here are ignored, and the superclass action still runs.
     */
    @Override
    protected void runStepAction() {
        try {
            WalkthroughPromotion wt = (WalkthroughPromotion) promotion;
            if (wt != null) {
                if (wt.isStepMode()) {
                    ElementCaptureManager.getInstance().subscribe(trigger.getId(), this);
                }
            }

            container.setOnTouchListener(null);
        } catch (Exception e) {

        }

        super.runStepAction();
    }

    @Override
    public void onEventFinished(ElementBounds bounds) {
        super.onEventFinished(bounds);
    }

    @Override
    public void onEventIdle(ElementBounds bounds) {
        super.onEventIdle(bounds);

        // inputSubmitted stops onEventChanged and onVisibilityChanged from advancing again. In the
        // other case, editorIdle holds back the visibility-loss path.
        if (trigger.isActive()
                && ((WalkthroughPromotion) promotion).getPromotionData().getSettings().isHideOnEvent()) {
            inputSubmitted = true;
            runStepAction();
        } else {
            editorIdle = true;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) return null;

        try {
            WalkthroughPromotion imp = (WalkthroughPromotion) promotion;
            PromotionData data = imp.getPromotionData();

            // With intercept on, the screen listener is created once but registered on every view
            // creation. The overlay view itself always gets this fragment as its touch listener.
            if (data.getSettings().isInterceptEnabled()) {
                if (screenTouchListener == null) {
                    screenTouchListener = new TouchDispatcher.TouchListener() {
                        @Override
                        public void onVisibility(boolean visible) {
                        }

                        @Override
                        public void onTouch(MotionEvent event) {
                            try {
                                // The detector uses the step's timeout and max-tap settings and
                                // the target view. Its taps reach handleTouch with no view, so the
                                // touch decision rests on the target bounds.
                                if (touchDetector == null) {
                                    WalkthroughPromotion promotion = (WalkthroughPromotion) TargetOverlayView.this.promotion;
                                    touchCallback = new TouchDetector.Callback() {
                                        @Override
                                        public void onTouch(MotionEvent event) {
                                            handleTouch(null, event);
                                        }
                                    };
                                    touchDetector = new TouchDetector(
                                            promotion.getPromotionData().getSettings().getTimeoutMs(),
                                            promotion.getPromotionData().getSettings().getMaxTaps(),
                                            promotion.getElementMetrics().getView(),
                                            touchCallback
                                    );
                                }

                                touchDetector.handleTouch(event);
                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                        }
                    };
                }
                TouchDispatcher.getInstance().register(screenTouchListener);
            }

            view.setOnTouchListener(this);

            if (AppInspector.getInstance().getConfig().isAccessibilityEnabled()) {
                // With accessibility enabled, a click event reported by the anchor view advances
                // the step.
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

            // Raises the container's elevation so it draws above views with the default elevation.
            ViewCompat.setTranslationZ(this.container, 1f);

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Detaches from the promotion view's observer only if that view still exists.
        // Unregistering from the dispatcher also drops the detector and its callback.
        if (targetRef != null && targetRef.get() != null) {
            targetRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        if (screenTouchListener != null) {
            TouchDispatcher.getInstance().unregister(screenTouchListener);
            touchDetector = null;
            screenTouchListener = null;
            touchCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        try {
            if (targetRef.get() != null) {
                // Animation settings are loaded before the animate-or-not choice below needs them.
                if (animationSettings == null) {
                    loadAnimationSettings();
                }

                Rect r = new Rect();

                // Starts at the status bar height. When the content view's top is at least that
                // height, it becomes the gap between the two. Example: bar 24 with content top 80
                // gives 56; content top 0 keeps 24.
                int statusBarHeight = 0;
                Activity activity = AppInspector.getInstance().getCurrentActivity();
                if (activity != null) {
                    statusBarHeight = ViewUtils.getStatusBarHeight(activity);
                    int appTop = activity.getWindow().findViewById(android.R.id.content).getTop();

                    if (appTop >= statusBarHeight) {
                        statusBarHeight = appTop - statusBarHeight;
                    }
                }


                // Stays true only when this pass neither hits the last-step or EditText case nor
                // changes sides. When true, the listener is removed at the end.
                boolean last = true;
                if (((WalkthroughPromotion) promotion).getPromotionData().isLastStep() ||
                        (((WalkthroughPromotion) promotion).getElementMetrics().getView() instanceof EditText)) {

                    // A bottom style pins the view to the bottom of the visible window frame,
                    // lowered by the offset. Example: frame 24..1824 is 1800 high; a view 300 high
                    // with offset 56 gets y = 1800 - 300 + 56 = 1556. The listener stays attached
                    // for later passes.
                    if (promotionStyle.getTextValue().equals("bottom")) {
                        int offset = statusBarHeight;
                        Rect targetRect = new Rect();
                        targetRef.get().getRootView().getWindowVisibleDisplayFrame(targetRect);
                        int height = targetRect.bottom - targetRect.top;
                        targetRef.get().setY(height - targetRef.get().getHeight() + offset);
                    }

                    last = false;
                }

                targetRef.get().getGlobalVisibleRect(r);
                // A view whose visible rect starts above the screen top is moved down to the
                // status bar offset.
                if (r.top < 0) {
                    targetRef.get().setY(statusBarHeight);
                }

                Rect boxRect = new Rect();
                // A WebView target uses its captured element bounds, truncated to ints; any other
                // target uses its visible rect on screen.
                if (((WalkthroughPromotion) promotion).getElementMetrics().getView() instanceof WebView) {
                    RectF targetRect = ((WalkthroughPromotion) promotion).getElement().getBounds().getBounds();
                    boxRect = new Rect((int) targetRect.left, (int) targetRect.top, (int) targetRect.right, (int) targetRect.bottom);
                } else {
                    View targetView = ((WalkthroughPromotion) promotion).getElementMetrics().getView();
                    targetView.getGlobalVisibleRect(boxRect);
                }

                // topArea is true when the view fits neither above the target (area top + offset +
                // height > target top) nor below it (target bottom + height - offset > area
                // bottom), where the area is the container the view is placed in and the offset the
                // style's y, which the top side takes only from 0 up. Then the side is not flipped.
                Rect area = new Rect();
                container.getGlobalVisibleRect(area);
                int offset = promotionStyle.getYPosition();
                // Example: area 0..1800, offset 20, view height 300, target box 200..1700. 0 + 20
                // + 300 = 320 > 200 and 1700 + 300 - 20 = 1980 > 1800, so topArea is true and the
                // view stays where it is.
                boolean topArea = area.top + Math.max(0, offset) + r.height() > boxRect.top &&
                        boxRect.bottom + r.height() - offset > area.bottom;

                // intersect both tests for overlap and shrinks r to it. On overlap, top becomes
                // bottom and any other value becomes top. Layout params from a freshly built
                // superclass view are then copied onto the shown view, which asks for a new layout
                // and so another pass.
                if (!topArea && r.intersect(boxRect)) {

                    String textValue = promotionStyle.getTextValue().equals("top") ? "bottom" : "top";
                    promotionStyle.setTextValue(textValue);
                    promotionStyle.setGravity(textValue);

                    PromotionView promotionView = super.buildPromotionView();

                    PromotionView view = targetRef.get();

                    view.setLayoutParams(promotionView.getLayoutParams());
                    last = false;
                } else if (last ||
                        (animationSettings != null && !Animations.shouldAnimate(animationSettings))) {
                    if (repositionPending) {
                        repositionPending = false;
                        animateShow(targetRef.get());
                    }
                }

                if (last) {
                    targetRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public boolean onPreDraw() {
        try {
            if (anchorView != null) {
                // ComputeVisibility supplies the anchor position, which is compared with the one
                // stored at the previous draw.
                int[] location = ComputeVisibility.compute(anchorView);
                if (!Arrays.equals(anchorPosition, location)) {
                    // A WebView's highlight is shifted by the vertical move. For other anchors
                    // with the background not showing, a focus check is scheduled unless intercept
                    // is on. In both cases the stored position is replaced by a copy.
                    if (anchorView instanceof WebView) {
                        RectF targetRect = ((WalkthroughPromotion) promotion).getElement()
                                .getBounds().getBounds();

                        targetRect.offset(0, location[1] - anchorPosition[1]);

                        if (this.background != null) {
                            this.background.setHighlight(targetRect);
                        }
                    } else if (background != null && !background.isShowing()) {
                        if (!((WalkthroughPromotion) promotion).getPromotionData().getSettings().isInterceptEnabled()) {
                            scheduleFocusCheck(anchorView);
                        }
                    }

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
            if (promotion != null && promotion.isWalkthrough()) {
                if (trigger != null) {
                    // The callback changes the trigger rect and highlight only when the captured
                    // rect differs from the current bounds. A trigger whose bounds are null is
                    // never updated by it.
                    ElementCaptureManager.getInstance().subscribe(trigger.getId(), new ElementCaptureManager.Callback<RectF>() {
                        @Override
                        public void onCapture(RectF rect) {
                            if (trigger.getBounds() != null) {
                                if (!trigger.getBounds().equals((rect))) {
                                    trigger.setRect(rect);

                                    background.setHighlight(rect);
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * With intercept on, touches outside the target are consumed and those inside pass through,
     * while the screen-wide detector sees the tap. Otherwise only ACTION_DOWN reaches handleTouch,
     * whose result decides consumption. If the intercept check throws, the touch takes that second
     * path.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            WalkthroughPromotion imp = (WalkthroughPromotion) promotion;
            if (imp.getPromotionData().getSettings().isInterceptEnabled()) {
                View target = imp.getElementMetrics().getView();

                return !isTouchInside(target, event);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return event.getAction() == MotionEvent.ACTION_DOWN && handleTouch(v, event);
    }
}

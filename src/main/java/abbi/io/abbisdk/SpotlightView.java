/*
 * Draws the overlay for one walkthrough step around a target view and reports the user's response
 * through a SpotlightListener. The constructor converts the target's visible rectangle into window
 * coordinates, picks the animation, and for interactive text inputs wires focus, keyboard and
 * editor-action hooks; it then builds either a tooltip, optionally over a mask, or a highlight
 * mask plus a separate promotion view. The mask container is tagged WM_SPOTLIGHT in the window
 * root. Activation comes from a tap inside the target, an editor action, or the keyboard closing
 * while the input has focus; release() undoes the hooks and the overlay.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class SpotlightView implements FocusManager.FocusObserver {

    /**
     * Set only when the step has a tooltip component; release() and the tooltip's touch handler
     * dismiss it.
     */
    private TooltipManager.TooltipView tooltip = null;
    private SpotlightListener listener = null;
    private WalkthroughPromotion walkthrough = null;
    /**
     * True only for an interactive step whose target is an EditText; it enables the focus hooks
     * and suppresses both the tooltip tap handler and the spotlight tap teardown.
     */
    private boolean isTextInput = false;
    /**
     * Lets onVisibilityChanged ignore the first keyboard-hidden event; addTooltip clears it, so
     * for tooltip steps the first hide already counts.
     */
    private boolean firstFocusPending = true;
    /**
     * The step's animation or the walkthrough default, used when the tooltip shows and when the
     * promotion view animates.
     */
    private AnimationSettings animationSettings = null;
    /**
     * The input step's field, whose editor action listener release() clears.
     */
    private WeakReference<EditText> inputField = null;

    /**
     * Any Exception is logged and swallowed, so construction never fails outward. The object may
     * then have no overlay attached, while the focus registration below stays active until
     * release().
     */
    public SpotlightView(final WalkthroughPromotion walkthrough, final View view, final SpotlightListener listener){
        try {
            this.walkthrough = walkthrough;
            this.listener = listener;
            StepSettings step = walkthrough.getPromotionData().getSettings();
            // Both conditions are needed: a non-interactive EditText step gets no focus or
            // keyboard handling.
            this.isTextInput = view instanceof EditText && step.isInteractive();
            if (isTextInput) {
                // Subscribe to focus changes on text inputs
                FocusManager.register(new WeakReference<Activity>(AppInspector.getInstance().getCurrentActivity()), this);
                EditText editText = (EditText) view;
                inputField = new WeakReference<>(editText);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Returning false leaves the action unconsumed, so the field's own
                        // handling of it still runs.
                        listener.onTargetActivated();
                        return false;
                    }
                });
                // Request focus on element if it should be focused
                if (step.shouldRequestFocus()) {
                    // Focus is requested only when the step asks for it; keyboard events it may
                    // cause reach onVisibilityChanged.
                    editText.requestFocus();
                }
            }

            // get current root view
            View parentView = ViewUtils.getWindowRootView();
            // When the window root is missing or not a ViewGroup, nothing is drawn.
            if (parentView != null && parentView instanceof ViewGroup) {
                ViewGroup rootView = (ViewGroup) parentView;
                View mainView = ViewUtils.getWindowView(view);
                // find position of element in window
                int[] viewPos = new int[2];
                mainView.getLocationInWindow(viewPos);

                final Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);

                // Example: a visible rect of 100,400 to 300,500 with the window view at 0,80 gives
                // 100,320 to 300,420, the frame the mask and tooltip work in.
                rect.left = rect.left - viewPos[0];
                rect.right = rect.right - viewPos[0];
                rect.top = rect.top - viewPos[1];
                rect.bottom = rect.bottom - viewPos[1];

                // The application context, not the activity, builds the overlay views.
                Context context = AppInspector.getInstance().getCurrentActivity().getApplicationContext();
                PromotionData data = walkthrough.getPromotionData();
                // The step's own animation wins; the walkthrough default applies only when the step
                // has none.
                animationSettings = data.getAnimationSettings();
                if (animationSettings == null) {
                    animationSettings = walkthrough.getDefaultAnimation();
                }
                if (data.isTooltip()) {
                    addTooltip(context, walkthrough, rect, rootView, mainView);
                } else {
                    addSpotlight(context, rect, mainView, rootView, walkthrough);
                }
            }
        } catch (Exception e){
            Logger.debug("error: " + e.getMessage());
        }
    }

    /**
     * Builds the tooltip layout: a container sized to the window view, an optional mask from a
     * mask component, and a tooltip styled from the tooltip component's title field and its cell
     * group. A throw before the show step is posted, such as an unknown arrow side, lands in the
     * catch and nothing appears.
     */
    private void addTooltip(Context context, final WalkthroughPromotion walkthrough, final Rect rect, final ViewGroup rootView, final View view) {
        try {
            this.firstFocusPending = false;
            PromotionData promotionData = walkthrough.getPromotionData();
            // The container and the mask both take the window view's size.
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
            final RelativeLayout container = new RelativeLayout(context);
            container.setLayoutParams(layoutParams);
            // release() finds the container by this tag.
            container.setTag("WM_SPOTLIGHT");
            for (ComponentConfig config : promotionData.getComponentConfigs()) {
                if (config.getType() == ComponentConfig.ComponentType.COMPONENT_TYPE_MASK) {
                    final HighlightView highlightView = new HighlightView(context, rect, view.getWidth(), view.getHeight(), ViewStyleParser.parseViewStyle(promotionData.getMaskStyle()), true);

                    // The mask is attached and animated on the main looper, while the touch filter
                    // below is set right away.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            container.addView(highlightView, layoutParams);
                            highlightView.animateIn();
                        }
                    };
                    mainHandler.post(myRunnable);

                    // Only touches inside the highlight's rect reach the views beneath; all others
                    // are consumed. This relies on the container's first child being the
                    // HighlightView.
                    container.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (view instanceof ViewGroup) {
                                ViewGroup viewGroup = (ViewGroup) view;
                                View child = viewGroup.getChildAt(0);
                                if (child != null && child instanceof HighlightView) {
                                    HighlightView highlight = (HighlightView) child;
                                    Rect elemRect = highlight.getRect();
                                    // Touched inside element rect
                                    if (elemRect.contains((int) event.getX(), (int) event.getY())) {
                                        // Send event
                                        return false;
                                    }
                                }
                            }
                            // Touched outside element, ignore and don't send event
                            return true;
                        }
                    });
                }
                if (config.getType() == ComponentConfig.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                    int activeCellGroupIndex = config.getIndex();
                    // The config's index picks the component group; an out-of-range index throws
                    // into the outer catch.
                    final ComponentGroup componentGroup = promotionData.getComponents().get(activeCellGroupIndex);
                    ComponentField stepTitleComponent = null;
                    // For text groups the title is the first field of type "text"; if there is
                    // none it stays null and dereferencing it below throws into the outer catch.
                    // Other groups use their first field.
                    if (componentGroup.isTextGroup()) {
                        for (ComponentField componentField : componentGroup.getFields()) {
                            if (componentField.getType().equals("text")) {
                                stepTitleComponent = componentField;
                                break;
                            }
                        }
                    } else {
                        stepTitleComponent = componentGroup.getFields().get(0);
                    }

                    // The built view is used only to read its typeface; the tooltip text comes
                    // from the title field.
                    View replacedView = ElementViewBuilder.createElementView(AppInspector.getInstance().getCurrentActivity(), walkthrough, stepTitleComponent, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT), true, null);

                    // The typeface is carried over only when the built view is a TextView;
                    // otherwise the tooltip gets null.
                    Typeface typeFace = null;
                    if (replacedView instanceof TextView) {
                        typeFace = ((TextView) replacedView).getTypeface();
                    }
                    final ElementStyle currViewStyle = ViewStyleParser.parseViewStyle(stepTitleComponent.getStyle());
                    final ElementStyle cellStyle = ViewStyleParser.parseViewStyle(componentGroup.getStyle());

                    // Radius comes from the component style unless that is 0 and the cell's is
                    // not, and a cell radius is capped at 60. Example: component 0 with cell 80
                    // gives 60; component 12 with cell 80 gives 12.
                    int viewRadius = currViewStyle.getBorderRadius();
                    int radius = 0;
                    if (viewRadius == 0 && cellStyle.getBorderRadius() != 0) {
                        radius = cellStyle.getBorderRadius();
                        if (radius > 60) {
                            radius = 60;
                        }
                    } else {
                        radius = viewRadius;
                    }
                    // Font size follows the same fallback, without a cap.
                    double viewFont = currViewStyle.getFontSizeValue();
                    double fontSize = 0.0;
                    if (viewFont == 0.0 && cellStyle.getFontSizeValue() != 0.0) {
                        fontSize = cellStyle.getFontSizeValue();
                    } else {
                        fontSize = viewFont;
                    }

                    // These two blocks apply the same fallback, component value first and cell
                    // value only when that is null, to the values passed to setFillColor and
                    // setTextColor.
                    Integer viewCornerRadius = currViewStyle.getBackgroundColor();
                    Integer cornerRadius = null;
                    if (viewCornerRadius == null && cellStyle.getBackgroundColor() != null) {
                        cornerRadius = cellStyle.getBackgroundColor();
                    } else {
                        cornerRadius = viewCornerRadius;
                    }

                    String viewBgColor = currViewStyle.getHeight();
                    String bgColor = null;
                    if (viewBgColor == null && cellStyle.getHeight() != null) {
                        bgColor = cellStyle.getHeight();
                    } else {
                        bgColor = viewBgColor;
                    }

                    TooltipManager.ArrowSide arrowSide = TooltipManager.ArrowSide.TOP;

                    // An empty gravity keeps TOP; any other value is upper-cased with Locale.US
                    // and must name an ArrowSide constant, so "left" looks up LEFT, or valueOf
                    // throws into the outer catch.
                    String cellPosition = cellStyle.getGravity();
                    if (!TextUtils.isEmpty(cellPosition)) {
                        arrowSide = TooltipManager.ArrowSide.valueOf(cellPosition.toUpperCase(Locale.US));
                    }

                    // Configured with the window-relative rect as its target, no overlay, a 300 ms
                    // fade, a 400 ms show delay and the step target's mode.
                    tooltip = TooltipManager.create(AppInspector.getInstance().getCurrentActivity(), new TooltipManager.PopoverStyle(101)
                            .setContainer(null, true)
                            .setTarget(null, arrowSide, cellStyle.getMaxWidth())
                            .setTargetRect(rect)
                            .setPadding(new TooltipManager.TooltipPadding()
                                    .configure(true, true), 0L)
                            .setOverlay(false)
                            .setWalkthrough(walkthrough)
                            .setText(stepTitleComponent.getText())
                            .setTypeface(typeFace)
                            .setRadius(radius)
                            .setFontSize(fontSize)
                            .setTextColor(bgColor)
                            .setFillColor(cornerRadius)
                            .setFadeDuration(300L)
                            .setAnimated(true)
                            .setListener(new TooltipManager.TooltipListener() {
                                @Override
                                public void onTooltipShown(TooltipManager.TooltipView tooltipView) {

                                }

                                @Override
                                public void onTooltipHidden(TooltipManager.TooltipView tooltipView) {

                                }

                                // Closing the tooltip both notifies the listener and resets the
                                // promotion controller's state.
                                @Override
                                public void onTooltipClosed(TooltipManager.TooltipView tooltipView, boolean fromUser, boolean containsTap) {
                                    listener.onTooltipClosed();
                                    PromotionController.getInstance().resetPromotionState();
                                }

                                @Override
                                public void onTooltipFailed(TooltipManager.TooltipView tooltipView) {

                                }
                            })
                            .setTargetMode(walkthrough.getStepTarget().getTargetMode())
                            .setShowDelay(400L)
                            .build());
                }
            }

            // Posted after the mask runnable, so on the main looper the mask joins the container
            // before the container joins the root and the tooltip shows against it.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    rootView.addView(container);
                    // add popover and pass anchor/container view
                    tooltip.show(container, animationSettings);
                }
            };
            mainHandler.post(myRunnable);

            // Input steps are activated through focus and editor actions, so they get no tooltip
            // tap handler.
            if (!isTextInput) {
                tooltip.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only ACTION_DOWN is checked, in raw screen coordinates against the
                        // anchor's on-screen bounds. Example: an anchor at 200,600 sized 100x50
                        // spans 200 to 300 by 600 to 650, so a down at 250,620 dismisses and
                        // activates. The touch is never consumed.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            int[] location = new int[2];
                            View anchor = walkthrough.getElementMetrics().getView();
                            anchor.getLocationOnScreen(location);
                            RectF anchorBounds = new RectF(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
                            if (anchorBounds.contains(motionEvent.getRawX(), motionEvent.getRawY())) {
                                if (tooltip != null) {
                                    tooltip.dismiss();
                                    listener.onTargetActivated();
                                }
                            }
                        }
                        return false;
                    }
                });
            }

        } catch (Exception e) {
            Logger.debug("error on adding tooltip to dialog: " + e.getMessage());
        }
    }

    /**
     * Draws the highlight mask in the window root and a separate promotion view in the activity's
     * decor root, then ties the two together: detaching the mask removes the promotion view, and a
     * qualifying tap inside the target removes both.
     */
    private void addSpotlight (final Context context, final Rect rect, final View view, final ViewGroup rootView, final WalkthroughPromotion walkthrough) {
        try {
            PromotionData promotionData = walkthrough.getPromotionData();
            JSONObject maskJson = promotionData.getMaskStyle();

            ElementStyle params = null;
            // Without a mask style the highlight gets null params, and its last argument records
            // whether a style was given.
            if (maskJson != null) {
                params = ViewStyleParser.parseViewStyle(maskJson);
            }

            final HighlightView highlightView = new HighlightView(context, rect, view.getWidth(), view.getHeight(), params, maskJson != null);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
            final RelativeLayout container = new RelativeLayout(context);
            container.setTag("WM_SPOTLIGHT");

            // Attaching and the intro animation are posted to the main looper, while the promotion
            // view below is added directly on the calling thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    container.addView(highlightView, layoutParams);
                    rootView.addView(container);
                    highlightView.animateIn();
                }
            };
            mainHandler.post(myRunnable);

            JSONObject promotionViewJson = promotionData.getStyle();
            ElementStyle elementStyle = ViewStyleParser.parseViewStyle(promotionViewJson);
            String titlePosition = "";
            // Only "bottom", in any case, is kept; every other or empty gravity becomes "top".
            if (!TextUtils.isEmpty(elementStyle.getGravity()) && elementStyle.getGravity().equalsIgnoreCase("bottom")) {
                titlePosition = "bottom";
            } else {
                titlePosition = "top";
            }
            elementStyle.setGravity(titlePosition);
            final RelativeLayout layout = PromotionViewFactory.createPromotionView(AppInspector.getInstance().getCurrentActivity(), promotionData, elementStyle, null);
            RelativeLayout.LayoutParams promoLayoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            // Example: a top margin of 16 with a status bar height of 24 becomes 40.
            promoLayoutParams.setMargins(promoLayoutParams.leftMargin,
                    promoLayoutParams.topMargin + ViewUtils.getStatusBarHeight(context),
                    promoLayoutParams.rightMargin,
                    promoLayoutParams.bottomMargin);

            // The promotion view joins the activity's decor root, not the window root holding the
            // mask, so release() does not find it by tag; the detach listener below removes it.
            ViewGroup decorView = ViewUtils.getRootView(AppInspector.getInstance().getCurrentActivity());
            decorView.addView(layout, promoLayoutParams);
            // animationSettings is the step's or the walkthrough default, set in the constructor
            // before this runs.
            Animations.createAnimator(layout, animationSettings, true).start();

            // Detaching the mask, for example through release(), also removes the promotion view.
            // The parent check makes repeat runs no-ops.
            highlightView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // This also covers the tap path below, which removes the layout itself
                            // before the container, so the mask's later detach finds no parent and
                            // a tap does not also report onSpotlightRemoved.
                            if (layout.getParent() != null) {
                                ((ViewGroup) layout.getParent()).removeView(layout);
                                // A listener that reports itself completed gets no
                                // onSpotlightRemoved.
                                if (!listener.isCompleted()) {
                                    listener.onSpotlightRemoved();
                                }
                            }
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            });

            // Same filter as the tooltip mask: touches outside the highlight rect are consumed.
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, MotionEvent event) {
                    if (view instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) view;
                        View child = viewGroup.getChildAt(0);
                        if (child != null && child instanceof HighlightView) {
                            HighlightView highlight = (HighlightView) child;
                            Rect elemRect = highlight.getRect();
                            // Touched inside element rect
                            if (elemRect.contains((int) event.getX(), (int) event.getY())) {
                                // A tap inside the rect tears the overlay down only while
                                // a dialog or popup window is on top and the step is not an input step.
                                // Either way the tap passes through.
                                boolean overlayShown = ViewUtils.isWindowOverlay();
                                if (overlayShown && !isTextInput) {
                                    // The window root is looked up again at tap time; removing the
                                    // container from it detaches the mask.
                                    View parentView = ViewUtils.getWindowRootView();
                                    if (parentView != null && parentView instanceof ViewGroup) {
                                        ViewGroup rootView = (ViewGroup) parentView;
                                        Animations.createAnimator(layout, animationSettings, true).start();
                                        ViewGroup vg = (ViewGroup) layout.getParent();
                                        vg.removeView(layout);
                                        highlight.animateOut();
                                        // view is the touched container, which shadows
                                        // addSpotlight's view parameter.
                                        rootView.removeView(view);
                                        // onTargetActivated is reached only after both views are
                                        // taken down.
                                        listener.onTargetActivated();
                                    }
                                }
                                // Send event
                                return false;
                            }
                        }
                    }
                    // Touched outside element, ignore and don't send event
                    return true;
                }
            });

        } catch (Exception e){
            Logger.debug("error on adding spotlight to dialog: " + e.getMessage());
        }
    }

    /**
     * Stops focus observation and the input field's editor actions, then posts the tooltip
     * dismissal and the removal of the tagged container to the main looper.
     */
    public void release(){
        FocusManager.unregister(this);
        if (inputField != null && inputField.get() != null) {
            // Clearing the editor listener stops editor actions from calling onTargetActivated
            // after release.
            inputField.get().setOnEditorActionListener(null);
        }

        if (tooltip != null){
            // The dismissal is posted even when called on the main thread, so it runs after
            // release returns.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    tooltip.dismiss();
                }
            };
            mainHandler.post(myRunnable);
        }

        // Only direct children of the window root current at this call are searched, and only the
        // first WM_SPOTLIGHT child is removed; a root that is not a ViewGroup throws into the
        // catch.
        View parentView = ViewUtils.getWindowRootView();
        if (parentView != null) {
            try {
                ViewGroup view = (android.view.ViewGroup) parentView;
                int count = view.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (view.getChildAt(i).getTag() != null) {
                        if (view.getChildAt(i).getTag().equals("WM_SPOTLIGHT")) {
                            final View spotlightView = view.getChildAt(i);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Removing the container detaches the mask, whose listener
                                    // then removes a spotlight step's promotion view.
                                    if (spotlightView != null) {
                                        ((ViewGroup) spotlightView.getParent()).removeView(spotlightView);
                                    }
                                }
                            };
                            mainHandler.post(myRunnable);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.debug("message: " + e.getMessage());
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean keyboardShown) {
        // Keyboard-shown events never activate. Example for an input step: the first hide only
        // clears firstFocusPending, and a later hide while the target view has focus calls
        // onTargetActivated.
        if (!keyboardShown && firstFocusPending) {
            this.firstFocusPending = false;
        } else if (isTextInput
                && walkthrough.getElementMetrics().getView().hasFocus()
                && !keyboardShown
        ) {
            listener.onTargetActivated();
        }
    }

    /**
     * Callbacks from the overlay; isCompleted is queried before onSpotlightRemoved is sent.
     */
    public interface SpotlightListener {
        void onTargetActivated();
        void onSpotlightRemoved();
        void onTooltipClosed();
        boolean isCompleted();
    }
}

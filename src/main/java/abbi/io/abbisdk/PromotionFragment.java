/*
 * Abstract base fragment that shows one promotion over the current activity: a walkthrough step, a
 * launcher, a native survey or a plain tooltip. createPromotion picks the concrete subclass and
 * stores the promotion. onCreateView then builds a FullScreenLayout, parses the style and lets the
 * subclass fill it through addContent, which can use buildComponents or addToLayout. It then hooks
 * the target view, the event bus, the capture and focus managers and, for persistent steps, the
 * touch dispatcher. User actions from CTAs, surveys or the target EditText are forwarded to the
 * PromotionListener through sendPromotionAction. hidePromotion animates out, dismiss removes the
 * fragment, and onDestroyView unhooks everything and posts PROMOTION_DESTROYED.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The fragment passes itself as the callback to the event bus, CTA views, tooltip manager, focus
 * manager, JS bridge, the anchor's ViewTreeObserver and the target EditText. Many of those
 * callbacks are therefore empty, and one instance serves all of them. Subclasses only supply
 * createBackground and addContent.
 */
public abstract class PromotionFragment extends Fragment implements EventBus.EventListener, Cta.CtaListener, TooltipManager.PopoverListener,
        TooltipManager.TooltipListener, FocusManager.FocusObserver, WMJsBridgeInterface.BridgeEventListener, ViewTreeObserver.OnPreDrawListener, TextView.OnEditorActionListener {

    /**
     * Reads the static flag shared by every instance. It is set at the start of onCreateView and
     * cleared by dismiss, onDestroyView and a configuration-change broadcast, so it reflects the
     * most recent fragment rather than a specific one.
     */
    public static boolean isRunning() {
        return sVisible;
    }

    /**
     * Static, so showing or dismissing any promotion fragment changes it for all of them.
     */
    protected static boolean sVisible;
    /**
     * Assigned in createPromotion rather than through fragment arguments; onCreateView treats null
     * as nothing to show and hides at once.
     */
    protected WMPromotionObject promotion;
    /**
     * Target view being observed for detach and pre-draw. Set in onCreateView just before
     * observeAnchor and cleared by releaseAnchor.
     */
    protected View anchorView;
    protected PromotionView promotionView;
    protected PromotionListener listener;
    protected AnimationSettings animationSettings;
    /**
     * Computed once in onCreateView from the anchor with ComputeVisibility.
     */
    protected int[] anchorPosition;
    protected ElementStyle promotionStyle;
    /**
     * Last tooltip built by createTooltip. Once it has a measured height, that height replaces the
     * default minimum space in setInitialTooltipGravity.
     */
    protected TooltipManager.TooltipView tooltip;
    /**
     * Bounds of a WebView target, registered with ElementCaptureManager in onCreateView and
     * unregistered by its id in onDestroyView.
     */
    protected ElementBounds trigger;
    /**
     * Decided once in createPromotion. When true, the tooltip is placed from the element bounds
     * instead of the view, and capture and focus registration are added.
     */
    protected boolean hasWebViewTarget = false;
    /**
     * Starts at TOP. setInitialTooltipGravity can only move it to BOTTOM, and a non-empty style
     * gravity in showTooltipWith overrides both.
     */
    protected TooltipManager.ArrowSide tooltipGravity = TooltipManager.ArrowSide.TOP;
    /**
     * Guard read and written only inside the synchronized runStepAction.
     */
    private boolean canRunStepAction = true;
    /**
     * Set when enter submits the input, so the focus-loss listener does not submit again.
     */
    protected boolean inputSubmitted = false;
    protected boolean editorIdle = true;
    protected ElementBackground background;
    /**
     * Weak reference to the EditText's editor listener from before this fragment replaced it.
     * onEditorAction chains to it and onDestroyView puts it back.
     */
    private WeakReference<TextView.OnEditorActionListener> originalEditorListener;
    /**
     * Root view returned from onCreateView; createTooltip shows the tooltip inside it, so it must
     * exist before any tooltip is built.
     */
    protected FullScreenLayout container;
    /**
     * Only created for persistent walkthrough steps; releaseAnchor unregisters it and nulls it.
     */
    private TouchDispatcher.TouchListener touchListener;
    /**
     * Kept so releaseAnchor can remove exactly the listener observeAnchor added.
     */
    private View.OnAttachStateChangeListener attachStateListener;

    /**
     * Capture callbacks other than onEventFinished are not acted on here.
     */
    @Override
    public void onEventStarted(ElementBounds bounds) {
    }

    @Override
    public void onSlideChanged(int slide, Integer previousSlide, int playCount) {
        try {
            // Reporting failures are logged and swallowed so the slideshow keeps running.
            PromotionController.getInstance().reportSlideChanged(promotion, slide, previousSlide, playCount);
        } catch (Exception e) {
            Logger.error("failed to send slide clicked " + e);
        }
    }

    @Override
    public void onSurveyAnswered(long questionId, String answerText, long cb) {
        // The question id becomes the action id and the answer text the action name.
        sendPromotionAction(questionId, answerText);
    }

    @Override
    public void onSlideImpression(int slide, Integer previousSlide, int playCount) {
        try {
            PromotionController.getInstance().reportSlideImpression(promotion, slide, previousSlide, playCount);
        } catch (Exception e) {
            Logger.error("failed to send transfer slide" + e);
        }
    }

    public void setPromotionListener(PromotionListener promotionListener) {
        listener = promotionListener;
    }

    @Override
    public void onEventEnded(ElementBounds bounds) {
    }

    @Override
    public void onEventIdle(ElementBounds bounds) {
    }

    @Override
    public void onCtaClicked(Cta cta) {
        // The CTA's id and text become the action id and name reported to the listener.
        sendPromotionAction(cta.getCtaId(), cta.getCta());
    }

    /**
     * Does nothing without a listener. Any exception from the listener is swallowed, so a failing
     * handler cannot break the CTA or editor path that called this.
     */
    protected void sendPromotionAction(long actionId, String actionName) {
        try {
            if (listener != null) {
                listener.onPromotionAction(this, promotion, actionName, actionId);
            }
        } catch (Exception e) {

        }
    }

    public static PromotionFragment createPromotion(WMPromotionObject promotionObject) {
        // createFragmentFor reads promotionObject directly, so it must not be null.
        PromotionFragment promotionFragment = createFragmentFor(promotionObject);
        promotionFragment.promotion = promotionObject;
        if (promotionObject != null && promotionObject.isCurrentStepWT()) {
            // Decided from the view held by the step metrics at creation time; a later change of
            // the target view does not update it.
            promotionFragment.hasWebViewTarget = ((WalkthroughPromotion) promotionObject).getElementMetrics().getView() instanceof WebView;
        }
        return promotionFragment;
    }

    /**
     * Walkthrough step types map as 0 to TargetOverlayView, 1 to BalloonStepView, 2 to
     * TooltipStepView, anything else to TargetOverlayView. Other promotions become a launcher, a
     * native survey, or otherwise a TooltipStepView. The result is never null.
     */
    @NonNull
    public static PromotionFragment createFragmentFor(WMPromotionObject promotionObject) {
        PromotionFragment fragment;
        if (promotionObject.isWalkthrough()) {
            switch (((WalkthroughPromotion) promotionObject).getPromotionData().getStepType()) {
                case 0:
                    fragment = new TargetOverlayView();
                    break;
                case 1:
                    fragment = new BalloonStepView();
                    break;
                case 2:
                    fragment = new TooltipStepView();
                    break;
                default:
                    fragment = new TargetOverlayView();
                    break;
            }
        } else {
            // The launcher check comes first, so a promotion that is both a launcher and a native
            // survey becomes a LauncherFragment.
            fragment = promotionObject.isLauncher() ?
                    new LauncherFragment() :
                    promotionObject.isNativeSurvey() ?
                            new SurveyPromotionView() :
                            new TooltipStepView();
        }
        return fragment;
    }

    @Override
    public void onTooltipShown(TooltipManager.TooltipView view) {
        // The tooltip shown, hidden and failed callbacks only log.
        Logger.debug("TargetView: onTooltipShown callback");
    }

    @Override
    public void onTooltipHidden(TooltipManager.TooltipView tooltip) {
        Logger.debug("TargetView: onTooltipHidden callback");
    }

    @Override
    public void onTooltipFailed(TooltipManager.TooltipView tooltip) {
        Logger.error("TargetView: onTooltipFailed callback");
    }

    @Override
    public void onTooltipClosed(TooltipManager.TooltipView tooltip, boolean fromUser, boolean containsTap) {
        Logger.info("Tooltip was closed");
        // Resets the controller's promotion state on every close, whether or not the user closed
        // it.
        PromotionController.getInstance().resetPromotionState();
    }

    /**
     * Registered on the anchor's ViewTreeObserver by observeAnchor. Returning true lets every
     * frame draw unchanged.
     */
    @Override
    public boolean onPreDraw() {


        return true;
    }

    /**
     * Tests a raw screen touch against the target. For a WebView it uses the element's RectF from
     * the page bounds; otherwise it uses the view's global visible rect. Example: a visible rect
     * of (0,100,200,300) and a touch at raw (50.7,150.2) truncates to (50,150), which is inside. A
     * null view or any exception gives false.
     */
    protected boolean isTouchInside(View triggerView, MotionEvent motionEvent) {
        boolean touchInside = false;

        if (triggerView != null) {
            try {
                if (triggerView instanceof WebView) {
                    RectF rectF = ((WalkthroughPromotion) promotion).getElement().getBounds().getBounds();

                    if (rectF != null) {
                        touchInside = rectF.contains(motionEvent.getRawX(), motionEvent.getRawY());
                    }
                } else {

                    Rect rect = new Rect();

                    triggerView.getGlobalVisibleRect(rect);

                    touchInside = rect.contains((int)(motionEvent.getRawX()), (int)(motionEvent.getRawY()));
                }
            } catch (Exception ex) {

            }
        }

        return touchInside;
    }

    /**
     * Loads animation settings lazily on first use. A null animator, meaning no animation is
     * configured, leaves the view shown as is.
     */
    protected void animateShow(View view) {

        try {

            if (animationSettings == null)
                loadAnimationSettings();

            ObjectAnimator animator = Animations.createAnimator(view, animationSettings, true);
            if (animator != null) {
                animator.start();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    protected void loadAnimationSettings() {
        try {
            // Walkthroughs take the settings from the current step. Any other promotion is cast to
            // PromotionData and uses its own settings.
            animationSettings = promotion.isWalkthrough() ?

                    ((WalkthroughPromotion) promotion).getPromotionData().getAnimationSettings() :

                    ((PromotionData) promotion).getAnimationSettings();

            // The default animation exists only for walkthroughs, so other promotions can end with
            // null settings.
            if (animationSettings == null && promotion.isWalkthrough()) {

                animationSettings = ((WalkthroughPromotion) promotion).getDefaultAnimation();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    protected PromotionView buildPromotionView() {
        // This fragment is passed in as the listener for CTA, survey and slide callbacks raised by
        // the view.
        return PromotionViewFactory.createPromotionView(getActivity(), promotion, promotionStyle, this);
    }

    /**
     * Sets up accessibility without a component style, then walks the step's component configs in
     * order. Each config's index picks a component group whose style drives a mask, a tooltip or
     * the promotion view. Any exception is logged and skips the remaining components.
     */
    protected void buildComponents(RelativeLayout mainLayout) {

        try {

            setupAccessibility(mainLayout, null);

            WalkthroughPromotion walkthroughPromotion = ((WalkthroughPromotion) promotion);

            for (ComponentConfig componentConfig : walkthroughPromotion.getPromotionData().getComponentConfigs()) {

                PromotionData step = walkthroughPromotion.getPromotionData();
                int index = componentConfig.getIndex();
                // The index is used as given; an index outside the component list throws and ends
                // the loop.
                ComponentGroup componentGroup = step.getComponents().get(index);
                ElementStyle currentElementStyle = ViewStyleParser.parseViewStyle(componentGroup.getStyle());

                switch (componentConfig.getType()) {

                    case COMPONENT_TYPE_MASK:

                        applyMask(mainLayout, currentElementStyle);
                        break;

                    case COMPONENT_TYPE_TOOLTIP:

                        showTooltip(step, index);
                        break;

                    case COMPONENT_TYPE_PROMOTION:
                        addPromotion(mainLayout, currentElementStyle);

                        break;
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Builds the promotion view and adds it only when canShowPromotion accepts it; otherwise
     * promotionView stays set but nothing is attached.
     */
    private void addPromotion(RelativeLayout mainLayout, ElementStyle currentElementStyle) {

        promotionView = buildPromotionView();

        if (canShowPromotion(promotionView)) {

            addPromotionView(promotionView, currentElementStyle);

            mainLayout.addView(promotionView);

            // TargetOverlayView skips the entrance animation here; every other subclass fades or
            // slides in.
            if (!(this instanceof TargetOverlayView))
                animateShow(promotionView);
        }
    }

    /* Colors the mask layer; only applied when the current step belongs to a walkthrough. */
    private void applyMask(final RelativeLayout mainLayout, final ElementStyle maskStyle) {

        // Posted to the main looper so it runs on the UI thread after the current layout work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                int maskColor;

                // The color string is read from getWidth() and combined with the style opacity. A
                // null style, a null value or a color Color.parseColor rejects falls back to
                // DEFAULT_MASK_COLOR.
                if (maskStyle != null && maskStyle.getWidth() != null) {

                    try {
                        maskColor = ViewUtils.withAlpha(Color.parseColor(maskStyle.getWidth()), maskStyle.getOpacity());

                    } catch (Exception e) {

                        maskColor = Constants.DEFAULT_MASK_COLOR;
                    }
                } else maskColor = Constants.DEFAULT_MASK_COLOR;

                if (promotion.isCurrentStepWT()) {

                    mainLayout.setBackgroundColor(maskColor);

                    // Without a back cover the background field keeps whatever it held before,
                    // which may be null, and that is what gets applied.
                    if (maskStyle != null && maskStyle.isShowBackCover())
                        background = createBackground(maskStyle);

                    ViewUtils.applyBackground(mainLayout, background);
                }
            }
        });
    }

    /**
     * Rejects in this order: no view, landscape when the view has no overlay, and a view that
     * reports it was not created successfully. Each case is logged.
     */
    protected boolean canShowPromotion(PromotionView promotionViewReturned) {

        if (promotionViewReturned == null) {
            Logger.debug("onCreateView() stopped. promotion is null.");
            return false;
        } else if (ViewUtils.isLandscape(getActivity()) && (!promotionViewReturned.isOverlayEnabled())) {
            Logger.debug("onCreateView() stopped. promotions isn't supported in landscape (screen currently in landscape).");
            return false;
        } else if (!promotionViewReturned.isWasCreatedSuccessfully()) {
            Logger.debug("onCreateView() stopped. %s returned false.", "promotionView.wasCreatedSuccessfully()");
            return false;
        }

        return true;
    }

    /**
     * Accessibility and background use currentElementStyle, but the close button check in
     * addPromotionView uses promotionStyle.
     */
    protected void addToLayout(RelativeLayout mainLayout, ElementStyle currentElementStyle) {

        setupAccessibility(mainLayout, currentElementStyle);

        promotionView = buildPromotionView();

        if (canShowPromotion(promotionView)) {

            addPromotionView(promotionView, promotionStyle);

            mainLayout.addView(promotionView);

            animateShow(promotionView);
        }
    }

    /**
     * Normalises the gravity to exactly "top" or "bottom". For example "TOP" gives "top", while
     * "left" or "center" give "bottom". With no gravity and no text value it becomes "bottom";
     * with no gravity but some text value it stays empty. The step argument is not read.
     */
    protected void applyTooltipGravity(ElementMetrics step) {

        if (!TextUtils.isEmpty(promotionStyle.getGravity())) {

            promotionStyle.setGravity(promotionStyle.getGravity().equalsIgnoreCase("top") ? "top" : "bottom");

        } else if (TextUtils.isEmpty(promotionStyle.getTextValue())) {

            promotionStyle.setGravity("bottom");
        }
    }

    protected void setupAccessibility(ViewGroup mainLayout, ElementStyle currentElementStyle) {

        Boolean requestFocusFromServer;

        // A per-promotion focus flag overrides the one from the app config.
        if (promotion.getIsRequestAccessibilityFocus() != null) {

            requestFocusFromServer = promotion.getIsRequestAccessibilityFocus();

        } else requestFocusFromServer = AppInspector.getInstance().getConfig().isRequestAccessibilityFocus();

        try {

            // Focus is requested only when accessibility is on in the config, the focus flag is
            // true and the user's accessibility setting equals "enabled".
            if (AppInspector.getInstance().getConfig().isAccessibilityEnabled() &&
                    requestFocusFromServer &&
                    UserData.getInstance().getAccessibility().equals("enabled")) {

                WalkthroughPromotion walkthroughPromotion = null;

                if (promotion.isCurrentStepWT())
                    walkthroughPromotion = ((WalkthroughPromotion) promotion);

                // Interactive steps are skipped, so the layout does not take focus away from the
                // target the user must use.
                if (walkthroughPromotion == null || !walkthroughPromotion.getPromotionData().getSettings().isInteractive()) {

                    mainLayout.setFocusable(true);

                    mainLayout.setFocusableInTouchMode(true);

                    mainLayout.requestFocus();

                    mainLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                    // The condition holds from API 20 up.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                        mainLayout.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
                    }

                    mainLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        } catch (Exception e) {
            Logger.error("can't requestfocus in accessibility" + e.getMessage());
        }

        // Transparent when there is no back cover or for BalloonStepView. Walkthrough steps get the
        // subclass background. Others get a solid color with alpha, or the default mask color when
        // parsing fails.
        if (!promotionStyle.isShowBackCover() || this instanceof BalloonStepView) {

            mainLayout.setBackgroundColor(Color.TRANSPARENT);

        } else if (promotion.isCurrentStepWT()) {

            background = createBackground(currentElementStyle);

            ViewUtils.applyBackground(mainLayout, background);

        } else {

            int bgColor;

            // As in applyMask, the color string comes from getWidth() with the style opacity
            // applied, falling back to DEFAULT_MASK_COLOR.
            if (currentElementStyle.getWidth() != null) {

                try {
                    bgColor = ViewUtils.withAlpha(Color.parseColor(currentElementStyle.getWidth()), currentElementStyle.getOpacity());

                } catch (Exception e) {

                    bgColor = Constants.DEFAULT_MASK_COLOR;
                }
            } else bgColor = Constants.DEFAULT_MASK_COLOR;

            mainLayout.setBackgroundColor(bgColor);
        }

        // Gravity normalisation applies to walkthrough steps only.
        if (promotion.isCurrentStepWT()) {

            WalkthroughPromotion walkthroughPromotion = ((WalkthroughPromotion) promotion);

            applyTooltipGravity(walkthroughPromotion.getElementMetrics());
        }
    }

    /**
     * Shows the tooltip described by one component group of a step. It is called from
     * buildComponents and again for persistent steps when the target detaches or visibility
     * changes.
     */
    private void showTooltip(PromotionData step, int index) {

        // After this, a later applyTooltipGravity with no gravity set no longer forces "bottom",
        // because the text value is now non-empty.
        promotionStyle.setTextValue("false");

        PromotionView tooltipContainer = null;

        ComponentGroup group = step.getComponents().get(index);

        ComponentField field;

        // For a text group, a full promotion view becomes the tooltip content, and the first field
        // of type "text" only supplies styling. That field stays null if the group has none.
        if (group.isTextGroup()) {

            tooltipContainer = buildPromotionView();

            field = null;

            for (ComponentField componentField : group.getFields()) {

                if (componentField.getType().equals("text")) {

                    field = componentField;

                    break;
                }
            }
        } else {

            // Non-text groups use their first field's own text. An empty field list throws here.
            field = group.getFields().get(0);
        }

        setInitialTooltipGravity();

        showTooltipWith(group.getStyle(), field, tooltipContainer);
    }

    /* Moves the tooltip below the target when there is not enough room above it. */
    private void setInitialTooltipGravity() {

        // Minimum room in pixels needed above the target; it is used until a shown tooltip has a
        // measured height.
        int minSpace = 177;

        WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) promotion;

        int[] targetPosition = walkthroughPromotion.getTargetPosition();

        if (tooltip != null && tooltip.getHeight() > 0) {

            minSpace = tooltip.getHeight();
        }

        if (walkthroughPromotion.hasTooltipPosition()) {

            int[] tooltipPosition = walkthroughPromotion.getTooltipPosition();

            // Compares only y coordinates. Example: target at y 400, tooltip at y 500 and minSpace
            // 177 gives a difference of 100, which moves it to BOTTOM. A tooltip at y 100 is 300
            // above, so it stays. The field is never set back to TOP here, so BOTTOM persists for
            // later shows.
            if (Math.abs(tooltipPosition[1] - targetPosition[1]) < minSpace || tooltipPosition[1] - targetPosition[1] > 0) {

                tooltipGravity = TooltipManager.ArrowSide.BOTTOM;
            }
        } else if (ActionBarHelper.hasActionBar(getActivity())) {

            ViewGroup actionBarView = ViewUtils.findActionBarView(getActivity());

            int height;

            if (actionBarView != null) {

                height = actionBarView.getHeight();

            } else height = 0;

            // A height of 0 means the action bar view was not found or not laid out yet. The
            // support action bar is then tried; activities that are not AppCompat throw, and that
            // is logged.
            if (height == 0) {

                try {
                    height = ((AppCompatActivity) getActivity()).getSupportActionBar().getHeight();

                } catch (Throwable e) {

                    Logger.error("setInitialTooltipGravity: Type cast exception: " + e);
                }
            }

            // Falls back to 56dp. Example: at 3x density that is 168px; a target at y 200 leaves
            // 32px, which is under 177, so the arrow moves to BOTTOM.
            int topOffset = height == 0 ? ViewUtils.dpToPx(getActivity(), 56.0) : height;

            if (targetPosition[1] - topOffset < minSpace) {

                tooltipGravity = TooltipManager.ArrowSide.BOTTOM;
            }
        }
    }

    /**
     * The close button is added only when the given style asks for it.
     */
    private void addPromotionView(PromotionView promotionView, ElementStyle currentElementStyle) {
        if (currentElementStyle.isCloseButtonVisible()) {
            promotionView.addView(ElementViewBuilder.createCloseButton(promotion, this));
        }
    }

    /**
     * Field-level style wins. The theme value is used only when the field value is 0 or null, and
     * only a theme-derived radius is capped at 60. A placement that is no ArrowSide name makes
     * valueOf throw, and no tooltip is created.
     */
    private void showTooltipWith(JSONObject themeSettings, ComponentField textField, PromotionView tooltipContainer) {

        boolean hasContainer = (tooltipContainer != null);

        String tooltipText = hasContainer ? null : textField.getText();

        // The element view is built only to read its typeface; it is not added to any layout here.
        View view = ElementViewBuilder.createElementView(AppInspector.getInstance().getCurrentActivity(), promotion, textField,
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT),
                true, null);

        Typeface tooltipTypeface = null;

        if (view instanceof TextView) {

            tooltipTypeface = ((TextView) view).getTypeface();
        }

        try {

            ElementStyle textFieldStyle = ViewStyleParser.parseViewStyle(textField.getStyle());

            ElementStyle themeSettingsStyle = ViewStyleParser.parseViewStyle(themeSettings);

            int radius = textFieldStyle.getBorderRadius();

            // Example: a field radius of 0 with a theme radius of 80 gives 60; a field radius of
            // 80 stays 80.
            if (radius == 0 && themeSettingsStyle.getBorderRadius() != 0) {

                radius = themeSettingsStyle.getBorderRadius();

                if (radius > 60) radius = 60;
            }

            double fontSize = textFieldStyle.getFontSizeValue();

            if (fontSize == 0d && themeSettingsStyle.getFontSizeValue() != 0d) {

                fontSize = themeSettingsStyle.getFontSizeValue();
            }

            Integer fillColor = textFieldStyle.getBackgroundColor();

            if (fillColor == null && themeSettingsStyle.getBackgroundColor() != null) {

                fillColor = themeSettingsStyle.getBackgroundColor();
            }

            String textColor = textFieldStyle.getTextColor();

            if (textColor == null && themeSettingsStyle.getTextColor() != null) {

                textColor = themeSettingsStyle.getTextColor();
            }

            String tooltipPlacement = promotionStyle.getGravity();

            // The uppercase form must match an ArrowSide constant; for example "top" becomes TOP.
            if (!TextUtils.isEmpty(tooltipPlacement))
                tooltipGravity = TooltipManager.ArrowSide.valueOf(tooltipPlacement.toUpperCase(Locale.US));

            createTooltip(hasContainer, tooltipText, radius, fillColor, fontSize, textColor, tooltipContainer,
                    tooltipTypeface, promotionStyle.getMaxWidth());
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Does nothing when the fragment has no activity; otherwise it builds and shows the tooltip on
     * the UI thread. For a WebView target the anchor view is dropped. A fixed-position WebView
     * element uses its page bounds, rounded to a Rect, as the target area, and a native anchor
     * uses its visible rect.
     */
    private void createTooltip(final boolean hasContainer, final String tooltipText, final int radius, final Integer fillColor,
                               final double fontSize, final String textColor, final PromotionView tooltipContainer, final Typeface tooltipTypeface,
                               final Integer maxWidth) {

        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) promotion;

                    View anchorView = walkthroughPromotion.getElementMetrics().getView();

                    if (anchorView instanceof WebView)
                        anchorView = null;

                    Rect visibleRect = null;

                    if (hasWebViewTarget && (walkthroughPromotion.isFixedPosition()) && walkthroughPromotion.getElement().getBounds() != null) {

                        RectF rectF = walkthroughPromotion.getElement().getBounds().getBounds();

                        visibleRect = new Rect();

                        rectF.round(visibleRect);

                    } else if (anchorView != null) {

                        visibleRect = ViewUtils.getVisibleRect(anchorView);
                    }

                    tooltip = TooltipManager.create(getActivity(),

                            new TooltipManager.PopoverStyle(101)
                                    .setContainer(hasContainer ? tooltipContainer : null, true)
                                    .setTarget(anchorView, tooltipGravity, maxWidth)
                                    .setTargetRect(visibleRect)
                                    .setPadding(new TooltipManager.TooltipPadding().configure(true, true), 0)
                                    .setOverlay(false)
                                    .setWalkthrough(walkthroughPromotion)
                                    .setText(tooltipText)
                                    .setTypeface(tooltipTypeface)
                                    .setRadius(radius)
                                    .setFontSize(fontSize)
                                    .setTextColor(textColor)
                                    .setFillColor(fillColor)
                                    .setFadeDuration(300)
                                    .setDismissible(true)
                                    .setArrowEnabled(walkthroughPromotion.getElementMetrics().getIsArrow())
                                    .setHideDuration(400)
                                    .setListener(PromotionFragment.this)
                                    .setPopoverListener(PromotionFragment.this)
                                    .build()
                    );

                    // Overwrites the fragment's animation settings, so the exit animation in
                    // animateView also follows the step's tooltip settings.
                    animationSettings = walkthroughPromotion.getPromotionData().getAnimationSettings();

                    if (animationSettings == null)
                        animationSettings = walkthroughPromotion.getDefaultAnimation();

                    // Shown inside the fragment's FullScreenLayout, which onCreateView creates
                    // before any content is added.
                    tooltip.show(container, animationSettings);
                }
            });
    }

    /**
     * Handles the three keys registered in onCreateView. A dismiss call hides with animation. A
     * configuration change clears the visible flag and, for WebView targets only, hides without
     * fade on the main thread; native-target fragments stay. Back press reports a cancel action
     * with id -1.
     */
    @Override
    public void onBroadcastEvent(String busKey, Bundle data) {

        try {

            Logger.debug("onBroadcastEvent() called with key: %s", busKey);

            switch (busKey) {

                case "walkme.sdk.PROMOTION_CALL_DISMISS":
                    hidePromotion(false);
                    break;

                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":

                    if (sVisible) {

                        sVisible = false;

                        if (hasWebViewTarget) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    hidePromotion(true);
                                }
                            });
                        }
                    }
                    break;

                case "walkme.sdk.BACK_BUTTON_PRESSED":
                    sendPromotionAction(-1, "abbi://cancel");
                    break;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Without a promotion view there is nothing to animate, so the fragment is removed at once;
     * otherwise removal waits for the exit animation.
     */
    public void hidePromotion(boolean failed) {
        if (promotionView == null) {
            dismiss(failed);
        } else {
            animateView(promotionView, failed);
        }
    }

    /**
     * Runs the exit animation and removes the fragment when it ends. With no animator the fragment
     * is removed as failed, so without fade. An exception removes it right away with the given
     * flag.
     */
    private void animateView(View view, final boolean failed) {

        try {

            ObjectAnimator animator = Animations.createAnimator(view, animationSettings, false);

            if (animator != null) {

                animator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        dismiss(failed);
                    }
                });

                animator.start();

            } else dismiss(true);
        } catch (Exception e) {

            Logger.error(e.getMessage());

            dismiss(failed);
        }
    }

    /**
     * Releases the anchor first, then removes the fragment unless the activity is finishing or
     * destroyed; isDestroyed exists only from API 17. Failed removals skip the fade animations.
     * commitAllowingStateLoss avoids an exception when the activity state is already saved.
     */
    private void dismiss(boolean failed) {

        try {

            releaseAnchor();

            if (!getActivity().isFinishing() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed())) {

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                if (!failed)
                    transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

                transaction.remove(this);

                transaction.commitAllowingStateLoss();
            }

            // Cleared even when the activity was finishing and no transaction ran.
            sVisible = false;
        } catch (Exception e) {
            Logger.error("onBroadcastEvent() trying to remove promotion error: %s", e.getMessage());
        }
    }

    /**
     * This must undo exactly what observeAnchor added. onCreateView sets anchorView to the same
     * view before calling observeAnchor, so both calls act on one view. The touch listener is also
     * unregistered here, so a persistent step stops re-showing its tooltip after dismissal. Both
     * dismiss and onDestroyView call it; the second call finds nothing left.
     */
    private void releaseAnchor() {

        if (anchorView != null) {

            if (attachStateListener != null) {

                anchorView.removeOnAttachStateChangeListener(attachStateListener);
            }

            anchorView.getViewTreeObserver().removeOnPreDrawListener(this);
        }

        attachStateListener = null;

        anchorView = null;

        if (touchListener != null) {

            TouchDispatcher.getInstance().unregister(touchListener);

            touchListener = null;
        }
    }

    private FullScreenLayout createLayout() {

        return new FullScreenLayout(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // A plain Fragment's default view is null, so this is also the value returned when setup
        // throws.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Set before any setup, so isRunning is true even when setup then fails.
        sVisible = true;

        try {

            if (promotion == null) {

                // Nothing to show: promotionView is still null, so this removes the fragment
                // directly.
                hidePromotion(false);

                rootView = null;

            } else {

                this.container = createLayout();

                // The style comes from the current step for walkthroughs and from the promotion
                // itself otherwise.
                promotionStyle = ViewStyleParser.parseViewStyle((promotion.isWalkthrough() ?

                        ((WalkthroughPromotion) promotion).getPromotionData() :

                        (PromotionData) promotion).getStyle());

                // The subclass fills the container here, so container and promotionStyle must
                // already be set.
                addContent(this.container, promotionStyle);

                Logger.debug("=======PROMOTION - %d - is on screen ==========", promotion.getPromotionId());

                if (hasWebViewTarget) {

                    try {

                        trigger = ((WalkthroughPromotion) promotion).getElement().getBounds();

                        ElementCaptureManager.getInstance().register(trigger, this);

                        // Focus tracking for WebView targets starts only when the element is
                        // visible right now.
                        if (trigger.isVisible()) {

                            FocusManager.register(new WeakReference<Activity>(getActivity()), this);

                        }
                    } catch (Exception e) {

                        Logger.error(e.toString());
                    }
                }

                if (promotion.isCurrentStepWT()) {

                    WalkthroughPromotion walkthrough = (WalkthroughPromotion) promotion;

                    View targetView = walkthrough.getElementMetrics().getView();

                    // Interactive steps track focus and take over the target EditText's editor and
                    // focus listeners.
                    if (walkthrough.getPromotionData().getSettings().isInteractive()) {
                        FocusManager.register(new WeakReference<Activity>(getActivity()), this);
                        focusEditText(targetView);
                    }

                    if (targetView != null) {

                        // The anchor is set before observeAnchor, which does nothing while it is
                        // null.
                        anchorView = targetView;

                        anchorPosition = ComputeVisibility.compute(anchorView);

                        observeAnchor(targetView);
                    }
                }

                EventBus.getInstance().register(this,
                        "walkme.sdk.PROMOTION_CALL_DISMISS",
                        "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                        "walkme.sdk.BACK_BUTTON_PRESSED");

                // Persistent steps re-show their tooltip when the touch dispatcher reports a
                // visibility change.
                if (promotion != null && promotion.isCurrentStepWT() && (((WalkthroughPromotion) promotion).getPromotionData().getSettings().isPersistent())) {

                    touchListener = new TouchDispatcher.TouchListener() {

                        @Override
                        public void onVisibility(boolean visible) {

                            if (promotion != null && promotion.isWalkthrough() && (((WalkthroughPromotion) promotion).getPromotionData().getSettings().isPersistent())) {

                                boolean elementVisible;

                                // True when there is no usable anchor, or when ViewFinder resolves
                                // no view for the step's path; in that case the step is marked
                                // visible and its tooltip is shown again.
                                if (anchorView != null && anchorView.getWindowVisibility() != View.GONE && PromotionFragment.this.getActivity() != null) {

                                    ViewFinder target = new ViewFinder(PromotionFragment.this.getActivity(), ((WalkthroughPromotion) promotion).getPromotionData().getSettings().getPath(), false, false);

                                    elementVisible = (target.getView() == null);

                                } else elementVisible = true;

                                if (elementVisible) {

                                    ((WalkthroughPromotion) promotion).getPromotionData().getPromotionEventsData().setVisible(true);


                                    StepSettings stepSettings = ((WalkthroughPromotion) promotion).getPromotionData().getSettings();

                                    PromotionData promotionData = stepSettings.getStepPromotion();

                                    int index = stepSettings.getTooltipIndex();

                                    showTooltip(promotionData, index);
                                }
                            }
                        }

                        @Override
                        public void onTouch(MotionEvent event) {

                        }
                    };

                    TouchDispatcher.getInstance().register(touchListener);

                }

                rootView = this.container;
            }
        } catch (Exception e) {

            // Setup failures are reported on the bus with the promotion id so other parts can
            // treat the promotion as gone.
            Logger.error("Events.BUS_KEY_PROMOTION_DESTROYED sent from ABPromotionFragment onCreateView method Exception: " + e.toString());

            Bundle bundle = new Bundle();

            bundle.putLong("promotion_id", promotion.getPromotionId());

            EventBus.getInstance().post("walkme.sdk.PROMOTION_DESTROYED", bundle);
        }

        return rootView;
    }

    /**
     * The parameter receives the listeners while anchorView gates the call; onCreateView passes
     * the same view for both, which releaseAnchor relies on. Detaching the view schedules a focus
     * check.
     */
    private void observeAnchor(View promotionView) {

        if (anchorView != null) {

            attachStateListener = new View.OnAttachStateChangeListener() {

                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                    scheduleFocusCheck(v);
                }
            };

            promotionView.addOnAttachStateChangeListener(attachStateListener);

            promotionView.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }

    /**
     * Waits 50ms after detach so the hierarchy can settle. A persistent step then shows its
     * tooltip again; any other step is reported inactive. Exceptions in the delayed task are
     * swallowed.
     */
    protected void scheduleFocusCheck(final View v) {

        if (v != null) {

            v.postDelayed(new Runnable() {

                @Override
                public void run() {

                    try {

                        if (promotion != null && promotion.isCurrentStepWT() && (((WalkthroughPromotion) promotion).getPromotionData().getSettings().isPersistent())) {

                            StepSettings stepSettings = ((WalkthroughPromotion) promotion).getPromotionData().getSettings();

                            PromotionData promotionData = stepSettings.getStepPromotion();

                            int index = stepSettings.getTooltipIndex();

                            showTooltip(promotionData, index);

                        } else listener.onPromotionInactive(PromotionFragment.this, promotion);

                    } catch (Exception e) {
                    }
                }
            }, 50);
        }

    }

    @Override
    public void onAnchorAttached(View anchorView) {

    }

    @Override
    public void onResume() {

        super.onResume();

        // Reported on every resume, not only the first.
        if (listener != null)
            listener.onPromotionActive(this, promotion);
    }

    @Override
    public void onEventFinished(ElementBounds bounds) {

        if (bounds != null) {

            // Only event type 8 is acted on. The capture registration is dropped first so no
            // further events arrive, then the fragment hides without fade and reports inactive.
            if (bounds.getEventType() == 8) {

                ElementCaptureManager.getInstance().unregister(bounds.getId(), this);

                hidePromotion(true);

                if (listener != null) {

                    listener.onPromotionInactive(this, promotion);
                }
            }
        }
    }

    @Override
    public void onEventUpdated(ElementBounds bounds) {
    }

    /**
     * Runs when the view is torn down by any path. It clears the flag, drops focus tracking, the
     * anchor hooks and capture registration, and restores the EditText listeners. It then
     * unregisters from the bus and posts PROMOTION_DESTROYED with the promotion id.
     */
    @Override
    public void onDestroyView() {

        try {
            sVisible = false;

            FocusManager.unregister(this);

            // A fragment destroyed with its activity, not through dismiss, lets go of its anchor,
            // touch and capture listeners here.
            releaseAnchor();

            if (trigger != null) {

                ElementCaptureManager.getInstance().unregister(trigger.getId(), this);
            }

            try {

                if (promotion != null && promotion.isWalkthrough()) {

                    WalkthroughPromotion walkthroughPromotion = (WalkthroughPromotion) promotion;

                    View triggerView = walkthroughPromotion.getElementMetrics() != null ? walkthroughPromotion.getElementMetrics().getView() : null;

                    // Puts back the EditText's original editor listener, or null if it was
                    // collected, and removes the focus listener set in focusEditText.
                    if (triggerView instanceof EditText) {

                        EditText editText = (EditText) triggerView;
                        TextView.OnEditorActionListener listener = originalEditorListener != null ? originalEditorListener.get() : null;

                        editText.setOnEditorActionListener(listener);

                        editText.setOnFocusChangeListener(null);
                    }
                }
            } catch (Error e) {

            }

            super.onDestroyView();

            EventBus.getInstance().unregister(this);

            Bundle bundle = new Bundle();

            bundle.putLong("promotion_id", promotion.getPromotionId());

            EventBus.getInstance().post("walkme.sdk.PROMOTION_DESTROYED", bundle);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Only callbacks that carry a KeyEvent are handled. IME actions delivered with a null event
     * are neither handled nor forwarded to the original listener. inputSubmitted stops the
     * focus-loss path from submitting a second time. Returning false leaves the action unconsumed,
     * so the framework's default handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (event != null) {

            try {

                if (((WalkthroughPromotion) promotion).getPromotionData().getSettings().isInteractive() && ((WalkthroughPromotion) promotion).getPromotionData().getSettings().isSubmitOnEnter()) {

                    // The keyboard is dismissed only in landscape and only for the done, next, go
                    // and search actions.
                    if (ViewUtils.isLandscape(v.getContext()) &&

                            (actionId == EditorInfo.IME_ACTION_DONE ||

                                    actionId == EditorInfo.IME_ACTION_NEXT ||

                                    actionId == EditorInfo.IME_ACTION_GO ||

                                    actionId == EditorInfo.IME_ACTION_SEARCH)) {

                        FocusManager.dismissKeyboard(v);
                    }

                    // Set before runStepAction so a focus loss caused by the submit cannot submit
                    // again.
                    inputSubmitted = true;

                    runStepAction();

                } else editorIdle = true;
            } catch (Exception e) {

            }

            // The original listener is called after this fragment's handling, and its return value
            // is ignored.
            if (originalEditorListener != null && originalEditorListener.get() != null) {
                try {
                    originalEditorListener.get().onEditorAction(v, actionId, event);
                } catch (Exception e) {
                    Logger.error("failed to call onEditorAction " + e.getMessage());
                }
            }
        }

        return false;
    }

    /**
     * Only EditText targets are handled. When the step enables input, the field gets focus, the
     * window asks for a visible soft input and the keyboard is shown. In every case the existing
     * editor listener is saved and replaced by this fragment, and a new focus listener replaces
     * any previous one.
     */
    private void focusEditText(View view) {
        try {
            if (view instanceof EditText) {

                boolean focusInput = promotion instanceof WalkthroughPromotion && ((WalkthroughPromotion) promotion).getPromotionData().getSettings().isInputEnabled();
                final EditText editText = (EditText) view;

                if (focusInput) {

                    editText.requestFocus();

                    Context context = editText.getContext();

                    Activity activity = (context instanceof Activity ? (Activity) context : AppInspector.getInstance().getCurrentActivity());

                    activity.getWindow().getAttributes().softInputMode =
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;

                    InputMethodManager input = (InputMethodManager) AbbiSdkCore.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);

                    input.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }

                originalEditorListener = new WeakReference<TextView.OnEditorActionListener>(ViewUtils.getEditorActionListener(editText));

                editText.setOnEditorActionListener(this);

                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        // Focus loss submits only for interactive steps set to submit on focus
                        // loss, and only if enter has not already submitted.
                        if (!hasFocus && (((WalkthroughPromotion) promotion).getPromotionData().getSettings().isInteractive()) && (((WalkthroughPromotion) promotion).getPromotionData().getSettings().isSubmitOnFocusLost())) {

                            if (!inputSubmitted) {

                                runStepAction();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * The EditText comes from the step metrics; triggerView is used only for the landscape check.
     * In landscape the keyboard is forced, since an implicit request may be ignored there. A
     * target that is not an EditText throws, and that is swallowed.
     */
    protected void requestInputFocus(View triggerView) {

        try {

            final EditText editText = (EditText) ((WalkthroughPromotion) promotion).getElementMetrics().getView();

            editText.requestFocus();

            editText.setOnEditorActionListener(this);

            Activity activity = ViewUtils.findActivity(editText);

            if (activity != null) {
                activity.getWindow().getAttributes().softInputMode =
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            }

            InputMethodManager input = (InputMethodManager) AbbiSdkCore.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (ViewUtils.isLandscape(triggerView.getContext())) {

                input.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

            } else {

                input.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

            }
        } catch (Exception e) {

        }
    }

    /**
     * The step's target was used: runs the step's action, by default the move to the next step.
     * The synchronized check of canRunStepAction means the enter key and focus loss together run it
     * at most once per fragment. The flag is reset only when an exception escapes, so a failed
     * attempt can be retried.
     */
    protected synchronized void runStepAction() {

        try {

            if (canRunStepAction) {

                canRunStepAction = false;

                StepSettings stepSettings = ((WalkthroughPromotion) promotion).getPromotionData().getSettings();

                // The step's CTA id and action string are reported like a CTA click.
                sendPromotionAction(stepSettings.getCtaId(), stepSettings.getAction());
            }
        } catch (Exception e) {

            canRunStepAction = true;
        }
    }

    /**
     * Supplies the back-cover background used by setupAccessibility and applyMask for walkthrough
     * steps.
     */
    abstract ElementBackground createBackground(ElementStyle currentElementStyle);

    /**
     * Called once from onCreateView with the fragment's container and the parsed promotion style;
     * subclasses build their content into it.
     */
    abstract void addContent(RelativeLayout mainLayout, ElementStyle currentElementStyle);

    @Override
    public void onSurveyFinished(boolean cancel) {

    }

    /**
     * Receives the fragment's outcomes. onPromotionAction carries CTA, survey, step and cancel
     * actions. onPromotionActive fires on each resume. onPromotionInactive fires when a capture
     * event ends the promotion or a detached non-persistent target is checked.
     */
    public interface PromotionListener {
        void onPromotionAction(PromotionFragment promotionFragment, WMPromotionObject promotion, String action, long ctaId);

        void onPromotionActive(PromotionFragment promotionFragment, WMPromotionObject promotion);

        void onPromotionInactive(PromotionFragment promotionFragment, WMPromotionObject promotion);
    }
}

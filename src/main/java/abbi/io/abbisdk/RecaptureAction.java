package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Recaptures a walkthrough step or adds one before or after it (mode 1, 2 or 3): the operator
 * taps an element of the app's screen, ViewTargeter picks it and can widen the pick to its parent
 * or narrow it back to the child, and the captured element (WalkthroughElement) goes to the
 * server. The step at stepIndex then points at it, or a new step made from it is added at
 * position, and editing goes on in PromotionEditor with the edited walkthrough.
 */
public class RecaptureAction extends BaseController implements ScreenController, ViewTargeter.ViewListener {
    private static final String CAPTURE = "Capture element";
    private static final String PARENT = "Select parent";
    private static final String CHILD = "Select child";

    private final WalkthroughPromotion walkthrough;
    private final int stepIndex;
    private final int position;
    private final int mode;
    private final ViewTargeter targeter = new ViewTargeter(this);
    private View touchLayer;
    private HighlightView highlight;

    public RecaptureAction(PresenterContext context, WalkthroughPromotion walkthrough, int stepIndex, int position, int mode) {
        super(context);
        this.walkthrough = walkthrough;
        this.stepIndex = stepIndex;
        this.position = position;
        this.mode = mode;
    }

    /**
     * The walkthrough stops while its element is captured. A layer under the bubble takes the
     * app's touches while this state is started: a tap picks the view under it instead of reaching
     * the app.
     */
    @Override
    public void onStart() {
        super.onStart();
        closeActivePromotion();
        updateBubble(BubbleStates.createWithCapture(false, false, "Tap the element to capture", 0, false));
        final Activity activity = AppInspector.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        touchLayer = new View(activity);
        touchLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    View picked = findViewAt(activity.findViewById(android.R.id.content), (int) event.getRawX(), (int) event.getRawY());
                    if (picked != null) {
                        targeter.start(picked, (int) event.getRawX(), (int) event.getRawY(), false);
                    }
                }
                return true;
            }
        });
        addUnderBubble(presenterContext, activity, touchLayer);
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewUtils.removeFromParent(touchLayer);
        ViewUtils.removeFromParent(highlight);
        closeMenu();
    }

    /**
     * The top-most shown view under the screen point, or null when the point is outside view.
     */
    static View findViewAt(View view, int x, int y) {
        if (view == null || !view.isShown()) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = findViewAt(group.getChildAt(i), x, y);
                if (child != null) {
                    return child;
                }
            }
        }
        return view;
    }

    /**
     * The picked view, or its parent or child after a widen or narrow, is highlighted and the
     * capture menu offers what can be done with it.
     */
    @Override
    public void onView(View view, RectF bounds, boolean append) {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        if (view == null || activity == null) {
            return;
        }
        ViewUtils.removeFromParent(highlight);
        Rect rect = new Rect();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        highlight = highlight(presenterContext, activity, rect);
        updateBubble(BubbleStates.createWithCapture(true, false, view.getClass().getSimpleName() + " " + ViewUtils.getText(view), 0, false));
        showCaptureMenu(activity, view);
    }

    @Override
    public void onClose() {
        ViewUtils.removeFromParent(highlight);
    }

    private void showCaptureMenu(Activity activity, View view) {
        final List<String> items = new ArrayList<>();
        items.add(CAPTURE);
        if (targeter.isWithinLimit()) {
            items.add(PARENT);
        }
        if (targeter.getIndex() > 0) {
            items.add(CHILD);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String item = items.get(which);
                if (CAPTURE.equals(item)) {
                    capture();
                } else if (PARENT.equals(item)) {
                    targeter.next();
                } else {
                    targeter.previous();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        String text = ViewUtils.getText(view);
        showTitledDialog(builder, "Capture", view.getClass().getSimpleName() + (text != null && !text.isEmpty() ? " \"" + text + "\"" : ""));
    }

    /**
     * The element goes to the server first; the walkthrough changes only once it is kept there.
     */
    private void capture() {
        final Activity activity = AppInspector.getInstance().getCurrentActivity();
        try {
            if (activity == null || !targeter.prepareCapture()) {
                showMessage("Capture failed", "The element can't be captured, tap another one.");
                return;
            }
            WalkthroughElement element = new WalkthroughElement(targeter.getCurrentView(), activity);
            element.getElement().setCurrentView(AnalyticsTracker.getInstance().getCurrentView());
            JSONObject artifact = element.toJson();
            final JSONObject elementJson = new JSONObject(artifact.getString("artifact_data"));
            artifact.put("auth", presenterContext.getSession().getAuthToken());
            showLoading();
            new PromotionRepository().sendCaptureResult(segmentationsUrl(presenterContext), artifact, new PromotionRepository.CaptureCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    hideLoading();
                    if (!isAttached()) {
                        return;
                    }
                    try {
                        int index = mode == 1 ? stepIndex : position;
                        WalkthroughPromotion edited = walkthrough.withStepElement(stepIndex, index, elementJson, mode != 1);
                        switchTo(new PromotionEditor(presenterContext, edited, index));
                    } catch (Exception e) {
                        Logger.error("Failed to edit the walkthrough: %s", e.getMessage());
                    }
                }

                @Override
                public void onError(Error error) {
                    hideLoading();
                    showMessage("Capture failed", error != null ? error.getMessage() : "connection failed please try again");
                }
            });
        } catch (Exception e) {
            Logger.error("Capture failed: %s", e.getMessage());
        }
    }

    private void showMessage(String title, String message) {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        if (activity != null) {
            showDialog(new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(title).setMessage(message).setPositiveButton("OK", null));
        }
    }

    /**
     * A bubble tap ends the capture without a change: editing goes on where it was.
     */
    @Override
    public void onMenuRequested() {
        switchTo(new PromotionEditor(presenterContext, walkthrough, stepIndex));
    }

    @Override
    public void onStepInfoRequested() {
    }

    /**
     * The operator's segmentations (captured elements and screens) on the server.
     */
    static String segmentationsUrl(PresenterContext context) {
        return AnalyticsTracker.getInstance().getApiClient().getApiUrl() + "private/apps/" + context.getSession().getAccountId() + "/segmentations";
    }

    /**
     * Dims the activity's screen but for rect (screen coordinates), under the bubble.
     */
    static HighlightView highlight(PresenterContext context, Activity activity, Rect rect) {
        ViewGroup decor = ViewUtils.getRootView(activity);
        int[] origin = new int[2];
        decor.getLocationOnScreen(origin);
        rect.offset(-origin[0], -origin[1]);
        HighlightView view = new HighlightView(activity, rect, decor.getWidth(), decor.getHeight(), null, false);
        addUnderBubble(context, activity, view);
        return view;
    }

    private static void addUnderBubble(PresenterContext context, Activity activity, View view) {
        ViewGroup decor = ViewUtils.getRootView(activity);
        int index = decor.indexOfChild(context.getBubble());
        decor.addView(view, index, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}

package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Shows a captured element, chosen in the captured items list, on the app's screen. Part of
 * browsing the captured items. ViewFinder looks for it on the current screen, scrolling to it when
 * needed, and the screen is dimmed but for it, even where something covers it; a bubble tap ends
 * the showing and returns to the app.
 */
public class ViewElementAction extends BaseController implements ScreenController {
    private final String elementId;
    private HighlightView highlight;

    public ViewElementAction(PresenterContext context, String elementId) {
        super(context);
        this.elementId = elementId;
    }

    /**
     * The element is looked for once the captured items list has gone and the app's screen is
     * back in front.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateBubble(BubbleStates.createHighlighted());
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAttached()) {
                    show();
                }
            }
        }, 500);
    }

    private void show() {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        View view = null;
        for (ElementListItem item : EditPromotionRepository.getInstance().getElements()) {
            if (activity != null && item.getElement() != null && item.getElement().getId().equals(elementId)) {
                ViewFinder finder = new ViewFinder(activity, item.getElement(), true, true);
                view = finder.getViewState() != 2 ? finder.getView() : null;
                break;
            }
        }
        if (view == null) {
            if (activity != null) {
                showDialog(new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle("Can't Find Element").setMessage("The element is not shown on this screen.")
                        .setPositiveButton("OK", null));
            }
            return;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        highlight = RecaptureAction.highlight(presenterContext, activity,
                new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()));
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewUtils.removeFromParent(highlight);
    }

    /**
     * Element in sight: the bubble's tap goes back to the app.
     */
    @Override
    public void onMenuRequested() {
        switchTo(new ClosePromotionAction(presenterContext));
    }

    @Override
    public void onStepInfoRequested() {
    }
}

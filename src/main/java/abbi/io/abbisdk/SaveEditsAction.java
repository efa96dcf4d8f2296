package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Sends the operator's edits to the server: an edited walkthrough, or (mode 4) a screen chosen
 * to be recaptured. Part of walkthrough editing. A saved walkthrough becomes the operator's copy
 * and its preview goes on; a refused one shows the error and editing goes on with the edits.
 */
public class SaveEditsAction extends BaseController {
    private final String name;
    private final Long promotionId;
    private final int mode;
    private final WalkthroughPromotion walkthrough;

    public SaveEditsAction(PresenterContext context, String name, Long promotionId, WalkthroughPromotion walkthrough) {
        this(context, name, promotionId, 0, walkthrough);
    }

    /**
     * In mode 4 name is the id of the captured screen that the current screen recaptures.
     */
    public SaveEditsAction(PresenterContext context, String name, Long promotionId, int mode, WalkthroughPromotion walkthrough) {
        super(context);
        this.name = name;
        this.promotionId = promotionId;
        this.mode = mode;
        this.walkthrough = walkthrough;
    }

    /**
     * The walkthrough on the screen stops; it plays again, saved or still edited, after the
     * answer. A screen is recaptured once the captured items list has gone and the app's screen is back
     * in front.
     */
    @Override
    public void onStart() {
        super.onStart();
        closeActivePromotion();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAttached()) {
                    save();
                }
            }
        }, mode == 4 ? 500 : 0);
    }

    /**
     * The walkthrough's save shows the wait; a screen's recapture is a short post.
     */
    private void save() {
        if (mode != 4) {
            showLoading();
        }
        String url = RecaptureAction.segmentationsUrl(presenterContext) + "/" + (mode == 4 ? name : String.valueOf(promotionId));
        PromotionRepository repository = new PromotionRepository();
        try {
            if (mode == 4) {
                JSONObject data = new JSONObject();
                data.put("auth", presenterContext.getSession().getAuthToken());
                data.put("type", "view");
                data.put("view_id", AnalyticsTracker.getInstance().getCurrentView());
                repository.sendReCaptureResult(url, data, new PromotionRepository.CaptureCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        hideLoading();
                        showMessage("Screen recaptured", null);
                        switchTo(new ClosePromotionAction(presenterContext));
                    }

                    @Override
                    public void onError(Error error) {
                        hideLoading();
                        showMessage("Failed to recapture screen", error != null ? error.getMessage() : null);
                        switchTo(new ClosePromotionAction(presenterContext));
                    }
                });
            } else {
                JSONObject data = new JSONObject(walkthrough.toJson().toString());
                data.put("auth", presenterContext.getSession().getAuthToken());
                repository.sendPromotionCaptureResult(url, data, new PromotionRepository.CaptureCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        hideLoading();
                        // The saved walkthrough has no unsaved edits.
                        WalkthroughPromotion saved = new WalkthroughPromotion(walkthrough.toJson());
                        EditPromotionRepository.getInstance().updatePromotion(saved);
                        switchTo(new PreviewModeController(presenterContext, saved, walkthrough.getCurrentStepIndex()));
                    }

                    @Override
                    public void onError(Error error) {
                        hideLoading();
                        showMessage("Failed to save edits", error != null ? error.getMessage() : "The server refused the edits of \"" + name + "\".");
                        switchTo(new PromotionEditor(presenterContext, walkthrough, walkthrough.getCurrentStepIndex()));
                    }
                });
            }
        } catch (Exception e) {
            hideLoading();
            Logger.error("Failed to save edits: %s", e.getMessage());
        }
    }

    private void showMessage(String title, String message) {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        if (activity != null) {
            showDialog(new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(title).setMessage(message).setPositiveButton("OK", null));
        }
    }
}

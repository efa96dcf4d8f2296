/*
 * Runs the editing of a walkthrough promotion in power mode. It starts playback at a chosen step,
 * listens to PromotionController walkthrough callbacks, and shows an edit menu whose choices
 * switch to recapture, save, discard-to-preview or close flows. The bubble follows progress: it
 * animates while a step target is searched, stops with a step-not-found dialog on the twentieth
 * dismissal of a targeted step, and shows a promotion badge on start, pause and step changes. For
 * automated steps with automation disabled, it draws a HighlightView over the target and advances
 * only when a touch lands inside it. The walkthrough, searchCount and overlay fields are shared
 * across these callbacks.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class PromotionEditor extends BaseEventController implements WalkthroughPlayer.WalkthroughListener, ScreenController {

    /**
     * Null when built with the one-argument constructor; sendAction then leaves out promotion
     * details and onStart shows no badge.
     */
    private WalkthroughPromotion walkthrough = null;
    /**
     * Counts onDismissed calls since construction and is not reset anywhere in this class. It
     * decides the bubble animation and the not-found dialog, and onPause copies it into the
     * minimized badge.
     */
    private int searchCount = 0;
    private PromotionController promotionController = PromotionController.getInstance();
    /**
     * The highlight attached for the current step, or null. removeOverlay detaches it and clears
     * the field.
     */
    private HighlightView overlay = null;

    public PromotionEditor(PresenterContext context) {
        super(context);
    }

    /**
     * walkthrough must also be a WMPromotionObject. The promotion data is updated before playback starts,
     * so the controller sees the edited promotion.
     */
    public PromotionEditor(PresenterContext context, WalkthroughPromotion walkthrough, int startingAt) {

        this(context);

        this.walkthrough = walkthrough;
        notifyPromotionChanged(walkthrough);
        startEditing(walkthrough, startingAt);

    }

    /**
     * Registers this editor for the walkthrough callbacks below, which drive the bubble, the
     * overlay and the not-found dialog, after playback starts at startingAt.
     */
    private void startEditing(WalkthroughPromotion walkthrough, int startingAt) {
        PromotionController.getInstance().startWalkthroughAtStep(walkthrough, startingAt);
        PromotionController.getInstance().addWalkthroughListener(this);
    }

    /**
     * Seeds a set with the promotion's own id. When PromotionManager has promo data, the set also
     * receives linked and action-linked promotion ids. The set is local and not returned, so any
     * effect lies inside the two collect calls.
     */
    private void notifyPromotionChanged(WMPromotionObject promo) {
        Set<Long> updatedIds = new HashSet<>();
        updatedIds.add(promo.getPromotionId());
        if (PromotionManager.getInstance().getPromoData() != null) {
            PromotionManager.getInstance().getPromoData().collectLinks(promo, updatedIds);
            PromotionManager.getInstance().getPromoData().collectActionLinks(promo, updatedIds);
        }
    }

    private void showEditDialog(final Context context) {
        try {
            // instantiate the dialog with the custom Theme
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);

            // The step index is read once when the menu is built, so each choice acts on the step
            // that was shown, not on one reached later; it stays 0 when there is no current
            // promotion.
            int starting = 0;
            if (promotionController.getCurrentPromotion() != null) {
                starting = ((WalkthroughPromotion) promotionController.getCurrentPromotion()).getCurrentStepIndex();
            }

            // always build the list from the full string array
            // and OFFSET the clicked item if the recapture item was removed
            final String[] stringArray = new String[]{
                    "Recapture step",
                    "Add step before",
                    "Add step after",
                    "Save all edits",
                    "Discard all edits"};

            // adjust the list for non walkthrough
            String[] copyTo;
            // Throws if there is no current promotion; the catch below then logs it and no menu
            // appears. The check is kept for the click handler, so its offset matches the items
            // shown even if the walkthrough moves on while the menu is open.
            final boolean recapturable = promotionController.getCurrentPromotion().isCurrentStepWT();
            if (recapturable) {
                copyTo = stringArray;
            } else {
                // Dropping index 0 removes only Recapture step and leaves four entries.
                copyTo = Arrays.copyOfRange(stringArray, 1, stringArray.length);  // for a subset
            }

            final int capturedStepIndex = starting;

            alertDialog.setItems(copyTo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // insertAt starts at the shown step and rises by one only for Add step after.
                    // For step index 3, Add step before inserts at 3 and Add step after inserts at
                    // 4.
                    int insertAt = capturedStepIndex;
                    int offsetWhich = which;
                    // Maps the shortened list back to full-array positions; for example, tapping
                    // "Save all edits" at position 2 gives 3.
                    if (!recapturable) {
                        // offset the wheel picked
                        offsetWhich += 1;
                    }

                    // Each recapture choice passes its own final value, 1, 2 or 3, to
                    // RecaptureAction, with the shown step and the insert position.
                    switch (offsetWhich) {
                        case 0:
                            Logger.debug("Recapture step");
                            sendAction("recapture_step");
                            switchTo(new RecaptureAction(PromotionEditor.this.context, walkthrough, capturedStepIndex, insertAt, 1));
                            break;
                        case 1:
                            Logger.debug("Add step before");
                            sendAction("add_step_before");
                            switchTo(new RecaptureAction(PromotionEditor.this.context, walkthrough, capturedStepIndex, insertAt, 2));
                            break;
                        case 2:
                            Logger.debug("Add step after");
                            insertAt++;
                            sendAction("add_step_after");
                            switchTo(new RecaptureAction(PromotionEditor.this.context, walkthrough, capturedStepIndex, insertAt, 3));
                            break;
                        case 3:
                            Logger.debug("Save all edits");
                            saveEdits();
                            closeMenu();
                            break;
                        case 4:
                            Logger.debug("Discard all edits");
                            closeMenu();
                            // Discard closes the menu before asking for confirmation; choosing
                            // save in that dialog still reaches saveEdits.
                            confirmUnsavedEdits();
                            break;
                    }

                    // After any choice the dialog is dismissed, the menu closed and the overlay
                    // removed, even when the choice already switched to another controller.
                    dialog.dismiss();
                    closeMenu();

                    removeOverlay();
                }
            });

            //Set negative button using anonymous class
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only tracks the cancellation with origin edit and dismisses the
                    // dialog, leaving the walkthrough and overlay as they are.
                    try {
                        JSONObject data = new JSONObject();
                        data.put("action", "cancel_pm_menu");
                        data.put("origin", "edit");
                        PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", PromotionEditor.this.context, data);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                    dialog.dismiss();
                }
            });

            //Show dialog
            // The dialog is shown on the main looper, so this method can be called from any
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The dialog title is Edit, and its message is the promotion description built
                    // below.
                    showTitledDialog(alertDialog, "Edit", describePromotion(walkthrough));
                }
            });
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
    
    /**
     * Sends a pm_action event. Promotion id, type name, revision id, current step index and edit
     * count are added only when a walkthrough is set. Any JSON or tracking failure is logged and
     * dropped.
     */
    private void sendAction(String action) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", action);
            if (walkthrough != null) {
                data.put("promotion_id", walkthrough.getPromotionId());
                data.put("promotion_type", walkthrough.getCls().getTypeName());
                data.put("promotion_revision_id", walkthrough.getPromotionRevisionId());
                data.put("step_idx", walkthrough.getCurrentStepIndex());
                data.put("num_of_edits", walkthrough.getEditCount());
            }
            PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", context, data);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Returns the quoted name and a one-based step position; step index 2 of 5 in a walkthrough
     * named Tour gives "Tour" (3/5) with a trailing space. A non-walkthrough yields only the
     * opening quote, and a failure keeps whatever was appended so far.
     */
    private String describePromotion(WMPromotionObject promotion) {
        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        try {
            if (promotion.isWalkthrough()) {
                WalkthroughPromotion wtPromotion = (WalkthroughPromotion) promotion;
                sb.append(promotion.getName()).append("\"");      // NAME
                sb.append(" (").append(wtPromotion.getCurrentStepIndex() + 1).append("/")
                        .append(wtPromotion.getStepCount()).append(") ");               // STEP IDX / STEP COUNT
            }
        } catch (Exception x) {
            Logger.error(x.getLocalizedMessage());
        }

        return sb.toString();
    }

    /**
     * Does nothing when no overlay is attached, so onStop, the menu and step events can each call
     * it.
     */
    private void removeOverlay() {
        if (overlay != null) {
            ViewUtils.removeFromParent(overlay);
            overlay = null;
        }
    }

    private void saveEdits() {
        // The save event is tracked before switching. A null walkthrough throws inside the try, so
        // the failure is logged and no switch happens.
        sendAction("save_edits");
        try {
            switchTo(new SaveEditsAction(context, walkthrough.getName(), walkthrough.getPromotionId(), walkthrough));
        } catch (Exception e) {
            Logger.error("Failed to save edits: %s", e.getMessage());
        }
    }

    /**
     * Uses the activity AppInspector reports as current as the dialog context.
     */
    private void showEditMenu() {
        showEditDialog(AppInspector.getInstance().getCurrentActivity());
    }



    /**
     * Titles the dialog with the one-based index of the step being searched, so index 3 shows
     * Can't Find Step - 4. When step data exists, the message shows its screen name and target
     * element text. Edit Walk-thru reopens the edit menu, and the other button only closes. The
     * casts require the current promotion to be a walkthrough.
     */
    private void showStepNotFoundDialog() {
        final Context context = AppInspector.getInstance().getCurrentActivity();
        // instantiate the dialog with the custom Theme
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alertDialog.setTitle("Can't Find Step - " + (((WalkthroughPromotion) promotionController.getCurrentPromotion()).getCurrentStepIndex() + 1));

        PromotionData data = ((WalkthroughPromotion) promotionController.getCurrentPromotion()).getPromotionData();
        if (data != null) {
            alertDialog.setMessage("Screen: " + data.getScreenName() + "\nText: " + data.getSettings().getTargetElement().getText());
        }

        alertDialog.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showEditDialog(context);
            }
        });
        alertDialog.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing for now
            }
        });

        showDialog(alertDialog);
    }

    private void confirmUnsavedEdits() {

        // Save runs saveEdits; discard tracks the choice and switches to a preview of the walkthrough.
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        // instantiate the dialog with the custom Theme
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alertDialog.setTitle("You Have Unsaved Edits");
        alertDialog.setMessage("Save your changes before you go. Unsaved changes will be lost");
        alertDialog.setPositiveButton("save edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                saveEdits();

                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("discard edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                sendAction("discard_edits");

                switchTo(new PreviewModeController(context, walkthrough));

                dialog.dismiss();

            }
        });
        //Show dialog
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(alertDialog);
            }
        });

    }

    /**
     * Registers as screen controller only while active. The badge is set only if a walkthrough was
     * given and the current activity is not WMPromotionsActivity. Its event comes from the
     * controller's current promotion and stays null when that promotion is not a walkthrough.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (isActive()) {
            context.getScreenHost().setScreenController(this);

            Activity activity = AppInspector.getInstance().getCurrentActivity();
            if (walkthrough != null && !(activity instanceof WMPromotionsActivity)) {
                WMPromotionObject promotion = PromotionController.getInstance().getCurrentPromotion();

                StepEditEvent event = null;
                if (promotion.isWalkthrough()) {
                    event = new StepEditEvent((WalkthroughPromotion) promotion, false, true, false);
                }

                setBubbleState(BubbleStates.createPromotionBadge(event));
            }
        }
    }

    @Override
    public void onWalkthroughShown(WalkthroughPromotion promotion) {
    }

    /**
     * Every dismissal raises searchCount, elementless or not, even while inactive, but only
     * targeted steps use the count. Below 20 the bubble keeps animating. At exactly 20 it stops
     * and the not-found dialog appears. Above 20 the bubble is left alone. If the twentieth
     * dismissal is elementless or arrives while inactive, the dialog never shows.
     */
    @Override
    public void onDismissed(WalkthroughPromotion promotion, PromotionData targetStep) {
        searchCount++;
        if (isActive()) {
            if (targetStep.isElementless()) {
                setBubbleState(BubbleStates.createAnimated(true));
            } else {
                if (searchCount < 20) {
                    setBubbleState(BubbleStates.createAnimated(true));
                } else if (searchCount == 20) {
                    setBubbleState(BubbleStates.createAnimated(false));
                    // put up the "step not found" dialog
                    showStepNotFoundDialog();

                }
            }
        }
    }

    /**
     * Stops the bubble animation on every step event. Only for an automated step with automation
     * disabled does it then attach a HighlightView built from the target rectangle.
     */
    @Override
    public void onStepEvent(WalkthroughPromotion promotion, PromotionData previousStep, PromotionData currentStep, ElementData target) {

        setBubbleState(BubbleStates.createAnimated(false));

        final Rect rect = new Rect();
        try {
            if (currentStep.isAutomated() && currentStep.isAutomationDisabled()) {
                // An overlay from an earlier step event goes first, so only one is attached and
                // the field always holds it.
                removeOverlay();

                final Activity activity = AppInspector.getInstance().getCurrentActivity();

                // Stored bounds are rounded to whole pixels; without them, the found view's global
                // visible rect is used.
                if (target.hasBounds()) {
                    target.getBounds().getBounds().round(rect);
                } else {
                    target.getViewFinder().getView().getGlobalVisibleRect(rect);
                }
                final ViewGroup parent;
                final boolean inWindow = ViewUtils.isWindowOverlay();
                if (inWindow) {
                    parent = (ViewGroup) ViewUtils.getWindowRootView();
                    // In window-overlay mode the rectangle is shifted by the window view's
                    // location; a target at left 100 in a window view at x 40 ends at left 60.
                    View wp = ViewUtils.getWindowView(target.getViewFinder().getView());

                    // fix the bounds according to the window
                    int[] array = new int[2];
                    wp.getLocationInWindow(array);
                    rect.left -= array[0];
                    rect.right -= array[0];
                    rect.top -= array[1];
                    rect.bottom -= array[1];

                    // rect is the bounds of the element, the overlay takes the size of the window root
                    overlay = new HighlightView(activity, rect, wp.getWidth(), wp.getHeight(), null, true);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            wp.getWidth(), wp.getHeight()
                    );
                    overlay.setLayoutParams(params);
                } else {
                    // Otherwise the overlay spans the activity root view and the rectangle is used
                    // unshifted.
                    parent = ViewUtils.getRootView(activity);
                    overlay = new HighlightView(activity, rect, parent.getWidth(), parent.getHeight(), null, true);
                }
                parent.addView(overlay);

                overlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A touch inside the target, tested with raw coordinates or, in window
                        // mode, with view-local ones, removes the overlay and advances the
                        // walkthrough; this listener then returns false and leaves the touch
                        // unconsumed. Touches elsewhere are consumed.
                        if (rect.contains((int) event.getRawX(), (int) event.getRawY()) ||
                                (inWindow && rect.contains((int) event.getX(), (int) event.getY()))) {
                            removeOverlay();
                            PromotionController.getInstance().nextWalkthroughStep();
                            return false;
                        }
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onBroadcastEvent(String message, Bundle bundle) {
        super.onBroadcastEvent(message, bundle);
    }

    @Override
    public void onStop() {
        // The overlay is detached on stop so it is not left attached after this controller stops.
        super.onStop();

        removeOverlay();
    }

    @Override
    public void onStopped(WalkthroughPromotion promotion) {
    }

    @Override
    public void onStepIndexChanged(WalkthroughPromotion promotion, int index) {

        // Rebuilds the badge for the new step with the same flags as onStart.
        setBubbleState(BubbleStates.createPromotionBadge(new StepEditEvent(promotion, false, true, false)));

    }

    @Override
    public void onResume() {
        // Each resume opens the edit menu again.
        showEditMenu();
    }

    @Override
    public void onCancelled(WalkthroughPromotion promotion) {

    }

    @Override
    public void onPause() {
        // Only walkthroughs are tracked, and only they get the minimized badge carrying
        // searchCount.
        WMPromotionObject promotion = PromotionController.getInstance().getCurrentPromotion();
        if (promotion.isWalkthrough()) {
            WalkthroughPromotion wtPromotion = (WalkthroughPromotion) promotion;

            try {
                JSONObject data = new JSONObject();
                data.put("action", "wt_step_info");
                data.put("promotion_id", promotion.getPromotionId());
                data.put("promotion_revision_id", promotion.getPromotionRevisionId());
                data.put("step_type", wtPromotion.getPromotionData().getStepType());
                data.put("step_idx", wtPromotion.getCurrentStepIndex());
                data.put("origin", "edit");
                PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", context, data);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }

            // This badge event uses different flags from onStart's, true then false, and carries
            // the search count.
            StepEditEvent miniEvent = new StepEditEvent(wtPromotion, true, false, false);
            miniEvent.setSearchCount(searchCount);
            setBubbleState(BubbleStates.createPromotionBadge(miniEvent));
        }

    }

    /**
     * Post actions run only when the finished walkthrough has no edits. They run for the
     * controller's current promotion rather than the promotion passed in. Any failure is logged.
     */
    @Override
    public void onCompleted(WalkthroughPromotion promotion) {
        try {
            int editCount = promotion.getEditCount();
            if (editCount == 0) {
                // exec post actions
                PromotionController.getInstance().runPostActions(promotionController.getCurrentPromotion());
            }

        } catch (Exception e) {
            Logger.error("Failed to handle post actions: " + e.getLocalizedMessage());
        }
    }
}

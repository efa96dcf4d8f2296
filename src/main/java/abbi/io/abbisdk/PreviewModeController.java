/*
 * Drives preview of a chosen promotion in the in-app edit mode. It receives campaign-chosen
 * broadcasts, loads and starts the promotion, and answers walkthrough callbacks and bubble menu
 * requests with dialogs and bubble updates. A preview choice flows from onBroadcastEvent, through
 * an optional AutoSteps dialog, into startPreview; startPreview clears the promotion's display
 * history, presents it and registers this controller as walkthrough listener. refreshCampaign
 * refetches the promotion from the server and runs the same path again. Walkthrough callbacks
 * share a search counter (eventCount) and an optional highlight overlay (highlightView).
 * Simulation starts from the same broadcast, keeps the chosen ids in preferences, and ends by
 * removing them and restarting the app process.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Acts as screen controller for preview and listens both to walkthrough playback and to the event
 * bus. onStart registers it on the bus, while startPreview and a shoutout broadcast add it as
 * walkthrough listener.
 */
public class PreviewModeController extends BaseController implements WalkthroughPlayer.WalkthroughListener, EventBus.EventListener, ScreenController {

    /**
     * The promotion being previewed. It is null until a constructor or a chosen-promotion
     * broadcast sets it. refreshCampaign replaces it with the refetched copy when the server
     * returns one with the same id.
     */
    private WMPromotionObject promotion = null;
    /**
     * Singleton captured at construction. isEditWtAvailable, showStepMenu and
     * showStepNotFoundDialog read the current promotion from it rather than from the promotion
     * field.
     */
    private PromotionController promotionController = PromotionController.getInstance();
    /**
     * Counts onDismissed calls since the last reset. startPreview and onStepEvent set it back to
     * 0, onDismissed compares it with 20, and onStepInfoRequested passes it on as the search
     * count.
     */
    private int eventCount;
    /**
     * Overlay that onStepEvent adds for an automated step whose automation is disabled. At most
     * one is attached, because dismissHighlight runs before a new one is built. refreshCampaign,
     * onStop and a touch on the highlighted element remove it.
     */
    private HighlightView highlightView = null;
    // Started while simulate mode is on: the bubble's menu stops the simulation.
    private boolean simulating;

    /**
     * Sets no promotion, so nothing plays until a chosen-promotion broadcast arrives.
     */
    public PreviewModeController(PresenterContext context) {
        super(context);
    }

    /**
     * Shows the secondary bubble, then refetches this promotion from the server at once. The copy
     * later passed to startPreview is the refetched one when the server returns the same id,
     * otherwise the argument itself.
     */
    public PreviewModeController(PresenterContext context, WalkthroughPromotion promotion) {
        super(context);
        this.promotion = promotion;

        updateBubble(BubbleStates.createSecondaryShown());
        refreshCampaign();

    }

    /**
     * Resumes a walkthrough at a given zero-based step without refetching. Impressions and
     * dismissals recorded for this id are cleared before playback jumps to stepIndex.
     */
    public PreviewModeController(PresenterContext context, WalkthroughPromotion promotion, int stepIndex) {
        this(context);
        this.promotion = promotion;
        resetPromotionState(promotion);
        setWalkthroughStep(promotion, stepIndex);

    }

    /**
     * Builds the quoted name, plus a one-based step position for walkthroughs. For a walkthrough
     * named Tour at step index 2 of 5 the result is "Tour" (3/5), with a trailing space. If
     * reading the step fails, the error is logged and the text built so far is returned.
     */
    private String describePromotion(WMPromotionObject promotion) {
        StringBuilder message = new StringBuilder();
        message.append("\"").append(promotion.getName()).append("\"");

        try {
            if (promotion.isWalkthrough()) {
                WalkthroughPromotion walkthrough = (WalkthroughPromotion) promotion;
                message.append(" (").append(walkthrough.getCurrentStepIndex() + 1).append("/").append(walkthrough.getStepCount()).append(") ");
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        return message.toString();
    }

    /**
     * Jumps playback of the given walkthrough to the zero-based step through the controller
     * singleton.
     */
    private void setWalkthroughStep(WalkthroughPromotion promotion, int stepIndex) {
        PromotionController.getInstance().startWalkthroughAtStep(promotion, stepIndex);
    }

    private void startPreview(WMPromotionObject promotion, boolean isRefresh) {
        // Each preview starts with the search counter at zero and a cleared display history for
        // this id, then presents the promotion with its own trigger.
        eventCount = 0;
        resetPromotionState(promotion);

        // The Boolean result is used only for walkthroughs, to decide below whether playback still
        // has to be started by hand.
        Boolean controlled = PromotionController.getInstance().presentPromotion(promotion, promotion.getPromotionEventsData().getTrigger());

        // Stays null for promotions that are not walkthroughs, so the bubble learns of the
        // promotion without step data.
        StepEditEvent event = null;

        if (promotion.isWalkthrough()) {
            WalkthroughPromotion walkthrough = (WalkthroughPromotion) promotion;
            // When presentation did not take control, playback is started at the first step, so a
            // walkthrough preview always begins on step 1.
            if (!controlled) {
                PromotionController.getInstance().startWalkthroughAtStep(walkthrough, 0);
            }
            event = new StepEditEvent(walkthrough, false, true, isRefresh);
            // Registering here lets onStepEvent, onDismissed and onStepIndexChanged drive the
            // bubble during this preview.
            PromotionController.getInstance().addWalkthroughListener(this);
        }

        updateBubble(BubbleStates.createWithPromotion(event));
    }

    /**
     * Shown before the first edit in a session. Its button stores the acknowledgement in the
     * session, so editWalkthrough and the step-not-found dialog go straight to the step menu from
     * then on. After acknowledging, the step menu opens at once.
     */
    private void showEditWarning(Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alert.setTitle("Edit with Caution!");
        alert.setMessage("To avoid conflicts, review this Walk-Thru in the console as you edit.");

        alert.setPositiveButton("Got it", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    presenterContext.getSession().setEditWarningAcknowledged(true);
                    dialog.dismiss();

                    showStepMenu(context);
                } catch (Exception ex) {
                    Logger.error(ex.getMessage());
                }
            }
        });

        // The dialog is posted to the main looper, the thread Android requires for window and view
        // work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(alert);
            }
        });
    }

    /**
     * Stores the simulate promotion ids as one comma-separated string with a trailing comma; ids
     * 12 and 34 give 12,34, . endSimulate removes the same key.
     */
    private void saveSimulatePromotions(String promotions) {
        PreferencesManager.getInstance().putValue(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_PROMOTIONS", promotions);
    }

    /**
     * Clears impressions and dismissals for this single promotion id. Without a display history it
     * does nothing.
     */
    private void resetPromotionState(final WMPromotionObject promotion) {

        Set<Long> promotions = new HashSet<>();
        promotions.add(promotion.getPromotionId());

        if (PromotionManager.getInstance().getDisplayHistory() != null) {
            PromotionManager.getInstance().getDisplayHistory().resetImpressions(promotion, promotions);
            PromotionManager.getInstance().getDisplayHistory().resetDismissals(promotion, promotions);
        }
    }

    /**
     * Offers edit actions for the current step and hands the choice to a RecaptureAction. The step
     * index and the recapturable flag are read once, when the menu is built, so the click handler
     * maps items against the same list the operator saw.
     */
    private void showStepMenu(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);

        String[] items = {"Recapture step", "Add step before", "Add step after"};

        final int stepIndex = ((WalkthroughPromotion)promotionController.getCurrentPromotion()).getCurrentStepIndex();
        // An element step can be recaptured, whether or not its element was found.
        PromotionData step = ((WalkthroughPromotion) promotionController.getCurrentPromotion()).getPromotionData();
        final boolean recapturable = step != null && step.getStepType() < 2;
        if (!recapturable) {
            // Dropping the first entry shifts every later index down by one, which the switch
            // below undoes by adding one.
            items = Arrays.copyOfRange(items, 1, items.length);
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {

                    // stepPos is where the recaptured or new step goes: the current index for
                    // recapture and add-before, one past it for add-after. With step index 3 and
                    // add-after, RecaptureAction gets stepIndex 3, stepPos 4 and action 3.
                    int stepPos = stepIndex;

                    int action = 0;
                    // Without a recapturable step the first item is hidden, so indexes shift by one
                    switch (recapturable ? item : item + 1) {
                        case 0:
                            Logger.debug("Recapture step");
                            action = 1;
                            break;

                        case 1:
                            Logger.debug("Add step before");
                            action = 2;
                            break;

                        case 2:
                            Logger.debug("Add step after");
                            action = 3;
                            stepPos += 1;
                            break;
                    }
                    dialog.dismiss();
                    switchTo(new RecaptureAction(presenterContext, (WalkthroughPromotion) promotion, stepIndex, stepPos, action));
                    // After handing over to RecaptureAction, the promotion that was playing is
                    // closed.
                    closeActivePromotion();
                } catch (Exception ex) {
                    Logger.error(ex.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Posted to the main looper like the edit warning. The message carries describePromotion's
        // name and step position.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showTitledDialog(builder, "Edit", describePromotion(promotion));
            }
        });
    }

    /**
     * Uses the same comma-separated format as saveSimulatePromotions, under the goal-ids key;
     * endSimulate removes it.
     */
    private void saveSimulateGoalsIds(String goals) {
        PreferencesManager.getInstance().putValue(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_GOALS_IDS", goals);
    }

    /**
     * Lets the operator choose how automated steps behave before the preview starts, then calls
     * startPreview with the same isRefresh flag. Failures while building the dialog are logged and
     * no preview starts.
     */
    private void showAutoStepsDialog(final boolean isRefresh) {
        try {
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            AlertDialog.Builder autoStepPlayMode = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);

            String[] items = {"AutoSteps mode: Play automatically", "AutoSteps mode: Auto pause"};

            autoStepPlayMode.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // A true mode means automation is disabled. Auto pause sets it on every
                    // automated step, and onStepEvent then overlays those steps and waits for a
                    // touch on the element before moving on; Play automatically clears it.
                    boolean mode = false;
                    switch (item){
                        case 0:
                            mode = false;
                            break;

                        case 1:
                            mode = true;
                            break;
                    }

                    try{
                        JSONObject data = new JSONObject();
                        data.put("action", mode ? "preview_auto_step_pause" : "preview_auto_step_dont_pause");
                        data.put("promotion_id", promotion.getPromotionId());

                        PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", PreviewModeController.this.presenterContext, data);
                    }catch (Exception e){
                        Logger.error(e.getMessage());
                    }
                    // The flag is written into the steps of the promotion field, so it lasts for
                    // this object until another choice, or a refetch that replaces the object.
                    for(PromotionData promotionStep : ((WalkthroughPromotion) promotion).getSteps()){
                        if(promotionStep.isAutomated()){
                            promotionStep.setAutomationDisabled(mode);
                        }
                    }

                    dialog.dismiss();
                    startPreview(promotion, isRefresh);
                }
            });

            // Only a refresh gets a Cancel button. Cancelling then leaves the preview stopped,
            // because refreshCampaign already closed the active promotion before fetching.
            if(isRefresh) {
                autoStepPlayMode.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            showTitledDialog(autoStepPlayMode, "Choose AutoSteps preview mode", "");


        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    /**
     * Does nothing when no overlay is attached, so callers can run it unconditionally. Clearing
     * the field keeps a later call from removing the same view again.
     */
    private void dismissHighlight() {
        if (highlightView != null) {
            ViewUtils.removeFromParent(highlightView);
            highlightView = null;
        }
    }

    /**
     * Editing is offered only when the controller's current promotion is a walkthrough that is
     * neither read-only nor active. A missing current promotion, or any exception while reading
     * these, yields false.
     */
    private boolean isEditWtAvailable() {
        boolean editAvailable = false;

        try {
            WMPromotionObject currentPromotion = promotionController.getCurrentPromotion();
            if(currentPromotion!=null && currentPromotion.isWalkthrough()) {
                WalkthroughPromotion walkthrough = (WalkthroughPromotion) currentPromotion;
                editAvailable = !walkthrough.getPromotionEventsData().isReadOnly() && !walkthrough.isActive();
            }
        }catch (Exception ex){
            Logger.error(ex.getLocalizedMessage());
        }

        return editAvailable;
    }

    /**
     * Reports the menu opening with the promotion type and edit availability, then lists the
     * preview actions. editAvailable is fixed when the menu is built, so the click handler maps
     * items against the same list.
     */
    private void showPreviewMenu() {
        final boolean editAvailable;
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "open_preview_menu");
            if(promotion!=null){
                jsonObject.put("promotion_type", promotion.getCls().getTypeName());
                if(promotion.isWalkthrough()){
                    jsonObject.put("wt_edit_available", isEditWtAvailable());
                }
            }

            PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", this.presenterContext, jsonObject);    // add interactions
        }catch (Exception e){
            Logger.error(e.getMessage());
        }

        try {

            Activity activity = AppInspector.getInstance().getCurrentActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);

            String[] actions = {"Edit Walk-Thru", "Refresh Campaign", "Stop Preview", "Exit Power Mode"};

            editAvailable = isEditWtAvailable();
            if(!editAvailable){
                // Without edit the first action is removed: item 0 is then Refresh Campaign, and
                // adding one maps it back to case 1.
                actions = Arrays.copyOfRange(actions, 1, actions.length);
            }

            builder.setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    try {

                        switch (editAvailable ? item : item + 1) {
                            case 0:
                                try{
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("action", "edit_wt");
                                    if(promotion!=null && promotion.isWalkthrough()) {
                                        WalkthroughPromotion walkthrough = (WalkthroughPromotion) promotion;

                                        jsonObject.put("promotion_id", walkthrough.getPromotionId());
                                        jsonObject.put("promotion_revision_id", walkthrough.getPromotionRevisionId());
                                        jsonObject.put("step_idx", walkthrough.getCurrentStepIndex());
                                        jsonObject.put("origin", "preview_menu");
                                    }

                                    PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", PreviewModeController.this.presenterContext, jsonObject);    // add interactions
                                }catch (Exception e){
                                    Logger.error(e.getMessage());
                                }
                                // editWalkthrough shows the caution dialog first if this session
                                // has not acknowledged it.
                                editWalkthrough();
                                break;

                            case 1:
                                Logger.debug("showSelectAdminActionDialog - Refresh campaign");
                                refreshCampaign();
                                break;

                            case 2:
                                try{
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("action", "stop_preview");
                                    if(promotion!=null){
                                        jsonObject.put("promotion_id", promotion.getPromotionId());
                                        jsonObject.put("promotion_type", promotion.getCls().getTypeName());
                                        jsonObject.put("promotion_revision_id", promotion.getPromotionRevisionId());
                                    }

                                    PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", PreviewModeController.this.presenterContext, jsonObject);    // add interactions
                                }catch (Exception e){
                                    Logger.error(e.getMessage());
                                }
                                Logger.debug("Stop preview");
                                // Stop closes the active promotion before control passes to
                                // ClosePromotionAction, which leaves this preview.
                                PreviewModeController.this.closeActivePromotion();
                                switchTo(new ClosePromotionAction(presenterContext));
                                break;

                            case 3:
                                Logger.debug("showSelectAdminActionDialog - Exit Power Mode");
                                // Exit also closes the active promotion first, then leaves power
                                // mode.
                                PreviewModeController.this.closeActivePromotion();
                                PreviewModeController.this.exitPowerMode();
                                break;
                        }
                        dialog.dismiss();

                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            showTitledDialog(builder, "Preview", describePromotion(promotion));

        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Refetch path. It does nothing without a presenter context. Otherwise it reports the refresh,
     * stops what is playing, removes any overlay, shows loading, and asks the server for this
     * promotion id with the session's account id and auth token.
     */
    private void refreshCampaign() {
        if (presenterContext != null) {
            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", "refresh_campaign");
                if(promotion!=null){
                    jsonObject.put("promotion_id", promotion.getPromotionId());
                    jsonObject.put("promotion_type", promotion.getCls().getTypeName());
                    jsonObject.put("promotion_revision_id", promotion.getPromotionRevisionId());
                }

                PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", presenterContext, jsonObject);    // add interactions
            }catch (Exception e){
                Logger.error(e.getMessage());
            }
            closeActivePromotion();
            dismissHighlight();
            PromotionRepository campaignLoader = new PromotionRepository();
            showLoading();
            campaignLoader.fetchPromotions(String.valueOf(promotion.getPromotionId()), presenterContext.getSession().getAccountId(), presenterContext.getSession().getAuthToken(), new PromotionRepository.PromotionsCallback() {
                @Override
                public void onFailure() {
                    // On failure loading is hidden and an error dialog is shown. The preview stays
                    // stopped, since the active promotion was closed above.
                    hideLoading();
                    showCampaignsLoadError();
                }

                @Override
                public void onSuccess(ArrayList<WMPromotionObject> promotions) {
                    hideLoading();

                    // Only a promotion with the same id replaces the field and the edit
                    // repository's entry. If none matches, the earlier object is previewed again.
                    for (WMPromotionObject promo : promotions) {
                        if (promo.getPromotionId() == promotion.getPromotionId()) {
                            EditPromotionRepository.getInstance().updatePromotion(promo);
                            promotion = promo;
                            break;
                        }
                    }

                    // The restart is posted to the main looper because it opens dialogs and
                    // changes the bubble. With AutoSteps the mode is asked again, now with a
                    // Cancel button.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(promotion.isCampaignHasAutoSteps()){
                                showAutoStepsDialog(true);
                            }
                            else {
                                startPreview(promotion,true);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Second step of starting a simulation, after the broadcast saved the ids. The operator picks
     * a fresh user or the existing one, and both choices end in an app restart.
     */
    private void showSimulateDialog() {
        try{
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);

        String[] actions = {"Simulate as new user", "Simulate my past activity"};
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        try{
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("action", "simulate_as_new_user");

                            PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", PreviewModeController.this.presenterContext, jsonObject);    // add interactions
                        }catch (Exception e){
                            Logger.error(e.getMessage());
                        }
                        Logger.debug("Simulate as new user");


                        // As a new user, stored user data, timers, goals and attributes are wiped.
                        // The device then gets a simulate_ id with a random UUID, and the
                        // installation id is removed before the restart.
                        PreferencesManager.getInstance().clearUserData();
                        TimerManager.getInstance().clearTimers();
                        GoalsManager.getInstance().reset();
                        UserData.getInstance().getUserAttributes().clearAttributes();
                        String deviceId = "simulate_" + UUID.randomUUID().toString();
                        PreferencesManager.getInstance().putValue(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_DEVICE_ID", deviceId);
                        PreferencesManager.getInstance().removeString(PreferencesManager.USER_PREFS, "installation_id");

                        // The restart runs 150 ms later through a Handler on the click's thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetApp(AppInspector.getInstance().getCurrentActivity());
                            }
                        }, 150);

                        break;

                    case 1:
                        try{
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("action", "simulate_past_activity");

                            PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", PreviewModeController.this.presenterContext, jsonObject);    // add interactions
                        }catch (Exception e){
                            Logger.error(e.getMessage());
                        }
                        Logger.debug("Simulate my past activity");
                        // Past activity keeps all stored data and restarts at once.
                        resetApp(AppInspector.getInstance().getCurrentActivity());
                        break;
                }
                dialog.dismiss();
            }
        });
        // Cancel undoes what the broadcast already saved: endSimulate removes the ids and restores
        // user data. Then ClosePromotionAction takes over.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action", "cancel_simulate");

                    PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", PreviewModeController.this.presenterContext, jsonObject);    // add interactions
                }catch (Exception e){
                    Logger.error(e.getMessage());
                }
                endSimulate();
                dialog.dismiss();
                switchTo(new ClosePromotionAction(presenterContext));
            }
        });

        showTitledDialog(builder, "Simulate", "Notice: The mode will be on until you select \"Stop Simulate\" from the menu.");
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    /**
     * Ends a simulation (Cancel or Stop Simulate): the simulate lists, the goal names and the
     * simulated device id are removed and the user data restored.
     */
    private void endSimulate() {
        PreferencesManager.getInstance().removeString(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_PROMOTIONS");
        PreferencesManager.getInstance().removeString(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_GOALS_IDS");
        PreferencesManager.getInstance().removeString(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_DEVICE_ID");
        PreferencesManager.getInstance().clearSimulateGoalNames();
        PreferencesManager.getInstance().restoreUserData();
    }

    /**
     * The bubble's menu while simulating: "Stop Simulate" ends the simulation and restarts the app
     * as the simulate's start does.
     */
    private void showSimulateMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AppInspector.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setItems(new String[]{"Stop Simulate"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action", "stop_simulate");

                    PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", PreviewModeController.this.presenterContext, jsonObject);    // add interactions
                }catch (Exception e){
                    Logger.error(e.getMessage());
                }
                // Stopping mirrors the start: the saved lists, goal names and device id are
                // removed, then the app restarts after 150 ms without them.
                endSimulate();
                dialog.dismiss();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetApp(AppInspector.getInstance().getCurrentActivity());
                    }
                }, 150);
            }
        });
        // A null listener still closes the dialog, so Cancel only leaves the simulation running.
        builder.setNegativeButton("Cancel", null);
        showTitledDialog(builder, "Simulate", "");
    }

    /**
     * A message of the simulation to the operator, as a plain dialog.
     */
    private void showSimulateMessage(String title, String message) {
        // Used for the simulate error and goal-reached broadcasts. OK only closes the dialog.
        showDialog(new AlertDialog.Builder(AppInspector.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(title).setMessage(message).setPositiveButton("OK", null));
    }

    /**
     * Entry point for editing from the preview menu. The caution dialog comes first until the
     * session records the acknowledgement. Without a presenter context it goes straight to the
     * step menu.
     */
    private void editWalkthrough() {
        Activity activity = AppInspector.getInstance().getCurrentActivity();

        if (presenterContext != null && !presenterContext.getSession().isEditWarningAcknowledged()) {
            showEditWarning(activity);
        } else {

            showStepMenu(activity);

        }
    }

    /**
     * Reached from onDismissed on exactly the 20th search event of a streak. The title shows the
     * one-based step number, so step index 4 gives Can't Find Step - 5.
     */
    private void showStepNotFoundDialog() {
        final Context context = AppInspector.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Can't Find Step - " + (((WalkthroughPromotion)promotionController.getCurrentPromotion()).getCurrentStepIndex() + 1));

        PromotionData step = ((WalkthroughPromotion)promotionController.getCurrentPromotion()).getPromotionData();

        // Without step data the dialog has a title but no message.
        if (step != null) {
            builder.setMessage("Screen: " + step.getScreenName() + "\nText: " + step.getSettings().getTargetElement().getText());
        }

        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "step_cant_be_found");
            if(promotion!=null){
                jsonObject.put("promotion_id", promotion.getPromotionId());
                jsonObject.put("promotion_type", promotion.getCls().getTypeName());
                jsonObject.put("promotion_revision_id", promotion.getPromotionRevisionId());
                jsonObject.put("wt_edit_available", isEditWtAvailable());
            }

            PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", this.presenterContext, jsonObject);    // add interactions
        }catch (Exception e){
            Logger.error(e.getMessage());
        }

        // The edit button appears only if isEditWtAvailable is true when the dialog is built. It
        // follows the same warning-first path as editWalkthrough, using the context captured
        // above.
        if(isEditWtAvailable()){
            builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try{
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", "edit_wt");
                        if(promotion!=null && promotion.isWalkthrough()) {
                            WalkthroughPromotion walkthrough = (WalkthroughPromotion) promotion;

                            jsonObject.put("promotion_id", walkthrough.getPromotionId());
                            jsonObject.put("promotion_revision_id", walkthrough.getPromotionRevisionId());
                            jsonObject.put("step_idx", walkthrough.getCurrentStepIndex());
                            jsonObject.put("origin", "cant_find_step_dialog");
                        }

                        PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", PreviewModeController.this.presenterContext, jsonObject);    // add interactions
                    }catch (Exception e){
                        Logger.error(e.getMessage());
                    }
                    if (presenterContext != null && !presenterContext.getSession().isEditWarningAcknowledged()) {
                        showEditWarning(context);
                    } else {
                        showStepMenu(context);
                    }
                }
            });
        }
        // The button needs no code, because AlertDialog buttons dismiss the dialog on click.
        builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        showDialog(builder);
    }

    /**
     * Shown by refreshCampaign when the fetch fails; OK only closes it.
     */
    private void showCampaignsLoadError() {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alert.setTitle("Failed to get campaigns list");

        alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        showDialog(alert);
    }

    @Override
    public void onStart() {
        // Registering on the bus and reading the simulate flag happen only when attached; until
        // then simulating keeps its earlier value.
        super.onStart();

        if (isAttached()) {
            presenterContext.getEventBus().register(this);
            simulating = EditModeManager.getInstance().isSimulateMode();
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            // A chosen promotion gets the promotion bubble unless the promotions activity is in
            // front. Otherwise simulate mode shows only the main bubble.
            if (promotion != null && !(activity instanceof WMPromotionsActivity)) {
                updateBubble(BubbleStates.createWithPromotion(null));
            } else if (simulating) {
                updateBubble(BubbleStates.createMainOnly());
            }
        }
    }

    /**
     * No bubble change when a walkthrough is shown; step updates come through onStepEvent and
     * onStepIndexChanged.
     */
    @Override
    public void onWalkthroughShown(WalkthroughPromotion walkthrough) {

    }

    @Override
    public void onDismissed(WalkthroughPromotion walkthrough, PromotionData step) {
        // The counter rises even when detached, so the threshold below counts every dismissal
        // since the last reset.
        eventCount++;

        if (isAttached()) {
            if (!step.isElementless()) {
                // A required step that keeps being searched for animates the bubble for the first
                // 19 search events. On exactly the 20th it stops the animation and shows the
                // "can't find" dialog once. From the 21st on nothing changes until onStepEvent
                // resets the count.
                if (eventCount < 20) {
                    updateBubble(BubbleStates.createAnimated(true));
                } else if (eventCount == 20) {
                    updateBubble(BubbleStates.createAnimated(false));
                    showStepNotFoundDialog();
                }
            } else {
                // Elementless steps always animate; the can't-find dialog is only for steps with a
                // target element.
                updateBubble(BubbleStates.createAnimated(true));
            }
        }
    }

    @Override
    public void onStepEvent(WalkthroughPromotion walkthrough, PromotionData previousStep, PromotionData step, ElementData elementData) {
        // Each step event ends a search streak: the counter goes back to 0 and the bubble stops
        // animating.
        eventCount = 0;
        updateBubble(BubbleStates.createAnimated(false));

        try{
            // Only automated steps with automation disabled, the Auto pause choice, get an overlay
            // that waits for the operator. Errors while building it are logged and the step plays
            // without one.
            if(step.isAutomated() && step.isAutomationDisabled()){
                // An overlay from an earlier event (the step shown again) goes first, so only
                // one is attached and the field always holds it.
                dismissHighlight();
                Activity activity = AppInspector.getInstance().getCurrentActivity();
                final Rect rect = new Rect();

                // The target rectangle comes from stored bounds rounded to whole pixels, or else
                // from the live view's global visible rect.
                if(elementData.hasBounds()){
                    elementData.getBounds().getBounds().round(rect);

                }else{
                    View targetView = elementData.getViewFinder().getView();
                    targetView.getGlobalVisibleRect(rect);
                }

                // With a window overlay the rectangle is shifted by the target window's location;
                // a left edge of 300 in a window at x 100 becomes 200. That overlay is sized to
                // the window view. Otherwise the overlay spans the activity's root view and the
                // rectangle is left unchanged.
                final boolean useWindow = ViewUtils.isWindowOverlay();

                ViewGroup rootView = null;

                if (useWindow) {
                    rootView = (ViewGroup) ViewUtils.getWindowRootView();
                    View targetView = ViewUtils.getWindowView(elementData.getViewFinder().getView());
                    int[] locationWindow = new int[2];
                    targetView.getLocationInWindow(locationWindow);
                    rect.left -= locationWindow[0];
                    rect.right -= locationWindow[0];
                    rect.top -= locationWindow[1];
                    rect.bottom -= locationWindow[1];
                    highlightView = new HighlightView(activity, rect, targetView.getWidth(), targetView.getHeight(), null, true);
                    highlightView.setLayoutParams(new RelativeLayout.LayoutParams(targetView.getWidth(), targetView.getHeight()));
                }else{
                    rootView = ViewUtils.getRootView(activity);
                    highlightView = new HighlightView(activity, rect, rootView.getWidth(), rootView.getHeight(), null, true);
                }
                rootView.addView(highlightView);
                // A touch on the highlighted element removes the overlay and pauses; other touches are consumed
                highlightView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A touch inside the rectangle removes the overlay and advances to the
                        // next step. The check uses the raw position, or for window overlays also
                        // the position within the overlay. Returning false leaves that event
                        // unconsumed by the listener, while touches elsewhere return true and are
                        // swallowed.
                        if (rect.contains((int) event.getRawX(), (int) event.getRawY()) || (useWindow && rect.contains((int) event.getX(), (int) event.getY()))) {
                            dismissHighlight();
                            PromotionController.getInstance().nextWalkthroughStep();
                            return false;
                        }
                        return true;
                    }
                });
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    // Schedules a relaunch of the app and terminates the current process
    public void resetApp(Activity context) {
        // Nothing happens without an activity, a package manager or a launch intent; any exception
        // is logged.
        try {
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    Intent startActivity = pm.getLaunchIntentForPackage(context.getPackageName());
                    if (startActivity != null) {
                        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // A fixed request code with FLAG_CANCEL_CURRENT replaces any pending
                        // restart made earlier with the same code.
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, startActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The launch is scheduled 100 ms ahead. Then the activities of this
                        // affinity are finished and the process exits, so the relaunch starts a
                        // new process.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        context.finishAffinity();
                        Runtime.getRuntime().exit(0);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Error reset app for simulate: " + e.getMessage());
        }
    }


    @Override
    public void onBroadcastEvent(String action, Bundle bundle) {
        // The base class sees each broadcast first. All branches run inside one try, so a missing
        // or bad extra is logged, not thrown.
        super.onBroadcastEvent(action, bundle);

        try {
            switch (action) {
                case "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN": {
                    final long[] promotions = bundle.getLongArray("promotions");
                    final long[] goals = bundle.getLongArray("goals");
                    int callerState = bundle.getInt("state");
                    // State 1 is a preview choice and state 2 a simulate choice; other states do
                    // nothing.
                    switch (callerState) {
                        case 1:

                            // A preview needs exactly one chosen id and an existing display
                            // history; otherwise nothing happens.
                            if (promotions != null && promotions.length == 1) {

                                if (PromotionManager.getInstance().getDisplayHistory() != null) {
                                    updateBubble(BubbleStates.createSecondaryShown());

                                    // The lookup runs 500 ms later on the main looper. The id is
                                    // resolved against the edit repository, not taken from the
                                    // broadcast.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            promotion = EditPromotionRepository.getInstance().getPromotion(promotions[0]);


                                            try{
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("action", "preview_selected");
                                                if(promotion!=null){
                                                    jsonObject.put("promotion_id", promotion.getPromotionId());
                                                    jsonObject.put("promotion_type", promotion.getCls().getTypeName());
                                                    jsonObject.put("promotion_revision_id", promotion.getPromotionRevisionId());
                                                }

                                                PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", PreviewModeController.this.presenterContext, jsonObject);    // add interactions
                                            }catch (Exception e){
                                                Logger.error(e.getMessage());
                                            }

                                            // An id the operator's campaigns lack previews
                                            // nothing: the bubble waits, as after a list left
                                            // without a choice.
                                            if (promotion == null) {
                                                switchTo(new ClosePromotionAction(presenterContext));
                                            } else if(promotion.isCampaignHasAutoSteps()){
                                                showAutoStepsDialog(false);
                                            }
                                            else {
                                                startPreview(promotion,false);
                                            }
                                        }
                                    }, 500);
                                }
                            }

                            break;

                        case 2:

                            // Simulate: after 500 ms the chosen ids and goal ids are saved as
                            // comma-separated strings, then showSimulateDialog asks for the mode.
                            // If an id array is null, building the tracking event throws and is
                            // logged, and the saving still goes on.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("action", "start_simulate");
                                        jsonObject.put("num_of_promotions", promotions.length);
                                        jsonObject.put("num_of_available_promotions", EditPromotionRepository.getInstance().getPromotions().size());
                                        jsonObject.put("num_of_goals", goals.length);
                                        jsonObject.put("num_of_available_goals", EditPromotionRepository.getInstance().getGoals().size());

                                        PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", PreviewModeController.this.presenterContext, jsonObject);    // add interactions
                                    }catch (Exception e){
                                        Logger.error(e.getMessage());
                                    }
                                    
                                    StringBuilder promotionsStr = new StringBuilder();
                                    if (promotions != null) {
                                        for (long promotionId : promotions) {
                                            promotionsStr.append(promotionId).append(",");
                                        }
                                    }

                                    saveSimulatePromotions(promotionsStr.toString());

                                    StringBuilder goalsStr = new StringBuilder();
                                    if (goals != null) {
                                        for (long goalId : goals) {
                                            goalsStr.append(goalId).append(",");
                                        }
                                    }

                                    saveSimulateGoalsIds(goalsStr.toString());
                                    PreviewModeController.this.showSimulateDialog();
                                }
                            }, 500);


                            break;
                    }
                    break;
                }

                // The promotions activity closing is reported as a preview exit for state 1 and as
                // a simulate exit for any other state. Then control passes to
                // ClosePromotionAction.
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":

                    try{
                        int callerState = bundle.getInt("state");

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", callerState == 1 ? "preview_screen_exit" : "simulate_screen_exit");

                        PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", this.presenterContext, jsonObject);    // add interactions
                    }catch (Exception e){
                        Logger.error(e.getMessage());
                    }
                    switchTo(new ClosePromotionAction(presenterContext));
                    break;

                case "walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE":
                    showSimulateMessage("Campaigns filtered out", bundle.getString("message"));
                    break;

                case "walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE":
                    showSimulateMessage("Goal reached", bundle.getString("goalName"));
                    break;

                // A shoutout start with a nonzero id updates the bubble; walkthroughs also
                // register this controller for step callbacks. The local promotion shadows the
                // field, so the previewed promotion is not replaced.
                case "walkme.sdk.KEY_SHOUTOUT_STARTED":
                    long promotionId = bundle.getLong("walkme.sdk.PROMOTION_ID");
                    if (promotionId != 0) {
                        WMPromotionObject promotion = EditPromotionRepository.getInstance().getPromotion(promotionId);
                        if (promotion != null && promotion.isWalkthrough()) {
                            PromotionController.getInstance().addWalkthroughListener(this);
                            updateBubble(BubbleStates.createWithPromotion(new StepEditEvent((WalkthroughPromotion) promotion, false, true, true)));
                        } else {
                            updateBubble(BubbleStates.createWithPromotion(null));
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }


    @Override
    public void onStop() {
        // The overlay is removed so it does not stay attached to the root view after the
        // controller stops.
        super.onStop();
        dismissHighlight();
    }

    /**
     * Cancelling a walkthrough needs no handling in preview.
     */
    @Override
    public void onCancelled(WalkthroughPromotion walkthrough) {

    }

    @Override
    public void onStepIndexChanged(WalkthroughPromotion walkthrough, int stepIndex) {
        // Rebuilds the bubble's edit event for the new step. The bubble update is posted to the
        // main looper.
        final StepEditEvent event = new StepEditEvent(walkthrough, false, true, false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateBubble(BubbleStates.createWithPromotion(event));
            }
        });
    }

    @Override
    public void onMenuRequested() {
        Context activity = AppInspector.getInstance().getCurrentActivity();

        // While simulating the menu stops the simulation. The preview menu is suppressed while
        // the promotions activity is in front.
        if (simulating) {
            showSimulateMenu();
        } else if (!(activity instanceof WMPromotionsActivity)) {
            showPreviewMenu();
        }
    }

    /**
     * Stopping a walkthrough needs no handling in preview.
     */
    @Override
    public void onStopped(WalkthroughPromotion walkthrough) {

    }

    @Override
    public void onStepInfoRequested() {
        // Reads the controller's current promotion, which may differ from the promotion field. It
        // reports the step and shows step info with the current search count, for example 7 after
        // seven dismissals without a step event.
        WMPromotionObject promotion = PromotionController.getInstance().getCurrentPromotion();

        if (promotion != null && promotion.isWalkthrough()) {
            WalkthroughPromotion walkthrough = (WalkthroughPromotion) promotion;

            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", "wt_step_info");
                jsonObject.put("promotion_id", promotion.getPromotionId() );
                jsonObject.put("promotion_revision_id", promotion.getPromotionRevisionId());
                jsonObject.put("step_type", walkthrough.getPromotionData().getStepType());
                jsonObject.put("step_idx", walkthrough.getCurrentStepIndex());
                jsonObject.put("origin", "preview");

                PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", presenterContext, jsonObject);    // add interactions
            }catch (Exception e){
                Logger.error(e.getMessage());
            }
            StepEditEvent event = new StepEditEvent(walkthrough, true, false, false);
            event.setSearchCount(eventCount);
            updateBubble(BubbleStates.createWithPromotion(event));
        }
    }

    @Override
    public void onCompleted(WalkthroughPromotion walkthrough) {
        try {
            // Post actions run only when the walkthrough's state is 0; other states finish without
            // them, and failures are logged.
            int walkthroughState = walkthrough.getState();
            if(walkthroughState == 0){
                PromotionController.getInstance().runPostActions(walkthrough);
            }
        } catch (Exception ex) {
            Logger.error("Failed to handle post actions: " + ex.getLocalizedMessage());
        }
    }

}

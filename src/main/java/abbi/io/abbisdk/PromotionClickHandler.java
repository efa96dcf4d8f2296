/*
 * Dispatches a clicked promotion link by its prefix to the matching action: opening app settings,
 * presenting a linked promotion, posting slide navigation to the EventBus, the safe-start flow,
 * walkthrough step callbacks on the ClickListener, or opening the link as a URL through an Android
 * VIEW intent. Each click first records the CTA in CtaTracker outside edit mode, clears the
 * pending promotion and stores the link and CTA id on the source promotion. The listener hears
 * onClickFinished only for settings, safe start, submit and plain URL links; promotion links get
 * onClickStarted instead and return. Safe start parses a JSON payload, opens its URL and queues
 * the target as a pending promotion.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Click link protocol:
 * abbi://previousSlide                             // Previous slide
 * abbi://nextSlide                                 // Next slide
 * abbi://promotion/targetPromotionId               // Launch another promotion id
 * abbi://safestart/data                            // Launch another promotion id, optionally opening a url first
 * abbi://settings                                  // Open application settings
 * abbi://wt/step/prev                              // Previous walkthrough step
 * abbi://wt/step                                   // Next walkthrough step
 * abbi://submit                                    // Promo submit button
 * abbi://none                                      // Do nothing
 */

public class PromotionClickHandler {

    /**
     * Callbacks from handleClick; the step methods are called in place of onClickFinished, not in
     * addition to it.
     */
    public interface ClickListener {
        public void onPrevStep();

        // Called before a linked promotion is handled
        public void onClickStarted(String link);

        public void onNextStep();

        public void onClickFinished(String link);
    }

    /**
     * Prefixes are tested in a fixed order and the first match wins. A null link throws at the
     * first prefix test; the catch only logs it, so no action and no listener call happen.
     */
    static public void handleClick(long ctaId, String link, WMPromotionObject promo, @NonNull final ClickListener listener) {

        if (!EditModeManager.getInstance().isEditMode()) {
            CtaTracker.getInstance().markCtaTriggered(promo.getPromotionId(), link);
        }
        try {
            // The pending promotion is cleared for every link type, including those that return
            // early.
            PromotionManager.getInstance().setPendingPromotion(null);
            long promoId = promo.getPromotionId();
            promo.setLastCta(link);
            promo.setLastCtaId(ctaId);


            if (isSettingsLink(link)) {

                Intent intent = new Intent();

                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + ABBI.getApp().getPackageName()));
                // Started on the activity AppInspector reports as current, with request code 0.
                AppInspector.getInstance().getCurrentActivity().startActivityForResult(intent, 0);

            } else if (isPromotionLink(link)) {

                // Launcher promotions pass LAUNCHER so the linked one is presented with that
                // trigger; all others pass LINKED_PROMOTION.
                PromotionLinks.PromotionTrigger type = promo.isLauncher() ? PromotionLinks.PromotionTrigger.LAUNCHER : PromotionLinks.PromotionTrigger.LINKED_PROMOTION;
                listener.onClickStarted(link);
                // The source promotion's class type name travels along as the source type for
                // analytics.
                handleLinkedPromotion(link, type, promoId, promo.getCls().getTypeName());
                return;

            } else if (isNextSlideLink(link)) {

                Bundle extras = new Bundle();
                extras.putString("Slide", "Next");
                // Both slide links post the same event; the "Slide" extra, "Next" or "Previous",
                // tells receivers which way to move.
                EventBus.getInstance().post("walkme.sdk.NAVIGATE_BUTTON_PRESSED", extras);
                return;

            } else if (isPreviousSlideLink(link)) {

                Bundle extras = new Bundle();
                extras.putString("Slide", "Previous");
                EventBus.getInstance().post("walkme.sdk.NAVIGATE_BUTTON_PRESSED", extras);
                return;

            } else if (isSafeStartLink(link)) {

                handleSafeStartAction(link, PromotionLinks.PromotionTrigger.SAFE_START, promoId, promo.getCls().getTypeName());

            } else if (isPrevStepLink(link)) {

                listener.onPrevStep();
                return;

            } else if (isWalkthroughStepLink(link)) {

                listener.onNextStep();
                return;

            } else if (isSubmitLink(link)) {

                // Submit links only finish the click
            }

            else if (isNoneLink(link)) {
                return;

            } else if (Uri.parse(link.toLowerCase()) != null) {
                // This will hijack anything that isn't part of the link contract
                openUrl(link);
            } else {
                return;
            }
            // Reached only after settings, safe start, submit and URL links.
            listener.onClickFinished(link);

        } catch (Exception e) {
            // Any exception from a branch, including one from openUrl or a listener, ends here, so
            // the caller never sees it and onClickFinished is skipped.
            Logger.error("Could not process clk. error: %s", e.getMessage());
        }
    }

    static boolean isPromotionLink(final String link) {
        return link.startsWith("abbi://promotion");
    }

    /**
     * Returns true only when a target promotion was found and handed to PromotionController; edit
     * mode, a link without "promotion/", a non-numeric id or an unknown id all give false.
     */
    public static boolean handleLinkedPromotion(final String link, final PromotionLinks.PromotionTrigger trigger, long sourcePromotionId, final String sourcePromotionType) {

        boolean ret = false;
        if (EditModeManager.getInstance().isEditMode()) {
            Logger.debug("Do not handle linked promotion in edit state");
        } else {
            try {
                String[] parts = link.split("promotion/");

                if (parts.length > 1) {
                    // Get the target promotion from the promotion store.
                    final long promoId = Long.valueOf(parts[1]);

                    WMPromotionObject promotion = PromotionManager.getInstance().getPromotion(promoId);
                    if (EditModeManager.getInstance().isEditMode()){
                        // While in edit mode all promotions are available
                        promotion = EditPromotionRepository.getInstance().getPromotion(promoId);
                    }
                    if (promotion != null) {
                        Logger.info("Campaign %s was linked from campaign %s", promoId, sourcePromotionId);
                        // The target's event data records the source promotion and its type, and
                        // its sequence id is set one past its previous value.
                        PromotionEventsData eventsData = promotion.getPromotionEventsData();
                        eventsData.setSourcePromotionId(sourcePromotionId);
                        eventsData.setSourcePromotionType(sourcePromotionType);
                        eventsData.setSequenceId(eventsData.getSequenceId() + 1);

                        // Focus, controller state and the data-loaded flag are reset before
                        // presenting, so the new promotion does not start from the source
                        // promotion's state.
                        FocusManager.reset();
                        PromotionController controller = PromotionController.getInstance();
                        controller.resetPromotionState();

                        PromotionManager.getInstance().setPromoDataLoaded(false);

                        controller.presentPromotion(promotion, trigger);
                        ret = true;
                    } else {
                        Logger.error("Couldn't find promotion by id for linked promotion. click-type: %s", link);
                    }
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }
        return ret;
    }

    /**
     * Safe start opens the optional URL first, with the timer stopped until the app's screen is
     * back, then queues the target promotion as pending. If parsing returns null, none of this
     * happens.
     */
    public static void handleSafeStartAction(final String link, final PromotionLinks.PromotionTrigger trigger, long sourcePromotionId, final String sourcePromotionType) {
        try {
            // A null result means the link had no "safestart/" payload or the payload could not be
            // parsed.
            ParsedLink targetData = parseSafeStartData(link);
            if (targetData != null) {
                // Safe start - execute url first (open deeplink)
                if (!TextUtils.isEmpty(targetData.getUrl())) {
                    // Without a URL no screen change would start the timer again.
                    PromotionController.stopTimer();
                    // Receivers are told a URL is about to open before the intent is started.
                    EventBus.getInstance().post("walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED", null);

                    // Execute link
                    openUrl(targetData.getUrl());
                }

                Logger.info("Campaign %s was linked from campaign %s with deep link %s", targetData.getPromotionId(), sourcePromotionId, targetData.getUrl());
                // The promotion id arrives as a string; an empty or non-numeric one makes
                // Long.valueOf throw, which lands in the catch and leaves nothing queued, though
                // any URL has already been opened.
                PromotionController.getInstance().setPendingPromotion(Long.valueOf(targetData.getPromotionId()), trigger, sourcePromotionId, sourcePromotionType, targetData.getStepId());
            }
        } catch (Exception e) {
            Logger.debug("ERR handlePendingPromotionAction. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());
        }
    }

    static boolean isSafeStartLink(final String link) {
        return link.startsWith("abbi://safestart");
    }

    static boolean isNextSlideLink(final String link) {
        return link.startsWith("abbi://nextSlide");
    }

    static boolean isPreviousSlideLink(final String link) {
        return link.startsWith("abbi://previousSlide");
    }

    static ParsedLink parseSafeStartData(final String link) {
        try {
            // Everything after "safestart/" is parsed as JSON, e.g.
            // {"url":"...","promotion_id":"77","step_id":2}; with org.json, missing keys give ""
            // from optString and 0 from optInt.
            String[] parts = link.split("safestart/");
            if (parts.length > 1) {
                JSONObject jClickObject = ContentParser.parse(parts[1]);
                String targetUrl = jClickObject.optString("url");
                String targetPromotionId = jClickObject.optString("promotion_id");
                Integer stepId = jClickObject.optInt("step_id");
                return new ParsedLink(targetUrl, targetPromotionId, stepId);
            }
        } catch (Exception e) {
            Logger.error("Error: %s", e.getMessage());
            PromotionController.startTimer();
        }
        return null;
    }

    private static boolean isNoneLink(final String link) {
        return link.startsWith("abbi://none");
    }

    private static boolean isSettingsLink(final String link) {
        return link.startsWith("abbi://settings");
    }

    private static boolean isPrevStepLink(final String link) {
        return link.startsWith("abbi://wt/step/prev");
    }

    private static boolean isWalkthroughStepLink(final String link) {
        return link.startsWith("abbi://wt/step");
    }

    private static boolean isSubmitLink(final String link) {
        return link.startsWith("abbi://submit");
    }

    /**
     * Starting from the application context rather than an activity is why FLAG_ACTIVITY_NEW_TASK
     * is added. Exceptions other than ActivityNotFoundException reach the caller.
     */
    private static void openUrl(String targetUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(targetUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ABBI.getApp().startActivity(intent);

        } catch (android.content.ActivityNotFoundException e) {
            Logger.debug("ActivityNotFoundException. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());
            if (targetUrl.startsWith("market://")) {
                if (targetUrl.startsWith("market://details")) {
                    targetUrl = targetUrl.replace("market://", "http://play.google.com/store/apps/");
                }
                if (targetUrl.startsWith("market://search")) {
                    targetUrl = targetUrl.replace("market://", "http://play.google.com/store/");
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(targetUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If this second start also fails, its exception reaches the caller.
                ABBI.getApp().startActivity(intent);
            }
        }
    }
}

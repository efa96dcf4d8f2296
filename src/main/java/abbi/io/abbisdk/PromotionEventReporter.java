/*
 * Builds analytics events for promotions, walkthrough steps and slides as JSONObjects and sends
 * them to AnalyticsTracker. Each report method fills its own fields, then passes the object to
 * dispatchPromotionEvent or trackPromotionEvent, which add the promotion id, trigger, source
 * campaign for linked or triggered promotions, revision and sequence id. Click reports on whole
 * promotions also call updateDisplayCounts, which counts impressions, writes happy-moment history
 * and stores the click status. Every method catches and logs its own exceptions, so a reporting
 * failure never reaches the caller.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reports promotion displays and interactions (step impression, step click, promotion click)
 * and updates display counts.
 */
public class PromotionEventReporter {

    /**
     * Gives the name sent as content_type; any id other than 0 to 3 gives an empty name.
     */
    private static String stepTypeName(int typeId) {
        String typeName = "";
        switch (typeId) {
            case 0:
                typeName = "Spotlight";
                break;
            case 1:
                typeName = "Balloon";
                break;
            case 2:
                typeName = "popup-step";
                break;
            case 3:
                typeName = "wait";
                break;
        }
        return typeName;
    }

    /**
     * Sends STEP_IMP; step_idx and prev_step_idx are the two steps' positions in the walkthrough's
     * step list, found with indexOf.
     */
    final static void reportStepPlayed(WalkthroughPromotion promotion, PromotionData currentStep, PromotionData previousStep) {
        try {
            JSONObject eventData = new JSONObject();
            int currentStepIndex = promotion.getSteps().indexOf(currentStep);
            int previousStepIndex = promotion.getSteps().indexOf(previousStep);
            eventData.put("step_idx", currentStepIndex);
            eventData.put("prev_step_idx", previousStepIndex);
            eventData.put("content_type", stepTypeName(currentStep.getStepType()));
            eventData.put("play_reason", currentStep.getPromotionEventsData().getPlayReason());
            eventData.put("play_count", currentStep.getPromotionEventsData().getPlayCount());
            dispatchPromotionEvent(promotion, eventData, AnalyticsTracker.EventType.STEP_IMP);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * clickReason is sent as clk_reason: 1 by the user, 0 otherwise, 5 for an automated click.
     */
    final static void reportStepClicked(WalkthroughPromotion promotion, PromotionData currentStep, PromotionData previousStep, int clickReason) {
        try {
            JSONObject eventData = new JSONObject();
            // The click type and CTA id come from the step's own settings, not from the link that
            // was clicked.
            eventData.put("clk_type", currentStep.getSettings().getAction());
            eventData.put("cta_id", currentStep.getSettings().getCtaId());
            int currentStepIndex = promotion.getSteps().indexOf(currentStep);
            int previousStepIndex = promotion.getSteps().indexOf(previousStep);
            eventData.put("step_idx", currentStepIndex);
            eventData.put("prev_step_idx", previousStepIndex);
            eventData.put("clk_reason", clickReason);
            eventData.put("content_type", stepTypeName(currentStep.getStepType()));
            eventData.put("play_reason", currentStep.getPromotionEventsData().getPlayReason());
            eventData.put("play_count", currentStep.getPromotionEventsData().getPlayCount());
            dispatchPromotionEvent(promotion, eventData, AnalyticsTracker.EventType.STEP_CLK);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Sends PROMO_CLK with the user's attributes, then updates display counts for the click type.
     */
    final static void reportPromoClicked(WalkthroughPromotion promotion, String clickType) {
        try {
            JSONObject eventData = new JSONObject();
            Map<String, Object> attributes = UserData.getInstance().getUserAttributes().getAttributes();
            eventData.put("clk_type", clickType);
            eventData.put("content_type", promotion.getCls().getTypeName());

            // The promotion's own count is used here, while step events send the step's play
            // count.
            eventData.put("play_count", promotion.getPromotionCount());

            // The attribute map is copied into a nested JSON object under "__attributes__".
            eventData.put("__attributes__", new JSONObject(attributes));
            dispatchPromotionEvent(promotion, eventData, AnalyticsTracker.EventType.PROMO_CLK);

            updateDisplayCounts(promotion, clickType);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    final static void reportPromoImpression(WMPromotionObject promotion) {
        try {
            JSONObject eventData = new JSONObject();
            // Goes through trackPromotionEvent, which adds content type, play count and user
            // attributes, unlike dispatchPromotionEvent.
            trackPromotionEvent(promotion, eventData, AnalyticsTracker.EventType.PROMO_IMP);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    final static void reportPromoClickedWithCta(WMPromotionObject promo, long ctaId, String actionName) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("clk_type", actionName);
            eventData.put("cta_id", ctaId);
            trackPromotionEvent(promo, eventData, AnalyticsTracker.EventType.PROMO_CLK);
            // Counts are updated after the event is sent, and the action name decides whether an
            // impression is counted.
            updateDisplayCounts(promo, actionName);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Slide events take their indexes and play count from the caller instead of looking up a step.
     */
    final static void reportSlideImpression(WMPromotionObject promotion, Integer currentSlideIndex, Integer previousSlideIndex, int currentSubSequnce, int previousSubSequnce, int playCount) {
        try {
            JSONObject eventData = new JSONObject();

            if(promotion.isWalkthrough()) {
                // Indexes are added only for walkthroughs, and a null index is sent as -1, e.g. a
                // first slide with no previous slide sends prev_step_idx -1.
                int currentStepIndex = (currentSlideIndex != null ? currentSlideIndex.intValue() : -1);
                int previousStepIndex = (previousSlideIndex != null ? previousSlideIndex.intValue() : -1);
                eventData.put("step_idx", currentStepIndex);
                eventData.put("prev_step_idx", previousStepIndex);
            }
            eventData.put("sub_sequence_id", currentSubSequnce);
            eventData.put("prev_sub_sequence_id", previousSubSequnce);
            eventData.put("content_type", "slide");
            eventData.put("play_count", playCount);
            dispatchPromotionEvent(promotion, eventData, AnalyticsTracker.EventType.STEP_IMP);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Updates display counts, the happy moment history and the stored click status of the promotion.
     */
    private static void updateDisplayCounts(final WMPromotionObject promotion, String actionName) {
        try {
            // Only promotions shown on their own are counted: linked, triggered and launcher
            // promotions skip this block.
            if (!promotion.getPromotionEventsData().isLinked() && !promotion.getPromotionEventsData().isTriggered() && !promotion.isLauncher()) {
                long promotionId = promotion.getPromotionId();
                Logger.debug("sendPromotionImp: increment display count for promotion id = %s", promotionId);
                if (!actionName.equals("abbi://maybe")) {
                    PreferencesManager.getInstance().incrementImpressions(promotionId);
                }
                // now register this in the happy moment history store.
                HappyMomentManager.getInstance().addToHistory(promotionId, promotion.getTrigger());
                PromotionManager.getInstance().removePromotion(promotionId);
            }
            // The same conditions plus not being in edit mode, so in edit mode impressions are
            // still counted but no click status is stored.
            if (!promotion.isLauncher() && !EditModeManager.getInstance().isEditMode()
                    && !promotion.getPromotionEventsData().isLinked() && !promotion.getPromotionEventsData().isTriggered()) {
                long promotionId = promotion.getPromotionId();
                PreferencesManager.getInstance().setPromoStatus(promotionId, actionName);
            } else {
                Logger.debug("Don't updateEventPromotions (maybe,ok...)");
            }
        } catch (Exception e) {
            Logger.error("Click type Event update FAILED , err %s", e.getLocalizedMessage());
        }
    }

    /**
     * Used for promotion-level impression and CTA click events; it always sends through
     * reportEvent, whatever the type.
     */
    private static void trackPromotionEvent(final WMPromotionObject promotion, JSONObject eventData, final AnalyticsTracker.EventType eventType) {

        try {
            Map<String, Object> attributes = UserData.getInstance().getUserAttributes().getAttributes();
            eventData.put("promotion_id", promotion.getPromotionId());
            eventData.put("trigger", promotion.getPromotionEventsData().getTrigger());
            if (promotion.getPromotionEventsData().isLinked() || promotion.getPromotionEventsData().isTriggered()) {
                // For promotions started through the trigger API the campaign id is the API
                // trigger id; otherwise it is the source promotion id as a string, such as the one
                // handleLinkedPromotion sets.
                eventData.put("triggering_campaign_id", promotion.getPromotionEventsData().getTrigger()== PromotionLinks.PromotionTrigger.TRIGGER_API ? promotion.getPromotionEventsData().getTriggerApiId() :Long.toString( promotion.getPromotionEventsData().getSourcePromotionId()));
                eventData.put("triggering_campaign_type", promotion.getPromotionEventsData().getSourcePromotionType());
            }

            eventData.put("content_type", promotion.getCls().getTypeName());
            eventData.put("play_count", promotion.getPromotionCount());
            eventData.put("promotion_revision_id", promotion.getPromotionRevisionId());
            eventData.put("sequence_id", promotion.getPromotionEventsData().getSequenceId());

            eventData.put("__attributes__", new JSONObject(attributes));

            AnalyticsTracker.getInstance().reportEvent(eventType, eventData);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    final static void reportSlideClicked(WMPromotionObject promotion, Integer currentSlideIndex, Integer previousSlideIndex, int currentSubSequnce, int previousSubSequnce, int playCount) {
        try {
            JSONObject eventData = new JSONObject();
            if(promotion.isWalkthrough()) {
                int currentStepIndex = (currentSlideIndex != null ? currentSlideIndex.intValue() : -1);
                int previousStepIndex = (previousSlideIndex != null ? previousSlideIndex.intValue() : -1);

                eventData.put("step_idx", currentStepIndex);
                eventData.put("prev_step_idx", previousStepIndex);
            }
            eventData.put("sub_sequence_id", currentSubSequnce);
            eventData.put("prev_sub_sequence_id", previousSubSequnce);
            eventData.put("clk_type", "abbi://SlideChanged" );
            eventData.put("content_type", "slide");
            eventData.put("play_count", playCount);
            dispatchPromotionEvent(promotion, eventData, AnalyticsTracker.EventType.STEP_CLK);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Adds the fields every event shares; caller-set fields stay unless they use one of these
     * keys.
     */
    private static void dispatchPromotionEvent(final WMPromotionObject promotion, JSONObject eventData, final AnalyticsTracker.EventType eventType) {
        try {
            eventData.put("promotion_id", promotion.getPromotionId());
            eventData.put("trigger", promotion.getPromotionEventsData().getTrigger());
            if (promotion.getPromotionEventsData().isLinked() || promotion.getPromotionEventsData().isTriggered()) {
                eventData.put("triggering_campaign_id", promotion.getPromotionEventsData().getTrigger()== PromotionLinks.PromotionTrigger.TRIGGER_API ? promotion.getPromotionEventsData().getTriggerApiId() :Long.toString( promotion.getPromotionEventsData().getSourcePromotionId()));
                eventData.put("triggering_campaign_type", promotion.getPromotionEventsData().getSourcePromotionType());
            }
            eventData.put("promotion_revision_id", promotion.getPromotionRevisionId());
            eventData.put("sequence_id", promotion.getPromotionEventsData().getSequenceId());

            // PROMO_CLK goes through reportEvent; any other type, here step impressions and step
            // clicks, goes through reportEventByType.
            if (eventType == AnalyticsTracker.EventType.PROMO_CLK)
                AnalyticsTracker.getInstance().reportEvent(eventType, eventData);
            else
                AnalyticsTracker.getInstance().reportEventByType(eventType, eventData);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}

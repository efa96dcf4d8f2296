package abbi.io.abbisdk;

/**
 * The vocabulary of campaign links and triggers shared by the click handling, the controller and
 * the event reports.
 */
public class PromotionLinks {

    /**
     * How a linked campaign was reached when it was prefetched: an abbi://promotion/{id} link or a
     * safe-start link.
     */
    public enum LinkType {
        LINKED_PROMOTION,
        SAFE_START
    }

    /**
     * What started a campaign; reported as the events' trigger.
     */
    public enum PromotionTrigger {
        STATIC,
        HAPPY_MOMENT,
        LAUNCHER,
        LINKED_PROMOTION,
        SAFE_START,
        CONNECT_TO_CAMPAIGN,
        TRIGGER_API
    }

    /**
     * Why a walkthrough step was played; reported as the step's play reason.
     */
    public enum StepEventType {
        DEFAULT,
        SKIPPABLE,
        AUTOMATE_STEP,
        RELEVANT,
        SELECTED_STEP
    }
}

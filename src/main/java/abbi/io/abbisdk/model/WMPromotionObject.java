package abbi.io.abbisdk.model;

import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.PreferencesManager;
import abbi.io.abbisdk.PromotionAction;
import abbi.io.abbisdk.PromotionData;
import abbi.io.abbisdk.PromotionEventsData;
import abbi.io.abbisdk.WalkthroughPromotion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A campaign as PromotionCatalog builds it from its content JSON: the decoded content plus the
 * metadata copied in by copyPromotionMeta ("_id", "cap", "priority", "trigger", "type", "name",
 * "enabled", "actions"). Walkthroughs become a WalkthroughPromotion, every other type a single
 * PromotionData screen. Display counters and the last CTA are runtime state only.
 */
public abstract class WMPromotionObject {

    /**
     * The campaign kind, sent by the server as the int "type". The type name is what the events
     * report as content_type and what linked campaigns receive as their source type.
     */
    public enum PromotionType {
        SHOUTOUT(0, "shoutout"),
        WALKTHROUGH(1, "walkthrough"),
        SURVEY(2, "survey"),
        LAUNCHER(3, "launcher"),
        NATIVE_SURVEY(4, "native_survey");

        private final int id;
        private final String typeName;

        PromotionType(int id, String typeName) {
            this.id = id;
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * An unknown id gives null.
         */
        static PromotionType fromId(int id) {
            for (PromotionType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * How the campaign is scheduled, sent by the server as the int "trigger": static campaigns are
     * tried on every decision pass, happy-moment ones are drawn at random.
     */
    public enum TriggerType {
        STATIC(0, "static"),
        HAPPY_MOMENT(1, "happy moment");

        private final int id;
        private final String displayName;

        TriggerType(int id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * An unknown id gives null.
         */
        static TriggerType fromId(int id) {
            for (TriggerType trigger : values()) {
                if (trigger.id == id) {
                    return trigger;
                }
            }
            return null;
        }
    }

    private long promotionId;
    private final String name;
    private final PromotionType cls;
    private final TriggerType trigger;
    private final int priority;
    private final int cap;
    private final String direction;
    private final String revisionId;
    private final Boolean requestAccessibilityFocus;
    private final List<PromotionAction> actions = new ArrayList<>();
    private final PromotionEventsData eventsData;

    private int displayCount;
    private boolean impressionSent;
    private String lastCta;
    private long lastCtaId;

    protected WMPromotionObject(JSONObject json) {
        this.promotionId = json.optLong("_id");
        this.name = json.optString("name");
        this.cls = PromotionType.fromId(json.optInt("type"));
        this.trigger = TriggerType.fromId(json.optInt("trigger"));
        this.priority = json.optInt("priority", 1);
        this.cap = json.optInt("cap", 1);
        this.direction = json.optString("direction", "ltr");
        this.revisionId = json.optString("revision_id");
        this.requestAccessibilityFocus = json.has("request_accessibility_focus") ?
                json.optBoolean("request_accessibility_focus") : null;
        this.eventsData = new PromotionEventsData(json.optString("key"));
        this.eventsData.setReadOnly(json.optBoolean("read_only"));

        JSONArray actionsJson = json.optJSONArray("actions");
        if (actionsJson != null) {
            for (int i = 0; i < actionsJson.length(); i++) {
                JSONObject action = actionsJson.optJSONObject(i);
                if (action != null) {
                    actions.add(new PromotionAction(action));
                }
            }
        }
    }

    /**
     * Walkthroughs get a WalkthroughPromotion, anything else a PromotionData. A failure is logged
     * and gives null.
     */
    public static WMPromotionObject promotionWithData(JSONObject json) {
        try {
            if (PromotionType.fromId(json.optInt("type")) == PromotionType.WALKTHROUGH) {
                return new WalkthroughPromotion(json);
            }
            return new PromotionData(json);
        } catch (Exception e) {
            Logger.error("Failed to parse promotion: %s", e.getMessage());
            return null;
        }
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public String getName() {
        return name;
    }

    public PromotionType getCls() {
        return cls;
    }

    public TriggerType getTrigger() {
        return trigger;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * "ltr" unless the content says otherwise; "rtl" mirrors lists, carousels and choice rows.
     */
    public String getDirection() {
        return direction;
    }

    public String getPromotionRevisionId() {
        return revisionId;
    }

    /**
     * Null when the campaign does not say, so the app configuration decides.
     */
    public Boolean getIsRequestAccessibilityFocus() {
        return requestAccessibilityFocus;
    }

    public List<PromotionAction> getActions() {
        return actions;
    }

    public PromotionEventsData getPromotionEventsData() {
        return eventsData;
    }

    public boolean isWalkthrough() {
        return cls == PromotionType.WALKTHROUGH;
    }

    public boolean isLauncher() {
        return cls == PromotionType.LAUNCHER;
    }

    public boolean isShoutout() {
        return cls == PromotionType.SHOUTOUT;
    }

    public boolean isNativeSurvey() {
        return cls == PromotionType.NATIVE_SURVEY;
    }

    /**
     * True only while a walkthrough shows a step that points at an element; WalkthroughPromotion
     * decides.
     */
    public boolean isCurrentStepWT() {
        return false;
    }

    /**
     * True for a walkthrough with an automated step; WalkthroughPromotion decides.
     */
    public boolean isCampaignHasAutoSteps() {
        return false;
    }

    /**
     * The number of impressions stored for this campaign across sessions.
     */
    public int getPromotionCount() {
        return PreferencesManager.getInstance().getImpressions(promotionId);
    }

    /**
     * A cap of -1 is unlimited. Otherwise the stored impressions must stay below the cap.
     */
    public boolean didReachCappingLimit() {
        return cap != -1 && getPromotionCount() >= cap;
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public void increaseDisplayCount() {
        displayCount++;
    }

    public boolean wasImpressionSent() {
        return impressionSent;
    }

    public void setImpressionSent() {
        impressionSent = true;
    }

    public String getLastCta() {
        return lastCta;
    }

    public void setLastCta(String lastCta) {
        this.lastCta = lastCta;
    }

    public long getLastCtaId() {
        return lastCtaId;
    }

    public void setLastCtaId(long lastCtaId) {
        this.lastCtaId = lastCtaId;
    }
}

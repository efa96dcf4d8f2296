package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * One entry of a campaign's "actions" array, e.g. {"type": "SAFE_START", "timing": "post_action",
 * "value": "abbi://promotion/42"}. Missing keys read as "".
 */
public class PromotionAction {

    private final String type;
    private final String timing;
    private final String value;

    public PromotionAction(JSONObject json) {
        this.type = json.optString("type");
        this.timing = json.optString("timing");
        this.value = json.optString("value");
    }

    /**
     * "SAFE_START" or "CLIENT_CALLBACK".
     */
    public String getType() {
        return type;
    }

    /**
     * "post_action" for actions run once the campaign is done.
     */
    public String getTiming() {
        return timing;
    }

    /**
     * The link a SAFE_START action follows.
     */
    public String getValue() {
        return value;
    }
}

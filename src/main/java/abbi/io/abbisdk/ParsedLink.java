package abbi.io.abbisdk;

/**
 * The payload of an abbi://safestart/ link: a deep link to open first, then the campaign to start
 * and the optional step to start it at.
 */
public class ParsedLink {

    private final String url;
    private final String promotionId;
    private final Integer stepId;

    public ParsedLink(String url, String promotionId, Integer stepId) {
        this.url = url;
        this.promotionId = promotionId;
        this.stepId = stepId;
    }

    public String getUrl() {
        return url;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public Integer getStepId() {
        return stepId;
    }
}

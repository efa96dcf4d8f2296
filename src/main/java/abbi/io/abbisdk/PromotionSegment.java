package abbi.io.abbisdk;

/**
 * One entry of a happy-moment campaign's statistics: on the view path "key" ("previous|current")
 * the campaign had click-through rate ctr, and users clicked it a median number of seconds into
 * the session. The rate weighs the campaign up on that path; the median bounds when it may show.
 */
public class PromotionSegment {

    private final String key;
    private final double ctr;
    private final double median;
    private final long promotionId;

    public PromotionSegment(String key, double ctr, double median, long promotionId) {
        this.key = key;
        this.ctr = ctr;
        this.median = median;
        this.promotionId = promotionId;
    }

    /**
     * The id of the campaign the statistics belong to.
     */
    public long getId() {
        return promotionId;
    }

    public String getKey() {
        return key;
    }

    public double getWeight() {
        return ctr;
    }

    public double getThreshold() {
        return median;
    }
}

package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Power-mode in-memory store of the operator's campaigns, by promotion id. In edit mode every
 * campaign is looked up here instead of in PromotionManager, so unpublished ones are found too.
 */
public class EditPromotionRepository {

    private static EditPromotionRepository instance;

    private final Map<Long, WMPromotionObject> promotions = new ConcurrentHashMap<>();

    private EditPromotionRepository() {
    }

    public static synchronized EditPromotionRepository getInstance() {
        if (instance == null) {
            instance = new EditPromotionRepository();
        }
        return instance;
    }

    /**
     * Null when the operator's list holds no campaign with this id.
     */
    public WMPromotionObject getPromotion(long promotionId) {
        return promotions.get(promotionId);
    }

    /**
     * Keeps the campaign under its id, in place of any earlier copy, e.g. after the operator
     * reloads it from the server.
     */
    public void updatePromotion(WMPromotionObject promotion) {
        if (promotion != null) {
            promotions.put(promotion.getPromotionId(), promotion);
        }
    }
}

package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Power-mode in-memory store of the operator's campaigns, by promotion id. In edit mode every
 * campaign is looked up here instead of in PromotionManager, so unpublished ones are found too.
 */
public class EditPromotionRepository {

    private static EditPromotionRepository instance;

    // In the order the server listed them.
    private final Map<Long, WMPromotionObject> promotions = Collections.synchronizedMap(new LinkedHashMap<Long, WMPromotionObject>());
    private volatile List<GoalData> goals = new ArrayList<>();
    private volatile List<ElementWrapper> screens = new ArrayList<>();
    private volatile List<ElementListItem> elements = new ArrayList<>();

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

    public List<WMPromotionObject> getPromotions() {
        synchronized (promotions) {
            return new ArrayList<>(promotions.values());
        }
    }

    public List<GoalData> getGoals() {
        return goals;
    }

    public void setGoals(List<GoalData> goals) {
        this.goals = goals;
    }

    public List<ElementWrapper> getScreens() {
        return screens;
    }

    public void setScreens(List<ElementWrapper> screens) {
        this.screens = screens;
    }

    /**
     * The captured elements as the captured items list shows them, headers included.
     */
    public List<ElementListItem> getElements() {
        return elements;
    }

    public void setElements(List<ElementListItem> elements) {
        this.elements = elements;
    }
}

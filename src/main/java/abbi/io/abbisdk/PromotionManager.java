/*
 * Holds the process-wide promotion state: the parsed catalog and its context, a dynamic promotion
 * selector, and pending and launcher promotions with flags that gate when they launch.
 * setPromoData saves the raw JSON and parses it into the catalog. onPromotionsLoaded then gives
 * the context to the evaluator, resets happy moments, refills the selector from the catalog and
 * broadcasts DATA_FETCHED, which AbbiSdkCore listens for. resetFlags arms the launch flags unless
 * promo data is marked loaded or the join flag is set, and each launch method fires its stored
 * promotion at most once per arming.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import org.json.JSONObject;

public class PromotionManager {

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static final PromotionManager instance = new PromotionManager();
    /**
     * Null until the first successful setPromoData; hasPromoData reports whether it is set.
     */
    private PromotionCatalog promoData;
    private ConfigJson context;
    private DynamicPromotionSelector dynamicPromotions;

    private WMPromotionObject pendingPromotion;
    private WMPromotionObject launcherPromotion;
    //flag for Default Mode launch
    private boolean defaultModeFlag = true;
    /**
     * true means unarmed. resetFlags sets it false, and launchLauncherPromotion sets it true again
     * after launching.
     */
    private boolean launcherFlag = true;
    /**
     * While true, resetFlags leaves the launcher flag unarmed.
     */
    private boolean joinFlag = false;


    /**
     * Set from outside. While true, resetFlags leaves defaultModeFlag unarmed, so the pending
     * promotion is not launched.
     */
    private boolean promoDataLoaded = false;


    private void setDefaultModeFlag(boolean defaultModeFlag) {
        this.defaultModeFlag = defaultModeFlag;
    }


    private void setLauncherFlag(boolean launcherFlag) {
        this.launcherFlag = launcherFlag;
    }


    private boolean isDefaultModeFlag() {
        return defaultModeFlag;
    }


    private boolean isPromoDataLoaded() {
        return promoDataLoaded;
    }


    private boolean isLauncherFlag() {
        return launcherFlag;
    }


    private boolean isJoinFlag() {
        return joinFlag;
    }


    private PromotionManager() {
        // The selector exists from construction until clearDynamicPromotions sets it null. After
        // that, updates only log a warning and getDynamicPromotions returns null.
        dynamicPromotions = new DynamicPromotionSelector();
    }

    public static synchronized PromotionManager getInstance() {
        return instance;
    }

    private void refreshPromotions() {


        // Happy moments are reset before the selector is refilled from the current catalog.
        HappyMomentManager.getInstance().reset();
        updateDynamicPromotions();
    }


    public void removePromotion(long id) {
        // Requires promoData to be loaded. The promotion leaves the static and happy-moment lists,
        // so it shows again only when the campaigns are loaded anew, through their caps and status.
        promoData.removePromotion(id);
    }


    private void launchPromotionIfAllowed(WMPromotionObject promotion) {
        // Launches when a promotion is present and either is not a launcher or no launcher is
        // currently visible.
        if (promotion != null && (!promotion.isLauncher() || !PromotionController.getInstance().isLauncherVisible())) {
            PromotionController.getInstance().presentPromotion(promotion, promotion.getPromotionEventsData().getTrigger());
        }
    }


    public WMPromotionObject getPromotion(long id) {
        return promoData.getPromotionById(id);
    }


    public void onPromotionsLoaded(ConfigJson data) {
        // The evaluator gets the new config before the refresh, and DATA_FETCHED is posted last,
        // so listeners see the refreshed promotions.
        PromotionEvaluator.getInstance().setContextProvider(data);
        Logger.info("====================== DEFAULT  MODE ====================");
        if (PromotionController.isInitialized) {
            Logger.info("====================== SIMULATE  MODE ====================");
        }

        // Filter promotions and Refresh
        refreshPromotions();
        EventBus.getInstance().post("walkme.sdk.DATA_FETCHED", null);

    }


    public void setPendingPromotion(WMPromotionObject promotion) {
        pendingPromotion = promotion;
    }


    public synchronized void setPromoData(JSONObject data, boolean offline) {
        try {
            // The raw data is saved before parsing. If parsing fails, the previous promoData and
            // context stay in place.
            LocalStorage.getInstance().save("PROMOTION_DATA", data.toString());
            promoData = new PromotionCatalog(data, offline);

            // The context is replaced only when parsing has succeeded.
            context = promoData.getContext();
        } catch (Exception ex) {
            Logger.error("setPromoData() crashed. error: " + ex.getMessage());
        }
    }


    public void setPromoDataLoaded(boolean promoDataLoaded) {
        this.promoDataLoaded = promoDataLoaded;
    }


    /**
     * The campaigns' impressions and the users' answers to them, which caps and dismissals are
     * read from.
     */
    public PreferencesManager getDisplayHistory() {
        return PreferencesManager.getInstance();
    }

    public PromotionCatalog getPromoData() {
        return promoData;
    }


    public synchronized WMPromotionObject getDynamicPromotions() {
        return dynamicPromotions != null ? dynamicPromotions.getCurrentDynamicPromotion() : null;
    }


    /**
     * Boxed Boolean; AbbiSdkCore.triggerCampaign unboxes it to decide whether to park a trigger.
     */
    public Boolean hasPromoData() {
        return promoData != null;
    }


    public void clearLauncherPromotion() {
        launcherPromotion = null;
    }


    public void setLauncherPromotion(WMPromotionObject launcherPromotion) {
        if (launcherPromotion == null) {
            clearLauncherPromotion();
        } else {
            this.launcherPromotion = launcherPromotion;
        }
    }


    public WMPromotionObject getLauncherPromotion() {
        return launcherPromotion;
    }


    public ConfigJson getContext() {
        return context;
    }


    public void setJoinFlagValue(boolean joinFlag) {
        this.joinFlag = joinFlag;
    }


    public synchronized void updateDynamicPromotions() {
        if (dynamicPromotions != null && promoData != null) {
            dynamicPromotions.setDynamicPromotionsList(promoData);
        } else {
            Logger.w("==WARN setDynamicPromotionsList  : " + dynamicPromotions + " , " + promoData);
        }
    }


    public void launchPendingPromotion() {
        // Launches only while armed (false) and then disarms, so a second call does nothing until
        // resetFlags arms it again.
        if (!isDefaultModeFlag()) {
            launchPromotionIfAllowed(pendingPromotion);

            setDefaultModeFlag(true);
        }
    }


    public void launchLauncherPromotion() {
        if (!isLauncherFlag()) {
            launchPromotionIfAllowed(launcherPromotion);
            launcherFlag = true;
        }
    }


    public void restorePendingFlags() {
        // Each check repeats the one inside the launch method; either way, an unarmed promotion is
        // skipped.
        if (!isDefaultModeFlag())
        {
            launchPendingPromotion();
        }

        if (!isLauncherFlag())
        {
            launchLauncherPromotion();
        }
    }


    public void resetFlags() {
        // Promo data marked as loaded blocks arming the pending launch, and the join flag blocks
        // arming the launcher: with promoDataLoaded=true and joinFlag=false, only the launcher is
        // armed.
        if (!isPromoDataLoaded()) {
            setDefaultModeFlag(false);
        }

        if (!isJoinFlag()) {
            setLauncherFlag(false);
        }
    }


    public synchronized void clearDynamicPromotions() {
        dynamicPromotions = null;
    }

}

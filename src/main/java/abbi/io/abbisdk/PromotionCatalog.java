/*
 * Builds an in-memory catalog of campaigns from one server payload: it applies the payload's
 * context settings, drops campaigns that their stored CTA status or impression cap rules out
 * (keyed campaigns are always kept), and then loads each remaining campaign's content from the
 * server or from offline storage. Every content answer passes through the synchronized
 * handleFetchedPromotion, which sorts the promotion into the launcher, happy-moment or static list
 * and indexes it by id, priority and trigger key. When the last campaign of the batch is counted,
 * it sorts the lists, saves the content and tells PromotionManager. Promotions linked from
 * widgets, rich text, actions and walkthrough steps are fetched recursively into the id index.
 * Per-segment statistics are read for the happy-moment promotions present when the constructor
 * reaches that step.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionCatalog implements DynamicPromotionsData {

    /**
     * Number of campaigns handled so far in the current batch, failed ones included. It is
     * compared against the batch size to detect the last answer, and it is never reset.
     */
    private int processedCount;
    /**
     * Raw content JSON of every fetched or linked promotion, in arrival order. savePromotionData
     * rewrites offline storage from this list, keyed by each entry's "promotion_id".
     */
    private List<JSONObject> fetchedPromotionJson = new ArrayList<>();

    /**
     * Promotions grouped by trigger API id; a promotion whose id is null or empty is still stored,
     * under that key.
     */
    private final Map<String, List<WMPromotionObject>> promotionsByKey = new HashMap<>();
    /**
     * Promotions grouped by priority, with no duplicate object in any one group.
     */
    private final LongSparseArray<List<WMPromotionObject>> promotionsByPriority = new LongSparseArray<>();
    /**
     * Every campaign and linked promotion by id; a later promotion with the same id replaces the
     * earlier one.
     */
    private final LongSparseArray<WMPromotionObject> promotionsById = new LongSparseArray<>();
    /**
     * Statistic segments of happy-moment promotions, keyed by promotion id, filled by
     * collectStatistics through addStatistic.
     */
    private final LongSparseArray<List<PromotionSegment>> statisticsById = new LongSparseArray<>();

    /**
     * Happy-moment and static promotions land here only while under their capping limit; after the
     * batch completes they are ordered by descending priority.
     */
    private final List<WMPromotionObject> happyMomentPromotions = new ArrayList<>();
    private final List<WMPromotionObject> staticPromotions = new ArrayList<>();
    private final List<WMPromotionObject> launcherPromotions = new ArrayList<>();

    /**
     * Context settings parsed from "__ctx__"; handed to PromotionManager.onPromotionsLoaded when
     * the batch completes.
     */
    private ConfigJson context;

    /**
     * The order matters: context is parsed first because initTracking and applyContextSettings
     * read it. A payload without a "__ctx__" object makes getJSONObject throw, so construction
     * fails before any campaign is read.
     */
    PromotionCatalog(JSONObject promotionJson, boolean loadFromOffline) throws Exception {
        // Create Context object
        JSONObject json = promotionJson.getJSONObject("__ctx__");

        // Context contains things like the tracking settings and the rate to apply
        this.context = new ConfigJson(json);

        // init tracking objects
        initTracking();

        // Initialize userData
        applyContextSettings();

        // load campaigns
        JSONArray jsonArray = promotionJson.optJSONArray("*");

        // Without a "*" array, data-fetched is posted and the constructor returns before
        // statistics are read.
        if (jsonArray == null) {
            notifyDataFetched();
            return;
        }

        StringBuilder logLine = new StringBuilder();
        logLine.append("List of campaigns received:\n");
        List<JSONObject> campaigns = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index ++) {
            JSONObject jsonPromotions = jsonArray.getJSONObject(index);

            logLine.append(describeCampaign(index, jsonPromotions));

            campaigns.add(jsonPromotions);
        }
        if (!campaigns.isEmpty()) {
            Logger.info(logLine.toString());
        }

        // keyed campaigns are kept even when capped
        List<JSONObject> cappedCampaigns = filterByCapping(campaigns);
        // The HashSet compares JSONObject instances by identity, so a keyed campaign that also
        // passed capping appears once. Keyed campaigns skip both the "never" status and the cap.
        // Iteration order of the set replaces the payload order; the priority sort later restores
        // a meaningful order.
        campaigns = mergeUniqueCampaigns(cappedCampaigns, filterKeyedPromotions(campaigns));

        // With nothing left after capping, the data-fetched event is posted here. Otherwise
        // completion is reported through PromotionManager.onPromotionsLoaded once every campaign
        // is handled.
        if (campaigns.isEmpty()) {
            // When nothing survives filtering, the event is posted at once because no
            // handleFetchedPromotion call will ever reach the batch count.
            notifyDataFetched();
        } else if (loadFromOffline) {
            loadFromOffline(campaigns);
        } else {
            // get each campaign from server
            fetchAll(campaigns);
        }

        // load statistics
        List<PromotionSegment> promotionSegmentList = collectStatistics(promotionJson);
        // Statistics read only happy-moment promotions already in the list at this point. Offline
        // loading fills that list synchronously before this line; for network fetches the list
        // holds whatever answers have been handled by now.
        if (promotionSegmentList == null) {
            Logger.error("init() stopped. tempURIHistoricalData=null.");
        } else {
            // Segments are grouped under their promotion id; addStatistic skips a segment already
            // present in that group.
            for (PromotionSegment uRISegmentInfo : promotionSegmentList) {
                addStatistic(uRISegmentInfo.getId(), uRISegmentInfo);
            }
        }
    }

    /**
     * Builds one log entry per campaign from listing fields and stored history. Example: index 0,
     * _id 42, cap 3, key "cart", priority 2 and 1 stored impression give "1. \tCampaign 42 with
     * impression limit 3 with API trigger key cart with priority 2 was seen 1 times\n". Missing
     * cap or priority read as 1, and a cap of -1 prints as unlimited.
     */
    private String describeCampaign(int index, JSONObject jsonPromotions) {
        StringBuilder line = new StringBuilder();
        Long id = jsonPromotions.optLong("_id");

        // data about campaign cap
        int cap = jsonPromotions.optInt("cap", 1);
        String capText = cap == -1 ? "unlimited impressions" : "impression limit " + cap;
        line.append(index+1).append(". \tCampaign ").append(id).append(" with ").append(capText);

        // data about campaign key
        String key = jsonPromotions.optString("key");
        line.append(TextUtils.isEmpty(key) ? "" : " with API trigger key " + key);

        // data about campaign priority
        String priority = " with priority " + jsonPromotions.optInt("priority", 1);
        line.append(priority);

        // how many times was it seen
        int impressions = PreferencesManager.getInstance().getImpressions(id);
        line.append(" was seen ").append(impressions).append(" times\n");

        // was this viewed during the previous run
        if (AnalyticsTracker.getInstance().isPromoOutdated(id)) {
            line.append("\tCampaign ").append(id).append(" was seen in a previous session\n");
        }

        // was this interacted with by a CTA during a previous run
        ArrayList<String> previousCtas = CtaTracker.getInstance().getPreviousCtaIds(id);
        // A second line is added only when earlier CTA ids are stored for this campaign.
        if (!previousCtas.isEmpty()) {
            line.append("\tCampaign ").append(id).append(" was interacted by these CTAs: ").append(previousCtas).append("\n");
        }
        return line.toString();
    }

    /**
     * Keeps campaigns whose "key" is non-empty, so API-triggered campaigns survive capping in the
     * constructor.
     */
    private List<JSONObject> filterKeyedPromotions(List<JSONObject> campaigns) {
        List<JSONObject> promotions = new ArrayList<>();
        for (JSONObject current : campaigns){
            String key = current.optString("key");
            if (!TextUtils.isEmpty(key)) {
                promotions.add(current);
            }
        }
        return promotions;
    }

    /**
     * The result holds each distinct instance once, in HashSet iteration order rather than list
     * order.
     */
    private List<JSONObject> mergeUniqueCampaigns(List<JSONObject> list1, List<JSONObject> list2) {
        Set<JSONObject> mergedUniqueArray = new HashSet<>();
        mergedUniqueArray.addAll(list1);
        mergedUniqueArray.addAll(list2);

        List<JSONObject> allCampaigns = new ArrayList<>();
        allCampaigns.addAll(mergedUniqueArray);

        return allCampaigns;
    }

    /**
     * For each happy-moment promotion it reads the top-level payload member named by that
     * promotion's id. Each member inside is a segment name mapped to an object with "ctr" and
     * "median" (optDouble yields NaN when absent). When a promotion has no such member,
     * getJSONObject throws and that promotion is skipped after logging. A failure partway through
     * keeps the segments added before it.
     */
    private List<PromotionSegment> collectStatistics(JSONObject promotionJson) {
        List<PromotionSegment> tempURIHistoricalData = new LinkedList<>();
        for (WMPromotionObject promotion : happyMomentPromotions) {
            try {
                JSONObject segmentObj = promotionJson.getJSONObject("" + promotion.getPromotionId());
                if (segmentObj != null) {
                    Iterator<String> iterator = segmentObj.keys();
                    while (iterator.hasNext()){
                        String key = iterator.next();
                        JSONObject segment = segmentObj.getJSONObject(key);
                        if (segment != null) {
                            double ctr = segment.optDouble("ctr");
                            double median = segment.optDouble("median");

                            PromotionSegment uriSegmentInfo = new PromotionSegment(key, ctr, median, promotion.getPromotionId());
                            tempURIHistoricalData.add(uriSegmentInfo);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("===ERR generateURIStaticalList : " + e.getLocalizedMessage());
            }
        }
        return tempURIHistoricalData;
    }

    /**
     * Returns the stored content for one promotion id from the offline map written by
     * savePromotionData, or null when there is none; any exception is logged and null returned.
     */
    private JSONObject loadOfflinePromotion(String id) {
        JSONObject json = null;
        try {

            json = LocalStorage.getInstance().getJson("PROMOTION_CONTENT");
            json = json.optJSONObject(id);

        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }

        return json;
    }

    /**
     * Writes the listing's meta fields onto the fetched content object in place and returns that
     * same object, or null if a put fails. The opt getters fill missing numbers with 0, so a
     * listing without "cap" yields cap 0 here, while filterByCapping reads it as 1.
     */
    public static JSONObject copyPromotionMeta(JSONObject sourceJson, JSONObject promotionJson) {

        try {
            promotionJson.put("cap", sourceJson.optInt("cap"));
            promotionJson.put("priority", sourceJson.optInt("priority"));
            promotionJson.put("trigger", sourceJson.optInt("trigger"));
            promotionJson.put("type", sourceJson.optInt("type"));
            promotionJson.put("_id", sourceJson.optLong("_id"));
            promotionJson.put("name", sourceJson.optString("name"));
            promotionJson.put("enabled", sourceJson.optBoolean("enabled"));
            promotionJson.put("key", sourceJson.optString("key"));

            // Content keeps its own "actions" array and takes the listing's only when it has none.
            if(promotionJson.optJSONArray("actions") == null) {
                promotionJson.put("actions", sourceJson.optJSONArray("actions"));
            }
            // "steps_filter" and "elements" overwrite the content's values only when the listing
            // carries them.
            if(sourceJson.optJSONObject("steps_filter") != null) {
                promotionJson.put("steps_filter", sourceJson.optJSONObject("steps_filter"));
            }

            if(sourceJson.optJSONObject("elements") != null) {
                promotionJson.put("elements", sourceJson.optJSONObject("elements"));
            }

        } catch (JSONException e) {
            Logger.error("Problem inserting promotion meta data to promotion object: " + e.getMessage());
            promotionJson = null;
        }

        return promotionJson;
    }

    /**
     * Synchronized because callers can run from concurrent fetch callbacks; duplicates are
     * detected through PromotionSegment equality.
     */
    private synchronized void addStatistic(long promotionId, PromotionSegment uriSegmentInfo) {

        List<PromotionSegment> segmentInfoList = statisticsById.get(promotionId);
        if (segmentInfoList == null) {
            List<PromotionSegment> newArrayList = new ArrayList<>();
            newArrayList.add(uriSegmentInfo);
            statisticsById.put(promotionId, newArrayList);
        } else {
            if (!segmentInfoList.contains(uriSegmentInfo)) {
                segmentInfoList.add(uriSegmentInfo);
            }
        }
    }

    /**
     * Walks every widget of one screen, nested groups included, and sends each CTA and each
     * rich-text "ops" link to collectLinkedPromotion. It also asks BitmapAssetCache for image
     * widgets' URLs to preload them. The widget list is copied before the walk, so the screen's
     * own list is left unchanged.
     */
    private void collectLinksFromScreen(PromotionData screen, Set<Long> linkedPromotionIds) {

        try {
            List<ComponentField> components = screen.getWidgets();
            if (components != null) {
                components = new ArrayList<>(components);
            } else {
                components = new ArrayList<>();
            }

            if (!components.isEmpty()) {

                // gather links in nested container
                for (ComponentField element : flattenGroups(components)) {

                    // link of the element
                    String link = element.getCta();

                    // links in a rich text object
                    if (element.getRichText() != null) {
                        // Rich-text errors are caught per widget so the widget's own CTA and image
                        // are still handled.
                        try {
                            JSONArray ops = element.getRichText().optJSONArray("ops");
                            if (ops != null) {
                                for (int index = 0; index < ops.length(); index++) {
                                    JSONObject links = ops.getJSONObject(index);
                                    JSONObject attributes = links.optJSONObject("attributes");
                                    if (attributes != null && !attributes.optString("link").isEmpty()) {
                                        collectLinkedPromotion(attributes.optString("link"), linkedPromotionIds);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("failed to get link from rich text " + e.getMessage());
                        }
                    }

                    // linked promotion or safe start link
                    collectLinkedPromotion(link, linkedPromotionIds);

                    // preload image
                    if (element.getType().equals("img")) {
                        String uri = element.getImageUrl();
                        if (!TextUtils.isEmpty(uri)) {
                            BitmapAssetCache.getInstance().getAsset(uri);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure stops the walk of this screen only; links already collected stay
            // in the set.
            Logger.error("Error: %s" + e.getMessage());
        }
    }

    /**
     * Applies the screen walk to each walkthrough step with the same id set, so ids linked from
     * several steps are fetched once.
     */
    private void collectLinksFromWalkthrough (WalkthroughPromotion walkthrough, Set<Long> linkedPromotionIds) {
        List<PromotionData> steps = walkthrough.getSteps();
        if (steps != null) {
            for (PromotionData screen : steps) {
                collectLinksFromScreen(screen, linkedPromotionIds);
            }
        }
    }


    /**
     * Not synchronized itself; its callers hold the catalog lock. Unlike indexByPriority it adds
     * no duplicate check.
     */
    private void indexByKey(WMPromotionObject promo) {

        String key = promo.getPromotionEventsData().getTriggerApiId();

        if (promotionsByKey.containsKey(key)) {
            promotionsByKey.get(key).add(promo);
        } else {
            List<WMPromotionObject> promotions = new LinkedList<>();
            promotions.add(promo);
            promotionsByKey.put(key, promotions);
        }
    }

    /**
     * The Integer priority is used as the sparse-array key. A promotion object already in its
     * group is not added twice.
     */
    private synchronized void indexByPriority(Integer priority, WMPromotionObject promotion) {
        List<WMPromotionObject> promotionsArray = promotionsByPriority.get(priority);
        if (promotionsArray == null) {
            List<WMPromotionObject> array = new ArrayList<>();
            array.add(promotion);
            promotionsByPriority.put(priority, array);

        } else if (!promotionsArray.contains(promotion)) {
            promotionsArray.add(promotion);
        }
    }

    /**
     * <b>INTERNAL USE</b>
     * <br>
     * check if the link is a promotion link and fetch for linked promotion
     *
     * @param link         link to check if it is a promotion link.
     * @param promotionIds list of promotion ID's
     */
    private void collectLinkedPromotion(String link, final Set<Long> promotionIds) {
        // The id set doubles as a visited set: an id already in it is not fetched again, which
        // also stops cycles of promotions linking to each other.
        if (link == null) {
            return;
        }
        // fetch for linked promotions
        if (PromotionClickHandler.isPromotionLink(link) || PromotionClickHandler.isSafeStartLink(link)) {

            String promoIdString = "";

            final PromotionLinks.LinkType linkType;
            if (PromotionClickHandler.isPromotionLink(link)) {
                linkType = PromotionLinks.LinkType.LINKED_PROMOTION;
                // A promotion link's id is the text after "promotion/", e.g. ".../promotion/123"
                // gives "123"; with no such text the id string stays empty.
                String[] linkSplit = link.split("promotion/");
                if (linkSplit.length > 1) {
                    promoIdString = linkSplit[1];
                }
            } else {
                linkType = PromotionLinks.LinkType.SAFE_START;
                ParsedLink parsedSafeStartLink = PromotionClickHandler.parseSafeStartData(link);
                if (parsedSafeStartLink != null) {
                    promoIdString = parsedSafeStartLink.getPromotionId();
                }
            }

            final long promotionId = Long.valueOf(promoIdString);
            // Only positive ids are fetched; the id is added before the request so recursive walks
            // of the answer skip it.
            if (promotionId > 0 && !promotionIds.contains(promotionId)) {
                promotionIds.add(promotionId);
                fetchLinkedPromotion(promotionIds, promotionId, linkType);
            }
        }
    }

    /**
     * Fetches one linked promotion; on network failure it falls back to stored offline content and
     * marks it forceToKeep so that no save is triggered. When nothing is stored, the link is only
     * logged.
     */
    private void fetchLinkedPromotion(final Set<Long> linkedPromotionIds, final long promotionId, final PromotionLinks.LinkType linkType) {
        try {
            AnalyticsTracker.getInstance().getPromotionById(promotionId, new DataCallback() {
                @Override
                public void onSuccess(JSONObject res, Map<String, List<String>> headers) {
                    handleLinkedPromotion(res, linkedPromotionIds, promotionId, linkType, false);
                }

                @Override
                public void onFailure(JSONObject error) {
                    Logger.error("Couldn't get promotion: %d", promotionId);
                    JSONObject json = loadOfflinePromotion(promotionId + "");
                    if (json != null) {
                        handleLinkedPromotion(json, linkedPromotionIds, promotionId, linkType, true);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e);
            Logger.error("==ERR Failed to parse linked promotion" + e.getLocalizedMessage());
        }
    }

    /**
     * Every answer, success or failure, goes through handleFetchedPromotion, so a failed request
     * still advances the batch count.
     */
    private synchronized void fetchPromotion(final JSONObject jsonPromotions, final int numOfPromotions) {
        try {
            final long promotionId = jsonPromotions.optLong("_id");

            AnalyticsTracker.getInstance().getPromotionById(promotionId, new DataCallback() {
                @Override
                public void onSuccess(JSONObject json, Map<String, List<String>> responseHeaders) {
                    handleFetchedPromotion(json, jsonPromotions, numOfPromotions, false);
                }

                @Override
                public void onFailure(JSONObject error) {
                    Logger.error("getPromotionContent#httpCallCompletedWithError() error. res: " + (error != null ? error.toString() : "no json"));
                    handleFetchedPromotion(null, jsonPromotions, numOfPromotions, false);
                }
            });

        } catch (Exception e) {
            Logger.error(e);
            Logger.error("==ERR Failed to parse promotion" + e.getLocalizedMessage());
        }
    }

    /**
     * Forces "_id" and "promotion_id" to the link's id so the saved content is keyed by it. Linked
     * promotions enter only the id index, not the type lists or the priority and key indexes, and
     * their own links are walked with the same set. Each network-fetched linked promotion saves
     * all collected content, not only at batch end.
     */
    private void handleLinkedPromotion(JSONObject json, Set<Long> linkedPromotionIds, long promotionId, PromotionLinks.LinkType linkType, boolean forceToKeep) {
        try {
            if (json != null) {

                json.put("_id", promotionId);
                json.put("promotion_id", promotionId);

                WMPromotionObject newPromotion = WMPromotionObject.promotionWithData(json);
                newPromotion.setPromotionId(promotionId);
                newPromotion.getPromotionEventsData().setLinkType(linkType);

                promotionsById.put(promotionId, newPromotion);
                collectLinks(newPromotion, linkedPromotionIds);
                collectActionLinks(newPromotion, linkedPromotionIds);

                fetchedPromotionJson.add(json);
                if (!forceToKeep) {
                    savePromotionData();  // hold save Json data for offline
                }
            } else {
                Logger.error("content promotion of id %s returned empty.", promotionId);
            }

        } catch (Exception e) {
            Logger.error("Get promotion data by ID error: " + e.getLocalizedMessage());
        }
    }

    /**
     * The answers arrive on several threads at once, so they are handled one at a time. A
     * campaign without content (null) counts too: whichever answers last finishes the batch.
     */
    private synchronized void handleFetchedPromotion(JSONObject promotionJson, JSONObject jsonPromotions, int numOfPromotions, boolean ignoreSaving) {

        if (promotionJson != null) {
            try {
                // The listing's "_id" is written as a string under "promotion_id";
                // savePromotionData keys stored content by this value.
                promotionJson.put("promotion_id", jsonPromotions.optString("_id"));

                JSONObject promotionWithMeta = copyPromotionMeta(jsonPromotions, promotionJson);

                WMPromotionObject promotion = WMPromotionObject.promotionWithData(promotionWithMeta);
                if (promotion != null) {

                    // Decide where to put this promotion, and check that it has not reach capping limit
                    if (promotion.getCls() == WMPromotionObject.PromotionType.LAUNCHER) {
                        if (!launcherPromotions.contains(promotion)) {
                            launcherPromotions.add(promotion);
                        }
                    } else if (promotion.getTrigger() == WMPromotionObject.TriggerType.HAPPY_MOMENT) {
                        if (!promotion.didReachCappingLimit()) {
                            happyMomentPromotions.add(promotion);
                        }
                    } else if (promotion.getTrigger() == WMPromotionObject.TriggerType.STATIC) {
                        if (!promotion.didReachCappingLimit()) {
                            staticPromotions.add(promotion);
                        }
                    }

                    // The set starts with the promotion's own id so a link back to itself is not
                    // fetched.
                    Set<Long> linkedPromotionIds = new HashSet<>();
                    linkedPromotionIds.add(promotion.getPromotionId());
                    // Indexing happens for every parsed promotion, capped or not, so lookups by
                    // id, key or priority still find capped ones.
                    indexByPriority(promotion.getPriority(), promotion);
                    promotionsById.put(promotion.getPromotionId(), promotion);
                    indexByKey(promotion);

                    // get all linked promotions
                    collectLinks(promotion, linkedPromotionIds);
                    collectActionLinks(promotion, linkedPromotionIds);

                    // Hold data for offline
                    fetchedPromotionJson.add(promotionJson);

                    Logger.info("Campaign " +
                            promotion.getPromotionId() +
                            " was fetched from server:\nCampaign type - " +
                            promotion.getCls().getTypeName() +
                            " ; Campaign trigger - " +
                            promotion.getTrigger().getDisplayName() +
                            "\n");
                }

            } catch (Exception e) {
                Logger.error("===ERR getPromotionContent " + e.getLocalizedMessage());
            }
        }

        // Counting happens after the content branch, so null content, a null promotion and a
        // caught exception all count. Example: 3 campaigns with answers ok, failed, ok finish on
        // the third answer, whichever it is.
        processedCount++;

        // The ignoreSaving flag of the answer that completes the batch decides whether content is
        // saved.
        if (processedCount == numOfPromotions) {
            // sort all arrays by priority
            sortByPriority(staticPromotions);
            sortByPriority(happyMomentPromotions);
            sortByPriority(launcherPromotions);

            try {
                // remove launcher promotions from static list
                for (Iterator<WMPromotionObject> iterator = staticPromotions.iterator(); iterator.hasNext(); ) {
                    WMPromotionObject promo = iterator.next();
                    if (promo != null && promo.getCls() == WMPromotionObject.PromotionType.LAUNCHER) {
                        launcherPromotions.add(promo);
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                Logger.error("===ERR set launcher promotions " + e.getLocalizedMessage());
            }
            if (!ignoreSaving) {
                savePromotionData();  // hold save Json data for offline
            }

            // Batch completion is reported here, not through notifyDataFetched.
            PromotionManager.getInstance().onPromotionsLoaded(context);
        }
    }

    /**
     * In edit mode all campaigns pass unchanged. Otherwise the stored CTA status decides: none
     * keeps the campaign, "never" drops it, "maybe" keeps it only when the reminder is due and it
     * is under cap, and "ok", "close" or any other status keeps it under cap. Example: cap 3 with
     * 3 impressions drops; a missing cap is 1, so 0 impressions keep it.
     */
    private List<JSONObject> filterByCapping(List<JSONObject> campaigns) {
        if (EditModeManager.getInstance().isEditMode()) {
            return campaigns;
        }
        List<JSONObject> filteredCampaigns = new ArrayList<>();
        for (JSONObject jsonPromotion : campaigns) {
            Long id = jsonPromotion.optLong("_id");
            int cap = jsonPromotion.optInt("cap", 1);
            // A cap of -1 means unlimited, and Integer.MAX_VALUE makes every impression count
            // compare below it.
            if (cap == -1) {
                cap = Integer.MAX_VALUE; // unlimited impressions
            }

            PreferencesManager prefs = PreferencesManager.getInstance();

            String CTA = prefs.getPromoStatus(id);
            int impressions = prefs.getImpressions(id);

            // Campaigns without a stored CTA status are kept
            if (CTA == null) {
                filteredCampaigns.add(jsonPromotion);
            } else {
                switch (CTA) {
                    case "abbi://never":
                        Logger.info(String.format("Campaign %s will not be shown because CTA never was tapped", id));
                        break;

                    case "abbi://maybe":
                        if (prefs.isReminderDue(id)) {
                            // Only show campaign if it didn't reach cap yet
                            if (impressions < cap) {
                                filteredCampaigns.add(jsonPromotion);
                            } else {
                                Logger.info(String.format("Campaign %s will not be shown because it reached its impression limit", id));

                            }

                        } else {
                            Logger.info(String.format("Campaign %s will not be shown because it is waiting for maybe period to pass", id));
                        }
                        break;

                    case "abbi://ok":
                    case "abbi://close":
                    default:
                        if (impressions < cap) {
                            filteredCampaigns.add(jsonPromotion);
                        } else {
                            Logger.info(String.format("Campaign %s will not be shown because it reached its impression limit", id));

                        }
                        break;
                }
            }
        }
        return filteredCampaigns;
    }

    /**
     * Each request receives the full batch size, so whichever answer is counted last triggers
     * completion.
     */
    private void fetchAll(List<JSONObject> campaigns) {
        for (JSONObject jsonPromotions : campaigns) {
            fetchPromotion(jsonPromotions, campaigns.size());
        }
    }

    /**
     * Bubble sort into descending priority, O(n²). Swapping only on a strictly higher priority
     * keeps equal priorities in their current order. Example: priorities [1,3,2] become [3,1,2]
     * and then [3,2,1] in the first pass.
     */
    private void sortByPriority(List<WMPromotionObject> promotionList) {
        int n = promotionList.size();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n - 1; j++) {
                if (promotionList.get(j + 1).getPriority() > promotionList.get(j).getPriority()) {
                    WMPromotionObject temp = promotionList.get(j + 1);
                    promotionList.set(j + 1, promotionList.get(j));
                    promotionList.set(j, temp);
                }
            }
        }
    }


    /**
     * Returns the given components followed by each group's descendants, groups themselves
     * included. Example: [A, G(B, H(C))] gives [A, G] plus [B, H, C], that is [A, G, B, H, C].
     */
    private List<ComponentField> flattenGroups(List<ComponentField> components) {
        List<ComponentField> flattened = new ArrayList<>(components);

        for (ComponentField component : components) {
            if (component.getType().equals("group")) {
                List<ComponentField> childComponents = ((GroupElement)component).getChildren();
                if (childComponents != null) {
                    flattened.addAll(flattenGroups(childComponents));
                }
            }
        }

        return flattened;
    }

    /**
     * The stored content map is read once for the batch. ignoreSaving is true so content read from
     * storage is not written back at completion.
     */
    private void loadFromOffline(List<JSONObject> campaigns)  {
        try {
            JSONObject storedContent = LocalStorage.getInstance().getJson("PROMOTION_CONTENT");
            for (JSONObject jsonPromotions : campaigns) {
                long promotionId = jsonPromotions.optLong("_id");

                // ignoreSaving is true because this content came from storage. Without any stored
                // content, each campaign still counts, as one without content.
                handleFetchedPromotion(
                        storedContent != null ? storedContent.optJSONObject("" + promotionId) : null,
                        jsonPromotions,
                        campaigns.size(),
                        true);
            }
        } catch (Exception err) {
            Logger.error(err.getLocalizedMessage());
        }
    }


    /**
     * The user rate is changed only when the context carries one; otherwise the current value
     * stays.
     */
    private void applyContextSettings(){
        if (context.getRate() != null) {
            UserData.getInstance().setRate(context.getRate());
        }
    }

    /**
     * Tracking starts only when the context has a tracking key; a failure to start is logged and
     * does not stop construction.
     */
    private void initTracking() {
        try {
            // tracking
            if (context.getTrackingKey() != null) {
                TrackingService.getInstance().start(context.getTrackingType(), context.getTrackingKey(), 0);
            }

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Rebuilds the whole offline map from fetchedPromotionJson and replaces the stored
     * "PROMOTION_CONTENT". When two entries share a promotion_id, the later one wins.
     */
    private void savePromotionData() {
        int idx = 0;
        JSONObject contentById =  new JSONObject();
        try {
            for (idx=0;idx<fetchedPromotionJson.size();idx++){
                contentById.put(fetchedPromotionJson.get(idx).optString("promotion_id"), fetchedPromotionJson.get(idx));
            }
            LocalStorage.getInstance().save("PROMOTION_CONTENT", contentById.toString());
            Logger.debug("save Promotion Data When Loading Finished for offline");
        } catch (Exception e) {
            Logger.error("savePromotionDataWhenLoadingFinished");
        }
    }


    public ConfigJson getContext() {
        return context;
    }

    /**
     * Covers campaigns and linked promotions alike; returns null for an id not indexed.
     */
    public WMPromotionObject getPromotionById(long id) {
        return promotionsById.get(id);
    }

    /**
     * Walkthroughs are walked step by step; any other promotion is treated as a single screen.
     */
    public void collectLinks(WMPromotionObject promotion, Set<Long> linkedPromotionIds) {
        if (promotion.isWalkthrough()) {
            collectLinksFromWalkthrough((WalkthroughPromotion)promotion, linkedPromotionIds);

        } else {
            collectLinksFromScreen((PromotionData)promotion, linkedPromotionIds);
        }
    }

    public LongSparseArray<List<PromotionSegment>> getStatisticsById() {
        return statisticsById;
    }

    /**
     * Only happy-moment entries are counted; every entry with a matching id is incremented.
     */
    public void incrementDisplayCount(long id) {
        for (WMPromotionObject promo : happyMomentPromotions) {

            if (promo.getPromotionId() == id) {
                promo.increaseDisplayCount();
            }
        }
    }

    /**
     * Collects links from each action value and, when the promotion carries an attached
     * walkthrough, from that walkthrough's steps too.
     */
    public void collectActionLinks(WMPromotionObject promotion, Set<Long> linkedPromotionIds) {
        try {
            List<PromotionAction> actions = promotion.getActions();
            if (actions != null) {

                for (PromotionAction action : actions) {
                    collectLinkedPromotion(action.getValue(), linkedPromotionIds);
                }
            }


            if (promotion instanceof PromotionData) {
                if (((PromotionData) promotion).getWalkthrough() != null) {
                    collectLinksFromWalkthrough(((PromotionData) promotion).getWalkthrough(), linkedPromotionIds);
                }
            }
        } catch (Exception e) {
            Logger.error("Error: %s" + e.getMessage());
        }
    }

    public Map<String, List<WMPromotionObject>> getPromotionsByKey() {
        return promotionsByKey;
    }

    /**
     * Scans from the end and removes only the last matching launcher.
     */
    public void removeLauncherPromotion(long promotionId) {
        try {
            for (int i = launcherPromotions.size() - 1; i >= 0; i--) {
                if (launcherPromotions.get(i).getPromotionId() == promotionId) {
                    launcherPromotions.remove(i);
                    return;
                }
            }
        } catch (Exception e) {
            Logger.error("Can't remove promotion from list: " + e.toString());
        }
    }

    /**
     * The getters return the live lists, so callers see and can change this catalog's state.
     */
    public List<WMPromotionObject> getHappyMomentPromotions() {
        return happyMomentPromotions;
    }

    /**
     * Removes one entry only: the last match in the static list, or else the last match in the
     * happy-moment list.
     */
    public void removePromotion(long promotionId) {
        try {
            for (int i = staticPromotions.size() - 1; i >= 0; i--) {
                if (staticPromotions.get(i).getPromotionId() == promotionId) {
                    staticPromotions.remove(i);
                    return;
                }
            }
            for (int i = happyMomentPromotions.size() - 1; i >= 0; i--) {
                if (happyMomentPromotions.get(i).getPromotionId() == promotionId) {
                    happyMomentPromotions.remove(i);
                    return;
                }
            }
        } catch (Exception e) {
            Logger.error("Can't remove promotion from list: " + e.toString());
        }
    }

    public List<WMPromotionObject> getStaticPromotions() {
        return staticPromotions;
    }

    public List<WMPromotionObject> getLauncherPromotions() {
        return launcherPromotions;
    }

    /**
     * The manager's dynamic promotions are cleared along with the three lists; the id, key and
     * priority indexes and the statistics are left as they are.
     */
    public void clearAll() {
        try {
            PromotionManager.getInstance().clearDynamicPromotions();
            happyMomentPromotions.clear();
            staticPromotions.clear();
            launcherPromotions.clear();
        } catch (Exception e) {
            Logger.error("Couldn't clearAllPromotionArrays %s", e.getMessage());
        }
    }

    /**
     * Posts the data-fetched event with no payload; the constructor posts it only when there is
     * nothing to load.
     */
    public void notifyDataFetched() {
        EventBus.getInstance().post("walkme.sdk.DATA_FETCHED", null);
    }

}

/*
 * Chooses a promotion at random from a weighted list, or chooses none, at the current point of a
 * session. setDynamicPromotionsList must run first: it stores the data and fills
 * weightedPromotions with one copy of a promotion per unit of its weight.
 * getCurrentDynamicPromotion then draws an index from that list. For sessions shorter than the
 * median it widens the draw so that more draws miss, and it may drop the pick again against a
 * per-view time threshold. Both methods share promotionsData and weightedPromotions, and both log
 * errors, with the draw then returning null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class DynamicPromotionSelector {
    /**
     * Holds each eligible promotion once per unit of weight, so a uniform index draw picks each
     * one in proportion to its number of copies.
     */
    private ArrayList<WMPromotionObject> weightedPromotions = new ArrayList<>();
    private AnalyticsTracker clientInfo = AnalyticsTracker.getInstance();
    /**
     * Set only by setDynamicPromotionsList. Until then the list is empty and a draw returns null
     * without reading this field.
     */
    private DynamicPromotionsData promotionsData;

    public WMPromotionObject getCurrentDynamicPromotion() {
        try {
            double currentSessionDuration = UserData.getInstance().getSessionDuration();
            Double medianDuration = PromotionManager.getInstance().getContext().getMedianTime();
            // A missing median becomes 0, which switches off the short-session widening below.
            double avgDuration = (medianDuration != null) ? medianDuration : 0;
            if (weightedPromotions.size() <= 0) {
                return null;
            }
            int maxBound = weightedPromotions.size() - 1;
            long lowBound = 0;
            if (weightedPromotions != null && weightedPromotions.size() > 0) {

                if (avgDuration > 0 && currentSessionDuration < avgDuration) {
                    // The further the current session falls short of the average, the wider the
                    // draw and the likelier a null result. With 11 entries, a 30 s session and a
                    // 60 s average, lowBound is 5, n comes from 0..15, and 11..15 return null.
                    lowBound = (long) ((1 - (currentSessionDuration / avgDuration)) * maxBound);
                }
                Random random = new Random();
                // Every entry can be drawn, a single one too.
                int n = random.nextInt((int) (lowBound + maxBound) + 1);
                if (n > maxBound) {
                    return null;
                }
                long promoId = weightedPromotions.get(n).getPromotionId();
                String clientViewpath = clientInfo.getCurrentViewPath();

                List<PromotionSegment> statisticsList = promotionsData.getStatisticsById().get(promoId);
                if (statisticsList != null) {
                    for (PromotionSegment s : statisticsList) {
                        // Only the first segment whose key equals the current view path, and whose
                        // threshold the session hasn't reached yet, applies. The method returns
                        // from inside the loop on that segment.
                        if (s.getKey().contentEquals(clientViewpath) && currentSessionDuration < s.getThreshold()) {
                            final double threshold = s.getThreshold();

                            // At 20 s into the session against a threshold of 40, range is 1 + 10
                            // × 0.5 = 6, and the promotion is kept one time in 6 (rnd 0).
                            int range = (int) (1.0f + 10.0f * (1.0f - (currentSessionDuration / threshold)));
                            Random randomInt = new Random();
                            int rnd = randomInt.nextInt(range);
                            if (rnd != 0) {
                                return null;
                            } else {
                                return weightedPromotions.get(n);
                            }
                        }
                    }
                }
                // When no segment matches, the drawn entry is returned as it is.
                return weightedPromotions.get(n);
            }

        } catch (Exception e) {
            // Any exception, such as a null view path reaching contentEquals, is logged here and
            // ends in the null below.
            Logger.error("===ERR getCurrentDynamicPromotion " + e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Null data is ignored, and the previous list and data stay as they were. Otherwise the list
     * is rebuilt from scratch, and an exception partway through leaves it partly filled.
     */
    public void setDynamicPromotionsList(DynamicPromotionsData data) {
        Logger.debug("setDynamicPromotionsList   ");
        try {
            if (data == null) {
                Logger.debug("===ERR setDynamicPromotionsList  , data is null");
                return;
            }
            promotionsData = data;
            // The weights are those of the current view path and campaign lists.
            weightedPromotions.clear();
            String clientViewpath = clientInfo.getCurrentViewPath();
            for (WMPromotionObject p : promotionsData.getHappyMomentPromotions()) {
                // Only promotions whose display count is below 1 get copies.
                if (p.getDisplayCount() < 1) {
                    List<PromotionSegment> statisticsList = promotionsData.getStatisticsById().get(p.getPromotionId());
                    int extra = 1; //this is the main coef
                    if (statisticsList != null) {
                        for (PromotionSegment s : statisticsList) {
                            if (clientViewpath.contentEquals(s.getKey())) {
                                // Each matching segment adds ten times its weight minus 0.1,
                                // truncated. A weight of 0.55 gives 4.5, so cc is 4 and extra
                                // becomes 5. Small weights that give 0 or less add nothing.
                                int cc = (int) (10 * (s.getWeight() - 0.1));
                                if (cc > 0)
                                    extra += cc;
                            }
                        }
                    }
                    // With extra 5 and priority 2 the promotion gets 10 copies. A priority of 0 or
                    // less gives no copies, so that promotion can't be drawn.
                    int nr = extra * p.getPriority();

                    for (int i = 0; i < nr; i++) {
                        weightedPromotions.add(p);
                    }

                }

            }

        } catch (Exception e) {
            Logger.error("===ERR setDynamicPromotionsList " + e.getLocalizedMessage());
        }
    }

}

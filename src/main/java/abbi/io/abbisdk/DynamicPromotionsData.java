package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.v4.util.LongSparseArray;

import java.util.List;

/**
 * What DynamicPromotionSelector needs from a loaded campaign set: the happy-moment campaigns and
 * their view-path statistics keyed by campaign id.
 */
public interface DynamicPromotionsData {

    LongSparseArray<List<PromotionSegment>> getStatisticsById();

    List<WMPromotionObject> getHappyMomentPromotions();
}

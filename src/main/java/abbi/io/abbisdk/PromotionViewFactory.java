/*
 * Picks the on-screen view class for a promotion by its type. Surveys get a SurveyView, and every
 * other type gets a PromotionBuilderView told whether this is a walkthrough's last step. A missing
 * type or a failed constructor is logged and gives null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;

public class PromotionViewFactory {
    public static PromotionView createPromotionView(Activity activity, WMPromotionObject promotion, ElementStyle style, Cta.CtaListener listener) {
        // Only a walkthrough can be the last step, and other promotions pass false.
        boolean isLast = promotion.isWalkthrough() && ((WalkthroughPromotion)promotion).getPromotionData().isLastStep();
        PromotionView promotionView = null;
        try {
            WMPromotionObject.PromotionType cls = promotion.getCls();
            if (cls != null) {
                switch (cls) {
                    case SURVEY:
                        // The whole promotion is the survey, so no single component field is
                        // passed.
                        promotionView = new SurveyView(activity, (PromotionData) promotion, style, null, listener);
                        break;
                    default:
                        promotionView = new PromotionBuilderView(activity, promotion, style, isLast, listener);
                }
            }
            else {
                Logger.error("Promotion has no type, can't create new instance of promotion view");
            }
        }
        catch (Exception e) {
            Logger.error("Can't create new instance of promotion view: %s", e.getMessage());
            promotionView = null;
        }
        return promotionView;
    }
}

/*
 * Popup step check: the step counts as found only when its screen name is non-empty and equals the
 * tracker's current view, with up to 40 attempts 500 ms apart.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

public class PopupAction implements ActionStrategy {

    @Override
    public int getRetryDelay() {
        return 500;
    }

    @Override
    public int getRetryCount() {
        return 40;
    }

    @Override
    public void execute(PromotionData promotion, ActionScheduler.ActionCallback callback) {
        try {
            if (!TextUtils.isEmpty(promotion.getScreenName()) && promotion.getScreenName().equals(AnalyticsTracker.getInstance().getCurrentView())) {
                // No element is passed; the scheduler routes step type 2 to onPopupReady.
                callback.onFound(null);
            } else {
                callback.onNotFound();
            }
        } catch (Exception e) {
            Logger.debug("PopupAction exception: " + e.getMessage());
            if (callback != null) {
                callback.onNotFound();
            }
        }
    }
}

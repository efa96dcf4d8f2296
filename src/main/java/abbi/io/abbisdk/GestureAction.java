package abbi.io.abbisdk;

import android.text.TextUtils;

/**
 * Strategy of a wait step: it waits for the user to move on. The step to reach is the one the
 * scheduler's listener names (a walkthrough player names the step after the current one), or the
 * scheduled step when it names none. If that step names a screen, the wait ends once that screen
 * is current; otherwise once the current screen differs from the one on which the scheduler last
 * found a target (at once if nothing was found yet).
 */
public class GestureAction implements ActionStrategy {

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
            String currentView = AnalyticsTracker.getInstance().getCurrentView();
            PromotionData active = callback.getPromotion() != null ? callback.getPromotion() : promotion;
            boolean ready;
            if (!TextUtils.isEmpty(active.getScreenName())) {
                ready = active.getScreenName().equals(currentView);
            } else {
                String lastScreen = callback.getCurrentScreen();
                ready = lastScreen == null || !lastScreen.equals(currentView);
            }
            if (ready) {
                // A wait step has no element to hand over.
                callback.onFound(null);
            } else {
                callback.onNotFound();
            }
        } catch (Exception e) {
            Logger.debug("GestureAction exception: " + e.getMessage());
            callback.onNotFound();
        }
    }
}

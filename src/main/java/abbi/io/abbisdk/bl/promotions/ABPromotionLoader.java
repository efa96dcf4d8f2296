package abbi.io.abbisdk.bl.promotions;

import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.PromotionFragment;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Puts a campaign's fragment on the current activity. Launchers go under
 * WALKME_FRAGMENT_LAUNCHER, everything else under WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH; a
 * fragment already under the same tag is replaced.
 */
public class ABPromotionLoader {

    public static final String WALKME_FRAGMENT_LAUNCHER = "WALKME_FRAGMENT_LAUNCHER";
    public static final String WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH = "WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH";

    public interface PromotionLoadListener {
        void onPromotionNotShown();

        void onPromotionShown(PromotionFragment fragment, WMPromotionObject promotion);
    }

    /**
     * Works on the UI thread, whatever the calling thread. Exactly one listener method is called:
     * not shown when there is no live activity or the transaction fails.
     */
    public static void showPromotionIfPossible(final WMPromotionObject promotion, final PromotionLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PromotionFragment fragment = addFragment(promotion);
                if (fragment != null) {
                    listener.onPromotionShown(fragment, promotion);
                } else {
                    listener.onPromotionNotShown();
                }
            }
        });
    }

    private static PromotionFragment addFragment(WMPromotionObject promotion) {
        try {
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            if (activity == null || activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
                Logger.debug("showPromotionIfPossible() stopped. no live activity.");
                return null;
            }
            String tag = promotion.isLauncher() ? WALKME_FRAGMENT_LAUNCHER : WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH;
            PromotionFragment fragment = PromotionFragment.createPromotion(promotion);

            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment previous = fragmentManager.findFragmentByTag(tag);
            if (previous != null) {
                transaction.remove(previous);
            }
            transaction.add(android.R.id.content, fragment, tag);
            // The activity may have saved its state already; the campaign is shown anyway.
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
            return fragment;
        } catch (Exception e) {
            Logger.error("showPromotionIfPossible() failed: %s", e.toString());
            return null;
        }
    }
}

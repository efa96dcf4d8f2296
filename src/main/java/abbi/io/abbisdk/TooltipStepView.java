/*
 * Shows a tooltip step over the target and adds its content on the main looper after the fragment
 * is created. With a back cover, the view consumes every touch. An ACTION_DOWN reports the
 * promotion URL, or a fixed fallback when the URL is empty, to the listener and hides the
 * promotion, unless the URL is a specific no-action value. On pause, an active walkthrough with
 * spotlight enabled marks its events data paused and sends a step action.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class TooltipStepView extends PromotionFragment {

    @Override
    @NonNull
    protected BackgroundView createBackground(ElementStyle data) {
        return new BackgroundView(((WalkthroughPromotion) promotion).getElementMetrics());
    }

    @Override
    void addContent(RelativeLayout layout, ElementStyle style) {
        // addToLayout runs on the next main-looper turn, and its errors are only logged.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                try {
                    addToLayout(layout, style);
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) return null;


        ViewCompat.setTranslationZ(this.container, 1f);
        if (promotionStyle.isShowBackCover()) {
            // A PromotionData supplies its own URL; any other promotion is cast to
            // WalkthroughPromotion and its data's URL is used.
            String promotionUrl = (promotion instanceof PromotionData) ?
                    ((PromotionData) promotion).getUrl() :
                    ((WalkthroughPromotion) promotion).getPromotionData().getUrl();
            final String url = TextUtils.isEmpty(promotionUrl) ?
                    "abbi://maybe" :
                    promotionUrl;

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // For the no-action value, the touch is still consumed but nothing is
                        // reported and the promotion stays shown.
                        if (!url.equals("abbi://none")) {
                            if (listener != null) {
                                listener.onPromotionAction(TooltipStepView.this,
                                        promotion,
                                        url,
                                        -1);
                            }
                            hidePromotion(false);
                        }
                    }
                    // True for every action, including moves and ups, so no touch on the cover
                    // reaches views beneath.
                    return true;
                }
            });
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only for an active walkthrough with spotlight enabled is the pause recorded and the step
        // action sent.
        if (promotion.isWalkthrough() && ((WalkthroughPromotion) promotion).getPromotionData().isWalkthroughActive()) {
            StepSettings settings =
                    ((WalkthroughPromotion) promotion).getPromotionData().getSettings();
            if (settings.isSpotlightEnabled()) {
                ((WalkthroughPromotion) promotion).getPromotionData().getPromotionEventsData().setPaused(true);
                sendPromotionAction(0, "abbi://wt/step");
            }
        }
    }
}

package abbi.io.abbisdk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Swipeable pages of a carousel group. It starts on the first child (the rightmost page for
 * "rtl"), follows the next/previous slide CTAs posted on the event bus while attached, and reports
 * each slide to the CTA listener: onSlideImpression for the slide impression and, on a change,
 * onSlideChanged for the slide change. Both carry the slide index, the previous slide index (-1
 * for the first impression) and how many times the slide has been shown.
 */
public class CarouselView extends ViewPager implements EventBus.EventListener {
    private static final String NAVIGATE_KEY = "walkme.sdk.NAVIGATE_BUTTON_PRESSED";

    private final boolean rtl;
    private final Cta.CtaListener listener;
    private int[] playCounts = new int[0];
    private int currentSlide = -1;

    public CarouselView(Context context, String direction, CarouselElement element, Cta.CtaListener listener) {
        super(context);
        this.rtl = "rtl".equals(direction);
        this.listener = listener;
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onSlideShown(getSlideIndex(position));
            }
        });
    }

    private int getSlideIndex(int position) {
        return rtl ? getAdapter().getCount() - 1 - position : position;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        int count = adapter != null ? adapter.getCount() : 0;
        playCounts = new int[count];
        currentSlide = -1;
        if (count > 0) {
            // Without a page change the first slide is reported here.
            if (rtl && getCurrentItem() != count - 1) {
                setCurrentItem(count - 1, false);
            } else {
                onSlideShown(0);
            }
        }
    }

    private void onSlideShown(int slide) {
        if (slide == currentSlide || slide < 0 || slide >= playCounts.length) {
            return;
        }
        int previous = currentSlide;
        currentSlide = slide;
        playCounts[slide]++;
        if (listener != null) {
            if (previous >= 0) {
                listener.onSlideChanged(slide, previous, playCounts[slide]);
            }
            listener.onSlideImpression(slide, previous, playCounts[slide]);
        }
    }

    /**
     * "Next" moves one slide forward in reading order and "Previous" one back; at either end the
     * carousel stays put.
     */
    @Override
    public void onBroadcastEvent(String eventKey, Bundle data) {
        if (!NAVIGATE_KEY.equals(eventKey) || data == null || getAdapter() == null) {
            return;
        }
        int step = "Next".equals(data.getString("Slide")) ? 1 : "Previous".equals(data.getString("Slide")) ? -1 : 0;
        int target = getCurrentItem() + (rtl ? -step : step);
        if (step != 0 && target >= 0 && target < getAdapter().getCount()) {
            setCurrentItem(target, true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getInstance().register(this, NAVIGATE_KEY);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }
}

package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Pages of a CarouselView: one element view per child, laid out against the carousel's layout
 * params. For "rtl" the pages run in reverse, so the first child is the rightmost page.
 */
public class CarouselAdapter extends PagerAdapter {
    private final Context context;
    private final List<ComponentField> pages;
    private final WMPromotionObject promotion;
    private final RelativeLayout.LayoutParams carouselParams;
    private final Cta.CtaListener listener;
    private final boolean rtl;

    public CarouselAdapter(Context context, List<ComponentField> pages, WMPromotionObject promotion,
                           RelativeLayout.LayoutParams carouselParams, Cta.CtaListener listener, String direction) {
        this.context = context;
        this.pages = pages;
        this.promotion = promotion;
        this.carouselParams = carouselParams;
        this.listener = listener;
        this.rtl = "rtl".equals(direction);
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    /**
     * The index of the child shown at a pager position.
     */
    public int getPageIndex(int position) {
        return rtl ? getCount() - 1 - position : position;
    }

    /**
     * Each element is wrapped in a RelativeLayout page, which keeps the element's own margins. An
     * element that fails to build leaves the page empty.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RelativeLayout page = new RelativeLayout(context);
        View element = ElementViewBuilder.createElementView(context, promotion, pages.get(getPageIndex(position)), carouselParams, false, listener);
        if (element != null) {
            page.addView(element);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

/*
 * Base container for a promotion. It keeps the promotion and the overlay flag, starts
 * non-clickable and tagged, and sizes itself to the screen width and to the adjusted screen height
 * from ViewUtils.adjustHeight, centered in its parent.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.widget.RelativeLayout;

abstract public class PromotionView extends RelativeLayout {

    private final boolean overlayEnabled;
    protected final WMPromotionObject promotion;
    /**
     * Starts true and changes only through setWasCreatedSuccessfully.
     */
    private boolean wasCreatedSuccessfully = true;

    public PromotionView(Context context, WMPromotionObject promotion, boolean overlayEnabled) {
        super(context);
        this.promotion = promotion;

        this.overlayEnabled = overlayEnabled;
        setClickable(false);
        setTag("WALKME_NON_CLICKABLE_VIEW");

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The MATCH_PARENT values passed above are replaced here by explicit pixel sizes.
        lp.width = ViewUtils.getScreenSize().x;
        lp.height = ViewUtils.adjustHeight(ViewUtils.getScreenSize().y);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        setLayoutParams(lp);
    }

    public boolean isWasCreatedSuccessfully() {
        return wasCreatedSuccessfully;
    }

    public void setWasCreatedSuccessfully(boolean wasCreatedSuccessfully) {
        this.wasCreatedSuccessfully = wasCreatedSuccessfully;
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }
}

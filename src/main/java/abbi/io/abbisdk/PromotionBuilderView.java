/*
 * Builds a promotion's on-screen layout. The constructor styles the container, sets it clickable
 * or not, and prepares a launcher touch listener when the promotion is a launcher. It then adds
 * one view for each field of each visible component through ElementViewBuilder. A walkthrough
 * promotion contributes its inner PromotionData, while any other promotion is itself the
 * PromotionData. Children are clipped to the style's border radius when drawn.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

public class PromotionBuilderView extends PromotionView {
    private int cornerRadius;
    private LauncherTouchListener launcherTouchListener;
    private boolean showAsWalkthrough;
    private boolean isLauncher;
    private boolean hasLauncherTouchListener;
    /**
     * Held weakly, so once the caller drops the listener, element views created after that receive
     * null from listener.get().
     */
    private WeakReference<Cta.CtaListener> listener;

    public PromotionBuilderView(Context context, WMPromotionObject promotion, ElementStyle promotionStyle, boolean showAsWalkthrough, Cta.CtaListener promotionBuilderViewListener) {
        super(context, promotion, true);
        this.showAsWalkthrough = showAsWalkthrough;
        this.listener = new WeakReference<>(promotionBuilderViewListener);
        // Must run after the superclass constructor, which installs the
        // RelativeLayout.LayoutParams that applyStyle casts and styles.
        this.applyStyle(promotionStyle);
        this.setId(R.id.walk_me_promotion_builder_layout_id);

        // A non-walkthrough promotion is always clickable; a walkthrough is clickable only when
        // its promotion data says so.
        boolean isClickable = !promotion.isWalkthrough() || promotion.isWalkthrough() && ((WalkthroughPromotion) promotion).getPromotionData().isClickable();
        this.setClickable(isClickable);
        WMPromotionObject.PromotionType promotionType = promotion.getCls();
        // A launcher whose object is not a LauncherStyle fails the cast here; the error is logged
        // and elements get no touch listener.
        try {
            isLauncher = promotionType == WMPromotionObject.PromotionType.LAUNCHER;
            if (isLauncher) {
                launcherTouchListener = new LauncherTouchListener(context, promotion, this, promotionBuilderViewListener, promotionStyle);
                hasLauncherTouchListener = ((LauncherStyle) promotion).getLauncherSettings() != null;
            }
        } catch (Exception e) {
            Logger.debug("Cant handle with launcher " + e.getMessage());
        }

        PromotionData promotionData;
        if (promotion.isWalkthrough()) {
            promotionData = ((WalkthroughPromotion) promotion).getPromotionData();
        } else {
            promotionData = (PromotionData) promotion;
        }

        // Each visible config's index selects a component from getComponents(). Fields are added
        // in list order, so later fields are drawn above earlier ones.
        for (ComponentConfig componentConfig : promotionData.getComponentConfigs()) {
            if (componentConfig.isVisible()) {
                int componentId = componentConfig.getIndex();
                addElements(promotionData.getComponents().get(componentId).getFields());
            }
        }

    }

    private void addElement(ComponentField componentField) {
        try {
            componentField.setPromotionId(promotion.getPromotionId());
            View elementView = ElementViewBuilder.createElementView(getContext(), promotion, componentField, (LayoutParams) getLayoutParams(), showAsWalkthrough, listener.get());

            if (elementView != null) {
                // Both flags are set in the constructor before any element is added.
                if (isLauncher && hasLauncherTouchListener && launcherTouchListener != null) {
                    elementView.setOnTouchListener(launcherTouchListener);
                }
                this.addView(elementView);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void applyStyle(ElementStyle style) {
        try {
            ElementViewBuilder.applyBackgroundAndLayout(this, (LayoutParams) getLayoutParams(), style);
            cornerRadius = style.getBorderRadius();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void addElements(List<ComponentField> elements) {
        if (elements != null) {
            for (ComponentField e : elements) {
                addElement(e);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clips the children, not this view's own background, to a rounded rectangle of the
        // current clip bounds; a radius of 0 gives a plain rectangle.
        Path clippingPath = new Path();
        RectF rect = new RectF(canvas.getClipBounds());
        clippingPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clippingPath);
        super.dispatchDraw(canvas);
    }
}

package abbi.io.abbisdk;

import android.widget.RelativeLayout;

/**
 * Shows a launcher promotion: its menu view floats over the app, and touches outside the view
 * reach the app, since the full-screen container consumes none.
 */
public class LauncherFragment extends PromotionFragment {

    /**
     * A launcher never belongs to a walkthrough step, the only case that asks for a back cover.
     */
    @Override
    ElementBackground createBackground(ElementStyle currentElementStyle) {
        throw new IllegalStateException("A launcher has no back cover");
    }

    @Override
    void addContent(RelativeLayout mainLayout, ElementStyle currentElementStyle) {
        addToLayout(mainLayout, currentElementStyle);
    }
}

package abbi.io.abbisdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Shows a launcher promotion: its menu view floats over the app, and touches outside the view
 * reach the app, since the full-screen container consumes none. The launcher stays beside the
 * other campaigns: it does not count as a campaign on screen (isRunning), and it hides itself when
 * the controller destroys it because its filter stopped passing.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean running = sVisible;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        sVisible = running;
        if (view != null) {
            // Every key: the controller's destroy key is among them.
            EventBus.getInstance().register(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        boolean running = sVisible;
        super.onDestroyView();
        sVisible = running;
    }

    /**
     * The controller posts DESTROY_LAUNCHER_PROMOTION with the launcher's PROMOTION_ID when its
     * filter stops passing.
     */
    @Override
    public void onBroadcastEvent(String busKey, Bundle data) {
        if (busKey.endsWith(".DESTROY_LAUNCHER_PROMOTION")) {
            if (promotion != null && data != null && data.getLong("PROMOTION_ID") == promotion.getPromotionId()) {
                hidePromotion(false);
            }
        } else {
            super.onBroadcastEvent(busKey, data);
        }
    }
}

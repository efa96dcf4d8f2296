/*
 * Gives each power-mode state shared helpers that work through the presenter context and the app's
 * current activity. All dialog and fragment work goes through runOnMain, so callers on any thread
 * can use it. Two dialog references persist between calls: the last menu shown and the loading
 * spinner. A state counts as attached only while the context reports it as current, and onStop
 * unregisters it from the event bus.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A power-mode state (a controller or an action). PresenterContext.switchTo starts one and stops
 * the one before; only the started one is attached. It sets the bubble, shows the operator's
 * dialogs over the app's screen and hears the bus once it registers.
 */
public abstract class BaseController implements EventBus.EventListener {

    /**
     * isAttached and updateBubble allow a null context, but switchTo, onStart and exitPowerMode
     * call it directly, so they need a non-null one.
     */
    protected final PresenterContext presenterContext;
    /**
     * Non-null only while a spinner opened by showLoading is showing; hideLoading clears it again.
     */
    private ProgressDialog loading;
    /**
     * Holds only the most recent dialog from showDialog, so showing another one replaces it and
     * closeMenu can reach just that one.
     */
    private AlertDialog menu;

    public BaseController(PresenterContext presenterContext) {
        this.presenterContext = presenterContext;
    }

    protected boolean isAttached() {
        // Compares by reference, so an equal but different instance does not count.
        return presenterContext != null && presenterContext.getCurrent() == this;
    }

    protected void switchTo(BaseController next) {
        presenterContext.switchTo(next);
    }

    protected void updateBubble(BubbleStyle style) {
        if (presenterContext != null) {
            presenterContext.getBubble().applyStyle(style);
        }
    }

    /**
     * The bubble's taps go to a state that is a ScreenController once it starts.
     */
    public void onStart() {
        if (this instanceof ScreenController) {
            presenterContext.getScreenHost().setScreenController((ScreenController) this);
        }
    }

    public void onStop() {
        // After this, the event bus no longer delivers onBroadcastEvent calls to this state.
        EventBus.getInstance().unregister(this);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    @Override
    public void onBroadcastEvent(String eventKey, Bundle data) {
    }

    /**
     * Shown on the main thread.
     */
    protected void showDialog(final AlertDialog.Builder builder) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Builder.show creates and displays the dialog in one step, and the returned
                // dialog is kept for closeMenu.
                menu = builder.show();
            }
        });
    }

    /**
     * Closes the dialog this state showed last, if it still shows.
     */
    protected void closeMenu() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (menu != null && menu.isShowing()) {
                    menu.dismiss();
                }
            }
        });
    }

    /**
     * The custom header replaces the builder's own title: 16 dp padding on the top and sides, none
     * at the bottom, and a second line only for a non-empty subtitle.
     */
    protected void showTitledDialog(AlertDialog.Builder builder, String title, String subtitle) {
        LinearLayout header = new LinearLayout(builder.getContext());
        header.setOrientation(LinearLayout.VERTICAL);
        int padding = ViewUtils.dpToPx(16);
        header.setPadding(padding, padding, padding, 0);
        TextView titleView = new TextView(builder.getContext());
        titleView.setText(title);
        titleView.setTextSize(20);
        header.addView(titleView);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = new TextView(builder.getContext());
            subtitleView.setText(subtitle);
            header.addView(subtitleView);
        }
        builder.setCustomTitle(header);
        showDialog(builder);
    }

    protected void showLoading() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = AppInspector.getInstance().getCurrentActivity();
                // The null check stops a second spinner from stacking. With no current activity
                // nothing is shown and loading stays null, so a later hideLoading does nothing.
                if (activity != null && loading == null) {
                    loading = ProgressDialog.show(activity, null, "Loading...");
                }
            }
        });
    }

    protected void hideLoading() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    loading.dismiss();
                    loading = null;
                }
            }
        });
    }

    /**
     * Stops the campaign on the app's screen, if any.
     */
    protected void closeActivePromotion() {
        // This reset runs at once on the caller's thread, while the fragment removal below is
        // queued for the main thread.
        PromotionController.getInstance().resetPromotionState();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = AppInspector.getInstance().getCurrentActivity();
                if (activity != null) {
                    Fragment fragment = activity.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH);
                    if (fragment != null) {
                        // commitAllowingStateLoss lets the removal go through even after the
                        // activity has saved its state.
                        activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    }
                }
            }
        });
    }

    protected void exitPowerMode() {
        presenterContext.exit();
    }

    /**
     * Runs inline on the main thread, so effects there are visible before the call returns; from
     * other threads it only queues the work.
     */
    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}

/*
 * Decides when and how campaigns appear on screen. Bus events reach onBroadcastEvent and are
 * handled on the background worker, where most of them, and each postDecide, run the synchronized
 * decide pass. Each pass first checks the launcher. It then picks, in priority order, a queued
 * walkthrough, a pending campaign from setPendingPromotion, the static campaigns and finally one
 * dynamic campaign. Walkthroughs are played by the WalkthroughPlayer in walkthroughHolder, which
 * calls back into onStepEvent and the other listener methods; other campaigns go through
 * showPromotion and a PromotionFragment, whose actions return through onPromotionAction.
 * resetPromotionState is the shared teardown: it closes the fragment, stops the player and
 * releases any spotlight.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;
import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance, from getInstance, is at once the player's walkthrough listener, a bus listener and
 * the listener of each attached fragment. Its fields are therefore read and written both inside
 * decide on the worker and from callbacks posted to Handlers.
 */
public class PromotionController implements WalkthroughPlayer.WalkthroughListener, EventBus.EventListener, PromotionFragment.PromotionListener {

    /**
     * Created lazily by getInstance on first use.
     */
    private static PromotionController instance;
    /**
     * Static, so the static startTimer and stopTimer can reach it without an instance; it stays
     * null until a controller is constructed, which is why every use is null-checked. Each
     * construction replaces it.
     */
    private static WalkthroughTimer walkthroughTimer;
    public static boolean isInitialized = false;
    /**
     * Walkthrough queued by startWalkthroughAtStep while a promotion fragment was running. decide
     * starts it once no fragment runs and clears it only when the start succeeds, so a failed
     * start is retried on the next pass.
     */
    private WalkthroughPromotion walkthroughPromotion;
    /**
     * Id of the campaign waiting to be presented; 0 means none. setPendingPromotion sets it, and
     * decide clears it after a successful presentation, as presentPendingPromotion does when it
     * fails with an exception.
     */
    private long pendingPromotionId;
    /**
     * Copied onto the pending campaign's event data just before it is presented.
     */
    private String pendingSourcePromotionType;
    /**
     * Trigger passed to presentPromotion for the pending campaign. A TRIGGER_API value also
     * cancels the campaign currently shown.
     */
    private PromotionLinks.PromotionTrigger pendingTrigger;
    /**
     * Id of the campaign that led to the pending one, stamped onto its event data.
     */
    private long pendingSourcePromotionId;
    /**
     * Forced start step for the next walkthrough. null or a negative value means
     * tryStartWalkthrough searches for the first relevant step instead; it is cleared after a
     * successful pending presentation or a failed forced start.
     */
    private Integer startStepIndex = null;
    /**
     * Non-null while a walkthrough plays; decide does nothing further in that state.
     * resetPromotionState stops and clears it, and runPostActions may drop it once its walkthrough
     * has finished.
     */
    private WalkthroughPlayer walkthroughHolder;
    /**
     * Set false by a safe-start URL and true again by ACTIVITY_RESUMED or
     * BUS_KEY_FINISHED_TRANSITION. While false, decide presents neither pending, static nor
     * dynamic campaigns.
     */
    private boolean isScreenStatic = true;
    /**
     * Raised by a configuration change and consumed by the next decide pass that reaches the
     * static and dynamic branch.
     */
    private boolean configurationChanged = false;
    /**
     * While true, every decide pass returns at once. Only DATA_FETCHED clears it.
     */
    private boolean dataNotFetched;
    /**
     * All broadcast handling and every postDecide run here, so decide passes and event handling do
     * not overlap one another.
     */
    private final BackgroundWorker worker = HappyMomentManager.getInstance().getWorker();
    /**
     * Last fragment attached by attachFragment, launcher fragments excepted.
     * closePromotionFragment hides it and drops the reference.
     */
    private PromotionFragment promotionFragment;
    /**
     * Launcher chosen by checkLauncherState; its filter is evaluated again on every pass while the
     * launcher is showing.
     */
    private long launcherPromotionId;
    /**
     * Recomputed from the fragment manager by checkLauncherState, set true by presentPromotion for
     * launchers and set false on ACTIVITY_PAUSED or when the launcher's filter stops passing.
     */
    private boolean launcherVisible = false;
    /**
     * Campaign last started through presentPromotion or startWalkthroughAtStep; cleared by
     * resetPromotionState. setPendingPromotion reads it to cancel a shown non-walkthrough
     * campaign.
     */
    private WMPromotionObject currentPromotion;
    /**
     * Set just before a static non-walkthrough campaign is presented. While set,
     * tryPresentingStaticCampaigns ends its pass at the first eligible campaign;
     * onPromotionNotShown, onPromotionAction, resetPromotionState and a failed pending
     * presentation clear it.
     */
    private boolean isDrawingPromotion = false;
    /**
     * Receives dismissal info for CLIENT_CALLBACK actions; when null, no dismissal info is built.
     */
    private ABBI.WMCampaignInfoListener campaignInfoListener;
    /**
     * SpotlightView for the current launcher-targeted step. At most one is kept: watchViewForStep
     * releases the previous one before replacing it, and the view's own callbacks release and
     * clear it.
     */
    private SpotlightView campaignDisplayListener = null;

    /**
     * Represent the campaign display controller.
     * responsible to start and stop all campaign actions.
     */
    public PromotionController() {
        // Registering in the constructor means the controller receives bus events as soon as
        // getInstance first creates it.
        registerBusEvents();
        // Data may already be present when the controller is built; otherwise decide waits for
        // DATA_FETCHED.
        dataNotFetched = PromotionManager.getInstance().getPromoData() == null;
        walkthroughTimer = new WalkthroughTimer();
    }

    /**
     * Synchronized so that concurrent first calls still create a single controller.
     */
    public static synchronized PromotionController getInstance() {
        if (instance == null) {
            instance = new PromotionController();
        }

        return instance;
    }

    /**
     * Find first relevant step in a campaign.
     *
     * @param ignoreViews whether to ignore views
     * @return index of the relevant step, or null if none
     */
    private Integer findRelevantStepIndex(WalkthroughPromotion p, boolean ignoreViews) {
        // Scans the steps in order and returns the first index that qualifies, or null when none
        // does or when anything throws. A step qualifies when its screen name equals the current
        // view, or, with ignoreViews, when its relevance rule is matched. For example, with the
        // launcher hidden, a launcher step 0 on the current screen whose target is in the launcher
        // is skipped, and a plain step 1 on the same screen returns 1.
        try {
            String currentScreenName = AnalyticsTracker.getInstance().getCurrentView();

            for (int i = 0; i < p.getStepCount(); i++) {
                PromotionData n = p.getStep(i);
                // Any null link in the chain from the step to its rule gives false, so a step
                // without relevance settings can still qualify by its screen name.
                boolean isRelevantStep = n != null && n.getSettings() != null && n.getSettings().getRelevanceInfo() != null && n.getSettings().getRelevanceInfo().getRule() != null && n.getSettings().getRelevanceInfo().getRule().isMatched();

                if (n != null) {
                    // tryPresentingStaticCampaigns passes false, so only a screen match counts
                    // there; tryStartWalkthrough passes true, so it can also pick an earlier step
                    // whose rule matched on another screen.
                    if ((ignoreViews && isRelevantStep) || (n.getScreenName() != null && n.getScreenName().equals(currentScreenName))) {
                        // A launcher step is playable only while the launcher's shown state equals
                        // its target's in-launcher flag. A step with no target is never returned.
                        if (n.isLauncherStep() && (n.getSettings().getTarget() == null || ViewUtils.isLauncherShown() != n.getSettings().getTarget().isInLauncher())) {
                            continue;
                        }
                        return i;
                    }
                }
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return null;
    }


    /**
     * Display custom view step.
     */
    private void showStepWithViews(WalkthroughPromotion walkthrough, final ViewFinder p) {
        // Copies what the ViewFinder located onto the walkthrough and measures the view in the
        // current activity. A target outside the launcher is shown at once through showPromotion;
        // a launcher target is handed to watchViewForStep, which shows it as a spotlight. Any
        // exception, such as a step without a target, is logged and the step is not shown.
        try {
            final View pId = p.getView();
            final ViewGroup parentGroup = p.getParentGroup();
            final ViewGroup scrollView = p.getScrollView();
            final int i = p.getListType();
            final ElementData element = p.getElement();
            final Activity activity = AppInspector.getInstance().getCurrentActivity();
            walkthrough.setElementMetrics(new ElementMetrics(activity, pId));
            walkthrough.setParentGroup(parentGroup);
            walkthrough.setListType(i);
            walkthrough.setElement(element);
            walkthrough.setScrollView(scrollView);

            if (!walkthrough.getStepTarget().isInLauncher()) {
                showPromotion(walkthrough);
            } else {
                watchViewForStep(walkthrough, p.getView());
            }

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }


    /**
     * Display default element step.
     */
    private void showStepWithElement(WalkthroughPromotion walkthrough, ElementData element) {
        // Unlike showStepWithViews, the metrics use the element's recorded bounds together with
        // its view instead of measuring the view alone.
        try {
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            walkthrough.setElement(element);
            ElementBounds m = element.getBounds();
            walkthrough.setElementMetrics(new ElementMetrics(activity, element.getViewFinder().getView(), m.getBounds()));
            showPromotion(walkthrough);

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }


    /**
     * Tap the automated step's element after its delay.
     *
     * @param walkthrough - the walkthrough promotion object
     * @param step        - the promotion data for the specific step.
     * @param element     - the current element
     */
    private void scheduleAutomatedClick(final WalkthroughPromotion walkthrough, final PromotionData step, final ElementData element) {

        // With automation disabled nothing happens: no tap and no advance, so the step waits for
        // the user.
        if (!step.isAutomationDisabled()) {

            // The Handler is tied to the calling thread's looper, so the tap runs on that thread
            // after getAutomationDelay milliseconds.
            final Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(new Runnable() {
                public void run() {

                    try {

                        float x;
                        float y;

                        // The tap point is the centre of the recorded bounds, or otherwise of the
                        // view's visible rectangle on screen. For example, bounds from (100, 200)
                        // to (300, 400) give the point (200, 300).
                        if (element.hasBounds()) {
                            x = element.getBounds().getBounds().centerX();
                            y = element.getBounds().getBounds().centerY();

                        } else {
                            Rect outRect = new Rect();
                            element.getViewFinder().getView().getGlobalVisibleRect(outRect);
                            x = outRect.centerX();
                            y = outRect.centerY();
                        }

                        // Launcher steps tap into the launcher's root view and others into the
                        // current activity's root. When that root is null the runnable does
                        // nothing: no tap, no report and no advance.
                        boolean inLauncher = step.getSettings().getTarget().isInLauncher();
                        final View rootView;

                        if (!inLauncher) {
                            rootView = ViewUtils.getRootView(AppInspector.getInstance().getCurrentActivity());
                        } else {
                            rootView = ViewUtils.getLauncherRootView();
                        }

                        if (rootView != null) {
                            // if the type of spot is Spotlight
                            if (step.isSpotlight()) {
                                final Activity activity = AppInspector.getInstance().getCurrentActivity();
                                final TapIndicatorView spot = new TapIndicatorView(activity, (int) x, (int) y);
                                // Inside the launcher, the indicator and the tap use coordinates
                                // relative to the launcher container. A tap at (200, 300) with the
                                // container at (50, 100) in the window becomes (150, 200), and
                                // finalX and finalY carry those shifted values to the click.
                                if (inLauncher) {
                                    ViewGroup container = (ViewGroup) ViewUtils.getLauncherRootView();
                                    View launcherView = ViewUtils.getLauncherContainer(element.getViewFinder().getView());
                                    int[] location = new int[2];
                                    launcherView.getLocationInWindow(location);
                                    x = x - location[0];
                                    y = y - location[1];
                                    spot.setCenter((int) x, (int) y);
                                    spot.setLayoutParams(new RelativeLayout.LayoutParams(launcherView.getWidth(), launcherView.getHeight()));
                                    container.addView(spot);
                                } else {
                                    ViewUtils.addOverlay(activity, spot, true);
                                }
                                // The indicator animates for 600 ms. The delayed runnable then
                                // removes it from its parent before simulating the click at the
                                // same point.
                                spot.animateTap();
                                final float finalX = x;
                                final float finalY = y;
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.removeFromParent(spot);
                                        ClickSimulator.performClick(rootView, finalX, finalY);

                                        // If the walkthrough was reset during the delays,
                                        // walkthroughHolder is null: the click still happens, but
                                        // no step is reported and the player does not advance.
                                        if (walkthroughHolder != null) {
                                            PromotionEventReporter.reportStepClicked(walkthrough, step, walkthroughHolder.getPreviousStep(), 5);
                                            walkthroughHolder.nextStep();
                                        }

                                    }
                                }, 600);
                            } else {
                                // Without a spotlight, the click, the report and the advance all
                                // happen at once inside this runnable.
                                ClickSimulator.performClick(rootView, x, y);
                                if (walkthroughHolder != null) {
                                    PromotionEventReporter.reportStepClicked(walkthrough, step, walkthroughHolder.getPreviousStep(), 5);
                                    walkthroughHolder.nextStep();
                                }
                            }
                        }

                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            }, step.getAutomationDelay());
        }
    }


    /**
     * Add an observer for a custom view step, once the view is visible, we show the step.
     */
    private void watchViewForStep(final WalkthroughPromotion walkthrough, final View v) {
        // Only one spotlight watcher exists at a time; the previous one is released before its
        // replacement is built.
        if (campaignDisplayListener != null) {
            campaignDisplayListener.release();
        }
        campaignDisplayListener = new SpotlightView(walkthrough, v, new SpotlightView.SpotlightListener() {

            // Reported through isCompleted. It becomes true only when the target is activated, not
            // when the spotlight is removed or the tooltip closed.
            private boolean finished = false;

            @Override
            public void onTargetActivated() {
                try {
                    // Activating the target is handled as if the step's configured action were
                    // clicked. Passing a null fragment makes onClickFinished treat it as not
                    // coming from the launcher. Exceptions here are swallowed.
                    finished = true;
                    StepSettings s = walkthrough.getPromotionData().getSettings();
                    PromotionController.this.onPromotionAction(null, walkthrough, s.getAction(), s.getCtaId());

                    if (campaignDisplayListener != null) {
                        campaignDisplayListener.release();
                        campaignDisplayListener = null;
                    }
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onSpotlightRemoved() {
                // The step is replayed so it can be shown again, and the old watcher is released.
                if (walkthroughHolder != null) {
                    walkthroughHolder.replayCurrentStep();
                }
                if (campaignDisplayListener != null) {
                    campaignDisplayListener.release();
                    campaignDisplayListener = null;
                }
            }

            @Override
            public void onTooltipClosed() {
                // Closing the tooltip only releases the watcher; the walkthrough is neither
                // advanced nor replayed here.
                if (campaignDisplayListener != null) {
                    campaignDisplayListener.release();
                    campaignDisplayListener = null;
                }
            }

            @Override
            public boolean isCompleted() {
                return finished;
            }
        });
    }

    /**
     * Launcher fragments are not stored, so closePromotionFragment and onBackPressed never act on
     * the launcher; every fragment, launcher or not, still reports its actions to this controller.
     */
    private void attachFragment(PromotionFragment fragment) {
        // promotionFragment is kept only for fragments whose tag differs from
        // WALKME_FRAGMENT_LAUNCHER.
        if (!fragment.getTag().equals(ABPromotionLoader.WALKME_FRAGMENT_LAUNCHER)) {
            promotionFragment = fragment;
        }
        fragment.setPromotionListener(this);
    }

    /**
     * Decide whether a campaign can be shown on screen.
     *
     * @param state state
     */
    @WorkerThread
    private synchronized void decide(HappyMomentManager.SessionState state) {

        // Each pass takes exactly one of the branches below; later branches run only when earlier
        // ones do not apply.
        if (dataNotFetched) {
            Logger.debug("decide() stopped. data wasn't fetched yet.");
            return;
        }

        // Runs before the branches on every pass, so a launcher can be shown or removed even while
        // a walkthrough plays or the screen is moving.
        checkLauncherState();

        // If the queued walkthrough cannot start, it stays in walkthroughPromotion and, as long as
        // no fragment runs, takes this branch again on the next pass ahead of everything else.
        if (!PromotionFragment.isRunning() && hasWalkthroughPending()) {
            if (tryStartWalkthrough(walkthroughPromotion)) {
                walkthroughPromotion = null;
            }
        } else if (isWalkthroughRunning()) {
            Logger.debug("decide() stopped. walkthrough running.");
        } else if (!isScreenStatic) {
            Logger.debug("decide() stopped. screen is not static.");
        } else if (!PromotionFragment.isRunning() && hasPendingPromotion() && presentPendingPromotion()) {
            pendingPromotionId = 0;
            startStepIndex = null;
        } else {
            // Pending flags are restored once after a configuration change, before campaigns are
            // tried. Static campaigns are tried only while no promotion fragment runs, and dynamic
            // ones only when that static attempt presents nothing; with a fragment running,
            // neither is tried.
            if (configurationChanged) {
                PromotionManager.getInstance().restorePendingFlags();
                configurationChanged = false;
            }

            // Perform static campaigns
            if (!PromotionFragment.isRunning() &&
                    !tryPresentingStaticCampaigns()) {

                // Perform dynamic campaigns
                if (tryPresentingDynamicCampaigns(state)) {
                    Logger.debug("Dynamic promotion shown");
                    return;
                }
            }
        }

    }

    /**
     * Check if need to close the launcher
     *
     * @param buttonAction
     */
    private void dismissLauncherIfNeeded(String buttonAction, WMPromotionObject p) {
        try {
            if (launcherVisible && buttonAction.equals("abbi://close")) {
                FragmentManager fragmentManager = AppInspector.getInstance().getCurrentActivity().getFragmentManager();
                ((PromotionFragment) fragmentManager.findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_LAUNCHER)).hidePromotion(true);
                PromotionManager.getInstance().getPromoData().removeLauncherPromotion(p.getPromotionId());
                PromotionManager.getInstance().clearLauncherPromotion();
            }
        } catch (Exception e) {
            Logger.error("Can't check If Need To Dismiss Launcher, error is: " + e.getMessage());
        }
    }


    /**
     * When a promotion is finished or dismiss we reset all widgets values
     *
     * @param componentFields list of widgets fields
     */
    private void cleanWidgetState(List<ComponentField> componentFields) {

        // A null list, such as a step without widgets, is ignored.
        if (componentFields == null) {
            return;
        }

        try {

            // Integer fields are reset to 0 and text fields to an empty string, and groups are
            // cleaned recursively. Each recursive call has its own try, so a failure inside a
            // nested group stops only that group while the outer loop goes on.
            for (ComponentField c : componentFields) {
                if (c instanceof IntValueField) {
                    ((IntValueField) c).setValue(0);
                }

                if (c instanceof TextValueField) {
                    ((TextValueField) c).setValue("");
                }

                if (c.getType().equals("group")) {
                    cleanWidgetState(((GroupElement) c).getChildren());
                }
            }
        } catch (Exception e) {
            Logger.error("failed to clean Widget State " + e.getMessage());

        }
    }

    private boolean isTimeElapsed(long lastSeen, long lastTouch) {
        // Both intervals are measured from the same current time returned by
        // ViewUtils.getCurrentTime.
        long milliSeconds = ViewUtils.getCurrentTime();

        long millisSinceActivity = milliSeconds - lastSeen;
        long millisSinceTouch = milliSeconds - lastTouch;

        // A zero timestamp means that kind of activity was never recorded, and the answer is then
        // false. For example, lastSeen 9000 and lastTouch 0 give false however much time has
        // passed.
        if (0 == lastTouch || 0 == lastSeen) {
            return false;
        }

        // Both the interval since the last activity and the interval since the last touch must
        // reach the same 1.5 threshold.
        return millisSinceActivity >= 1.5 && millisSinceTouch >= 1.5;
    }

    /**
     * Limits the number of displays per session.
     *
     * @return true if the promotion is still under its session impression limits
     * (also true when the limits could not be evaluated), false otherwise
     */
    private boolean isUnderImpressionLimit(WMPromotionObject promotion, HappyMomentManager.SessionState state) {

        // These two reads come before the try, so an exception here reaches the caller; both
        // callers catch it and present nothing.
        WMPromotionObject.TriggerType trigger = promotion.getTrigger();
        PromotionLinks.PromotionTrigger promotionTrigger = promotion.getPromotionEventsData().getTrigger();

        try {

            long sessionImpressions = 0;

            // Triggers other than STATIC and HAPPY_MOMENT leave the session count at 0 against a
            // limit of 1, so for them this limit always passes.
            if (trigger == WMPromotionObject.TriggerType.STATIC) {
                sessionImpressions = state.getStaticImpressions();
            } else if (trigger == WMPromotionObject.TriggerType.HAPPY_MOMENT) {
                sessionImpressions = state.getHappyMomentImpressions();
            }

            int campaignSessionImpressions = 0;

            // A campaign missing from the session map counts as 0 impressions.
            if (state.getPromotionImpressions().containsKey(promotion.getPromotionId())) {
                campaignSessionImpressions = state.getPromotionImpressions().get(promotion.getPromotionId());
            }

            JSONObject jsonObject = AppInspector.getInstance().getConfig().getCaps();
            // The per-campaign limit is 1 unless the campaign was triggered through the API, where
            // max_session_api_imps applies with a default of 100000.
            long maxCampaignSessionImpressions = 1;

            if (promotionTrigger == PromotionLinks.PromotionTrigger.TRIGGER_API) {
                maxCampaignSessionImpressions = jsonObject.optInt("max_session_api_imps", 100000);
            }

            long maxSessionImpressions = 1;

            if (trigger == WMPromotionObject.TriggerType.STATIC) {
                maxSessionImpressions = jsonObject.optInt("max_session_static_imps", 3);
            } else if (trigger == WMPromotionObject.TriggerType.HAPPY_MOMENT) {
                maxSessionImpressions = jsonObject.optInt("max_session_happy_moment_imps", 1);
            }

            // Both counts must stay strictly below their limits. With the defaults, a static
            // campaign passes at 2 static impressions and fails at 3, and a campaign already seen
            // once this session fails the per-campaign limit of 1.
            // All of the session's campaigns together stay under max_session_imps, and the next
            // one waits imps_delta ms after the last.
            long allImpressions = state.getStaticImpressions() + state.getHappyMomentImpressions();
            // imps_delta defaults to 0, so without it this check passes whenever the last
            // impression time is not in the future.
            boolean spaced = ViewUtils.getCurrentTime() - state.getLastImpressionTime() >= jsonObject.optLong("imps_delta", 0);
            return sessionImpressions < maxSessionImpressions &&
                    campaignSessionImpressions < maxCampaignSessionImpressions &&
                    allImpressions < jsonObject.optLong("max_session_imps", Long.MAX_VALUE) && spaced;

        } catch (Exception e) {
            // For example, missing caps make optInt throw; the campaign is then treated as under
            // its limits.
            Logger.error("error for promotion type: %s. error: %s", promotion.getCls(), e.getMessage());
            return true;
        }
    }

    /**
     * The launcher counts as showing when the activity's fragment manager holds a fragment with
     * the launcher tag; a null activity gives false.
     */
    private boolean isLauncherShowing(Activity activity) {
        return (activity != null
                && activity.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_LAUNCHER) != null);
    }

    /**
     * Show the campaign on screen according to its parameters and display type
     */
    private void showPromotion(final WMPromotionObject promotionObject) {
        // ABPromotionLoader decides whether the campaign can be drawn and reports the outcome
        // through one of these two callbacks.
        ABPromotionLoader.showPromotionIfPossible(promotionObject, new ABPromotionLoader.PromotionLoadListener() {
            @Override
            public void onPromotionNotShown() {
                // Clearing the flag lets static campaigns be tried again on the next decide pass.
                isDrawingPromotion = false;
            }

            @Override
            public void onPromotionShown(PromotionFragment f, WMPromotionObject p) {
                // The fragment is attached before the null check, so it is registered and reports
                // to this controller even when no promotion object comes back.
                attachFragment(f);
                if (p != null) {
                    // Force-started campaigns are not added to the display count.
                    if (!p.getPromotionEventsData().isForceStart()) {
                        PromotionManager.getInstance().getPromoData().incrementDisplayCount(p.getPromotionId());
                    }
                    // Other listeners learn about the shown campaign through the SHOUTOUT_STARTED
                    // bus event, whose bundle carries the campaign id.
                    Bundle bundle = new Bundle();
                    bundle.putLong("walkme.sdk.PROMOTION_ID", p.getPromotionId());
                    EventBus.getInstance().post("walkme.sdk.KEY_SHOUTOUT_STARTED", bundle);

                    // Walkthrough impressions are sent from onWalkthroughShown instead.
                    if (!p.isWalkthrough()) {
                        sendImpression(p);
                    }

                    saveSeenTimestamp(p);
                }
            }
        });
    }

    /**
     * Considers the single dynamic candidate returned by the manager and returns true only after
     * it has been handed to presentPromotion. That call's own result is not checked, and any
     * exception gives false.
     */
    private boolean tryPresentingDynamicCampaigns(HappyMomentManager.SessionState state) {
        boolean foundPromotionToShow = false;

        try {
            // This lookup throws when there is no current activity; the catch below then makes the
            // method return false.
            if (isPromotionFragmentShowing()) {
                Logger.verbose("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning()");

            } else {
                WMPromotionObject promotion = PromotionManager.getInstance().getDynamicPromotions();
                if (promotion != null) {
                    if (!isUnderImpressionLimit(promotion, state)) {
                        Logger.debug("tryPresentingDynamicCampaigns() stopped. " +
                                "isLessThenMaxPromotionsAllowedInSession()='false'. " +
                                "pass conditions but exceeded position decide limit.");
                    } else {
                        // isTimeElapsed must pass; with no activity or touch recorded yet, the
                        // candidate waits.
                        boolean hadActivity = isTimeElapsed(state.getLastActivityTime(), state.getLastTouchTime());
                        if (!hadActivity) {
                            Logger.debug("tryPresentingDynamicCampaigns() stopped. hadNoActivityAtAll=%s.", hadActivity);
                        } else {
                            int viewRootCount = AppInspector.getInstance().getViewRootCount();
                            // Dynamic campaigns need at most one view root, a passing filter and
                            // enough account age unless the algorithm is bypassed. They are not
                            // presented while AppInspector reports hidden.
                            if (viewRootCount > 1) {
                                Logger.debug("tryPresentingDynamicCampaigns() stopped. viewRootCount=%s. max allowed is %s", viewRootCount, 1);
                            } else if (!PromotionEvaluator.getInstance().evaluatePromotionFilter(promotion.getPromotionId())) {
                                // evaluate promotion filters
                                Logger.debug("tryPresentingDynamicCampaigns() stopped. unsuccessful result.");
                            } else {
                                // The account age must be strictly greater than minimumTimeInApp,
                                // unless the manager says to bypass the algorithm.
                                boolean didUserSpentEnoughTimeInApp = UserData.getInstance().getAccountAge() > HappyMomentManager.minimumTimeInApp;
                                if (!didUserSpentEnoughTimeInApp && !HappyMomentManager.getInstance().shouldBypassAlgo()) {
                                    Logger.verbose("startSampling() stopped before sampling. didUserSpentEnoughTimeInApp='false' && mShouldBypassAlgo='false'.");

                                } else if (!AppInspector.getInstance().isHidden()) {
                                    // When AppInspector reports hidden, the candidate is skipped
                                    // and the method returns false.
                                    presentPromotion(promotion, PromotionLinks.PromotionTrigger.HAPPY_MOMENT);
                                    foundPromotionToShow = true;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.error("tryPresentingDynamicCampaigns() error: " + e.getMessage());
        }

        return foundPromotionToShow;
    }

    /**
     * Walkthroughs and launchers report one impression per object, guarded by the object's
     * impression-sent flag. Other campaigns report on every display. Any failure is swallowed.
     */
    private void sendImpression(WMPromotionObject p) {
        try {

            if (p.isWalkthrough() || p.isLauncher()) {
                if (p.wasImpressionSent()) {
                    return;
                }
                p.setImpressionSent();
            }

            PromotionEventReporter.reportPromoImpression(p);
        } catch (Exception e) {
            //ignore
        }
    }

    private void saveSeenTimestamp(WMPromotionObject mPromotion) {
        // Wall-clock milliseconds are stored in preferences under the campaign id as key, so each
        // display overwrites that campaign's previous timestamp.
        long timeInMilli = System.currentTimeMillis();
        PreferencesManager.getInstance().putValue("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(mPromotion.getPromotionId()), timeInMilli);
    }

    /**
     * Static so callers without the instance can pause walkthrough timing; with no timer yet, it
     * does nothing.
     */
    static void stopTimer() {
        if (walkthroughTimer != null) {
            walkthroughTimer.stop();
        }
    }

    /**
     * Builds the dismissal info from the user payload, the campaign's last CTA and its ids as
     * strings. The attribute maps are copied into new HashMaps, so the listener gets its own maps
     * rather than UserData's.
     */
    private void notifyCampaignDismissed(WMPromotionObject p) {
        if (campaignInfoListener != null) {
            WMCampaignInfo info = new WMCampaignInfo(UserData.getInstance().buildUserPayload(),
                    p.getLastCta(),
                    String.valueOf(p.getLastCtaId()),
                    String.valueOf(p.getPromotionId()),
                    new HashMap<>(UserData.getInstance().getUserAttributes().getAttributes()),
                    new HashMap<>(UserData.getInstance().getUserAttributes().getExtraAttributes()));

            campaignInfoListener.onCampaignDismissed(info);
        }
    }

    /**
     * An explicit start index wins over searching, and the step is marked SELECTED_STEP. Otherwise
     * the first relevant step is searched with ignoreViews set: index 0 is marked DEFAULT and any
     * later index RELEVANT. didStart becomes true once startWalkthroughAtStep has been called
     * without an exception, whatever that call returns.
     */
    private boolean tryStartWalkthrough(WalkthroughPromotion p) {
        boolean didStart = false;

        if (hasStartStepIndex()) {

            try {
                // Steps are logged from 1, so startStepIndex 2 appears as step 3.
                Logger.info("Walkthrough will start from specific step index (%s)", startStepIndex + 1);
                p.getStep(startStepIndex).getPromotionEventsData().setStepEventType(PromotionLinks.StepEventType.SELECTED_STEP);
                startWalkthroughAtStep(p, startStepIndex);
                didStart = true;
            } catch (Exception e) {
                // For example, an index beyond the step count makes getStep fail; the index is
                // then dropped so the next attempt falls back to searching for a relevant step.
                Logger.error("cant start from stepId, error is: " + e);
                startStepIndex = null;
            }
        } else {
            Integer firstStepIndex = findRelevantStepIndex(p, true);
            if (firstStepIndex != null) {
                Logger.info("Walkthrough will start from relevant step index (%s)", firstStepIndex + 1);
                p.getStep(firstStepIndex).getPromotionEventsData()
                        .setStepEventType(firstStepIndex > 0 ? PromotionLinks.StepEventType.RELEVANT : PromotionLinks.StepEventType.DEFAULT);
                startWalkthroughAtStep(p, firstStepIndex);
                didStart = true;
            }
        }
        return didStart;
    }

    static void startTimer() {
        if (walkthroughTimer != null) {
            walkthroughTimer.start();
        }
    }

    /**
     * A single campaign cleans its own widgets, and a walkthrough cleans the widgets of each of
     * its steps.
     */
    private void cleanPromotionWidgets(WMPromotionObject promotionObject) {
        try {
            if (promotionObject instanceof PromotionData) {
                cleanWidgetState(((PromotionData) promotionObject).getWidgets());
            } else if (promotionObject instanceof WalkthroughPromotion) {
                for (PromotionData p : ((WalkthroughPromotion) promotionObject).getSteps()) {
                    cleanWidgetState(p.getWidgets());
                }
            }

        } catch (Exception e) {
            Logger.error("failed to getPromotion widgets " + e.getMessage());
        }
    }

    /*
      Register events received by the campaign controller
     */
    private void registerBusEvents() {
        // Each key registered here has its own case in onBroadcastEvent.
        EventBus.getInstance().register(this, "walkme.sdk.UI_CHANGED", "walkme.sdk.WALKTHROUGH_CALL_DISMISS",
                "walkme.sdk.DATA_FETCHED", "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED", "walkme.sdk.BUS_KEY_FINISHED_TRANSITION", "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.ACTIVITY_PAUSED", "walkme.sdk.ACTIVITY_RESUMED", "walkme.sdk.DESTROY_ALL_CAMPAIGNS", "walkme.sdk.PROMOTION_DESTROYED");
    }

    private boolean hasPendingPromotion() {
        return pendingPromotionId != 0;
    }

    private boolean hasWalkthroughPending() {
        return walkthroughPromotion != null;
    }

    private boolean hasStartStepIndex() {
        // A negative index is treated the same as none.
        return startStepIndex != null && startStepIndex >= 0;
    }

    /**
     * Presents the campaign stored by setPendingPromotion and returns whether presentPromotion
     * reported a start. Its caller clears the pending id on success.
     */
    private boolean presentPendingPromotion() {
        boolean didStart = false;
        try {

            if (pendingPromotionId != 0) {
                WMPromotionObject p = PromotionManager.getInstance().getPromotion(pendingPromotionId);

                // In edit mode the copy held by the edit repository replaces the manager's copy.
                if (EditModeManager.getInstance().isEditMode()) {
                    p = EditPromotionRepository.getInstance().getPromotion(pendingPromotionId);
                }

                // The source campaign's id and type are stamped on before presenting. For example,
                // an id that neither store knows leaves p null, and this line throws into the
                // catch.
                p.getPromotionEventsData().setSourcePromotionId(pendingSourcePromotionId);
                p.getPromotionEventsData().setSourcePromotionType(pendingSourcePromotionType);
                didStart = presentPromotion(p, pendingTrigger);
            }
        } catch (Exception e) {

            Logger.error("Error: " + e.getMessage());
            // A failed pending campaign is dropped rather than retried, together with its start
            // index and the drawing flag.
            pendingPromotionId = 0;
            isDrawingPromotion = false;
            startStepIndex = null;

        }
        return didStart;
    }

    /**
     * Goes over the static promotions and presents the first one that passes its limits and filters.
     * A walkthrough is presented only if it has a relevant step on the current screen,
     * and is removed from the list once started.
     */
    private boolean tryPresentingStaticCampaigns() {
        // Returns true only when a campaign was handed over for display or a walkthrough started.
        // Any exception is logged and gives false.
        try {
            final List<WMPromotionObject> promotions = PromotionManager.getInstance().getPromoData().getStaticPromotions();
            if (promotions.isEmpty()) {
                return false;
            }
            for (int i = 0; i < promotions.size(); i++) {
                WMPromotionObject promotion = promotions.get(i);
                // Campaigns that fail their limits or their filter are skipped and the loop
                // continues with the next one.
                if (isUnderImpressionLimit(promotion, HappyMomentManager.getInstance().getSessionState())) {
                    // evaluate promotion filters
                    if (PromotionEvaluator.getInstance().evaluatePromotionFilter(promotion.getPromotionId())) {
                        // The first campaign that passes its limits and filter ends the whole pass
                        // with false when a fragment is showing, AppInspector reports hidden, or a
                        // drawing is in progress.
                        boolean isKeyboardVisible = AppInspector.getInstance().isHidden();
                        if (isPromotionFragmentShowing() || isKeyboardVisible || isDrawingPromotion) {
                            Logger.verbose("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning() || mIsKeyboardVisible = " +
                                    isKeyboardVisible + " || mIsInProcessOfDrawingPromotion = " + isDrawingPromotion);
                            return false;
                        }
                        if (!promotion.isWalkthrough()) {
                            // The flag is set before presenting, so later passes leave static
                            // campaigns alone until the display outcome or an action clears it.
                            isDrawingPromotion = true;
                            presentPromotion(promotion, PromotionLinks.PromotionTrigger.STATIC);
                            return true;
                        }
                        WalkthroughPromotion wt = (WalkthroughPromotion) promotion;
                        if (wt.getStepCount() > 0) {
                            // check if available step on current screen
                            Integer firstStepIndex = findRelevantStepIndex(wt, false);
                            if (firstStepIndex != null) {
                                // there is relevant step
                                boolean started = tryStartWalkthrough(wt);
                                if (started) {
                                    // The started walkthrough is removed from the list, and the
                                    // method returns at once, so the removal never shifts the loop
                                    // index of a campaign still to be visited.
                                    promotions.remove(i);
                                    return true;
                                }
                            }
                        }

                    } else {
                        Logger.verbose("tryPresentingStaticCampaigns() stopped. unsuccessful result.");
                    }
                } else {
                    Logger.debug("tryPresentingStaticCampaigns() skip promotion. isLessThenMaxPromotionsAllowedInSession()='false'. " +
                            "pass conditions but exceeded position decide limit.");
                }
            }
        } catch (Exception e) {
            Logger.error("tryPresentingStaticCampaigns() error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns at once when there are no launchers and edit mode is off. Any exception is
     * swallowed, so launcher problems never stop decide.
     */
    private void checkLauncherState() {
        try {

            List<WMPromotionObject> promotions = PromotionManager.getInstance().getPromoData().getLauncherPromotions();
            if (promotions.isEmpty() && !EditModeManager.getInstance().isEditMode()) {
                return;
            }

            // check if launcher is active
            launcherVisible = isLauncherShowing(AppInspector.getInstance().getCurrentActivity());

            if (launcherVisible) {

                // A showing launcher whose filter no longer passes, outside an edit-mode launcher,
                // is marked invisible. The join flag is set and DESTROY_LAUNCHER_PROMOTION is
                // posted with its id.
                if (!hasEditModeLauncher() &&
                        !PromotionEvaluator.getInstance().evaluatePromotionFilter(launcherPromotionId)) {
                    launcherVisible = false;
                    PromotionManager.getInstance().setJoinFlagValue(true);
                    Bundle bundle = new Bundle();
                    bundle.putLong("PROMOTION_ID", launcherPromotionId);
                    EventBus.getInstance().post("walkme.sdk.DESTROY_LAUNCHER_PROMOTION", bundle);
                }

            } else {
                // With the launcher hidden, an edit-mode launcher is presented with its own
                // trigger. Otherwise the first launcher whose filter passes is presented as STATIC
                // and its id is remembered for the re-evaluation above.
                if (hasEditModeLauncher()) {
                    WMPromotionObject launcherPromotion = PromotionManager.getInstance().getLauncherPromotion();
                    presentPromotion(launcherPromotion, launcherPromotion.getPromotionEventsData().getTrigger());
                } else {
                    for (int i = 0; i < promotions.size(); i++) {
                        WMPromotionObject promotion = promotions.get(i);
                        if (PromotionEvaluator.getInstance().evaluatePromotionFilter(promotion.getPromotionId())) {
                            launcherPromotionId = promotion.getPromotionId();
                            presentPromotion(promotion, PromotionLinks.PromotionTrigger.STATIC);
                            return;
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    private boolean hasEditModeLauncher() {
        // True only when a launcher is stored and edit mode is on.
        return PromotionManager.getInstance().getLauncherPromotion() != null && EditModeManager.getInstance().isEditMode();
    }

    private boolean isWalkthroughRunning() {
        // A player that was created counts as running until it is cleared.
        return walkthroughHolder != null;
    }

    /**
     * Currently, a fragment is shown on screen.
     *
     * @return true in case the fragment is show.
     */
    private boolean isPromotionFragmentShowing() {
        // Throws when there is no current activity; each caller catches the exception.
        return AppInspector.getInstance().getCurrentActivity().getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH) != null;
    }

    /**
     * Stores the campaign for a later decide pass and resets the current state, so whatever is on
     * screen is closed first. Nothing is presented by this call itself.
     */
    public void setPendingPromotion(long promotionId, PromotionLinks.PromotionTrigger trigger, long sourcePromotionId, String sourcePromotionType, Integer startStepIndex) {
        pendingPromotionId = promotionId;
        pendingTrigger = trigger;
        pendingSourcePromotionId = sourcePromotionId;
        pendingSourcePromotionType = sourcePromotionType;
        this.startStepIndex = startStepIndex;
        // An API trigger cancels a currently shown non-walkthrough campaign and reports it with
        // CTA id -1. The reset then stops any walkthrough and closes the shown campaign. The new
        // campaign is presented on a later decide pass.
        if (pendingTrigger == PromotionLinks.PromotionTrigger.TRIGGER_API && currentPromotion != null && !currentPromotion.isWalkthrough()) {
            PromotionEventReporter.reportPromoClickedWithCta(currentPromotion, -1L, "abbi://cancel");
        }
        resetPromotionState();
    }

    public void setCampaignInfoListener(ABBI.WMCampaignInfoListener campaignInfoListener) {
        // Stored as is; a null listener turns off dismissal notifications.
        this.campaignInfoListener = campaignInfoListener;
    }

    public void addWalkthroughListener(WalkthroughPlayer.WalkthroughListener listener) {
        // The listener is added only while a walkthrough plays; otherwise it is dropped.
        if (walkthroughHolder != null) {
            walkthroughHolder.addListener(listener);
        }
    }

    @Override
    public void onWalkthroughShown(WalkthroughPromotion p) {
        // Walkthrough impressions arrive here rather than from showPromotion; the impression-sent
        // flag limits them to one per walkthrough object.
        sendImpression(p);
    }

    @Override
    public void onDismissed(WalkthroughPromotion promotion, PromotionData output) {
    }

    @Override
    public void onStepEvent(final WalkthroughPromotion p, final PromotionData from, final PromotionData to, final ElementData element) {
        // A step with an element is routed by kind: automated steps get a simulated tap, steps
        // with recorded bounds are drawn after a short delay, and steps with only a ViewFinder are
        // located through their view.
        if (element != null) {

            if (to.isAutomated()) {

                // Automated steps are not drawn; the element is tapped once its delay has passed.
                to.getPromotionEventsData().setStepEventType(PromotionLinks.StepEventType.AUTOMATE_STEP);
                scheduleAutomatedClick(p, to, element);

            } else if (element.hasBounds()) {

                // Steps with recorded bounds are drawn on the main thread after 300 ms.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showStepWithElement(p, element);
                    }
                }, 300);

            } else if (element.getViewFinder() != null) {
                showStepWithViews(p, element.getViewFinder());
            } else {
                Logger.error("onMoveFromStepToStepWithElement(): failed to play step !!!");
            }

            // The play count and the step-played report are updated for every element step,
            // including automated steps and steps that failed to play.
            to.getPromotionEventsData().setPlayCount(to.getPromotionEventsData().getPlayCount() + 1);
            PromotionEventReporter.reportStepPlayed(p, to, from);

        } else {

            // Without an element, only a popup step (type 2) is reported and shown; any other
            // step type does nothing.
            if (to.getStepType() == 2) {
                PromotionEventReporter.reportStepPlayed(p, to, from);
                showPromotion(p);
            }
        }
    }

    @Override
    public void onPromotionActive(PromotionFragment f, WMPromotionObject promotionObject) {

    }

    @Override
    public void onPromotionAction(PromotionFragment fragment, final WMPromotionObject promotion, String action, long ctaId) {
        // The drawing flag and the widget values are cleared before PromotionClickHandler picks
        // which callback below runs.
        isDrawingPromotion = false;
        cleanPromotionWidgets(promotion);

        PromotionClickHandler.handleClick(ctaId, action, promotion, new PromotionClickHandler.ClickListener() {
            @Override
            public void onNextStep() {
                // Only walkthroughs move forward here. The click counts as user-performed (1) or
                // not (0) according to the step's event data. A reporting failure, such as a
                // missing player, is ignored, and the fragment is closed afterwards.
                if (promotion.isWalkthrough()) {
                    try {
                        WalkthroughPromotion p = ((WalkthroughPromotion) promotion);
                        PromotionData step = walkthroughHolder.getCurrentStep();
                        PromotionEventReporter.reportStepClicked(p, step, walkthroughHolder.getPreviousStep(), step.getPromotionEventsData().isUserPerformed() ? 1 : 0);
                    } catch (Exception e) {
                        //ignore
                    }

                    if (walkthroughHolder != null) {
                        walkthroughHolder.nextStep();
                    }

                    closePromotionFragment(true);
                }
            }

            @Override
            public void onPrevStep() {
                // The first step has none before it: it stays shown.
                if (promotion.isWalkthrough() && ((WalkthroughPromotion) promotion).getCurrentStepIndex() > 0) {
                    try {
                        // Reporting errors are ignored; the step then moves back and the fragment
                        // is closed.
                        PromotionEventReporter.reportStepClicked((WalkthroughPromotion) promotion, walkthroughHolder.getCurrentStep(), walkthroughHolder.getPreviousStep(), 0);
                    } catch (Exception e) {
                        //ignore
                    }

                    if (walkthroughHolder != null) {
                        walkthroughHolder.previousStep();
                    }

                    closePromotionFragment(true);
                }
            }

            @Override
            public void onClickStarted(String cta) {
                // Reported before closing, so the report still refers to the campaign that was on
                // screen.
                PromotionEventReporter.reportPromoClickedWithCta(promotion, ctaId, cta);
                closePromotionFragment(true);
            }

            @Override
            public void onClickFinished(String cta) {
                // Launcher dismissal applies only to clicks coming from the launcher fragment; a
                // launcher step's element comes with no fragment.
                boolean fromLauncher = fragment != null && fragment.getTag().equals(ABPromotionLoader.WALKME_FRAGMENT_LAUNCHER);
                if (fromLauncher) {
                    dismissLauncherIfNeeded(cta, promotion);
                }

                // State is reset before the click is reported; a launcher's close leaves another
                // campaign on screen as it is.
                if (!fromLauncher || !cta.equals("abbi://close")) {
                    resetPromotionState();
                }

                PromotionEventReporter.reportPromoClickedWithCta(promotion, ctaId, cta);

                // The listener is told once for each CLIENT_CALLBACK action. A shoutout with two
                // such actions notifies it twice.
                if (campaignInfoListener != null && promotion != null && promotion.isShoutout() && promotion.getActions() != null && !promotion.getActions().isEmpty()) {
                    for (PromotionAction action : promotion.getActions()) {
                        if (action.getType().equals("CLIENT_CALLBACK")) {
                            notifyCampaignDismissed(promotion);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs the campaign's post_action steps 500 ms later on the calling thread's looper. The delay
     * is what lets onCompleted report completion before any follow-up starts.
     */
    public void runPostActions(WMPromotionObject promotion) {
        final Handler handler = new Handler();
        final WMPromotionObject finalPromotion = promotion;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    // Tracks whether any SAFE_START post action was seen. Walkthrough state is
                    // cleared below only when none was seen.
                    boolean postActionCta = false;
                    if (finalPromotion != null) {
                        for (int i = 0; i < finalPromotion.getActions().size(); i++) {
                            PromotionAction action = finalPromotion.getActions().get(i);
                            if (action.getTiming().equals("post_action")) {

                                long promotionId = finalPromotion.getPromotionId();

                                // A link to another campaign resets the current state and starts
                                // that campaign; a safe-start link resets the state and runs the
                                // safe start. Both are started as CONNECT_TO_CAMPAIGN, with this
                                // campaign as source.
                                if (action.getType().equals("SAFE_START")) {
                                    String link = action.getValue();
                                    Logger.info("Campaign %s has post action CTA %s", promotionId, link);
                                    if (PromotionClickHandler.isPromotionLink(link)) {
                                        resetPromotionState();
                                        PromotionClickHandler.handleLinkedPromotion(link, PromotionLinks.PromotionTrigger.CONNECT_TO_CAMPAIGN, promotionId, finalPromotion.getCls().getTypeName());
                                    } else if (PromotionClickHandler.isSafeStartLink(link)) {
                                        resetPromotionState();
                                        PromotionClickHandler.handleSafeStartAction(link, PromotionLinks.PromotionTrigger.CONNECT_TO_CAMPAIGN, promotionId, finalPromotion.getCls().getTypeName());
                                    }
                                    // Set for any SAFE_START action, even one whose link was
                                    // neither kind.
                                    postActionCta = true;

                                } else if (action.getType().equals("CLIENT_CALLBACK")) {
                                    if (campaignInfoListener != null) {
                                        notifyCampaignDismissed(finalPromotion);
                                    }
                                }
                            }
                        }

                        // Without a follow-up, a finished walkthrough that is still the one being
                        // played loses its player reference, so decide stops seeing a running
                        // walkthrough. Only the reference is dropped here; stopWalkthrough is not
                        // called. Exceptions, such as a null action list, are logged.
                        if (!postActionCta && walkthroughHolder != null && finalPromotion.isWalkthrough() && finalPromotion.getPromotionId() == walkthroughHolder.getPromotionId()) {
                            walkthroughHolder = null;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        }, 500);

    }

    /**
     * Step indexes are sent only for a walkthrough with a running player. indexOf gives -1 for a
     * step not in the list, and both stay null for other campaigns.
     */
    public void reportSlideImpression(WMPromotionObject promotion, int slide, int previousSlide, int playCount) {
        Integer currentIndex = null;
        Integer lastIndex = null;
        if (promotion.isWalkthrough()) {
            WalkthroughPromotion p = (WalkthroughPromotion) promotion;

            if (walkthroughHolder != null) {
                currentIndex = p.getSteps().indexOf(walkthroughHolder.getCurrentStep());
                lastIndex = p.getSteps().indexOf(walkthroughHolder.getPreviousStep());
            }
        }

        PromotionEventReporter.reportSlideImpression(promotion, currentIndex, lastIndex, slide, previousSlide, playCount);
    }

    @Override
    public void onBroadcastEvent(final String eventKey, Bundle bundle) {

        // Each event is handled on the worker, in the same queue as the decide passes.
        worker.post(new Runnable() {
            @Override
            public void run() {

                Logger.verbose("onBroadcastEvent() run() = called with key: %s", eventKey);

                switch (eventKey) {
                    case "walkme.sdk.ACTIVITY_PAUSED":

                        Logger.verbose("onBroadcastEvent() called with event: Events.BUS_KEY_ACTIVITY_PAUSED");

                        // The next checkLauncherState recomputes the flag from the fragment
                        // manager.
                        launcherVisible = false;
                        break;

                    case "walkme.sdk.DESTROY_ALL_CAMPAIGNS":
                        try {
                            // Sleeps 100 ms on the worker before releasing the spotlight, which
                            // also delays every event and decide pass queued behind it; an
                            // interrupt is ignored.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        if (campaignDisplayListener != null) {
                            campaignDisplayListener.release();
                        }
                        break;

                    case "walkme.sdk.WALKTHROUGH_CALL_DISMISS":

                        Logger.verbose("onBroadcastEvent() called with event: Events.BUS_KEY_WALKTHROUGH_CALL_DISMISS");

                        // Closes the fragment and stops any walkthrough, as resetPromotionState
                        // always does.
                        resetPromotionState();
                        break;

                    case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":

                        Logger.verbose("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");

                        // The flag makes the next decide pass restore pending flags. A running
                        // walkthrough replays its current step. Otherwise the manager's flags are
                        // reset.
                        configurationChanged = true;
                        // A running walkthrough replays its current step. Otherwise the manager's
                        // flags are reset, and the next decide pass restores the pending ones.
                        if (walkthroughHolder != null) {
                            walkthroughHolder.replayCurrentStep();
                        } else {
                            PromotionManager.getInstance().resetFlags();
                        }
                        break;

                    case "walkme.sdk.DATA_FETCHED":
                        // Only the flag changes; this event does not start a decide pass itself.
                        dataNotFetched = false;
                        break;

                    case "walkme.sdk.ACTIVITY_RESUMED":
                    case "walkme.sdk.BUS_KEY_FINISHED_TRANSITION":
                        Logger.verbose("onBroadcastEvent() called with event: Events.BUS_KEY_FINISHED_TRANSITION");
                        // Resuming an activity is treated like a finished transition: the screen
                        // counts as static and the walkthrough timer restarts.
                        isScreenStatic = true;
                        if (walkthroughTimer != null) {
                            walkthroughTimer.start();
                        }
                        break;

                    case "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED":

                        Logger.verbose("onBroadcastEvent() called with event: Events.BUS_KEY_SAFE_START_URL_EXECUTED");
                        // A safe-start URL marks the screen as moving. decide stops at the
                        // screen-not-static branch until BUS_KEY_FINISHED_TRANSITION sets the flag
                        // back.
                        isScreenStatic = false;
                        break;

                    case "walkme.sdk.UI_CHANGED":
                        Logger.verbose("onBroadcastEvent() called with event: Events.BUS_KEY_UI_CHANGED");
                        // A changed screen is decided at once, as the ticks through postDecide do.
                        decide(HappyMomentManager.getInstance().getSessionState());
                        break;

                    case "walkme.sdk.PROMOTION_DESTROYED":
                        // This event is ignored, so it does not reach decide.
                        break;

                    // Keys without a case above reach decide here too. postDecide posts decide
                    // to the same worker.
                    default:
                        Logger.verbose("onBroadcastEvent() called with event: Events.DEFAULT");
                        decide(HappyMomentManager.getInstance().getSessionState());
                        break;

                }
            }
        });
    }

    public void closePromotionFragment(boolean userAction) {
        // Hides the stored fragment and forgets it; further calls do nothing until another
        // fragment is attached.
        if (promotionFragment != null) {
            promotionFragment.hidePromotion(userAction);
            promotionFragment = null;
        }
    }

    /**
     * Returns true only when a new player was created and started. When a player already exists,
     * nothing starts and the walkthrough is not queued either.
     */
    public boolean startWalkthroughAtStep(WalkthroughPromotion walkthrough, int index) {

        boolean didStart = false;

        // While a promotion fragment is running, current state is reset and the walkthrough is
        // queued for decide instead. The method then returns false.
        if (PromotionFragment.isRunning()) {
            // The reset also drops the current player, so the queued walkthrough can start from
            // decide once no fragment runs.
            resetPromotionState();
            walkthroughPromotion = walkthrough;
        } else {

            if (walkthroughHolder == null) {
                walkthroughHolder = new WalkthroughPlayer(this);
                walkthroughHolder.startWalkthrough(walkthrough, index);
                currentPromotion = walkthrough;
                didStart = true;
            }
        }

        return didStart;
    }

    public boolean presentPromotion(WMPromotionObject promotion, PromotionLinks.PromotionTrigger promotionTrigger) {
        boolean didStart = true;
        // The trigger is stamped before anything is shown, so later reports carry it.
        promotion.getPromotionEventsData().setTrigger(promotionTrigger);

        if (promotion.isWalkthrough()) {
            // When no step can start and the campaign is force-started, the walkthrough starts at
            // step 0 anyway.
            didStart = tryStartWalkthrough((WalkthroughPromotion) promotion);

            if (!didStart && promotion.getPromotionEventsData().isForceStart()) {
                didStart = startWalkthroughAtStep((WalkthroughPromotion) promotion, 0);
            }
        } else {

            // Launchers are registered through setLauncherPromotion and marked visible before
            // drawing. Other campaigns are stored through setPendingPromotion and become the
            // current promotion.
            if (promotion.isLauncher()) {
                PromotionManager.getInstance().setLauncherPromotion(promotion);
                launcherVisible = true;
            } else {
                PromotionManager.getInstance().setPendingPromotion(promotion);
                currentPromotion = promotion;
            }
            // For campaigns that are not walkthroughs the method returns true, even if the loader
            // later reports the campaign was not shown.
            showPromotion(promotion);

        }

        return didStart;
    }


    /**
     * Queues a decide pass on the worker, behind any events already waiting there.
     */
    public void postDecide() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                PromotionController.this.decide(HappyMomentManager.getInstance().getSessionState());
            }
        });
    }

    @Override
    public void onStopped(WalkthroughPromotion promotionObject) {
        // DISMISS_602 reports a stopped walkthrough; resetPromotionState stops the player this way
        // when a walkthrough is cancelled outside edit mode.
        PromotionEventReporter.reportPromoClicked(promotionObject, "DISMISS_602");
    }

    @Override
    public void onStepIndexChanged(WalkthroughPromotion promotionObject, int stepsIndex) {
        Logger.info("WT onTryPlayingStep");
    }

    @Override
    public void onPromotionInactive(PromotionFragment fragment, WMPromotionObject promotion) {
        // An inactive fragment is closed and, during a walkthrough, its current step is replayed.
        closePromotionFragment(true);
        if (walkthroughHolder != null) {
            walkthroughHolder.replayCurrentStep();
        }
    }

    /**
     * Step indexes follow the same rules as in reportSlideImpression, but the report is a slide
     * click.
     */
    public void reportSlideChanged(WMPromotionObject promotion, int slide, int previousSlide, int playCount) {
        Integer currentIndex = null;
        Integer lastIndex = null;
        if (promotion.isWalkthrough()) {
            WalkthroughPromotion p = (WalkthroughPromotion) promotion;

            if (walkthroughHolder != null) {
                currentIndex = p.getSteps().indexOf(walkthroughHolder.getCurrentStep());
                lastIndex = p.getSteps().indexOf(walkthroughHolder.getPreviousStep());
            }
        }

        PromotionEventReporter.reportSlideClicked(promotion, currentIndex, lastIndex, slide, previousSlide, playCount);
    }


    public void startWalkthroughTimer() {
        // Does nothing until a controller has created the timer.
        if (walkthroughTimer != null) {
            walkthroughTimer.start();
        }
    }

    @Override
    public void onCancelled(WalkthroughPromotion promotionObject) {

        // Outside edit mode, a cancelled walkthrough also resets controller state; the reset
        // stops the player, whose onStopped reports the dismissal once.
        if (!EditModeManager.getInstance().isEditMode()) {
            resetPromotionState();
        } else {
            // In edit mode the state is kept and the dismissal is reported directly instead.
            PromotionEventReporter.reportPromoClicked(promotionObject, "DISMISS_602");
        }
    }

    public void resetPromotionState() {
        // Order matters: the fragment closes first, then the current campaign is dropped and any
        // walkthrough player is stopped and released.
        closePromotionFragment(true); //close the promotion fragment if there is any
        currentPromotion = null;
        // Clearing the flag allows static campaigns on the next pass.
        isDrawingPromotion = false;
        if (walkthroughHolder != null) {
            // The player is stopped before the reference is dropped.
            walkthroughHolder.stopWalkthrough();
            walkthroughHolder = null;
        }
        // A launcher step's mask and tooltip go with the walkthrough.
        if (campaignDisplayListener != null) {
            campaignDisplayListener.release();
            campaignDisplayListener = null;
        }
    }

    @Override
    public void onCompleted(WalkthroughPromotion walkthroughData) {
        try {

            if (!EditModeManager.getInstance().isEditMode()) {
                runPostActions(walkthroughData);
            }

        } catch (Exception e) {
            Logger.error("Failed to handle post actions: " + e.getLocalizedMessage());
        }

        PromotionEventReporter.reportPromoClicked(walkthroughData, "abbi://ok");
    }

    public void nextWalkthroughStep() {
        // Does nothing when no walkthrough is playing.
        if (walkthroughHolder != null) {
            walkthroughHolder.nextStep();
        }
    }

    public WMPromotionObject getCurrentPromotion() {
        return currentPromotion;
    }

    /**
     * The back button pressed on the shown campaign counts as its cancel (CTA id -1).
     */
    void onBackPressed() {
        if (promotionFragment != null) {
            // Only the stored non-launcher fragment receives the cancel; with none, the back press
            // is ignored here.
            promotionFragment.sendPromotionAction(-1, "abbi://cancel");
        }
    }

    public boolean isPromotionFragmentAttached() {
        // Requires a stored fragment whose view exists and is shown on screen.
        return promotionFragment != null && promotionFragment.getView() != null && promotionFragment.getView().isShown();
    }

    public boolean isLauncherVisible() {
        // Reflects the last value set by checkLauncherState, presentPromotion or ACTIVITY_PAUSED,
        // not a fresh check.
        return launcherVisible;
    }


}

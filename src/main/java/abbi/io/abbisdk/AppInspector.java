/*
 * Keeps one shared inspector that activity lifecycle callbacks drive. init registers it for those
 * callbacks and for configuration-change broadcasts. From then on, resumed and stopped activities
 * adjust a static count of visible activities. When that count is zero on a resume, the app is
 * treated as coming to the foreground and a session starts. When the current activity stops with
 * the count back at zero and no configuration change under way, the session stops. loadConfig
 * applies a fetched app definition and loads campaign data from local storage or the server;
 * touches pass through handleTouch, and an optional crash handler reports errors during an active
 * session.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves as the touch handler, the focus observer and the lifecycle callback, so
 * touches, visibility changes and activity transitions all update the same fields.
 */
public class AppInspector implements TouchEventHandler, FocusManager.FocusObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Created lazily by the synchronized getInstance and read through a volatile field.
     */
    private volatile static AppInspector instance = null;
    private PromotionManager promotionsHandler = null;
    /**
     * Mirrors the last value given to setInBackground, which also persists it through
     * PreferencesManager; it starts as true because no activity has resumed yet.
     */
    private boolean inBackground = true;
    private boolean initialized = false;
    /**
     * Set true in startSession's finally block and false in stopSession's, so it ends up set
     * whatever step inside those methods throws; crash reporting and the background transition
     * check it.
     */
    private boolean sessionActive = false;
    private UserVariableSync variableSync = null;
    private boolean debugMode = false;
    /**
     * Recorded from Activity.isChangingConfigurations in onActivityPaused and cleared at the end
     * of onActivityResumed, so a rotation's stop/resume pair neither ends nor restarts the
     * session.
     */
    private boolean changingConfigurations = false;
    private boolean hidden = false;
    private AppDefinition config;
    /**
     * Number of distinct activity instances resumed and not yet stopped, tracked through
     * resumedActivities; zero means nothing of the app is visible.
     */
    private static int sessionDepth;
    /**
     * A weak reference, so holding the current activity does not keep it from being collected;
     * stopSession sets the field itself to null, which getCurrentActivity treats like an empty
     * reference.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Keyed by Activity.toString(), so each instance is counted once; created in init.
     */
    private SimpleArrayMap<String, Boolean> resumedActivities;
    private TouchEventHandler listener;
    private BroadcastReceiver configReceiver;

    /**
     * Captured in init before installExceptionHandler replaces the process default, so crashes can
     * be passed on to it.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private ElementMonitor elementMonitor;
    private AnalyticsTracker analyticsTracker;
    private static String appKey;
    private static String appSecret;
    private ScreenTracker screenTracker;
    private ActionsHandler actionsHandler;

    private AppInspector() {
    }

    public static synchronized AppInspector getInstance() {
        if (instance == null) {
            instance = new AppInspector();
        }

        return instance;
    }

    /**
     * Logs the crash and, only while a session is active, sends an error log. It then waits one
     * second before handing the crash on.
     */
    private void handleUncaughtException(Thread thread, Throwable e) {
        Logger.error(e);
        Logger.error("==ERR Failed to init handleUncaughtException " + e.getLocalizedMessage());

        try {

            if (sessionActive && analyticsTracker != null) {
                analyticsTracker.sendErrorLog(thread, e);
            }

            Thread.sleep(1000);

        } catch (Exception exception) {
            // the default handler is still called below
        } finally {
            // Chains to the handler that was in place at init; with none recorded, the process is
            // ended with status 1 so the crash does not leave it running.
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, e);
            } else {
                System.exit(1);
            }
        }
    }

    /**
     * Reads the promotions map under the __ctx__ object, and for each promotion whose
     * filter.pmode.status is FILTER appends its msg as a bulleted line followed by two line
     * separators. For example, two filtered promotions with messages A and B give "- A", a blank
     * line, then "- B". The text is posted on the event bus under the key message only when at
     * least one promotion was filtered.
     */
    private void processPromotions(JSONObject promotions) {
        JSONObject promoData = promotions.optJSONObject("__ctx__").optJSONObject("promotions");
        StringBuilder message = new StringBuilder();
        try {
            // names() returns null for an object with no keys, hence the check before the loop.
            JSONArray keys = promoData.names();
            if (keys != null) {
                for(int i = 0; i < keys.length(); i++) {
                    JSONObject promo = promoData.optJSONObject((String)keys.get(i));
                    JSONObject pmode = promo.optJSONObject("filter").optJSONObject("pmode");

                    if (pmode != null) {
                        if (pmode.optString("status").equals("FILTER")) {
                            final String filterMessage = pmode.optString("msg");
                            //message for each filtered promotion
                            message.append("- ").append(filterMessage).append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
                        }
                    }
                }
            }
        } catch(Exception e) {
            Logger.error(e);
        }

        Logger.debug("simulate dialog \n" + message);

        //display the filtered campaigns dialog if there are filtered campaigns
        if (message.length() != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message.toString());
            EventBus.getInstance().post("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE", bundle);
        }
    }

    /**
     * Breadth-first search of the view tree below topView, using the list as a queue; a child
     * matches when its toString() contains the internal dialog title class name. The top view
     * itself is never tested, only its descendants.
     */
    private boolean  containsDialogTitle(final View topView) {
        boolean  found  = false;
        List<View> viewArrayList = new ArrayList<View>();
        viewArrayList.add ( topView );

        do {

            // Taking from the front keeps the order breadth-first; children are appended at the
            // back.
            View thisView = viewArrayList.remove(0);
            if  ( thisView instanceof ViewGroup ) {
                final ViewGroup vg = (ViewGroup) thisView;
                View nextChild;
                for ( int i = 0; i < vg.getChildCount(); i ++ ) {
                    nextChild = vg.getChildAt(i);
                    if(nextChild.toString().contains("com.android.internal.widget.DialogTitle")) {
                        found = true;
                        break;
                    }
                    viewArrayList.add( nextChild);
                }
            }
        } while ( viewArrayList.isEmpty() == false);

        return found;
    }

    /**
     * Going to the background ends the session only if one is active. Coming to the foreground
     * starts a new session unconditionally and then notifies the tracker.
     */
    private synchronized void setInBackground(boolean inBackground) {

        Logger.debug("setAppInBackground");

        this.inBackground = inBackground;
        PreferencesManager.getInstance().setAppInBackground(inBackground);

        if (inBackground) {
            if (sessionActive) {
                AnalyticsTracker.getInstance().onAppBackground();
                stopSession();
            }
        } else {
            sessionActive = true;
            startSession();
            AnalyticsTracker.getInstance().onAppForeground();
        }
    }

    /**
     * Any cap missing from the config's caps object is shown as Unknown.
     */
    private void logLoadedData() {
        String message = "App data loaded successfully:\n" +
                "Max impressions in a session: " +
                config.getCaps().optString("max_session_imps", "Unknown") + "\n" +
                "Max impressions of trigger API in a session: " +
                config.getCaps().optString("max_session_api_imps", "Unknown") + "\n" +
                "Max impressions of static campaigns in a session: " +
                config.getCaps().optString("max_session_static_imps", "Unknown") + "\n" +
                "Max impressions of happy moment campaigns in a session: " +
                config.getCaps().optString("max_session_happy_moment_imps", "Unknown") + "\n" +
                "Power mode number of taps: " + config.getNumOfTaps() + "\n" +
                "Power mode duration of tap: " + config.getPowerModeIntervalMs() + "\n";
        Logger.info(message);
    }

    /**
     * Posts the foreground=false event first, then ends the session's happy moments, drops the
     * current activity, resets the tracker and stores the end timestamp. A failing step is logged
     * and skips the rest, but sessionActive is still cleared.
     */
    private void stopSession() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", false);
        EventBus.getInstance().post("walkme.sdk.IS_APP_FOREGROUND", bundle);

        Logger.debug("stopSession");

        try {
            HappyMomentManager.getInstance().onSessionEnd();
            // From here getCurrentActivity falls back to PermissionUtil.getTopActivity until
            // another activity is recorded.
            currentActivity = null;
            AnalyticsTracker.getInstance().reset();
            PreferencesManager.getInstance().setVariable(PreferencesManager.appPackageName + ".user.last_session_end_ts", System.currentTimeMillis());
        } catch (Exception | Error e) {
            Logger.error("stopSession " + e.getLocalizedMessage());
        } finally {
            sessionActive = false;
        }
	}

	/**
	 * Mirror of stopSession: posts foreground=true, then loads user data, starts the tracker
	 * session, resolves the user's place and stores the start timestamp. init must have run first,
	 * because the tracker is the field set there.
	 */
	private void startSession() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
        EventBus.getInstance().post("walkme.sdk.IS_APP_FOREGROUND", bundle);

        Logger.debug("startSession");

		Logger.debug("##### New Session #####");

        try {
            UserData.getInstance().initialize();
            analyticsTracker.startSession();
            HappyMomentManager.getInstance().onSessionStart();
            UserPlaceTracker.getInstance().resolvePlace();
            PreferencesManager.getInstance().setVariable(PreferencesManager.appPackageName + ".user.last_session_start_ts", System.currentTimeMillis());

        } catch (Exception | Error e) {
            Logger.error("startSession " + e.getLocalizedMessage());
        } finally {
            sessionActive = true;
        }
    }

    @SuppressWarnings("unused")
    public void setListener(TouchEventHandler listener) {
        // Assigning the listener that is already set changes nothing.
        if (this.listener != listener)
            this.listener = listener;
    }

    /**
     * Order matters: the config is stored before the log and helpers read it. ActionsHandler and
     * the variable fetch are created only when the config has actions.
     */
    public void loadConfig(AppDefinition config, boolean fromCache) {
        this.config = config;

        logLoadedData();
        DeviceInfo.getInstance().collect();
        BitmapAssetCache.getInstance().init();
        FontCache.getInstance().initForUser();

        if (this.config.getActions() != null) {
            actionsHandler = new ActionsHandler(this.config);
            variableSync = new UserVariableSync();
            variableSync.fetchVariables(
                    this.config.getActions(), this.config.getAttributes()
            );
        }

        // The previous monitor is taken off the event bus before any replacement, so an old
        // monitor stops getting events even when the new config has no monitoring.
        if (elementMonitor != null)
            EventBus.getInstance().unregister(elementMonitor);
        if (this.config.getMonitoring() != null) {
            elementMonitor = new ElementMonitor(this.config.getMonitoring());
            // The screen already showing is watched as well.
            TrackingService.getInstance().setCurrentView(AnalyticsTracker.getInstance().getCurrentView());
        }

        PowerModeEntry.getInstance().showSimulateBubble();

        // From cache, the promotions are read from local storage under PROMOTION_DATA and handed
        // over with the cached flag true. Otherwise they are fetched from the server: on success
        // the filter messages are shown before the data is handed over with the flag false, and on
        // failure the launcher promotion is cleared.
        if (fromCache) {
            try {
                final JSONObject promo = LocalStorage.getInstance().getJson("PROMOTION_DATA");
                promotionsHandler = PromotionManager.getInstance();
                promotionsHandler.setPromoData(promo, true);
            } catch (Exception e) {
                Logger.error(e.getLocalizedMessage());
            }
        } else {
	        Logger.info("Fetching campaigns from server (getPromotions)");
            analyticsTracker.getPromotions(new DataCallback() {
                @Override
                public void onFailure(JSONObject result) {
                    // A null error result is logged as an empty JSON object.
                    Logger.error("httpCallCompletedWithError() promotion request went wrong. error: " + ((result == null) ? new JSONObject().toString() : result.toString()));
                    PromotionManager.getInstance().clearLauncherPromotion();
                }

                @Override
                public void onSuccess(JSONObject result, Map<String, List<String>> headers) {
                    processPromotions(result);
                    promotionsHandler = PromotionManager.getInstance();
                    promotionsHandler.setPromoData(result, false);
                }
            });
        }
    }

    /**
     * A null argument is ignored, so an existing reference is not cleared here.
     */
    public void setCurrentActivity(Activity activity) {
        if (activity != null)
            currentActivity = new WeakReference<>(activity);
    }

	/**
	 * Method for internal use.
	 * <p>
	 * Method is called by listeners to pass the event to the AppInspector engine
	 */
    @Override
    public void handleTouch(MotionEvent event) {
        // The listener sees the event before power-mode detection does.
        if (listener != null)
            listener.handleTouch(event);
        PowerModeEntry.getInstance().handleTouch(event);
        // Only the lift of a finger counts as a tap; raw coordinates are screen-based, matching
        // the decor view search in trackTap.
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            trackTap((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * A tap on a clickable view of the app is tracked as an interaction, labelled with the text the
     * user sees on it. A tap on the SDK's own views (a campaign) is not.
     */
    private void trackTap(int x, int y) {
        // Walks from the deepest view at the point up through its parents. Any view of the SDK's
        // own package anywhere on that path stops the walk, and the lowest clickable view becomes
        // the target. Example: a non-clickable text view inside a clickable row yields the row,
        // whose text becomes the label.
        Activity activity = getCurrentActivity();
        View tapped = null;
        // With no current activity the loop body never runs and nothing is tracked.
        for (View view = activity == null ? null : RecaptureAction.findViewAt(activity.getWindow().getDecorView(), x, y);
             view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getClass().getName().startsWith("abbi.io.abbisdk."))
                return;
            if (tapped == null && view.isClickable())
                tapped = view;
        }
        if (tapped != null) {
            String label = ViewUtils.getText(tapped);
            AnalyticsTracker.getInstance().trackInteraction(AnalyticsTracker.ElementType.fromView(tapped), label, label);
        }
    }

    /**
     * Captures the tracker and the existing exception handler, creates the screen tracker and
     * registers for lifecycle callbacks before storing credentials.
     */
    public void init(String appKey, String appSecret, Application app) {
        Logger.info("App Inspector Started");

        analyticsTracker = AnalyticsTracker.getInstance();
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        screenTracker = new ScreenTracker(AbbiSdkCore.getApp());
        app.registerActivityLifecycleCallbacks(this);

        AppInspector.appKey = appKey;
        AppInspector.appSecret = appSecret;
        this.initialized = true;

        UserData.getInstance().storeCredentials(appKey, appSecret);

        // The null check keeps repeated init calls from registering the receiver twice.
        if (configReceiver == null) {
            configReceiver = new ConfigChangeReceiver();
            AbbiSdkCore.getApp().registerReceiver(
                    configReceiver,
                    new IntentFilter("android.intent.action.CONFIGURATION_CHANGED")
            );
        }

        // A fresh map starts empty; an activity already recorded, for example through
        // setCurrentActivity, is replayed as resumed so its screen is counted.
        resumedActivities = new SimpleArrayMap<>();
        if (currentActivity != null && currentActivity.get() != null)
            onActivityResumed(currentActivity.get());
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void restartTracking() {
        // Flag 8888 may come before start (ABBI.setFlag, or the flags form of start), when there
        // is no tracker yet and so nothing to track again.
        if (screenTracker != null)
            screenTracker.refresh();
    }

    @Override
    public void onVisibilityChanged(boolean isHidden) {
        hidden = isHidden;
    }

    /**
     * Unlike restartTracking there is no null check, so init must have created the screen tracker
     * first.
     */
    public void resumeTracking() {
        screenTracker.refresh();
    }

    /**
     * Replaces the process-wide default handler. The handler chained to is the one captured in
     * init, so without init a crash ends the process through System.exit.
     */
    public void installExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        handleUncaughtException(thread, ex);
                    }
                }
        );
    }

	/**
	 * Method for internal use.
	 * <p>
	 * Used to get the global config
	 */
    public AppDefinition getConfig() {
        return config;
    }

    /**
     * Falls back to PermissionUtil.getTopActivity when no live reference is held, and remembers a
     * non-null result.
     */
    public Activity getCurrentActivity() {
        if (currentActivity == null || currentActivity.get() == null) {
            Activity activity = PermissionUtil.getTopActivity();
            setCurrentActivity(activity);

            return activity;
        } else {
            return currentActivity.get();
        }
    }

    /**
     * Uses reflection to read the window manager's global list of root views and adds one to a
     * base count of 1 for each root whose descendants include a dialog title. Example: an activity
     * with one titled dialog open gives 2. mViews is accepted as either an array or an ArrayList,
     * and on any error the count reached so far is returned.
     */
    public int getViewRootCount() {
        int result = 1;
        View view;

        try {
            // "window" is the string value of Context.WINDOW_SERVICE.
            Object windowManager = ABBI.getApp().getSystemService("window");
            Field instanceField = windowManager.getClass().getDeclaredField("mGlobal");
            instanceField.setAccessible(true);

            Object wmg = instanceField.get(windowManager);
            Field wmgField = wmg.getClass().getDeclaredField("mViews");
            wmgField.setAccessible(true);

            Object views = wmgField.get(wmg);
            if(views != null) {
                if (views instanceof Object[]) {
                    for (int i = 0; i < ((Object[]) views).length; i++) {
                        view = (View) ((Object[]) views)[i];
                        result = containsDialogTitle(view) ? result + 1 : result;
                    }
                } else if (views instanceof ArrayList) {
                    for (int i = 0; i < ((ArrayList) views).size(); i++) {
                        view = (View) ((ArrayList) views).get(i);
                        result = containsDialogTitle(view) ? result + 1 : result;
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            Logger.error("===ERR NoSuchFieldException on getViewRootViewsCount " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Logger.error("===ERR IllegalAccessException on getViewRootViewsCount " + e.getLocalizedMessage());
        } catch (Exception e) {
            Logger.error("===ERR Exception on getViewRootViewsCount " + e.getLocalizedMessage());
        }

        return result;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Ends the session, marks the inspector uninitialized, then refreshes the screen tracker.
     */
    public void shutdown() {
        stopSession();
        initialized = false;
        resumeTracking();
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * Without a config the defaults are used: 5000 ms here, 5 taps below, 5 offline days, 1000
     * offline files and 10 offline records.
     */
    public int getTimeoutMs() {
        return (config != null) ? config.getPowerModeIntervalMs() : 5000;
    }

    public int getTapCount() {
        return (config != null) ? config.getNumOfTaps() : 5;
    }

    public int getOfflineDays() {
        return (config == null) ? 5 : config.getOfflineDays();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.info("onActivityCreated : " + activity.getClass().getName());
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.info("onActivityDestroyed : " + activity.getClass().getName());
    }

    /**
     * Posts the paused event and passes the activity to the screen tracker unless it is the ads
     * library's AdActivity. It records whether the pause is part of a configuration change for the
     * stop and resume that follow.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        try {
            String activityName = activity.getClass().getCanonicalName();
            final String adActivityName = "com.google.android.gms.ads.AdActivity";

            Logger.debug("onActivityPaused() for activity: %s", activityName);
            EventBus.getInstance().post("walkme.sdk.ACTIVITY_PAUSED", null);

            if (!adActivityName.equals(activityName) && (this.screenTracker != null)) {
                screenTracker.activityPaused(activity);
            }

            changingConfigurations = activity.isChangingConfigurations();
        } catch (Exception ex) {
            Logger.error("Error: %s", ex.toString());
        }
    }

    /**
     * The foreground check runs before the count is raised, so it is the resume from zero that
     * starts a session. Example: A resumes (depth 1) and opens B; B resumes (depth 2) and A stops
     * (depth 1). On Home, B stops, the depth reaches 0 and B is current, so the session stops.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            currentActivity = new WeakReference<>(activity);
            String activityName = activity.getClass().getCanonicalName();
            final String adActivityName = "com.google.android.gms.ads.AdActivity";

            Logger.debug("onActivityResumed -- sessionDepth : " + " " + sessionDepth);

            if (!adActivityName.equals(activityName) && this.screenTracker != null)
                screenTracker.activityResumed(activity);

            if (!changingConfigurations && sessionDepth == 0)
                setInBackground(false);

            AnalyticsTracker.getInstance().trackActivityView(currentActivity.get());
            EventBus.getInstance().post("walkme.sdk.ACTIVITY_RESUMED", null);

            // Each activity instance counts once, however often it resumes before it stops.
            if (!Boolean.TRUE.equals(resumedActivities.put(activity.toString(), true)))
                sessionDepth++;

            Logger.debug("onActivityResumed-- sessionDepth : " + " " + sessionDepth);

            changingConfigurations = false;

            // On API 16 and above, FocusManager reports visibility changes back through
            // onVisibilityChanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                FocusManager.register(currentActivity, this);
        } catch (Exception ex) {
            Logger.error("Error: %s", ex.toString());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.info("onActivitySaveInstanceState : " + activity.getClass().getName());
    }

    /**
     * The wm__DONE extra marks an intent as handled, so a deep link runs once even when the same
     * activity starts again after returning from the background.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Logger.info("onActivityStarted : " + activity.getClass().getName());

        try {
            if (!activity.getIntent().hasExtra("wm__DONE")) {
                DeepLinkHandler.handleDeepLink(activity.getIntent());
                activity.getIntent().putExtra("wm__DONE", 0);
            }
        } catch (Exception e) {
            Logger.error("cant handle with getIntent " + e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {

            String activityKey = activity.toString();

            // Only an instance counted on resume lowers the depth, so a stop without a matching
            // resume cannot drive it below the real count.
            if (resumedActivities != null && resumedActivities.containsKey(activityKey) && resumedActivities.get(activityKey)) {
                sessionDepth--;
                resumedActivities.remove(activityKey);
            }

            Logger.debug("onActivityStopped-- sessionDepth : " + sessionDepth);

            // The session ends only when nothing is visible, no configuration change is in
            // progress and the stopped activity is the current one, compared by toString().
            if (!changingConfigurations && sessionDepth == 0 && currentActivity.get() != null && activity.toString().equals(currentActivity.get().toString())) {
                setInBackground(true);
            }

            Logger.info("onActivityStopped : " + activity.getClass().getName());
        } catch (Exception ex) {
            Logger.error("Error: %s", ex.toString());
        }
    }

    public int getOfflineFiles() {
        return (config == null) ? 1000 : config.getOfflineFiles();
    }

    public int getOfflineRecords() {
        return (config == null) ? 10 : config.getOfflineRecords();
    }
}

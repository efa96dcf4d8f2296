/*
 * Implements the SDK's static entry points behind the public facade: starting once per process,
 * applying numeric flags, storing user attributes and ids, recording goals, triggering campaigns
 * by key and restarting. Start first reads managed app restrictions, then creates the single
 * instance, which registers for DATA_FETCHED, and then calls loadAppData. App config comes through
 * the analytics tracker. On success handleAppData applies and saves it; on failure the saved copy
 * is replayed in offline mode. A trigger that arrives before any promotion data exists is held in
 * two static fields and replayed when DATA_FETCHED is broadcast, which also starts the happy
 * moment manager.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only instance is created by start and kept in sdkInstance, where it serves as the event bus
 * listener; all other state is static.
 */
public class AbbiSdkCore implements EventBus.EventListener {


    /**
     * Non-null once a start has passed the key checks; later starts then skip creation, and
     * restart refuses to run while it is null.
     */
    private static AbbiSdkCore sdkInstance = null;

    //region vars
    private static volatile Application application = null;

    /**
     * Key and deep link of a trigger received before promotion data existed. At most one trigger
     * is held, a later early trigger overwrites it, and both fields are cleared after the replay
     * on DATA_FETCHED.
     */
    private static String campaignKey;
    private static String campaignDeepLink;
    //endregion

    //region ctor
    public AbbiSdkCore(String appKey, String appSecret, Application application) {
        // Stored in the static field that getApp returns and that handleAppData uses to unregister
        // callbacks when the SDK is disabled.
        AbbiSdkCore.application = application;

        Log.i(ABBI.class.getName(),
                "ABBI_SDK | Started with SDK (v" +
                        UserData.getInstance().getSdkVersion() +
                        ") with app " +
                        UserData.getInstance().getAppName() +
                        " (v" +
                        UserData.getInstance().getAppVersion() +
                        ") with app key " + appKey);

        AppInspector.getInstance().init(appKey, appSecret, application);
        // Registration lets onBroadcastEvent start happy moments and replay a held trigger; start
        // calls loadAppData only after this constructor returns, so the listener is in place
        // first.
        EventBus.getInstance().register(this, "walkme.sdk.DATA_FETCHED");


    }
    //endregion

    //region public Methods
    //region getters-setters

    public static synchronized Application getApp() {
        // Reflection is used only while no application is stored. A found value is cached in the
        // field, and a failed lookup leaves it null so the next call tries again.
        if (application == null) {
            try {
                application = fetchCurrentApplication();
            } catch (Exception e) {
                Logger.info("Failed get APP from Reflection..");
            }
        }
        return application;
    }

    //endregion
    //region  flags and configs
    public static void applyFlag(int flag) {
        // Values with no case are ignored. The same int arrives from ABBI.setFlag, from ABBI.start
        // with flags before starting, and from handleAppData when debug is requested.
        switch (flag) {
            case 9999:
                Logger.info("ABBI_SDK | Happy moment flag enabled");
                HappyMomentManager.getInstance().enableDebugMode();
                break;
            case 1111:
                // The values 0, 1111 and 2222 each select a named API environment through
                // ApiClient.
                ApiClient.setEnvironment("STAGING");
                break;
            case 2222:
                ApiClient.setEnvironment("DR");
                break;
            case 8888:
                AppInspector.getInstance().restartTracking();
                break;
            case 1739:
                Logger.logsEnabled = true;
                Logger.info("ABBI_SDK | Logs enabled");
                break;
            case 1578:
                AppInspector.getInstance().setDebugMode(true);
                break;
            case 1234:
                // Lets triggerCampaign proceed while edit mode is active, and makes
                // onPromotionsLoaded also log simulate mode.
                PromotionController.isInitialized = true;
                break;
            case 0:
                ApiClient.setEnvironment("QA");
                break;
        }
    }


    static void setCampaignInfoListener(ABBI.WMCampaignInfoListener delegate) {
        Logger.info("ABBI_SDK | Campaign info delegate was set");
        // The listener is handed to PromotionController rather than kept here.
        PromotionController.getInstance().setCampaignInfoListener(delegate);
    }

    //endregion
    //region setConfigs
    public static synchronized void setApp(Context ctx) {
        // Unchecked cast: a Context that is not an Application throws ClassCastException.
        // ABBI.setApp calls this only while no application is stored, but this method itself
        // always overwrites.
        application = (Application) ctx;
    }

    /**
     * Triggers a campaign. The command requires a campaign key. The SDK will scan its list of campaigns for one that matches the key and present it.
     */
    public static void trigger(String campaignKey) {
        // A null link makes triggerCampaign take the pending-promotion path instead of the
        // deep-link path.
        triggerCampaign(campaignKey, null);
    }


    static void setUserAttribute(String name, Object value) {
        Logger.info("ABBI_SDK | User attribute was set\nKey = " + name + "\nValue = " + value.toString());
        // Public attributes go through putAttribute and are logged, unlike private ones, which are
        // written straight into the extra-attribute map.
        UserData.getInstance().getUserAttributes().putAttribute(name, value);
    }


    /**
     * Triggers the campaign that matches the key and opens it with the given deep link.
     */
    public static void trigger(String campaignKey, String link) {
        triggerCampaign(campaignKey, link);
    }

    //endregion
    //region Start
    public static void start(String appKey, String appSecret, Activity activity) {
        // The activity is handed to AppInspector before starting, because the application-based
        // start only receives the Application.
        AppInspector.getInstance().setCurrentActivity(activity);
        start(appKey, appSecret, activity.getApplication());
    }

    public static void start(String appKey, String appSecret, Application application) {

        // Managed restrictions are read only on API 21 and up, where RestrictionsManager exists;
        // on older versions this block is skipped.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Context context = application.getApplicationContext();
                RestrictionsManager restrictionsManager = (RestrictionsManager)
                        context.getSystemService(Context.RESTRICTIONS_SERVICE);

                Bundle restrictions = restrictionsManager.getApplicationRestrictions();
                boolean disable = restrictions.getBoolean("wmSDKDisabled", false);
                // A managed wmSDKDisabled of true aborts start before any instance is created or
                // config is fetched.
                if (disable) {
                    return;
                }
                String wmSDKOrg = restrictions.getString("wmSDKOrg", null);
                // A non-empty org is recorded both as a user attribute and on UserData.
                if (!TextUtils.isEmpty(wmSDKOrg)) {
                    setUserAttribute("wmSDKOrg", wmSDKOrg);
                    UserData.getInstance().setWmSdkOrg(wmSDKOrg);
                }
            } catch (Exception e) {
                // Any failure while reading restrictions is logged, and start continues as if none
                // were set.
                Logger.error(e.getMessage());
            }
        }

        // Only the first successful start creates the instance and loads app data; later calls
        // still re-read restrictions but do nothing else.
        if (sdkInstance == null) {
            // An empty key or secret leaves sdkInstance null, so a later start with valid values
            // can still succeed.
            if (appKey.isEmpty() || appSecret.isEmpty()) {
                Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't start SDK with empty app key or secret");
                return;
            }
            AbbiSdkCore.sdkInstance = new AbbiSdkCore(appKey, appSecret, application);
            // Runs after the constructor, so the instance is already registered for DATA_FETCHED
            // when the config fetch begins.
            loadAppData();
        }
    }


    public static void start(String appKey, String appSecret, String selfHostedUrl, Application application) {

        // Set before delegating, so the URL is already stored when start loads app data.
        ApiClient.setSelfHostedUrl(selfHostedUrl);
        start(appKey, appSecret, application);
    }
    //endregion

    /**
     * Tracks a goal by name.
     */
    public static void sendGoal(String goalName, Map goalAttribs, String flow) {
        // Null or empty goal names are rejected before anything is recorded.
        if (goalName == null || goalName.isEmpty() ) {
            Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Can't send empty goal");
            Logger.info("ABBI_SDK | Error | Can't send empty goal");
            return;
        }

        // If no attribs
        if (goalAttribs == null) {
            // A null attribute map is replaced by an empty one, so recordGoal always receives a
            // map.
            goalAttribs = new HashMap<>();
        }

        Log.i(ABBI.class.getName(), "ABBI_SDK | Send goal with name: " + goalName);
        Logger.info("ABBI_SDK | Send goal with name: " + goalName);

        // The flow tags where the goal came from; the public ABBI.sendGoal passes "API".
        GoalsManager.getInstance().recordGoal(goalName, goalAttribs,flow);

    }

    /**
     * Injects variable data objects into the user Entity
     */
    static void setUserAttributes(Map<String,Object> variables) {
        // Logs the whole map, then hands it to putAttributes in one call.
        Logger.info("ABBI_SDK | User attributes were set\nAttributes = " + variables.toString());
        UserData.getInstance().getUserAttributes().putAttributes(variables);
    }

    /**
     * Restarts the SDK.
     */
    public static void restart() {
        // Verify started
        if (AbbiSdkCore.sdkInstance == null) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart because SDK is not enabled yet");
            return;
        }

        // Should wait at least 60 seconds
        if (UserData.getInstance().getSessionDuration() < 60) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Restart SDK is possible only after 60 seconds from app start");
            return;
        }

        // Do not allow restart while edit mode is active
        if (EditModeManager.getInstance().isEditMode()) {
            Log.d(ABBI.class.getName(), "ABBI_SDK | Error | Can't restart SDK when power mode is on");
            return;
        }

        // Order matters: state is reset and services stopped first, then app data is reloaded; the
        // happy moment manager starts again once the new campaigns are loaded and sorted
        // (DATA_FETCHED), so no campaign shows from the previous list or a half-filled one.
        Log.i(ABBI.class.getName(), "ABBI_SDK | Restarting SDK");

        // Reset user data controller
        UserData.reset();

        // Stop edit mode manager
        EditModeManager.getInstance().stop();

        // Stop happy moment manager
        HappyMomentManager.getInstance().stop();

        // Stop tracking service
        TrackingService.stop();

        // Reload app data
        loadAppData();

        // Force new happy moment to display
        HappyMomentManager.getInstance().reset();

        //start session
        AnalyticsTracker.getInstance().startSession();

    }

    /**
     * This sets the user id.
     */

    static void setUserId(String userId) {
        Logger.info("ABBI_SDK | User ID was set to: " + userId);
        UserData.getInstance().setAppUserId(userId);
    }


    static void setPrivateUserAttribute(String name, Object value) {
        // Private attributes are not logged. A repeated name replaces the earlier value, as
        // Map.put does.
        UserData.getInstance().getUserAttributes().getExtraAttributes().put(name, value);
    }


    private static void triggerCampaign(final String triggerName, final String triggerUrl) {
        Log.i(ABBI.class.getName(), "ABBI_SDK | Triggered campaign with key: " + triggerName);
        Logger.info("ABBI_SDK | Triggered campaign with key: " + triggerName);

        try {
            // Before any promotion data exists the trigger is parked without further checks. Only
            // the latest parked trigger survives, and it goes through the checks below when it is
            // replayed on DATA_FETCHED.
            if (!PromotionManager.getInstance().hasPromoData()) {
                Logger.debug("Downloading Promotions, Can't show promotion yet");
                AbbiSdkCore.campaignKey = triggerName;
                AbbiSdkCore.campaignDeepLink = triggerUrl;
                return;
            }

            // Rejected when the key is empty, or when edit mode is on unless flag 1234 has set
            // PromotionController.isInitialized.
            if (TextUtils.isEmpty(triggerName) || (EditModeManager.getInstance().isEditMode() && !PromotionController.isInitialized)) {
                Logger.error("ABBI_SDK | Error | Can't show campaign with empty trigger");

                return;
            }

            // Each link of the chain is checked, so a missing catalog or map logs an unknown key
            // instead of throwing.
            if (PromotionManager.getInstance() == null ||
                    PromotionManager.getInstance().getPromoData() == null ||
                    PromotionManager.getInstance().getPromoData().getPromotionsByKey() == null ||
                    !PromotionManager.getInstance().getPromoData().getPromotionsByKey().containsKey(triggerName)) {
                Logger.error("ABBI_SDK | Error | Can't show campaign with key " + triggerName + " because key does not exist");
                return;
            }

            // Only the first promotion under a key is used: a key mapping to the list [A, B]
            // launches A.
            List<WMPromotionObject> promos = PromotionManager.getInstance().getPromoData().getPromotionsByKey().get(triggerName);
            if (promos == null || promos.isEmpty()) {
                return;
            }

            if (!TextUtils.isEmpty(triggerUrl)) {
                Logger.info("Campaign %s triggered with key %s with deep link %s", promos.get(0).getPromotionId(), triggerName, triggerUrl);

                JSONObject actionMetadata = new JSONObject()
                        .put("promotion_id", promos.get(0).getPromotionId())
                        .put("url", triggerUrl);

                PromotionClickHandler.handleSafeStartAction("abbi://safestart/" + ContentParser.encode(actionMetadata.toString()), PromotionLinks.PromotionTrigger.TRIGGER_API, 0, "");

            } else {
                Logger.info("Campaign %s triggered with key %s", promos.get(0).getPromotionId(), triggerName);
                PromotionController.getInstance().setPendingPromotion(promos.get(0).getPromotionId(), PromotionLinks.PromotionTrigger.TRIGGER_API, 0, "", null);
            }
        } catch (Exception e) {
            // Any exception from lookup, JSON building or handling is logged here, so callers of
            // trigger never see it.
            Log.i(ABBI.class.getName(), "ABBI_SDK | Error | Failed to launch trigger API campaign with key " + triggerName);
            Logger.info("ABBI_SDK | Error | Failed to launch trigger API campaign with key " + triggerName);
        }
    }


    static void setPrivateUserAttributes(Map<String,Object> variables){

        try {
            // Each entry goes through setPrivateUserAttribute. An exception, such as one from a
            // null map, stops the loop, and entries already written stay.
            for (String key :  variables.keySet()) {
                setPrivateUserAttribute(key,variables.get(key));
            }
        }catch (Exception  ex){
            Logger.error("Failed to setPrivateUserAttributes  , err " + ex.getLocalizedMessage());
        }

    }



    private static void handleAppData(JSONObject appData, Map<String, List<String>> headers, boolean offline) {
        try {
            // The parsed definition is stored on UserData before resources, headers or the enabled
            // check are handled.
            AppDefinition appDef = new AppDefinition(appData);

            UserData.getInstance().setAppDefinition(appDef);

            try {
                // Resources are read from __ctx__.resources. A JSON failure is logged and does not
                // stop the header and enabled handling below.
                ResourceLoader.load(AbbiSdkCore.getApp(), appData.getJSONObject("__ctx__").getJSONObject("resources"));
            } catch (JSONException e) {
                Logger.error(e);
                Logger.error("Failed to parse resources: %s", e.getMessage());
            }

            try {
                // On the offline path headers is null; any exception in this block is caught
                // below, so the enabled check still runs.
                String debugHeader = HeaderUtils.getHeader(headers, "x-abbi-debug");
                String userClass = HeaderUtils.getHeader(headers, "x-abbi-ucls");

                if (userClass != null) {
                    UserData.getInstance().setUserClass(userClass);
                }

                // Any non-null x-abbi-debug value, even an empty one, turns on both happy moment
                // debug and logs.
                if (debugHeader != null) {
                    applyFlag(ABBIFlags.HAPPY_MOMENT_DEBUG.getValue());
                    applyFlag(ABBIFlags.LOGS.getValue());
                }

                // A stored debug_from_pm preference also enables logs. A non-Boolean value would
                // throw ClassCastException, which the catch below logs.
                Boolean debugPreview = (Boolean) PreferencesManager.getInstance().getObject("WalkMeUser", "debug_from_pm");
                if (debugPreview != null && debugPreview) {
                    applyFlag(ABBIFlags.LOGS.getValue());
                }

            } catch (Exception e) {
                Logger.error(e);
                Logger.error("Failed to parse resources: %s", e.getMessage());
            }

            // Only an enabled definition is saved under APP_DEF, so loadOfflineData replays the
            // last enabled config. A disabled one shuts the inspector down and unregisters its
            // lifecycle callbacks.
            if (appDef.isEnabled()) {
                Logger.info("SDK is enabled. Start gathering data..");
                AppInspector.getInstance().loadConfig(appDef, offline);
                LocalStorage.getInstance().save("APP_DEF", appData.toString());
            } else {
                AppInspector.getInstance().shutdown();
                application.unregisterActivityLifecycleCallbacks(AppInspector.getInstance());
                Log.i(ABBI.class.getName(), "ABBI_SDK | Error | Can't get data because SDK is disabled");
                Logger.error("ABBI_SDK | Error | Can't get data because SDK is disabled");
            }
        } catch (Exception e) {
            Logger.error("Failed. error: %s", e.getMessage());
        }
    }

    static void clearPrivateUserAttributes() {
        try {
            UserData.getInstance().getUserAttributes().getExtraAttributes().clear();
        } catch (Exception ex) {
            Logger.error("Can't clearPrivateAttributes, err " + ex.getLocalizedMessage());
        }
    }

    //endregion
    //region private Methods

    private static Application fetchCurrentApplication() throws Exception {
        // Reads the process Application through the framework's ActivityThread.currentApplication
        // static method. Any reflection failure propagates to getApp, which logs it.
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Method method = activityThreadClass.getMethod("currentApplication");
        return (Application) method.invoke(null, (Object[]) null);
    }


    private static void loadAppData() {
        try {
            AnalyticsTracker.getInstance().fetchAppConfig(new DataCallback() {
                @Override
                public void onSuccess(JSONObject appData, Map<String, List<String>> headers) {
                    // Live data is applied with its response headers and offline set to false.
                    handleAppData(appData, headers, false);
                }

                @Override
                public void onFailure(JSONObject appData) {
                    Logger.error("Offline mode, loading app data from file");
                    // The saved file is read only when the failure carries no app data; a non-null
                    // payload is only logged.
                    if (appData == null) {
                        loadOfflineData();
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("Failed. error: %s", e.getMessage());
        }
    }


    private static void loadOfflineData() {
        JSONObject appData = null;
        try {
            // Reads the copy handleAppData saved under APP_DEF. If reading fails or yields null,
            // nothing is applied.
            appData = LocalStorage.getInstance().getJson("APP_DEF");
        } catch (Exception ex) {
            Logger.error(ex.getLocalizedMessage());
        }

        if (null != appData) {
            // No headers exist offline, and offline=true is passed on to AppInspector.loadConfig.
            handleAppData(appData, null, true);
        }


    }

    //endregion
    @Override
    public void onBroadcastEvent(String name, Bundle payload) {

        try {
            // DATA_FETCHED is posted by PromotionManager.onPromotionsLoaded after promotions are
            // refreshed.
            if (name.equals("walkme.sdk.DATA_FETCHED")) {
                // Start happy moment manager (stopped by restart until the campaigns are loaded)
                HappyMomentManager.getInstance().start();
            }
            // A parked trigger is replayed with its deep link, and both fields are then cleared so
            // it fires only once.
            if (name.equals("walkme.sdk.DATA_FETCHED") && campaignKey != null) {
                triggerCampaign(campaignKey, campaignDeepLink);

                //Reset the key
                campaignKey = null;
                campaignDeepLink = null;
            }
        } catch (Exception ex) {
            Logger.error("error handle broadcast Event " + ex);
        }


    }


}

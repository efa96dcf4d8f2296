/*
 * Gathers device, app, session and user details into one lazily created singleton and serializes
 * them for server requests through buildUserPayload. The private constructor subscribes to
 * configuration-changed events and calls initialize to start the first session and read
 * environment state. It then fixes the device uid, the installation id created on first run, the
 * app version and name, any simulated power mode and the stored credentials. Later calls to
 * initialize start new sessions on the same instance, while reset discards it and builds a fresh
 * one. Setters from the rest of the SDK feed the definition, user class, rate and credentials, and
 * buildUserPayload reads whatever values are current.
 */
package abbi.io.abbisdk;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserData implements EventBus.EventListener {
    /**
     * Not assigned anywhere in this class, so payloads and getUserPdrQuoted carry STATIC.
     */
    private volatile String userPdr = "STATIC";
    private double rate;
    private String osVersion = "-1";
    private String sdkVersion = "-1";
    private String userClass = "-1";
    private String isNewUser = "false";
    private String isPushEnabled = "false";
    private String timezone = "-1";
    private String network = "NA";
    private String uid;
    private String powerMode;
    private String bundleId;
    /**
     * Starts as the encoded form of NA and is replaced only when a Wi-Fi SSID is read.
     */
    private String ssid = IdGenerator.encode("NA");
    private String operatorName = "NA";
    private String locationLat = "-1";
    private String locationLong = "-1";
    private String cameraPermission;
    private String contactsPermission;
    private String locationPermission;
    private String accessibilityState = "";
    /**
     * key and secret stay -1 until loadCredentials finds stored values or storeCredentials sets
     * them.
     */
    private String key = "-1";
    private String secret = "-1";
    private String locale;
    private String appSessionId;
    private String appUserId;
    private String sessionId;
    private int viewEntryTime;
    /**
     * An empty definition until setAppDefinition replaces it, so hasTrackActivityCallback is false
     * before then.
     */
    private AppDefinition appDefinition = new AppDefinition(); // app definition
    private final UserAttributes userAttributes = new UserAttributes();
    private long sessionStartTime;
    private long userCreationTs;
    /**
     * 0 until the first setAppDefinition; getSessionDuration reports 0 while it is unset.
     */
    private long appDefinitionTime;
    private String installationId = "-1";
    private String wmSdkOrg = "";
    private String orientation;
    private String deviceModel;
    private String appName;
    private String appVersion;
 
    private UserData(Context context) {
        try {
            // All steps share one try, so a throw at any point leaves the later fields at their
            // defaults; for example, a missing or non-Long user_creation_ts stops before
            // sdkVersion is set.
            EventBus.getInstance().register(this,
                    "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");
            // initialize must run before the first-run block, because that block stores
            // sessionStartTime as the user's creation time.
            initialize();
            uid = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String simulateTempDeviceId = readSimulateDeviceId();
            // A device id saved for simulation replaces ANDROID_ID when present.
            if (simulateTempDeviceId != null) {
                uid = simulateTempDeviceId;
            }
            appSessionId = UUID.randomUUID().toString();
            // No stored installation id marks a first run: the user is flagged as new, and a fresh
            // installation id and creation time are saved before being read back below.
            if (PreferencesManager.getInstance().getObject("WalkMeUser", "installation_id") == null) {
                isNewUser = "true";
                PreferencesManager.getInstance().putValue("WalkMeUser", "installation_id", UUID.randomUUID().toString());
                PreferencesManager.getInstance().putValue("WalkMeUser", "user_creation_ts", Long.valueOf(sessionStartTime));
                PreferencesManager.getInstance().setVariable(PreferencesManager.appPackageName + ".user.creation_ts",
                        Long.valueOf(sessionStartTime));
            }
            // Reading back from preferences means first and later runs take the same path.
            installationId = (String) PreferencesManager.getInstance().getObject("WalkMeUser", "installation_id");
            userCreationTs = (Long) PreferencesManager.getInstance().getObject(
                    "WalkMeUser", "user_creation_ts");
            sdkVersion = "1.15.0";
            deviceModel = Build.MODEL;
            osVersion = Build.VERSION.RELEASE;
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                appVersion = pinfo.versionName;
            } catch (Exception e) {
                appVersion = "NO VERSION";
            }
            appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            // Also switches on the debug, simulate and log flags when simulation ids are stored.
            powerMode = resolvePowerModeSimulation();
            bundleId = context.getPackageName();
            appUserId = (String) PreferencesManager.getInstance().getObject("WalkMeUser", "APP_USER_ID");
            loadCredentials();
            Logger.debug("===== ABBI Start [" + sdkVersion + "] ===========");
        } catch (Exception e) {
            Logger.debug("ABUserData error. message: %s", e.getMessage());
        }
    }

    private void loadCredentials() {
        try {
            // Credentials are stored as one JSON string under "<package>.app.credentials"; a
            // missing key reads as -1, and a failed read or parse keeps the defaults.
            String credentialsName = PreferencesManager.appPackageName
                    + ".app" + ".credentials";
            JSONObject variablePayload = new JSONObject(
                    PreferencesManager.getInstance().getProviderValue(credentialsName));
            key = variablePayload.optString("key", "-1");
            secret = variablePayload.optString("secret", "-1");
        } catch (Exception e) {
            Logger.w("===== ABBI Start [" + sdkVersion + "] ===========");
        }
    }

    private String resolvePowerModeSimulation() {
        Object promotionIds = PreferencesManager.getInstance().getObject("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
        Object goalIds = PreferencesManager.getInstance().getObject("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
        // Either stored id list is enough to build a payload; a missing one becomes an empty
        // string and so an empty array.
        if (promotionIds != null || goalIds != null) {
            String tempPowerMode = buildSimulatePayload(promotionIds != null ? promotionIds.toString() : "",
                    goalIds != null ? goalIds.toString() : "");
            // A null result means the ids could not be parsed, so no flags are set and powerMode
            // stays null.
            if (tempPowerMode != null) {
                Logger.info("====================== SIMULATE  MODE power mode ====================");
                AbbiSdkCore.applyFlag(ABBIFlags.HAPPY_MOMENT_DEBUG.getValue());
                AbbiSdkCore.applyFlag(ABBIFlags.SIMULATE.getValue());
                AbbiSdkCore.applyFlag(ABBIFlags.LOGS.getValue());
                return tempPowerMode;
            }
        }
        return null;
    }

    private String readSimulateDeviceId() {
        String tempDeviceId = null;
        try {
            tempDeviceId = PreferencesManager.getInstance().getString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        } catch (Exception e) {
            Logger.w(e.getMessage());
        }
        return tempDeviceId;
    }

    private static UserData instance;

    /**
     * Built on first use from the ABBI application context; later calls return the same object
     * until reset.
     */
    public static UserData getInstance() {
        if (instance == null) {
            instance = new UserData(ABBI.getApp().getApplicationContext());
        }
        return instance;
    }

    private String checkPermissionState(Context context, String permissionName) {
        String result = "unknown";
        try {
            int state = ContextCompat.checkSelfPermission(context, permissionName);
            // A check that throws leaves the result as unknown.
            if(state == PackageManager.PERMISSION_GRANTED) {
                result = "approved";
            } else if (state == PackageManager.PERMISSION_DENIED) {
                result = "not_approved";
            }
        } catch (Exception e) {
            Logger.w(e.getMessage());
        }
        return result;
    }

    private void updateNetworkIfPermitted(Context context) {
        // Without ACCESS_NETWORK_STATE the network fields keep their previous values, NA at first.
        if (ContentParser.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            updateNetworkState(context);
        }
    }

    // Builds the Base64-encoded simulate payload sent as the power mode header
    private String buildSimulatePayload(String promotionsIdsRef, String actionIdsRef) {
        String payload = null;
        try {
            JSONObject simulatePromotionPayload = new JSONObject();
            JSONArray promotionsArray = new JSONArray();
            if (!TextUtils.isEmpty(promotionsIdsRef)) {
                // Ids are comma separated and parsed as longs: promotions "4,7" and empty goals
                // give promotion_ids [4,7], action_ids [] and mode simulate. A non-numeric id
                // throws into the outer catch, and the result is null.
                String[] promotionsIds = promotionsIdsRef.split(",");
                for (int i = 0; i < promotionsIds.length; i++) {
                    promotionsArray.put(Long.valueOf(promotionsIds[i]));
                }
            }
            JSONArray goalsIdsArray = new JSONArray();
            if (!TextUtils.isEmpty(actionIdsRef)) {
                String [] goalsIds = actionIdsRef.split(",");
                for (int i = 0; i < goalsIds.length; i++) {
                    goalsIdsArray.put(Long.valueOf(goalsIds[i]));
                }
            }
            simulatePromotionPayload.put("action_ids", goalsIdsArray);
            simulatePromotionPayload.put("promotion_ids", promotionsArray);
            simulatePromotionPayload.put("mode", "simulate");
            payload = simulatePromotionPayload.toString();
            try {
                // NO_WRAP leaves out line breaks, so the encoded value stays on one line.
                payload = Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                Logger.w(e);
            }
        } catch (Exception e) {
            Logger.debug("parsing error. message: %s", e.getMessage());
            payload = null;
        }
        return payload;
    }

    public static void reset() {
        // Clearing the field first makes getInstance build a new object, which registers again and
        // starts a new session.
        instance = null;
        getInstance();
    }

    private void updateNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkState = cm.getActiveNetworkInfo();
            if (networkState != null) {
                // For Wi-Fi, the SSID comes from extra info with its quotes stripped, so a quoted
                // Home becomes Home before encoding; mobile maps to 3G, and other types leave
                // network unchanged.
                if (networkState.getType() == ConnectivityManager.TYPE_WIFI) {
                    network = "WIFI";
                    String wifiSsid = networkState.getExtraInfo();
                    if (wifiSsid != null) {
                        ssid = wifiSsid.replaceAll("\"", "");
                        // An empty SSID is kept as the empty string rather than encoded.
                        if (!TextUtils.isEmpty(ssid)) {
                            ssid = IdGenerator.encode(ssid);
                        }
                    }
                } else if (networkState.getType() == ConnectivityManager.TYPE_MOBILE) {
                    network = "3G";
                }
            } else {
                network = "OFFLINE";
            }
        } catch (Exception e) {
            network = "NA";
            Logger.w("Failed to Update Network State");
        }
    }

    private String getPushEnabledState(Context context) {
        String enabled = "unknown";
        // Below KitKat the state is reported as unknown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            enabled = NotificationChecker.isNotificationEnabled(context) ? "true" : "false";
        }
        return enabled;
    }

    private void refreshPermissions(Context context) {
        cameraPermission = checkPermissionState(context, Manifest.permission.CAMERA);
        contactsPermission = checkPermissionState(context, Manifest.permission.READ_CONTACTS);
        locationPermission = checkPermissionState(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void refreshAccessibility(Context context) {
        try {
            boolean accessibilityOn = false;
            AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            for (AccessibilityServiceInfo service : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                // Only enabled services whose id contains TalkBackService or SelectToSpeakService
                // count as on; any other enabled service leaves the state disabled.
                if (service.getId().contains("TalkBackService") || service.getId().contains("SelectToSpeakService")) {
                    accessibilityOn = true;
                    break;
                }
            }
            accessibilityState = accessibilityOn ? "enabled" : "disabled";
        } catch (Exception e) {
            Logger.w("failed to check if accessibility is on");
            accessibilityState = "unknown";
        }
    }

    public String getAppVersion() {
        return appVersion;
    }

    public boolean hasTrackActivityCallback() {
        return appDefinition.hasTrackActivityCallback();
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public String getCameraPermission() {
        return cameraPermission;
    }

    public String getContactsPermission() {
        return contactsPermission;
    }

    public String getLocationPermission() {
        return locationPermission;
    }

    public String getAccessibility() {
        // Re-checks on every call, which also updates the cached value that buildUserPayload
        // sends.
        refreshAccessibility(ABBI.getApp().getApplicationContext());
        return accessibilityState;
    }

    public void setRate(double mRate) {
        rate = mRate;
    }
    public void setViewEntryTime(int seconds) {
        viewEntryTime = seconds;
    }

    public void setAppDefinition(AppDefinition appDefinitionModel) {
        // The time is stamped here, so session_duration counts from the latest definition, not
        // from the session start.
        appDefinitionTime = System.currentTimeMillis();
        appDefinition = appDefinitionModel;
    }

    public void setUserClass(String mUserClass) {
        userClass = mUserClass;
    }

    @Override
    public void onBroadcastEvent(String eventKey, Bundle value) {
        try {
            Logger.debug("onBroadcastEvent() called with key: %s", eventKey);
            switch (eventKey) {
                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    refreshOrientation();
                    break;
            }
        } catch (Exception e) {
            Logger.w(e.getMessage());
        }
    }

    public void storeCredentials(String keyCredential, String secretCredential) {
        // The fields change even if saving fails, so the new credentials last for this instance.
        key = keyCredential;
        secret = secretCredential;
        try {
            JSONObject credentialsPayload = new JSONObject();
            credentialsPayload.put("key", key);
            credentialsPayload.put("secret", secret);
            PreferencesManager.getInstance().setVariable(PreferencesManager.appPackageName
                    + ".app" + ".credentials", credentialsPayload.toString());
        } catch (Exception e) {
            Logger.w("Failed to store credential");
        }
    }

    public void setWmSdkOrg(String orgValue) {
        wmSdkOrg = orgValue;
    }

    public UserAttributes getUserAttributes() {
        return userAttributes;
    }

    public void setAppUserId(String mAppUserId) {
        appUserId = mAppUserId;
        // Persisted so the constructor can restore it on the next run.
        PreferencesManager.getInstance().putValue("WalkMeUser", "APP_USER_ID", appUserId);
    }


    public JSONObject buildUserPayload() {
        // Values are snapshots from the last initialize or refresh, except session_duration and
        // client_ts, which are computed now. A null value makes org.json drop that key, and any
        // failing put makes the whole result null.
        JSONObject payload = new JSONObject();
        try {
            payload.put("uid", uid);
            payload.put("device_model", deviceModel);
            payload.put("system_name", "Android");
            payload.put("osid", osVersion);
            // did carries the same device model as device_model.
            payload.put("did", deviceModel);
            payload.put("appvid", appVersion);
            payload.put("appn", appName);
            payload.put("dorien", orientation);
            payload.put("locale", locale);
            payload.put("sdk_ver", sdkVersion);
            payload.put("user_cls", userClass);
            payload.put("session_id", sessionId);
            payload.put("app_session_id", appSessionId);
            payload.put("is_new_user", isNewUser);
            payload.put("is_push_enabled", isPushEnabled);
            // The creation time is sent as a string of milliseconds.
            payload.put("user_creation_ts", "" + userCreationTs);
            payload.put("api_ver", DefaultValues.API_VERSION);
            payload.put("session_duration", String.valueOf(getSessionDuration()));
            payload.put("network", network);
            payload.put("ssid", getSsid());
            payload.put("timezone", timezone);
            payload.put("user_pdr", userPdr);
            payload.put("location_lat", locationLat);
            payload.put("location_long", locationLong);
            payload.put("bundle_id", bundleId);
            // Milliseconds since the epoch, which do not depend on the time zone chosen.
            payload.put("client_ts", (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis()));
            payload.put("is_camera_enabled", cameraPermission);
            payload.put("is_contacts_enabled", contactsPermission);
            payload.put("is_location_enabled", locationPermission);
            payload.put("installation_id", installationId);
            payload.put("wmSDKOrg", wmSdkOrg);
            payload.put("accessibility", accessibilityState);
            if (!TextUtils.isEmpty(appUserId)) {
                payload.put("app_user_id", appUserId);
            }
            if (powerMode != null) {
                payload.put("x-abbi-pmode", powerMode);
            }
        } catch (Exception e) {
            Logger.debug("parsing error. message: %s", e.getMessage());
            payload = null;
        }
        return payload;
    }

    public double getSessionDuration() {
        // Seconds as a fraction: a definition set 2500 ms ago gives 2.5.
        return (appDefinitionTime > 0) ? (System.currentTimeMillis() - appDefinitionTime) / 1000.0D : 0;
    }

    public int getViewEntryTime() {
        return viewEntryTime;
    }

    public long getAccountAge() {
        // Milliseconds since the stored creation time; on a first run that time is the session
        // start.
        return System.currentTimeMillis() - userCreationTs;
    }

    public void refreshOrientation() {
        Context context = ABBI.getApp().getApplicationContext();
        if (context != null) {
            int mOrientation = context.getResources().getConfiguration().orientation;
            // Any orientation other than portrait, including undefined, is reported as LSL.
            orientation = (mOrientation == Configuration.ORIENTATION_PORTRAIT) ? "PRT_REG" : "LSL";
        }
    }

    /**
     * Starts a new session: a new session id, the view entry time reset to 0, a CtaTracker rollover, and
     * re-read environment fields. appSessionId is not changed here and stays fixed for the
     * instance.
     */
    public void initialize() {
        Context context = ABBI.getApp().getApplicationContext();
        sessionStartTime = System.currentTimeMillis();
        CtaTracker.getInstance().rollOverSession();
        sessionId = UUID.randomUUID().toString();
        viewEntryTime = 0;
        locale = Locale.getDefault().toString();
        // These reads run for each session, so network, push, locale, timezone, orientation,
        // permissions and accessibility reflect the moment the session began.
        updateNetworkIfPermitted(context);
        isPushEnabled = getPushEnabledState(context);
        timezone = TimeZone.getDefault().getID();
        refreshOrientation();
        refreshPermissions(context);
        refreshAccessibility(context);
    }
    public String getUserPdrQuoted() {
        // Wraps the value in single quotes, giving 'STATIC'.
        return "'" + userPdr + "'";
    }
    public double getRate() {
        return rate;
    }
    public String getKey() {
        return key;
    }
    public String getSecret() {
        return secret;
    }
    public String getUid() {
        return uid;
    }
    public String getAppName() {
        return appName;
    }
    public String getLocale() {
        return locale;
    }
    public String getSdkVersion() {
        return sdkVersion;
    }
    public String getSessionId() {
        return sessionId;
    }
    public String getTimezone() {
        return timezone;
    }
    public String getNetwork() {
        return network;
    }

    public String getOrientationLabel() {
        // PRT_REG maps to portrait; any other stored label maps to landscape.
        return (orientation.equals("PRT_REG")) ? "portrait" : "landscape";
    }

    public String getSsid() {
        return ssid;
    }

    public String getOperatorQuoted() {
        // operatorName is not assigned anywhere in this class, so this gives 'NA'.
        return "'" + operatorName + "'";
    }

    public String getPushEnabled() {
        return isPushEnabled;
    }

    public AppDefinition getAppDefinitionObject() {
        return appDefinition;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

}

/*
 * Parses a server JSON definition into settings that other SDK classes read through getters. The
 * one-argument constructor runs parseDefinition once, which reads the "__ctx__" object and then
 * its "app" object, and hands "app" to each section parser in turn. A missing section leaves that
 * section's defaults in place. Some parsers also act at parse time instead of only storing values:
 * the app type can switch on AppInspector debug mode, and the runtime config sets analytics
 * tracking and may install the exception handler. The no-argument constructor parses nothing, so
 * every field keeps its initial value.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDefinition extends JSONObject {
    /**
     * Goal ids taken from the user's "goals" string; stays empty unless parseGoals finds that
     * string.
     */
    private ArrayList goals = new ArrayList<String>();
    /**
     * Replaced by the "caps" object whenever "__ctx__" exists, which leaves it null if that object
     * has no "caps" key; without "__ctx__" it gets fixed default caps instead.
     */
    private JSONObject caps = new JSONObject();
    private JSONArray actions = new JSONArray();
    private JSONObject context;
    private ArrayList<UserAttribute> attributes = new ArrayList<>();
    private JSONObject elements = new JSONObject();
    private boolean isEnabled;
    private JSONObject monitoring = null;
    /**
     * Stays 5000 ms unless power_mode gives a positive interval in seconds.
     */
    private int powerModeIntervalMs = 5000;
    private int numOfTaps = 5;
    /**
     * The three offline limits stay 0 when there is no "app" object, because parseOfflineMode only
     * runs inside that branch.
     */
    private int offlineDays;
    private int offlineFiles;
    private int offlineRecords;
    private boolean accessibilityEnabled;
    private boolean requestFocus;
    /**
     * Event names from "filtered_sdk_events"; empty when that array is missing or empty.
     */
    private List<String> ignoredEvents = new ArrayList<>();

    private final JSONObject source;

    public AppDefinition(){
      source = null;
    }

    public AppDefinition(JSONObject source) {
        this.source = source;
        parseDefinition();
    }

    private void handleAppType(int type) {
        // Only type 11 has an effect; the default type 10 and every other value change nothing.
        switch (type) {
            case 11:
                AppInspector.getInstance().setDebugMode(true);
                break;
            default:
                break;
        }
    }

    private void parseAttributes(JSONObject app) {
        try {
            ArrayList attributes = new ArrayList();
            JSONArray attArray = app.optJSONArray("attributes");
            // If "attributes" is absent, optJSONArray gives null and length() throws; the catch
            // then keeps the earlier empty list.
            for (int i = 0; i < attArray.length(); i++) {
                JSONObject obj = attArray.getJSONObject(i);
                attributes.add(new UserAttribute(obj));
            }
            // The new list is swapped in only after every entry has parsed, so one bad entry
            // leaves the field as it was rather than half filled.
            this.attributes = attributes;
        } catch (Exception ex) {
        }
    }

    private void parseRuntimeConfig(JSONObject app) {
        try {
            //RuntimeConfig
            JSONObject runtimeConfig = app.optJSONObject("runtime_config");
            if (runtimeConfig != null) {
                JSONObject eventsConfig = runtimeConfig.optJSONObject("events");
                if (eventsConfig != null) {
                    // Tracking defaults to on when "events" lacks "enabled"; when "events" itself
                    // is absent the tracker is not touched.
                    boolean isTrackingEnabled = eventsConfig.optBoolean("enabled", true);
                    AnalyticsTracker.getInstance().setTrackingEnabled(isTrackingEnabled);
                }
                JSONObject errorHandlingConfig = runtimeConfig.optJSONObject("error_handling");
                // The handler is installed unless error_handling is present with enabled set to
                // false; a missing section counts as enabled. None of this runs without
                // runtime_config.
                if (errorHandlingConfig == null ||
                        errorHandlingConfig.optBoolean("enabled", true)) {
                    AppInspector.getInstance().installExceptionHandler();
                }
                parseIgnoredEvents(runtimeConfig);
            }
        } catch (Exception e) {
            Logger.w(e.getMessage());
        }
    }

    private void parsePowerMode(JSONObject app) {
        JSONObject powerMode = app.optJSONObject("power_mode");
        if (powerMode != null) {
            int interval = powerMode.optInt("interval", -1);
            // The interval arrives in seconds: 3 becomes 3000 ms, while 0, a negative value or a
            // missing key falls back to 5000 ms.
            powerModeIntervalMs = interval > 0 ? interval * 1000 : 5_000;//5000 default
            numOfTaps = powerMode.optInt("num_of_taps", 5);
        }
    }
    private void parseOfflineMode(JSONObject app) {
        JSONObject offlineMode = app.optJSONObject("offline_mode");
        // With no offline_mode the defaults are 5 days, 1000 files and 10 records; with
        // offline_mode present, each missing key reads as 0 instead.
        if (offlineMode == null) {
            offlineDays = 5;
            offlineFiles = 1000;
            offlineRecords = 10;
        } else {
            offlineDays = offlineMode.optInt("num_of_days");
            offlineFiles = offlineMode.optInt("num_of_files");
            offlineRecords = offlineMode.optInt("num_of_records");
        }
    }

    private void parseAccessibility(JSONObject app) {
        try {
            JSONObject accessibility = app.optJSONObject("accessibility");
            if (accessibility != null) {
                accessibilityEnabled = accessibility.optBoolean("enabled", false);
                requestFocus = accessibility.optBoolean("requestAccessibilityFocus", false);
            }
        } catch (Exception e) {
            Logger.w("parseAccessibility failed");
        }
    }

    private void parseIgnoredEvents(JSONObject runtimeConfig) {
        try {
            JSONArray ids = runtimeConfig.optJSONArray("filtered_sdk_events");
            // A missing array makes ids null and this call throws, which is caught and logged,
            // leaving the list empty.
            if (ids.length() > 0) {
                for (int i = 0; i < ids.length(); i++) {
                    ignoredEvents.add(ids.getString(i));
                }
            }
        } catch (Exception e) {
            Logger.w("parseEventsToIgnore failed " + e.getMessage());
        }
    }

    private void parseDefinition() {
        try {
            // All steps share one try, so a throw at any point skips the rest, including isEnabled
            // and parseGoals.
            final int DEFAULT_APP_TYPE = 10;
            int _type = DEFAULT_APP_TYPE;
            context = source.optJSONObject("__ctx__");
            if (context != null) {
                caps = context.optJSONObject("caps");
                JSONObject app = context.optJSONObject("app");
                if (app != null) {
                    actions = app.optJSONArray("actions");
                    elements = app.optJSONObject("elements");
                    _type = app.optInt("type", DEFAULT_APP_TYPE);
                    parseAttributes(app);
                    parsePowerMode(app);
                    parseRuntimeConfig(app);
                    parseOfflineMode(app);
                    parseAccessibility(app);
                    monitoring = app.optJSONObject("monitoring");
                }
            } else {
                caps.put("imps_delta", 30000).put("max_session_imps", 10);
            }
            // enabled is read from the top level of source, not from "__ctx__", and defaults to
            // false.
            isEnabled = source.optBoolean("enabled", false);
            // _type stays 10 unless "app" supplies a type, so debug mode needs an explicit 11.
            handleAppType(_type);
            parseGoals();
        } catch (Exception e) {
            Logger.w("=== ERR Failed parse app def model");
        }
    }

    private void parseGoals() {
        try {
            if (context != null) {
                // getJSONObject and getString throw when their key is missing, so a definition
                // without user goals ends in the catch and goals stays empty.
                JSONObject user = context.getJSONObject("user");
                if (user != null) {
                    String goalsIds = user.getString("goals");
                    if (goalsIds != null) {
                        // Ids are separated by a literal pipe, escaped for the regex: "12|34"
                        // gives ["12", "34"].
                        String[] goalsArray = goalsIds.split("\\|");
                        this.goals = new ArrayList<String>(Arrays.asList(goalsArray));
                    }
                }
            }
        } catch (Exception ex) {
            Logger.w("=== ERR Failed to get user goals");
        }
    }

    public JSONObject getCaps() {
        return caps;
    }

    public JSONArray getActions() {
        return actions;
    }

    /**
     * Scans actions for the first one named track_activity_callback; the result is false when
     * actions is null or empty, or when reading an entry throws.
     */
    public boolean hasTrackActivityCallback() {
        boolean result = false;
        try {
            if (actions != null && actions.length() > 0) {
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    String name = action.optString("name");
                    if (!TextUtils.isEmpty(name) && name.equals("track_activity_callback")) {
                        result = true;
                        break;
                    }
                }
            }
        }catch (Exception e) {
            Logger.w(e.getMessage());
        }
        return result;
    }

    public ArrayList<UserAttribute> getAttributes() {
        return attributes;
    }

    public JSONObject getElements() {
        return elements;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public ArrayList getGoals() {
        return goals;
    }

    public int getPowerModeIntervalMs() {
        return powerModeIntervalMs;
    }

    public int getNumOfTaps() {
        return numOfTaps;
    }

    public int getOfflineDays() {
        return offlineDays;
    }

    public int getOfflineFiles() {
        return offlineFiles;
    }

    public int getOfflineRecords() {
        return offlineRecords;
    }

    public JSONObject getMonitoring() {
        return monitoring;
    }

    public boolean isAccessibilityEnabled() {
        return accessibilityEnabled;
    }

    public boolean isRequestAccessibilityFocus() {
        return requestFocus;
    }

    public List<String> getIgnoredEvents() {
        return ignoredEvents;
    }
}

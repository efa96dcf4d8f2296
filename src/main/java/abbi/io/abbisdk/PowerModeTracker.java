/*
 * Sends power-mode analytics events through a lazily created singleton. Each call builds a payload
 * from the user data, a stored username if one is present, the session's login time and duration,
 * the bubble position, the event type and any extra parameters. The payload goes to the stats URL
 * followed by pm_events. Types listed as ignored in the config are dropped before anything is
 * built.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PowerModeTracker {

    private static PowerModeTracker instance;

    private PowerModeTracker() {

    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static PowerModeTracker getInstance() {
        if (instance == null) {
            instance = new PowerModeTracker();
        }

        return instance;
    }

    public void sendPowerModeEvent(String type, final PresenterContext presenterContext,
                                   final JSONObject params) {
        if (AppInspector.getInstance().getConfig() != null &&
                AppInspector.getInstance().getConfig().getIgnoredEvents().contains(type)) {

            return;
        }

        ApiClient apiClient = new ApiClient();

        JSONObject data = UserData.getInstance().buildUserPayload();
        try {
            // Only a non-empty stored username is added; otherwise the key is left out.
            if (!TextUtils.isEmpty(PreferencesManager.getInstance().getString(PreferencesManager.USER_PREFS, "POWER_MODE_USERNAME"))) {
                data.put("username", PreferencesManager.getInstance().getString(PreferencesManager.USER_PREFS, "POWER_MODE_USERNAME"));
            }

            data.put("pm_login_ts", presenterContext.getSession().getLoginTs());
            data.put("pm_session_duration", presenterContext.getSession().getSessionDuration());

            // With no bubble position, both coordinate keys are left out.
            Point bubbleLocation = presenterContext.getBubble().getPosition();
            if (bubbleLocation != null) {
                data.put("pm_bbl_pos_x", bubbleLocation.x);
                data.put("pm_bbl_pos_y", bubbleLocation.y);
            }

            data.put("type", type);

            // Extra parameters are copied last, so a key such as type in params overwrites the
            // value set above.
            if (params != null) {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    data.put(key, params.opt(key));
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        // Both callbacks only log, and the caller is not told the outcome.
        apiClient.send(data, apiClient.getStatsUrl() + "pm_events", new DataCallback() {
            @Override
            public void onSuccess(JSONObject result, Map<String, List<String>> headers) {
                Logger.debug("PowerMode event sent successfully");
            }

            @Override
            public void onFailure(JSONObject result) {
                Logger.error("sendPowerModeEvent FAILED");
            }
        });
    }
}

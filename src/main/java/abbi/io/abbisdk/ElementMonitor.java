/*
 * Reports when monitored elements and screens appear, driven by events from the shared EventBus.
 * Given a non-null monitoring object, the constructor registers its "elements" with
 * TrackingService, keeps its "views" as ScreenView entries and subscribes to the element-shown and
 * screen-shown keys. Each element event sends a MONITORING_ELEMENT analytics event and may fire
 * the matching tracking rule. Each screen event sends MONITORING_VIEW for the first view whose
 * screen name matches and drops that view, so each view reports at most once.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

public class ElementMonitor implements EventBus.EventListener {

    /**
     * Screen views still waiting to be reported; matched entries are removed as they report.
     */
    private List<ScreenView> views;
    /** The keys a monitor listens on, an element's then a screen's; null until one is made. */
    static String[] shownKeys;

    public ElementMonitor(JSONObject monitoring) {
        if (monitoring != null) {
            try {
                JSONObject elements = monitoring.optJSONObject("elements");
                if (elements != null) {
                    TrackingService.getInstance().registerElements(null, elements, 1);
                }
                views = ScreenView.fromJsonArray(monitoring.optJSONArray("views"));
                EventBus.getInstance().register(this, shownKeys = new String[] {
                        "walkme.sdk.BUS_KEY_ELEMENT_IS_CURRENTLY_SHOWN",
                        "walkme.sdk.BUS_KEY_SCREEN_IS_CURRENTLY_SHOWN"
                });
            } catch (Exception ex){
                Logger.w(ex.getMessage());
            }
        }
    }

    /**
     * Wraps the id as {"__attributes__": {"_id": id}} and picks the event type from isElement;
     * failures are logged, not thrown.
     */
    private void sendMonitoringEvent(boolean isElement, String id) {
        try {
            JSONObject attr = new JSONObject();
            JSONObject data = new JSONObject();
            attr.put("_id", id);
            data.put("__attributes__", attr);
            AnalyticsTracker.getInstance().reportEvent(
                    isElement ? AnalyticsTracker.EventType.MONITORING_ELEMENT
                            : AnalyticsTracker.EventType.MONITORING_VIEW, data);
        } catch (Exception e) {
            Logger.w(e.getMessage());
        }
    }

    @Override
    public void onBroadcastEvent(String eventKey, Bundle data) {
        switch (eventKey) {
            case "walkme.sdk.BUS_KEY_ELEMENT_IS_CURRENTLY_SHOWN":
                try {
                    // The analytics event goes out before the rule lookup, so it is reported even
                    // if getRule or triggerRule then throws.
                    sendMonitoringEvent(true, data.getString("elementId"));
                    String ruleKey = data.getString("key");
                    Logger.debug("send monitoring event for key " + ruleKey);
                    // Trigger type 1 fires the rule on every sighting. Type 2 fires once and is
                    // set to 0, so later sightings neither fire nor reset it.
                    if (TrackingService.getInstance().getRule(ruleKey).getTriggerType() == 1) {
                        TrackingService.getInstance().triggerRule(ruleKey);
                    } else if (TrackingService.getInstance().getRule(ruleKey).getTriggerType() == 2) {
                        TrackingService.getInstance().triggerRule(ruleKey);
                        TrackingService.getInstance().getRule(ruleKey).setTriggerType(0);
                    }
                } catch (Exception ex) {
                    Logger.w(ex.getMessage());
                }
                break;
            case "walkme.sdk.BUS_KEY_SCREEN_IS_CURRENTLY_SHOWN":
                try {
                    if (views != null && views.size() > 0) {
                        String screenName = data.getString("screenName");
                        for (ScreenView view : views) {
                            if (!TextUtils.isEmpty(view.getScreenName()) && view.getScreenName().equals(screenName)) {
                                String id = view.getId();
                                // A matched view with an empty id sends nothing but is still
                                // removed.
                                if (!TextUtils.isEmpty(id)) {
                                    sendMonitoringEvent(false, view.getId());
                                }
                                // Removing inside the for-each is followed at once by break, which
                                // keeps the iterator from being used after the list changes.
                                views.remove(view);
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.w(ex.getMessage());
                }
                break;
        }
    }
}

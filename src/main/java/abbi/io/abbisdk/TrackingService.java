package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Counts sightings of tracked elements. Each tracked element is a rule, registered from the
 * monitoring config under its key, with a trigger type that ElementMonitor reads and changes (0
 * off, 1 fires on every sighting, 2 fires on its first sighting only). A rule may be limited to
 * one screen. The ELEMENT_WAS_SHOWN conditions ask wasTriggered. While an ElementMonitor listens,
 * each screen that shows is told to it, and so is each rule's element that is on that screen.
 */
public class TrackingService {

    private static TrackingService instance = null;
    private final Map<String, Rule> rules = new HashMap<>();
    private String currentView = "";

    public static synchronized TrackingService getInstance() {
        if (instance == null) {
            instance = new TrackingService();
        }
        return instance;
    }

    /**
     * Drops every rule and count; the next getInstance starts empty.
     */
    public static synchronized void stop() {
        instance = null;
        Logger.debug("Tracking stopped");
    }

    /**
     * Starts a tracking period for the campaign context's tracking type and key. The counts are
     * kept: the rules came with this load of the app definition (a restart drops them), so a
     * sighting on the screen that showed before the campaign list arrived counts for it.
     * initialCount (0 from the campaign list, the count a rule is registered with) is not applied.
     */
    public synchronized void start(String trackingType, String trackingKey, int initialCount) {
        Logger.info("Tracking started. type: %s, key: %s", trackingType, trackingKey);
    }

    public synchronized void setCurrentView(String view) {
        currentView = (view == null) ? "" : view;
        final String[] keys = ElementMonitor.shownKeys;
        final Activity activity = AppInspector.getInstance().getCurrentActivity();
        if (keys == null || activity == null) {
            return;
        }
        Bundle screen = new Bundle();
        screen.putString("screenName", currentView);
        EventBus.getInstance().post(keys[1], screen);
        // Runs after the screen's next layout, when its views have their size and place.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                postShownElements(activity, keys[0]);
            }
        });
    }

    /**
     * Each rule's element (a recorded ElementData with its "_id") that is visible on the activity.
     */
    private synchronized void postShownElements(Activity activity, String key) {
        for (Map.Entry<String, Rule> rule : rules.entrySet()) {
            JSONObject element = rule.getValue().element;
            if (element != null && new ViewFinder(activity, new ElementWrapper(new ElementData(element), null),
                    false, true).getViewState() == 0) {
                Bundle data = new Bundle();
                data.putString("elementId", element.optString("_id"));
                data.putString("key", rule.getKey());
                EventBus.getInstance().post(key, data);
            }
        }
    }

    /**
     * Adds a rule for each key of elements, with the element's "trigger_type" or else the given
     * one, replacing a rule with the same key. A non-null view limits the rules to that screen.
     */
    public synchronized void registerElements(String view, JSONObject elements, int triggerType) {
        Iterator<String> keys = elements.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject element = elements.optJSONObject(key);
            rules.put(key, new Rule(view, element,
                    element == null ? triggerType : element.optInt("trigger_type", triggerType)));
        }
    }

    /**
     * Returns null when no rule has that key.
     */
    public synchronized Rule getRule(String key) {
        return rules.get(key);
    }

    /**
     * Counts a sighting of the rule, if it exists and is not limited to another screen.
     */
    public synchronized void triggerRule(String key) {
        Rule rule = rules.get(key);
        if (rule != null && (rule.view == null || rule.view.equals(currentView))) {
            rule.count++;
            Logger.debug("Tracking rule %s triggered on %s, %s times", key, currentView, rule.count);
        }
    }

    /**
     * True when the rule was sighted in this tracking period.
     */
    public synchronized boolean wasTriggered(String key) {
        Rule rule = rules.get(key);
        return rule != null && rule.count > 0;
    }

    public static class Rule {
        private final String view;
        private final JSONObject element;
        private int triggerType;
        private int count;

        Rule(String view, JSONObject element, int triggerType) {
            this.view = view;
            this.element = element;
            this.triggerType = triggerType;
        }

        public int getTriggerType() {
            return triggerType;
        }

        public void setTriggerType(int triggerType) {
            this.triggerType = triggerType;
        }
    }
}

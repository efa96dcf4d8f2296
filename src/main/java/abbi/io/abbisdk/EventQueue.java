package abbi.io.abbisdk;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline queue for events the server did not take. Events are kept for at most maxDays days, at
 * most maxEvents are kept (the oldest go first), and they are handed out in batches of at most
 * batchSize. flush writes the queue to the preferences, and a new queue starts from what was
 * written there, so queued events survive the process.
 */
public class EventQueue {

    private static final String STORE_NAME = "ABBI_SDK_EVENT_QUEUE";
    private static final String STORE_KEY = "events";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final long maxAgeMs;
    private final int maxEvents;
    private final int batchSize;
    // Each entry is {"ts": queued at (epoch ms), "event": payload}, oldest first.
    private final LinkedList<JSONObject> entries = new LinkedList<>();
    // The number of entries at the head handed out by the last getPendingEvents.
    private int sentCount;

    public EventQueue(int maxDays, int maxEvents, int batchSize) {
        this.maxAgeMs = maxDays * DAY_MS;
        this.maxEvents = maxEvents;
        this.batchSize = batchSize;
        load();
    }

    /**
     * Queues the event marked as sent offline. When the queue is full the oldest event is dropped.
     */
    public synchronized void add(JSONObject event) {
        try {
            event.put("offline", "1");
            entries.add(new JSONObject().put("ts", System.currentTimeMillis()).put("event", event));
            while (entries.size() > maxEvents) {
                removeHead();
            }
        } catch (Exception e) {
            Logger.error("Failed to queue event: " + e.getMessage());
        }
    }

    /**
     * Drops expired events, then returns the oldest batch, or null when nothing is pending. The
     * batch stays queued until clearSent.
     */
    public synchronized JSONArray getPendingEvents() {
        long oldest = System.currentTimeMillis() - maxAgeMs;
        while (!entries.isEmpty() && entries.getFirst().optLong("ts") < oldest) {
            removeHead();
        }
        if (entries.isEmpty()) {
            sentCount = 0;
            return null;
        }
        JSONArray batch = new JSONArray();
        for (JSONObject entry : entries) {
            if (batch.length() >= batchSize) {
                break;
            }
            batch.put(entry.optJSONObject("event"));
        }
        sentCount = batch.length();
        return batch;
    }

    /**
     * Removes the batch last returned by getPendingEvents.
     */
    public synchronized void clearSent() {
        while (sentCount > 0 && !entries.isEmpty()) {
            removeHead();
        }
        sentCount = 0;
    }

    /**
     * Writes the queue to the preferences.
     */
    public synchronized void flush() {
        JSONArray stored = new JSONArray();
        for (JSONObject entry : entries) {
            stored.put(entry);
        }
        PreferencesManager.getInstance().putValue(STORE_NAME, STORE_KEY, stored.toString());
    }

    private void removeHead() {
        entries.removeFirst();
        if (sentCount > 0) {
            sentCount--;
        }
    }

    private void load() {
        try {
            String stored = PreferencesManager.getInstance().getString(STORE_NAME, STORE_KEY);
            if (stored != null) {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.optJSONObject(i);
                    if (entry != null && entry.optJSONObject("event") != null) {
                        entries.add(entry);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Failed to load queued events: " + e.getMessage());
        }
    }
}

package abbi.io.abbisdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide bus that hands keyed events to the listeners registered for the key. Events are
 * delivered on the main looper, after the post call returns. A listener registered twice for a
 * key still gets each event once.
 */
public class EventBus {

    public interface EventListener {
        void onBroadcastEvent(String eventKey, Bundle data);
    }

    private static EventBus instance;

    private final Map<String, Set<EventListener>> listeners = new HashMap<>();
    // Listeners registered without keys receive every event.
    private final Set<EventListener> allEventsListeners = new LinkedHashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventBus() {
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void register(EventListener listener, String... keys) {
        if (listener == null) {
            return;
        }
        if (keys == null || keys.length == 0) {
            allEventsListeners.add(listener);
            return;
        }
        for (String key : keys) {
            Set<EventListener> keyListeners = listeners.get(key);
            if (keyListeners == null) {
                keyListeners = new LinkedHashSet<>();
                listeners.put(key, keyListeners);
            }
            keyListeners.add(listener);
        }
    }

    public synchronized void unregister(EventListener listener) {
        allEventsListeners.remove(listener);
        for (Set<EventListener> keyListeners : listeners.values()) {
            keyListeners.remove(listener);
        }
    }

    /**
     * The listeners are read when the event is delivered, so one unregistered in between does not
     * get it. A listener that throws is logged and the others still receive the event.
     */
    public void post(final String eventKey, final Bundle data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listenersFor(eventKey)) {
                    try {
                        listener.onBroadcastEvent(eventKey, data);
                    } catch (Exception e) {
                        Logger.error("EventBus listener failed on %s: %s", eventKey, e.getMessage());
                    }
                }
            }
        });
    }

    private synchronized List<EventListener> listenersFor(String eventKey) {
        List<EventListener> result = new ArrayList<>();
        Set<EventListener> keyListeners = listeners.get(eventKey);
        if (keyListeners != null) {
            result.addAll(keyListeners);
        }
        for (EventListener listener : allEventsListeners) {
            if (!result.contains(listener)) {
                result.add(listener);
            }
        }
        return result;
    }
}

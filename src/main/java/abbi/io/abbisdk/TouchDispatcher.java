package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes every touch on the resumed activity's window, and the window's visibility (its focus),
 * to the registered listeners. ScreenTracker, which watches that window, feeds it.
 */
public final class TouchDispatcher {

    private static TouchDispatcher instance;

    private final List<TouchListener> listeners = new ArrayList<>();

    public interface TouchListener {
        /**
         * The window gained (true) or lost (false) focus, for example when a dialog or another
         * app covered it.
         */
        void onVisibility(boolean visible);

        void onTouch(MotionEvent event);
    }

    private TouchDispatcher() {
    }

    public static synchronized TouchDispatcher getInstance() {
        if (instance == null) {
            instance = new TouchDispatcher();
        }
        return instance;
    }

    public synchronized void register(TouchListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(TouchListener listener) {
        listeners.remove(listener);
    }

    void dispatchTouch(MotionEvent event) {
        for (TouchListener listener : snapshot()) {
            try {
                listener.onTouch(event);
            } catch (Exception e) {
                Logger.error("TouchListener.onTouch failed: %s", e.toString());
            }
        }
    }

    void dispatchVisibility(boolean visible) {
        for (TouchListener listener : snapshot()) {
            try {
                listener.onVisibility(visible);
            } catch (Exception e) {
                Logger.error("TouchListener.onVisibility failed: %s", e.toString());
            }
        }
    }

    /**
     * Listeners may unregister themselves while being told, so a copy is walked.
     */
    private synchronized List<TouchListener> snapshot() {
        return new ArrayList<>(listeners);
    }
}

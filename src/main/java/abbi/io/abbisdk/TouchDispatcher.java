package abbi.io.abbisdk;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeds every touch on the current activity's window, and the window's visibility (its focus),
 * to the registered listeners. The window's callback is wrapped while listeners exist; the
 * wrapper passes every call on to the app's own callback unchanged.
 */
public final class TouchDispatcher {

    private static TouchDispatcher instance;

    private final List<TouchListener> listeners = new ArrayList<>();
    private Window hookedWindow;
    private Window.Callback originalCallback;
    private Window.Callback wrapper;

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
        hook(AppInspector.getInstance().getCurrentActivity());
    }

    public synchronized void unregister(TouchListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            unhook();
        }
    }

    private void hook(Activity activity) {
        if (activity == null || activity.getWindow() == null || activity.getWindow() == hookedWindow) {
            return;
        }
        unhook();
        final Window window = activity.getWindow();
        final Window.Callback original = window.getCallback();
        if (original == null) {
            return;
        }
        wrapper = (Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("dispatchTouchEvent".equals(method.getName())) {
                            notifyTouch((MotionEvent) args[0]);
                        } else if ("onWindowFocusChanged".equals(method.getName())) {
                            notifyVisibility((Boolean) args[0]);
                        }
                        try {
                            return method.invoke(original, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
        window.setCallback(wrapper);
        hookedWindow = window;
        originalCallback = original;
    }

    /**
     * The app's callback is put back only if nobody wrapped the window after us.
     */
    private void unhook() {
        if (hookedWindow != null && hookedWindow.getCallback() == wrapper) {
            hookedWindow.setCallback(originalCallback);
        }
        hookedWindow = null;
        originalCallback = null;
        wrapper = null;
    }

    private void notifyTouch(MotionEvent event) {
        for (TouchListener listener : snapshot()) {
            try {
                listener.onTouch(event);
            } catch (Exception e) {
                Logger.error("TouchListener.onTouch failed: %s", e.toString());
            }
        }
    }

    private void notifyVisibility(boolean visible) {
        for (TouchListener listener : snapshot()) {
            try {
                listener.onVisibility(visible);
            } catch (Exception e) {
                Logger.error("TouchListener.onVisibility failed: %s", e.toString());
            }
        }
    }

    private synchronized List<TouchListener> snapshot() {
        return new ArrayList<>(listeners);
    }
}

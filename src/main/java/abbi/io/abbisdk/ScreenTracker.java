/*
 * Wraps the resumed activity's window callback in a dynamic proxy and takes it off again on pause,
 * so only one activity's window is watched at a time. The proxy's handler keeps the callback it
 * replaced, which lets unwrap restore it and lets interceptorOf tell an already wrapped window
 * from a plain one. trackedActivity is the only state shared between the lifecycle calls and
 * refresh. It expects activityResumed and activityPaused to be called in lifecycle order.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Watches the touches on the resumed activity's window. The window callback is wrapped while the
 * activity is resumed: every touch goes to AppInspector.handleTouch and TouchDispatcher, each
 * finger down is counted as user activity by HappyMomentManager, and window focus changes go to
 * TouchDispatcher; the back button goes to a shown campaign; everything else passes on to the
 * original callback.
 */
public class ScreenTracker {

    /**
     * Held weakly so that the tracker does not keep a finished activity reachable; it starts
     * empty, so refresh does nothing before the first resume.
     */
    private WeakReference<Activity> trackedActivity = new WeakReference<>(null);

    public ScreenTracker(Application application) {
        Logger.debug("ScreenTracker created for %s", application);
    }

    public void activityResumed(Activity activity) {
        trackedActivity = new WeakReference<>(activity);
        wrap(activity);
    }

    public void activityPaused(Activity activity) {
        unwrap(activity);
        // The tracked reference is cleared only if the paused activity is the one still tracked,
        // so the pause of an older activity does not drop a newer activity resumed since.
        if (trackedActivity.get() == activity) {
            trackedActivity = new WeakReference<>(null);
        }
    }

    /**
     * Wraps the tracked activity's window again, for when its callback was replaced since.
     */
    public void refresh() {
        Activity activity = trackedActivity.get();
        if (activity != null) {
            // Unwrapping first puts the original callback back if our proxy is still installed, so
            // that wrap adds exactly one layer. If the callback was replaced, unwrap finds no
            // interceptor and wrap wraps the new callback.
            unwrap(activity);
            wrap(activity);
        }
    }

    private static void wrap(Activity activity) {
        try {
            Window window = activity.getWindow();
            Window.Callback current = window.getCallback();
            // A window with no callback is skipped, and so is one that is already ours, so
            // repeated resumes or refreshes never nest proxies.
            if (current == null || interceptorOf(current) != null) {
                return;
            }
            window.setCallback((Window.Callback) Proxy.newProxyInstance(
                    ScreenTracker.class.getClassLoader(),
                    new Class<?>[]{Window.Callback.class},
                    new TouchInterceptor(current)));
        } catch (Exception e) {
            // On failure the activity simply goes untracked; the lifecycle call itself does not
            // fail.
            Logger.error("ScreenTracker failed to track %s: %s", activity, e.getMessage());
        }
    }

    private static void unwrap(Activity activity) {
        try {
            Window window = activity.getWindow();
            TouchInterceptor interceptor = interceptorOf(window.getCallback());
            if (interceptor != null) {
                // This restores the callback captured at wrap time. If something else has wrapped
                // our proxy since, interceptorOf finds nothing and that chain is left alone.
                window.setCallback(interceptor.original);
            }
        } catch (Exception e) {
            Logger.error("ScreenTracker failed to release %s: %s", activity, e.getMessage());
        }
    }

    private static TouchInterceptor interceptorOf(Window.Callback callback) {
        // Our proxy is recognised as a java.lang.reflect proxy whose handler is a
        // TouchInterceptor; any other callback, null included, yields null.
        if (callback != null && Proxy.isProxyClass(callback.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(callback);
            if (handler instanceof TouchInterceptor) {
                return (TouchInterceptor) handler;
            }
        }
        return null;
    }

    private static final class TouchInterceptor implements InvocationHandler {
        private final Window.Callback original;

        TouchInterceptor(Window.Callback original) {
            this.original = original;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("dispatchTouchEvent".equals(method.getName()) && args != null && args.length == 1
                    && args[0] instanceof MotionEvent) {
                MotionEvent event = (MotionEvent) args[0];
                try {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        HappyMomentManager.getInstance().onTouch();
                    }
                    AppInspector.getInstance().handleTouch(event);
                    TouchDispatcher.getInstance().dispatchTouch(event);
                } catch (Exception e) {
                    Logger.error("ScreenTracker touch handling failed: %s", e.getMessage());
                }
            } else if ("dispatchKeyEvent".equals(method.getName()) && args != null && args.length == 1
                    && args[0] instanceof KeyEvent && ((KeyEvent) args[0]).getKeyCode() == KeyEvent.KEYCODE_BACK
                    && PromotionController.getInstance().isPromotionFragmentAttached()) {
                // The back button on a shown campaign is the campaign's, not the activity's.
                if (((KeyEvent) args[0]).getAction() == KeyEvent.ACTION_UP) {
                    PromotionController.getInstance().onBackPressed();
                }
                // Returning true reports the key as handled for both the down and the up event, so
                // the activity sees neither half of the press; the campaign is told once, on the
                // up event.
                return true;
            } else if ("onWindowFocusChanged".equals(method.getName()) && args != null && args.length == 1) {
                TouchDispatcher.getInstance().dispatchVisibility((Boolean) args[0]);
            }
            try {
                // Touches and focus changes only get observed and then fall through to here.
                // Unwrapping InvocationTargetException lets the original's own exception reach the
                // caller unchanged.
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}

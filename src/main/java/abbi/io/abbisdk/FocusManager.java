package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches the soft keyboard of the current activity and tells its observers when it shows or
 * hides. The keyboard counts as shown when it covers more than 15% of the window's root view.
 */
public final class FocusManager {

    private static final float KEYBOARD_MIN_RATIO = 0.15f;

    private static final List<FocusObserver> observers = new ArrayList<>();
    private static WeakReference<Activity> watchedActivity;
    private static View watchedRoot;
    private static boolean keyboardVisible = false;
    private static int keyboardHeight = 0;

    private static final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View root = watchedRoot;
            if (root != null) {
                checkKeyboard(root);
            }
        }
    };

    private FocusManager() {
    }

    /**
     * Receives keyboard visibility changes.
     */
    public interface FocusObserver {
        /**
         * Called on the main thread with true when the keyboard shows and false when it hides.
         * Observers that only keep a registration for another reason need not override it.
         */
        default void onVisibilityChanged(boolean visible) {
        }
    }

    /**
     * Adds the observer (once) and watches the given activity's window, moving the watch from any
     * previously watched activity.
     */
    public static synchronized void register(WeakReference<Activity> activityRef, FocusObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        if (watchedActivity == null || watchedActivity.get() != activity) {
            detach();
            watchedActivity = new WeakReference<>(activity);
            watchedRoot = activity.getWindow().getDecorView().getRootView();
            watchedRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public static synchronized void unregister(FocusObserver observer) {
        observers.remove(observer);
    }

    /**
     * Forgets the keyboard state, so the next layout pass of the watched window measures it afresh
     * and tells the observers if it is shown. Observers stay registered.
     */
    public static synchronized void reset() {
        keyboardVisible = false;
        keyboardHeight = 0;
    }

    /**
     * The height in pixels of the keyboard last seen, 0 while it is hidden.
     */
    public static synchronized int getKeyboardHeight() {
        return keyboardHeight;
    }

    public static void dismissKeyboard(View view) {
        InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private static void detach() {
        if (watchedRoot != null) {
            watchedRoot.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        watchedRoot = null;
        watchedActivity = null;
    }

    private static void checkKeyboard(View root) {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int rootHeight = root.getHeight();
        int covered = rootHeight - visible.bottom;
        boolean shown = rootHeight > 0 && covered > rootHeight * KEYBOARD_MIN_RATIO;
        List<FocusObserver> toNotify;
        synchronized (FocusManager.class) {
            keyboardHeight = shown ? covered : 0;
            if (shown == keyboardVisible) {
                return;
            }
            keyboardVisible = shown;
            // Observers may unregister themselves while being told, so a copy is walked.
            toNotify = new ArrayList<>(observers);
        }
        for (FocusObserver observer : toNotify) {
            try {
                observer.onVisibilityChanged(shown);
            } catch (Exception e) {
                Logger.error("FocusObserver failed: %s", e.toString());
            }
        }
    }
}

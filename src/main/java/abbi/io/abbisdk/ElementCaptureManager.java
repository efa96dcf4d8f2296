/*
 * Runs DOM queries as scripts in the first shown WebView of the current activity and turns the
 * answers into ElementBounds. capture answers once per call, while register adds an element to the
 * tracked map and starts a self-rescheduling poll that reports the page name and queries every
 * tracked element again. Each round is compared with the stored last rect, focus and value to
 * decide which listener events fire. The poll stops once the tracked map is empty, and unregister
 * clears every per-id map when an element's last listener leaves. The maps are plain HashMaps,
 * kept consistent by postIfOffMain, which moves every public call to the main thread first.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds recorded web elements in the WebView on the current screen, and tracks registered ones:
 * every 500 ms while any is tracked, each is captured again and its listeners hear what changed.
 * All work runs on the main thread, where WebView scripts must run; calls from other threads are
 * queued there.
 */
public class ElementCaptureManager {
    /**
     * Period between tracking rounds, and also the delay before the first round after register
     * starts the poll.
     */
    private static final long POLL_INTERVAL_MS = 500L;

    public interface CaptureListener {
        void onFailed();

        void onCaptured(ElementBounds bounds);
    }

    public interface Callback<T> {
        void onCapture(T value);
    }

    private static ElementCaptureManager instance;

    /**
     * Main-looper handler that carries the poll, the calls requeued by postIfOffMain and the
     * deferred onEventStarted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Registered bounds by id; when this map is empty, the next poll run stops the poll.
     */
    private final Map<String, ElementBounds> tracked = new HashMap<>();
    /**
     * No entry before an element's first found round, and RectF.equals(null) is false, so that
     * first round always counts as a move.
     */
    private final Map<String, RectF> lastRects = new HashMap<>();
    /**
     * Null before the first round, so the first value read never counts as a change.
     */
    private final Map<String, String> lastValues = new HashMap<>();
    /**
     * Set after a round that saw a new value; the next unchanged round fires onEventIdle once and
     * clears it.
     */
    private final Map<String, Boolean> valueChanging = new HashMap<>();
    private final Map<String, List<WMJsBridgeInterface.BridgeEventListener>> listeners = new HashMap<>();
    private final Map<String, List<Callback<RectF>>> rectCallbacks = new HashMap<>();
    private final List<WMJsBridgeInterface.BridgeListener> bridgeListeners = new ArrayList<>();
    /**
     * Page name last sent to onViewChanged; null when none was sent or the WebView has gone.
     */
    private String lastViewName;
    /**
     * Keeps register from starting a second poll chain while one is already scheduled.
     */
    private boolean polling;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Ends the chain without rescheduling; the next register starts a new one.
            if (tracked.isEmpty()) {
                polling = false;
                return;
            }
            WebView webView = findWebView();
            if (webView != null) {
                reportView(webView);
                // Works on a snapshot, because the scripts answer later and the maps may change in
                // between.
                for (ElementBounds element : new ArrayList<>(tracked.values())) {
                    track(webView, element);
                }
            } else if (lastViewName != null) {
                // Cleared first, so onViewClosed fires once per loss of the WebView rather than on
                // every round.
                lastViewName = null;
                for (WMJsBridgeInterface.BridgeListener listener : new ArrayList<>(bridgeListeners)) {
                    listener.onViewClosed();
                }
            }
            // Rescheduled even when no WebView is shown, so tracking picks up again when one
            // appears.
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private ElementCaptureManager() {
    }

    public static synchronized ElementCaptureManager getInstance() {
        if (instance == null) {
            instance = new ElementCaptureManager();
        }
        return instance;
    }

    /**
     * Looks for element's selector in the WebView on the current screen, scrolling it into the
     * middle first when allowScroll is set and it is out of view. The result carries key as its
     * id and status 0 when found, 1 when the page has no such element. Without a WebView the
     * listener gets onFailed.
     */
    public void capture(final String key, final ElementBounds element, final boolean allowScroll,
                        final CaptureListener listener) {
        // Off the main thread, the same call is requeued there and this invocation ends at the
        // return.
        if (postIfOffMain(new Runnable() {
            @Override
            public void run() {
                capture(key, element, allowScroll, listener);
            }
        })) {
            return;
        }
        WebView webView = findWebView();
        // A null element gets onFailed, just like a missing WebView.
        if (webView == null || element == null) {
            listener.onFailed();
            return;
        }
        query(webView, key, element.getDescription(), allowScroll, new QueryCallback() {
            @Override
            public void onResult(ElementBounds result, String value) {
                // Only an unusable script answer fails; a page without the element still reaches
                // onCaptured, with status 1.
                if (result == null) {
                    listener.onFailed();
                } else {
                    listener.onCaptured(result);
                }
            }
        });
    }

    /**
     * Starts tracking bounds under its id for listener, which hears onEventStarted first.
     */
    public void register(final ElementBounds bounds, final WMJsBridgeInterface.BridgeEventListener listener) {
        if (postIfOffMain(new Runnable() {
            @Override
            public void run() {
                register(bounds, listener);
            }
        })) {
            return;
        }
        // A later register with the same id replaces the stored bounds.
        tracked.put(bounds.getId(), bounds);
        subscribe(bounds.getId(), listener);
        // Posted, so onEventStarted runs after register returns but before the first round, which
        // is 500 ms later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEventStarted(bounds);
            }
        });
        // With polling already true, the running chain simply picks the new element up on its next
        // round.
        if (!polling) {
            polling = true;
            handler.postDelayed(poll, POLL_INTERVAL_MS);
        }
    }

    /**
     * Removes listener from the element; the element stops being tracked once it has no
     * listeners left.
     */
    public void unregister(final String id, final WMJsBridgeInterface.BridgeEventListener listener) {
        if (postIfOffMain(new Runnable() {
            @Override
            public void run() {
                unregister(id, listener);
            }
        })) {
            return;
        }
        // An unknown id, or a listener that was never added, changes nothing.
        List<WMJsBridgeInterface.BridgeEventListener> elementListeners = listeners.get(id);
        if (elementListeners != null) {
            elementListeners.remove(listener);
            // Clearing every per-id map means a later register starts fresh: its first round
            // counts as a move and reports no value change.
            if (elementListeners.isEmpty()) {
                listeners.remove(id);
                rectCallbacks.remove(id);
                tracked.remove(id);
                lastRects.remove(id);
                lastValues.remove(id);
                valueChanging.remove(id);
            }
        }
    }

    public void subscribe(final String id, final WMJsBridgeInterface.BridgeEventListener listener) {
        if (postIfOffMain(new Runnable() {
            @Override
            public void run() {
                subscribe(id, listener);
            }
        })) {
            return;
        }
        List<WMJsBridgeInterface.BridgeEventListener> elementListeners = listeners.get(id);
        if (elementListeners == null) {
            elementListeners = new ArrayList<>();
            listeners.put(id, elementListeners);
        }
        // The same listener added twice is still called once per event.
        if (!elementListeners.contains(listener)) {
            elementListeners.add(listener);
        }
    }

    /**
     * The callback gets the element's new screen rect whenever a tracking round finds it moved.
     */
    public void subscribe(final String id, final Callback<RectF> callback) {
        if (postIfOffMain(new Runnable() {
            @Override
            public void run() {
                subscribe(id, callback);
            }
        })) {
            return;
        }
        List<Callback<RectF>> callbacks = rectCallbacks.get(id);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            rectCallbacks.put(id, callbacks);
        }
        // Unlike listeners, callbacks are not checked for duplicates, so one added twice is called
        // twice.
        callbacks.add(callback);
    }

    public void addBridgeListener(final WMJsBridgeInterface.BridgeListener listener) {
        if (postIfOffMain(new Runnable() {
            @Override
            public void run() {
                addBridgeListener(listener);
            }
        })) {
            return;
        }
        if (!bridgeListeners.contains(listener)) {
            bridgeListeners.add(listener);
        }
    }

    /**
     * One tracking round for element. A missing element finishes with EVENT_REMOVED. Otherwise
     * the registered bounds take the new focus and visibility, then listeners hear of a move, a
     * lost focus, a value change or the first round without one, and finally the round's end.
     */
    private void track(WebView webView, final ElementBounds element) {
        final String id = element.getId();
        query(webView, id, element.getDescription(), false, new QueryCallback() {
            @Override
            public void onResult(ElementBounds result, String value) {
                // Drops rounds whose script gave no answer, and rounds for elements unregistered
                // while the script ran.
                if (result == null || !tracked.containsKey(id)) {
                    return;
                }
                // Copied so a listener may unregister during dispatch without disturbing the loop.
                List<WMJsBridgeInterface.BridgeEventListener> targets = listeners.containsKey(id)
                        ? new ArrayList<>(listeners.get(id)) : new ArrayList<WMJsBridgeInterface.BridgeEventListener>();
                // A missing element only gets onEventFinished with EVENT_REMOVED; it stays
                // tracked, and its stored rect and value are kept.
                if (result.getStatus() != 0) {
                    result.setEventType(ElementBounds.EVENT_REMOVED);
                    for (WMJsBridgeInterface.BridgeEventListener listener : targets) {
                        listener.onEventFinished(result);
                    }
                    return;
                }
                // Read before it is overwritten, so a loss of focus can be detected below.
                boolean wasActive = element.isActive();
                element.setActive(result.isActive());
                element.setVisible(result.isVisible());

                // Rect callbacks get a copy each, so a callback that changes its rect does not
                // alter the stored one.
                if (!result.getBounds().equals(lastRects.get(id))) {
                    lastRects.put(id, result.getBounds());
                    for (WMJsBridgeInterface.BridgeEventListener listener : targets) {
                        listener.onEventUpdated(result);
                    }
                    if (rectCallbacks.containsKey(id)) {
                        for (Callback<RectF> callback : new ArrayList<>(rectCallbacks.get(id))) {
                            callback.onCapture(new RectF(result.getBounds()));
                        }
                    }
                }
                // Only losing focus raises an event; gaining focus only updates the stored bounds.
                if (wasActive && !result.isActive()) {
                    for (WMJsBridgeInterface.BridgeEventListener listener : targets) {
                        listener.onEventEnded(result);
                    }
                }
                // For the values a, a, ab, ab, ab: round 1 fires nothing because the last value is
                // null; round 2 is unchanged and the flag is unset; round 3 fires onEventChanged
                // and sets the flag; round 4 fires onEventIdle and clears it; round 5 fires
                // nothing.
                String lastValue = lastValues.put(id, value);
                if (lastValue != null && !lastValue.equals(value)) {
                    valueChanging.put(id, true);
                    for (WMJsBridgeInterface.BridgeEventListener listener : targets) {
                        listener.onEventChanged(result);
                    }
                } else if (Boolean.TRUE.equals(valueChanging.get(id))) {
                    valueChanging.put(id, false);
                    for (WMJsBridgeInterface.BridgeEventListener listener : targets) {
                        listener.onEventIdle(result);
                    }
                }
                // Fires on every round that finds the element, after any of the events above.
                for (WMJsBridgeInterface.BridgeEventListener listener : targets) {
                    listener.onEventFinished(result);
                }
                // One map per element per round, so bridge listeners get a separate call for each
                // tracked element.
                HashMap<String, WMJsBridgeInterface.JsElement> elements = new HashMap<>();
                elements.put(id, new WMJsBridgeInterface.JsElement(result));
                for (WMJsBridgeInterface.BridgeListener listener : new ArrayList<>(bridgeListeners)) {
                    listener.onElementsReceived(elements);
                }
            }
        });
    }

    /**
     * Tells the bridge listeners when the page in the WebView changes, by its title or else its
     * path.
     */
    private void reportView(WebView webView) {
        // The script falls back to the path when the page title is empty.
        webView.evaluateJavascript("document.title||location.pathname", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String viewName;
                try {
                    // The script's string comes back JSON-encoded.
                    viewName = new JSONArray("[" + value + "]").optString(0, null);
                } catch (JSONException ex) {
                    return;
                }
                // A null script result comes through the JSON array as the text "null", so both
                // forms are skipped.
                if (viewName == null || viewName.equals("null")) {
                    return;
                }
                // Listeners hear only actual changes of page name, not every round.
                if (!viewName.equals(lastViewName)) {
                    lastViewName = viewName;
                    for (WMJsBridgeInterface.BridgeListener listener : new ArrayList<>(bridgeListeners)) {
                        listener.onViewChanged(viewName);
                    }
                }
            }
        });
    }

    private interface QueryCallback {
        /**
         * result is null when the script gave no usable answer; value is the element's current
         * input value or text.
         */
        void onResult(ElementBounds result, String value);
    }

    /**
     * The selector goes into the script as a quoted JSON string, with null sent as an empty
     * string. An invalid selector makes querySelector throw, and the script then answers missing.
     * With scroll set, an element above or below the viewport is centred and measured again.
     */
    private void query(final WebView webView, final String id, final String selector, boolean scroll,
                       final QueryCallback callback) {
        String script = "(function(s,scroll){var e;try{e=document.querySelector(s);}catch(x){return {missing:true};}"
                + "if(!e)return {missing:true};"
                + "var r=e.getBoundingClientRect();"
                + "if(scroll&&(r.top<0||r.bottom>innerHeight)){e.scrollIntoView({block:'center'});r=e.getBoundingClientRect();}"
                + "return {left:r.left,top:r.top,right:r.right,bottom:r.bottom,"
                + "active:document.activeElement===e,"
                + "value:e.value!==undefined?String(e.value):e.textContent,"
                + "visible:r.bottom>0&&r.right>0&&r.top<innerHeight&&r.left<innerWidth};})("
                + JSONObject.quote(selector == null ? "" : selector) + "," + scroll + ")";
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JSONObject result = WebElementCapturer.parse(value);
                if (result == null) {
                    callback.onResult(null, null);
                } else if (result.optBoolean("missing", false)) {
                    // A missing element gets an empty rect, status 1 and a null value.
                    callback.onResult(new ElementBounds(id, selector, new RectF(), 1), null);
                } else {
                    // The script's rect is relative to the page viewport; toScreenRect converts it
                    // to screen pixels using this WebView.
                    ElementBounds bounds = new ElementBounds(id, selector, WebElementCapturer.toScreenRect(webView, result), 0);
                    bounds.setActive(result.optBoolean("active", false));
                    bounds.setVisible(result.optBoolean("visible", false));
                    // The value defaults to an empty string when the answer carries none.
                    callback.onResult(bounds, result.optString("value", ""));
                }
            }
        });
    }

    /**
     * The manager's state is only touched on the main thread: a call from another thread is
     * queued there instead, and true is returned.
     */
    private boolean postIfOffMain(Runnable call) {
        // Only calls made on the main thread run at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        handler.post(call);
        return true;
    }

    /**
     * The first shown WebView on the current activity's screen, or null.
     */
    private WebView findWebView() {
        // No current activity, or no window, means there is no WebView to search.
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        return findWebView(activity.getWindow().getDecorView());
    }

    private WebView findWebView(View view) {
        // Depth-first in child order: the first shown WebView wins, and hidden ones are passed
        // over.
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

package abbi.io.abbisdk;

import android.graphics.RectF;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks web elements inside a WebView for the operator: the element under a tap, then its
 * ancestors one by one. Each pick is an ElementBounds whose id and description are the element's
 * CSS selector, with its bounds on screen.
 */
public class WebElementCapturer {

    public interface CaptureListener {
        void onClose();

        void onCapture(ElementBounds target);
    }

    /**
     * Script body run with the element in e. It returns null for no element, otherwise the
     * element's selector (tag and position up to the nearest ancestor with an id), its rect in
     * CSS pixels, and in "more" whether it has an ancestor below the page body to climb to.
     */
    private static final String DESCRIBE =
            "if(!e)return null;"
                    + "var p=[],n=e;"
                    + "while(n&&n.nodeType===1&&n!==document.documentElement){"
                    + "var s=n.tagName.toLowerCase();"
                    + "if(n.id){p.unshift(s+'#'+CSS.escape(n.id));break;}"
                    + "var i=1,c=n;while((c=c.previousElementSibling))i++;"
                    + "p.unshift(s+':nth-child('+i+')');n=n.parentElement;}"
                    + "var r=e.getBoundingClientRect(),q=e.parentElement;"
                    + "return {selector:p.join('>'),left:r.left,top:r.top,right:r.right,bottom:r.bottom,"
                    + "more:!!q&&q!==document.body&&q!==document.documentElement};";

    private static WebElementCapturer instance;

    private WeakReference<WebView> webViewRef;

    private WebElementCapturer() {
    }

    public static synchronized WebElementCapturer getInstance() {
        if (instance == null) {
            instance = new WebElementCapturer();
        }
        return instance;
    }

    /**
     * Picks the element at (x, y) in view pixels and remembers it as the start for
     * findNextTarget. The listener gets onClose when view is no WebView or nothing is there.
     */
    public void captureAt(int x, int y, View view, final CaptureListener listener) {
        if (!(view instanceof WebView)) {
            listener.onClose();
            return;
        }
        final WebView webView = (WebView) view;
        webViewRef = new WeakReference<>(webView);
        float scale = getScale(webView);
        String script = "(function(x,y){var e=document.elementFromPoint(x,y);window.__wmTarget=e;" + DESCRIBE + "})("
                + (x / scale) + "," + (y / scale) + ")";
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JSONObject result = parse(value);
                if (result == null) {
                    listener.onClose();
                } else {
                    listener.onCapture(toBounds(webView, result));
                }
            }
        });
    }

    /**
     * Moves the pick to the parent of the last picked element. withinLimit is false for the last
     * ancestor below the page body; the callback gets onEnd when there is nothing left to climb.
     */
    public void findNextTarget(final ViewTargeter.TargetCallback callback) {
        final WebView webView = webViewRef != null ? webViewRef.get() : null;
        if (webView == null) {
            callback.onEnd();
            return;
        }
        String script = "(function(){var e=window.__wmTarget&&window.__wmTarget.parentElement;"
                + "if(!e||e===document.body||e===document.documentElement)return null;"
                + "window.__wmTarget=e;" + DESCRIBE + "})()";
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JSONObject result = parse(value);
                if (result == null) {
                    callback.onEnd();
                } else {
                    callback.onTarget(toBounds(webView, result), result.optBoolean("more", false));
                }
            }
        });
    }

    private static ElementBounds toBounds(WebView webView, JSONObject result) {
        String selector = result.optString("selector");
        return new ElementBounds(selector, selector, toScreenRect(webView, result), 0);
    }

    /**
     * Null for a script result of null or one that is no JSON object.
     */
    static JSONObject parse(String value) {
        if (value == null || value.equals("null")) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException ex) {
            Logger.error("WebElementCapturer: unexpected script result %s", value);
            return null;
        }
    }

    /**
     * Turns a rect in CSS pixels of the page into screen pixels.
     */
    static RectF toScreenRect(WebView webView, JSONObject rect) {
        float scale = getScale(webView);
        int[] location = new int[2];
        webView.getLocationOnScreen(location);
        return new RectF(location[0] + (float) rect.optDouble("left", 0) * scale,
                location[1] + (float) rect.optDouble("top", 0) * scale,
                location[0] + (float) rect.optDouble("right", 0) * scale,
                location[1] + (float) rect.optDouble("bottom", 0) * scale);
    }

    @SuppressWarnings("deprecation")
    private static float getScale(WebView webView) {
        return webView.getScale();
    }
}

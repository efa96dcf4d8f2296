package abbi.io.abbisdk;

import android.graphics.RectF;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web element inside a WebView: the selector that describes it in the page and, once captured,
 * where it is on screen. A capture reports status 0 when the element was found; bounds are then
 * in screen pixels.
 */
public class ElementBounds {
    /**
     * Event type of a capture in which a tracked element was no longer found in the page.
     */
    public static final int EVENT_REMOVED = 8;

    private final String id;
    private final String description;
    private RectF bounds;
    private int status;
    private int eventType;
    private boolean active;
    private boolean visible;

    ElementBounds(String id, String description, RectF bounds, int status) {
        this.id = id;
        this.description = description;
        this.bounds = bounds;
        this.status = status;
    }

    /**
     * Reads the form written by toJson, as stored with a recorded element.
     */
    ElementBounds(JSONObject json) {
        this.id = json.optString("id", null);
        this.description = json.optString("description", null);
        this.bounds = new RectF((float) json.optDouble("left", 0), (float) json.optDouble("top", 0),
                (float) json.optDouble("right", 0), (float) json.optDouble("bottom", 0));
        this.status = json.optInt("status", 0);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("description", description);
        if (bounds != null) {
            json.put("left", bounds.left);
            json.put("top", bounds.top);
            json.put("right", bounds.right);
            json.put("bottom", bounds.bottom);
        }
        json.put("status", status);
        return json;
    }

    public String getId() {
        return id;
    }

    /**
     * The CSS selector of the element in its page.
     */
    public String getDescription() {
        return description;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setRect(RectF bounds) {
        this.bounds = bounds;
    }

    public int getStatus() {
        return status;
    }

    public int getEventType() {
        return eventType;
    }

    void setEventType(int eventType) {
        this.eventType = eventType;
    }

    /**
     * True while the element has the page's input focus.
     */
    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * True when some part of the element is inside the WebView's viewport.
     */
    public boolean isVisible() {
        return visible;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }
}

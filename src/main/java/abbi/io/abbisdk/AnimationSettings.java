package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * How a promotion, step or tooltip enters and leaves the screen: an animation type ("fade",
 * "slide", "scale" or "none") and its duration in milliseconds.
 */
public class AnimationSettings {

    public static final String TYPE_NONE = "none";

    private final String type;
    private final long duration;

    public AnimationSettings(String type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    /**
     * Reads {"type": ..., "duration": ...}; a missing type means a fade, a missing duration 300 ms.
     */
    public AnimationSettings(JSONObject json) {
        this(json.optString("type", "fade"), json.optLong("duration", 300));
    }

    public String getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }
}

/*
 * Reads a switch's on and off colors from JSON; missing keys take optString's default, and a null
 * object leaves both null.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class SwitchStyle {

    private String onColor;
    private String offColor;

    public SwitchStyle(JSONObject style) {
        if (style != null) {
            onColor = style.optString("on-color");
            offColor = style.optString("off-color");
        }
    }

    public String getOnColor() {
        return onColor;
    }

    public String getOffColor() {
        return offColor;
    }
}

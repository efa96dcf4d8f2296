/*
 * Reads back cover visibility and color from JSON, defaulting missing keys to shown and the
 * DefaultValues color; a null object leaves false and null.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class BackCoverStyle {

    private boolean show;
    private String color;

    public BackCoverStyle(JSONObject backcover){
        if(backcover != null) {
            this.show = backcover.optBoolean("show", true);
            this.color = backcover.optString("color", DefaultValues.DEFAULT_BACKCOVER_COLOR);
        }
    }

    public boolean isShow() {
        return show;
    }

    public String getColor() {
        return color;
    }
}

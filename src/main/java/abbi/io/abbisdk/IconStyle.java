/*
 * Reads an icon's placement from JSON: direction defaults to "left", url to optString's default,
 * and size and paddings to 0. CtaButton.setIcon consumes it.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class IconStyle {

    private String direction;
    private String url;
    private int size;
    private int paddingLeft;
    private int paddingRight;

    public IconStyle(JSONObject iconStyle){
        // A null JSON object throws inside the try, is logged, and leaves direction and url null
        // and the numbers 0.
        try{
            this.direction = iconStyle.optString("direction", "left");
            this.url = iconStyle.optString("url");
            this.size = iconStyle.optInt("size");
            this.paddingLeft = iconStyle.optInt("padding-left");
            this.paddingRight = iconStyle.optInt("padding-right");
        } catch (Exception e){
            Logger.debug(e.getMessage());
        }
    }


    public String getDirection() {
        return direction;
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return size;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }
}

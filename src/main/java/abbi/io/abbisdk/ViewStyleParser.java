/*
 * Turns a style JSON object into an ElementStyle. Each property is read by a StyleKey's key, and
 * the key's default is used when the value is missing. Text color, font size and the nested
 * "shape", "divider" and "icon" objects get their own fallback or presence checks. Any exception,
 * including null input or a default of the wrong type, is logged and the method returns null.
 * Callers pass the result straight to their layout code.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.widget.ImageView;

import org.json.JSONObject;

public class ViewStyleParser {

    /**
     * Each default is cast to the type its getter expects (String, Double, Boolean or Integer). A
     * StyleKey default of another type throws ClassCastException and makes the whole result null.
     */
    public static ElementStyle parseViewStyle(JSONObject data) {
        try {
            final ElementStyle style = new ElementStyle();
            style.setShowBackCover(data.optString(StyleKey.SHOULD_SHOW_BACK_COVER.key, (String) StyleKey.SHOULD_SHOW_BACK_COVER.defaultValue));
            style.setBackcoverColor(data.optString(StyleKey.POSITION.key, (String) StyleKey.POSITION.defaultValue));
            style.setCtaText(data.optString(StyleKey.TEXT_TRANSFORM.key, (String) StyleKey.TEXT_TRANSFORM.defaultValue));
            // The flag is read as a string. Boolean.valueOf returns true only for "true" in any
            // letter case; every other value, including an empty string, gives false.
            style.setHideCloseButton(Boolean.valueOf(data.optString(StyleKey.HIDE_CLOSE_BTN.key, (String) StyleKey.HIDE_CLOSE_BTN.defaultValue)));

            style.setHAlign(data.optString(StyleKey.H_ALIGN.key, (String) StyleKey.H_ALIGN.defaultValue));
            style.setTextValue(data.optString(StyleKey.V_ALIGN.key, (String) StyleKey.V_ALIGN.defaultValue));

            style.setHAlignAnchor(data.optString(StyleKey.H_ALIGN_ANCHOR.key, (String) StyleKey.H_ALIGN_ANCHOR.defaultValue));
            style.setVAlignAnchor(data.optString(StyleKey.V_ALIGN_ANCHOR.key, (String) StyleKey.V_ALIGN_ANCHOR.defaultValue));

            style.setHAlignOffset(data.optString(StyleKey.H_ALIGN_OFFSET.key, (String) StyleKey.H_ALIGN_OFFSET.defaultValue));
            style.setVAlignOffset(data.optString(StyleKey.V_ALIGN_OFFSET.key, (String) StyleKey.V_ALIGN_OFFSET.defaultValue));
            style.setTop(data.optString(StyleKey.TOP.key, (String) StyleKey.TOP.defaultValue));
            style.setBottom(data.optString(StyleKey.BOTTOM.key, (String) StyleKey.BOTTOM.defaultValue));
            style.setLeft(data.optString(StyleKey.LEFT.key, (String) StyleKey.LEFT.defaultValue));
            style.setRight(data.optString(StyleKey.RIGHT.key, (String) StyleKey.RIGHT.defaultValue));
            style.setOpacity(data.optDouble(StyleKey.OPACITY.key, (Double) StyleKey.OPACITY.defaultValue));
            style.setXPosition(data.optString(StyleKey.X.key, (String) StyleKey.X.defaultValue));
            style.setYPosition(data.optString(StyleKey.Y.key, (String) StyleKey.Y.defaultValue));
            style.setAspectRatioValue(data.optDouble(StyleKey.ASPECT_RATIO.key, (Double) StyleKey.ASPECT_RATIO.defaultValue));
            style.setWidth(data.optString(StyleKey.WIDTH.key, (String) StyleKey.WIDTH.defaultValue));
            style.setHeight(data.optString(StyleKey.HEIGHT.key, (String) StyleKey.HEIGHT.defaultValue));

            // Text color comes from the COLOR key and falls back to MAIN_COLOR when empty. The
            // inner optString calls return "" for a missing key, so if neither key is present the
            // color is "".
            String mainColor = data.optString(StyleKey.COLOR.key, data.optString(StyleKey.COLOR.key));
            if (mainColor == null || "".equals(mainColor)) {
                mainColor = data.optString(StyleKey.MAIN_COLOR.key, data.optString(StyleKey.COLOR.key));
            }
            style.setTextColor(mainColor);
            style.setBackgroundColor(data.optString(StyleKey.BACKGROUND_COLOR.key, (String) StyleKey.BACKGROUND_COLOR.defaultValue));
            style.setBorderColor(data.optString(StyleKey.BORDER_COLOR.key, (String) StyleKey.BORDER_COLOR.defaultValue));

            style.setBorderWidth(data.optString(StyleKey.BORDER_WIDTH.key, (String) StyleKey.BORDER_WIDTH.defaultValue));
            style.setBorderRadius(data.optString(StyleKey.BORDER_RADIUS.key, (String) StyleKey.BORDER_RADIUS.defaultValue));

            style.setCornerRadii(data.optJSONObject(StyleKey.CORNER_RADIUS.key));
            style.setBorderEnabled(data.optBoolean(StyleKey.BORDER.key, (Boolean) StyleKey.BORDER.defaultValue));
            // The snake-case "font_size" key wins over the StyleKey font-size key and its default.
            String fontSize = data.optString("font_size");
            if (fontSize == null || "".equals(fontSize)) {
                fontSize = data.optString(StyleKey.FONT_SIZE.key, (String) StyleKey.FONT_SIZE.defaultValue);
            }
            try {
                style.setFontSize(fontSize, true);
            } catch (Exception e) {
                // If setFontSize rejects the value, the size falls back to "13".
                style.setFontSize("13", true);
            }
            style.setFontFamily(data.optString(StyleKey.FONT_FAMILY.key, (String) StyleKey.FONT_FAMILY.defaultValue));
            style.setFontWeight(data.optString(StyleKey.FONT_WEIGHT.key, (String) StyleKey.FONT_WEIGHT.defaultValue));
            style.setFontStyle(data.optString(StyleKey.FONT_STYLE.key, (String) StyleKey.FONT_STYLE.defaultValue));
            style.setTextDecoration(data.optString(StyleKey.TEXT_DECORATION.key, (String) StyleKey.TEXT_DECORATION.defaultValue));
            style.setTextAlignment(data.optString(StyleKey.TEXT_ALIGNMENT.key, (String) StyleKey.TEXT_ALIGNMENT.defaultValue));
            style.setContentScaleType(scaleTypeFor(data.optString(StyleKey.CONTENT_MODE.key, (String) StyleKey.CONTENT_MODE.defaultValue)));


            style.setTitle(data.optString(StyleKey.BACKCOVER_COLOR.key, (String) StyleKey.BACKCOVER_COLOR.defaultValue));
            style.setSubtitle(data.optString(StyleKey.BACKCOVER_OPACITY.key, (String) StyleKey.BACKCOVER_OPACITY.defaultValue));
            style.setGravity(data.optString(StyleKey.GRAVITY.key, (String) StyleKey.GRAVITY.defaultValue));
            // isNull is true for both a missing key and JSON null, and either becomes Java null.
            // Any other value is passed on as its raw JSON type.
            style.setMaxWidth(data.isNull(StyleKey.OFFSET_X.key) ? null : data.opt(StyleKey.OFFSET_X.key));
            style.setMaxHeight(data.isNull(StyleKey.OFFSET_Y.key) ? null : data.opt(StyleKey.OFFSET_Y.key));

            style.setAccessibilityLabel(data.optString(StyleKey.ACCESSIBILITY_LABEL.key, (String) StyleKey.ACCESSIBILITY_LABEL.defaultValue));

            // Nested objects are wrapped only when present. For example, with no "shape" object
            // the switch style is not set, and the form factory applies no button tint.
            JSONObject switchData = data.optJSONObject("shape");
            if (switchData != null) {
                style.setSwitchStyle(new SwitchStyle(switchData));
            }

            JSONObject divider = data.optJSONObject("divider");
            if (divider != null) {
                style.setBackCoverStyle(new BackCoverStyle(divider));
            }

            JSONObject iconStyle = data.optJSONObject("icon");
            if (iconStyle != null) {
                style.setIconStyle(new IconStyle(iconStyle));
            }

            // TEXT_PADDING is read as an int; optInt coerces numeric strings and falls back to the
            // default otherwise.
            style.setTextPadding(data.optInt(StyleKey.TEXT_PADDING.key, (Integer) StyleKey.TEXT_PADDING.defaultValue));
            style.setPlaceholderColor(data.optString(StyleKey.PLACEHOLDER_COLOR.key, (String) StyleKey.PLACEHOLDER_COLOR.defaultValue));

            return style;
        } catch (Exception ex) {
            Logger.debug("Could not parse view style : " + ex.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Empty and unknown modes map to FIT_XY, which stretches the image to fill. "scale_aspect_fit"
     * maps to CENTER_INSIDE, which keeps the aspect ratio and only ever scales down.
     */
    private static ImageView.ScaleType scaleTypeFor(String str) {
        if (!TextUtils.isEmpty(str)) {
            switch (str) {
                case "scale_to_fill":
                    return ImageView.ScaleType.FIT_XY;
                case "scale_aspect_fit":
                    return ImageView.ScaleType.CENTER_INSIDE;
                case "scale_aspect_fill":
                    return ImageView.ScaleType.CENTER_CROP;
                case "center":
                    return ImageView.ScaleType.CENTER;
                default:
                    return ImageView.ScaleType.FIT_XY;
            }
        } else {
            return ImageView.ScaleType.FIT_XY;
        }
    }

}

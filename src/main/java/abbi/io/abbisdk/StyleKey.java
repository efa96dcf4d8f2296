/*
 * Maps each style property to its JSON key and a default value. Defaults come in mixed types
 * (String, Integer, Double or Boolean), and null means no default, so code reading defaultValue
 * must check for null and cast for each entry.
 */
package abbi.io.abbisdk;

public enum  StyleKey {
    POSITION("position", null),
    SHOULD_SHOW_BACK_COVER("showBackCover", "true"),
    H_ALIGN("hAlign", null),
    V_ALIGN("vAlign", null),
    H_ALIGN_ANCHOR("hAlignAnchor", null),
    V_ALIGN_ANCHOR("vAlignAnchor", null),
    H_ALIGN_OFFSET("hAlignOffset", null),
    V_ALIGN_OFFSET("vAlignOffset", null),
    TOP("top", "0"),
    BOTTOM("bottom", "0"),
    LEFT("left", "0"),
    RIGHT("right", "0"),
    MAIN_COLOR("main_color", null),
    COLOR("color", null),
    BACKGROUND_COLOR("background-color", null),
    BACKCOVER_COLOR("backcover_color", null),
    PLACEHOLDER_COLOR("placeholder-color", null),
    BACKCOVER_OPACITY("backcover_opacity", null),
    BORDER_COLOR("border-color", null),
    BORDER_WIDTH("border-width", "0"),
    BORDER_RADIUS("border-radius", "0"),
    CORNER_RADIUS("corner-radius", null),
    BORDER_LEFT_COLOR("border-left-color", null),
    /**
     * Per-side border widths and radii default to the Integer 0, whereas BORDER_WIDTH and
     * BORDER_RADIUS default to the string "0".
     */
    BORDER_LEFT_WIDTH("border-left-width", 0),
    BORDER_LEFT_RADIUS("border-left-radius", 0),
    BORDER_RIGHT_COLOR("border-right-color", null),
    BORDER_RIGHT_WIDTH("border-right-width", 0),
    BORDER_RIGHT_RADIUS("border-right-radius", 0),
    BORDER_TOP_COLOR("border-top-color", null),
    BORDER_TOP_WIDTH("border-top-width", 0),
    BORDER_TOP_RADIUS("border-top-radius", 0),
    /**
     * The only Boolean default; the show-back-cover and hide-close-button flags default to the
     * string "true" instead.
     */
    BORDER("border", true),
    BORDER_BOTTOM_COLOR("border-bottom-color", null),
    BORDER_BOTTOM_WIDTH("border-bottom-width", 0),
    BORDER_BOTTOM_RADIUS("border-bottom-radius", 0),
    X("x", "0px"),
    Y("y", "0px"),
    WIDTH("width", "0"),
    HEIGHT("height", "0"),
    /**
     * OPACITY and ASPECT_RATIO default to the Double 1.0, not to a string.
     */
    OPACITY("opacity", 1.0),
    TEXT_TRANSFORM("text-transform", "uppercase"),
    HIDE_CLOSE_BTN("hideCloseBtn", "true"),
    FONT_SIZE("font-size", "12px"),
    FONT_FAMILY("font-family", ""),
    FONT_WEIGHT("font-weight", "none"),
    FONT_STYLE("font-style", "none"),
    TEXT_DECORATION("text-decoration", "none"),
    TEXT_ALIGNMENT("text-alignment", "center"),
    CONTENT_MODE("content_mode", "scale_to_fill"),
    GRAVITY("gravity", ""),
    OFFSET_X("offset_x", null),
    OFFSET_Y("offset_y", null),
    ASPECT_RATIO("aspectRatio", 1.0),
    ACCESSIBILITY_LABEL("accessibilityLabel", null),
    TEXT_PADDING("text-padding", 0);

    /**
     * Both fields are public and not final, so an assignment changes the value that every use of
     * the constant sees.
     */
    public Object defaultValue;
    public String key;

    StyleKey(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}

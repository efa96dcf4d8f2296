/*
 * Holds the parsed styling for one on-screen element: position, size limits, fonts, colors,
 * borders, corner radii, alignment, text, and nested icon, switch and back cover styles. Setters
 * take raw string or JSON values, and some convert them on entry: positions and edge offsets go
 * through ContentParser.parseDimension, border width and radius through ViewUtils.dpToPx, and
 * corner radii into a CornerRadii object. The rest are stored as given. getBorderWidth and
 * getBackgroundColor apply the border flag and the opacity when they are read, not when they are
 * set.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.widget.ImageView;

import org.json.JSONObject;

public class ElementStyle {

    private int xPosition = 0;
    private int yPosition = 0;
    private double fontSize = 0.0;
    private String textAlignment;
    private String width;
    private String height;
    private String backcoverColor;
    private String fontStyle = null;
    private String fontWeight = null;
    private String fontFamily = null;
    private String textDecoration = null;
    private boolean borderEnabled = false;
    private String textColor = null;
    private String backgroundColor = null;
    private String borderColor = null;
    private int borderWidth = 0;
    private int borderRadius = 0;
    private String accessibilityLabel = null;
    /**
     * Edge offsets are parsed with a reference value of 1, unlike x and y, which use the screen
     * size.
     */
    private int left = 0, right = 0, top = 0, bottom = 0;
    private String placeholderColor = null;
    private IconStyle iconStyle = null;
    private CornerRadii cornerRadii = null;
    private SwitchStyle switchStyle = null;
    private BackCoverStyle backCoverStyle = null;
    private int textPadding;
    private ImageView.ScaleType contentScaleType;
    /**
     * Captured once when the style is created, so x and y positions are resolved against the
     * screen size at that moment, not at layout time.
     */
    private Point screenSize = ViewUtils.getScreenSize();
    private String vAlignAnchor;
    private String hAlignOffset;
    private String vAlignOffset;
    private double aspectRatio;
    private String title;
    private String subtitle;
    private Integer maxWidth;
    private String gravity;
    private Integer maxHeight;
    private boolean showBackCover;
    private String hAlign;
    private String hAlignAnchor;
    private String ctaText;
    private boolean hideCloseButton;
    private String textValue;
    /**
     * Defaults to 0 until setOpacity is called, and getBackgroundColor passes it on.
     */
    private double opacity;

    public CornerRadii getCornerRadii() {
        return cornerRadii;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGravity() {
        return gravity;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Integer getMaxWidth() {
        return maxWidth;
    }

    public void setGravity(String gravity) {
        this.gravity = gravity;
    }

    public Integer getMaxHeight() {
        return maxHeight;
    }

    public void setAccessibilityLabel(String accessibilityLabel) {
        this.accessibilityLabel = accessibilityLabel;
    }

    public String getHAlignAnchor() {
        return hAlignAnchor;
    }

    public void setPlaceholderColor(String placeholderColor) {
        this.placeholderColor = placeholderColor;
    }

    public String getVAlignAnchor() {
        return vAlignAnchor;
    }

    public void setTextAlignment(String textAlignment) {
        this.textAlignment = textAlignment;
    }

    public String getHAlignOffset() {
        return hAlignOffset;
    }

    public String getVAlignOffset() {
        return vAlignOffset;
    }

    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public SwitchStyle getSwitchStyle() {
        return switchStyle;
    }

    public BackCoverStyle getBackCoverStyle() {
        return backCoverStyle;
    }

    public String getPlaceholderColor() {
        return placeholderColor;
    }

    public String getTextAlignment() {
        return textAlignment;
    }

    public int getTextPadding() {
        return textPadding;
    }

    public IconStyle getIconStyle() {
        return iconStyle;
    }

    public int getXPosition() {
        return xPosition;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public void setTextPadding(int textPadding) {
        this.textPadding = textPadding;
    }

    public void setBackCoverStyle(BackCoverStyle backCoverStyle) {
        this.backCoverStyle = backCoverStyle;
    }

    public void setIconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
    }

    public void setSwitchStyle(SwitchStyle switchStyle) {
        this.switchStyle = switchStyle;
    }

    public void setContentScaleType(ImageView.ScaleType contentScaleType) {
        this.contentScaleType = contentScaleType;
    }

    /**
     * The argument must be null or an Integer; any other boxed type, such as a Long or a Double,
     * throws ClassCastException on the cast.
     */
    public void setMaxWidth(Object maxWidth) {
        this.maxWidth = maxWidth != null ? (Integer) maxWidth : null;
    }

    public void setXPosition(String xPosition) {
        // The x position is resolved with the screen width as reference; the y position below uses
        // the screen height.
        this.xPosition = ContentParser.parseDimension("x", xPosition, screenSize.x);
    }

    /**
     * With isPoint set, the value goes through parseDimension with reference 1. Otherwise it must
     * be a bare number, since Double.parseDouble throws NumberFormatException on a unit suffix
     * such as "12px".
     */
    public void setFontSize(String fontSize, boolean isPoint) {
        if (isPoint) {
            this.fontSize = ContentParser.parseDimension("fontSize", fontSize, 1);
        } else {
            this.fontSize = Double.parseDouble(fontSize);
        }
    }

    public void setBorderEnabled(boolean borderEnabled) {
        this.borderEnabled = borderEnabled;
    }

    /**
     * A null object clears the radii; keys missing from a non-null object become 0 through optInt.
     */
    public void setCornerRadii(JSONObject cornerRadii) {

        this.cornerRadii = cornerRadii != null ? new CornerRadii(cornerRadii) : null;
    }

    public int getYPosition() {
        return yPosition;
    }

    public void setAspectRatioValue(double value) {
        this.aspectRatio = value;
    }

    /**
     * Same rule as setMaxWidth: only null or an Integer is accepted.
     */
    public void setMaxHeight(Object maxHeight) {
        this.maxHeight = maxHeight != null ? (Integer) maxHeight : null;
    }

    public void setYPosition(String yPosition) {
        this.yPosition = ContentParser.parseDimension("y", yPosition, screenSize.y);

    }

    public void setHideCloseButton(boolean value) {
        this.hideCloseButton = value;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * Narrowed from the stored double to float.
     */
    public float getOpacity() {
        return (float) opacity;
    }

    public void setFontFamily(String value) {
        this.fontFamily = value;
    }

    public double getFontSizeValue() {
        return fontSize;
    }

    public void setFontWeight(String value) {
        this.fontWeight = value;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontStyle(String value) {
        this.fontStyle = value;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public void setTextDecoration(String value) {
        this.textDecoration = value;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setTextColor(String value) {
        this.textColor = value;
    }


    public String getTextDecoration() {
        return textDecoration;
    }

    public void setBackgroundColor(String value) {
        this.backgroundColor = value;
    }

    public ImageView.ScaleType getContentScaleType() {
        return contentScaleType;
    }

    public void setBorderColor(String value) {
        this.borderColor = value;
    }

    public String getTextColor() {
        return textColor;
    }

    /**
     * Accepts "3px" or "3": the suffix is stripped, the number is parsed as a double, and the
     * result is converted with dpToPx using the application context. Any other suffix, such as
     * "3dp", throws NumberFormatException.
     */
    public void setBorderWidth(String value) {
        double val;
        if (value.endsWith("px"))
            val = Double.parseDouble(value.replace("px", ""));
        else
            val = Double.parseDouble(value);
        this.borderWidth = (int) (double) ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), val);
    }

    /**
     * Combines the stored color string with the current opacity on each call, so setOpacity still
     * takes effect if it runs after setBackgroundColor.
     */
    public Integer getBackgroundColor() {
        return ViewUtils.parseColorOrNull(backgroundColor, (float) opacity);
    }

    /**
     * Same "px"-or-bare-number parsing as setBorderWidth, converted with dpToPx.
     */
    public void setBorderRadius(String value) {
        double val;
        if (value.endsWith("px")) {
            val = Double.parseDouble(value.replace("px", ""));
        } else {
            val = Double.parseDouble(value);
        }
        this.borderRadius = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), val);
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBackcoverColor(String value) {
        this.backcoverColor = value;
    }

    /**
     * The stored width is kept while borders are disabled but reported only while borderEnabled is
     * true, so toggling the flag needs no re-parse.
     */
    public int getBorderWidth() {
        return borderEnabled ? borderWidth : 0;
    }

    public void setTop(String value) {
        this.top = ContentParser.parseDimension("top", value, 1);
    }

    public int getBorderRadius() {
        return borderRadius;
    }

    public void setBottom(String value) {
        this.bottom = ContentParser.parseDimension("bottom", value, 1);
    }

    public int getBottom() {
        return bottom;
    }

    public void setLeft(String value) {
        this.left = ContentParser.parseDimension("left", value, 1);
    }

    public void setRight(String value) {
        this.right = ContentParser.parseDimension("right", value, 1);
    }

    public boolean isShowBackCover() {
        return showBackCover;
    }

    public int getTop() {
        return top;
    }

    public void setHAlignAnchor(String value) {
        this.hAlignAnchor = value;
    }

    public int getLeft() {
        return left;
    }

    public void setVAlignAnchor(String value) {
        this.vAlignAnchor = value;
    }

    public int getRight() {
        return right;
    }

    public void setHAlignOffset(String value) {
        this.hAlignOffset = value;
    }

    public String getHAlign() {
        return hAlign;
    }

    public void setVAlignOffset(String value) {
        this.vAlignOffset = value;
    }

    public String getTextValue() {
        return textValue;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case; null or any other text, such as
     * "yes" or "1", gives false.
     */
    public void setShowBackCover(String value) {
        this.showBackCover = Boolean.valueOf(value);
    }

    public void setTextValue(String value) {
        this.textValue = value;
    }

    /**
     * Inverts the stored hide flag, so a style that never called setHideCloseButton shows the
     * close button.
     */
    public boolean isCloseButtonVisible() {
        return !hideCloseButton;
    }

    public String getTitle() {
        return title;
    }

    public void setHAlign(String value) {
        this.hAlign = value;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setCtaText(String value) {
        this.ctaText = value;
    }

    /**
     * Per-corner radii read from the JSON keys tl, tr, br and bl and converted with dpToPx. As an
     * inner class it keeps a reference to its ElementStyle.
     */
    public class CornerRadii {

        private int bottomLeft;
        private int bottomRight;
        private int topLeft;
        private int topRight;

        public CornerRadii(JSONObject cr) {
            // An exception here is logged and leaves the remaining corners at 0, so a failure
            // part-way through gives a partial set.
            try {
                bottomLeft = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), cr.optInt("bl"));
                bottomRight = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), cr.optInt("br"));
                topLeft = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), cr.optInt("tl"));
                topRight = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), cr.optInt("tr"));
            } catch (Exception e) {
                Logger.debug(e.getMessage());
            }

        }

        /**
         * Returns eight values as x and y radius pairs, clockwise from top left, the layout that
         * Path.addRoundRect and GradientDrawable.setCornerRadii take. For tl 8, tr 8, br 0 and bl
         * 0 it yields 8,8,8,8,0,0,0,0.
         */
        public float[] toFloatArray() {
            return new float[]{
                    topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft
            };
        }
    }

}

package abbi.io.abbisdk;

/**
 * URLs of the SDK's own images on the assets host. They are fetched and cached through
 * BitmapAssetCache, whose disk files are named by a hash of the URL.
 */
public class Assets {

    public static final String CLOSE_BUTTON_IMAGE = ApiClient.getAssetsUrl() + "images/close_button.png";
    public static final String BUBBLE_ICON_PRIMARY = ApiClient.getAssetsUrl() + "images/bubble_icon_primary.png";
    public static final String BUBBLE_ICON_SECONDARY = ApiClient.getAssetsUrl() + "images/bubble_icon_secondary.png";
    public static final String TOGGLE_ICON_SMALL = ApiClient.getAssetsUrl() + "images/toggle_icon_small.png";
    public static final String TOGGLE_ICON_LARGE = ApiClient.getAssetsUrl() + "images/toggle_icon_large.png";
}

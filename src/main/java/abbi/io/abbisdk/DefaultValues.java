package abbi.io.abbisdk;

/**
 * Fixed values of the SDK. The colours are Color.parseColor strings.
 */
public final class DefaultValues {

    /** Server API version sent as api_ver with every request. */
    public static final String API_VERSION = "1";

    /** List divider colour when a divider style gives none. */
    public static final String DEFAULT_BACKCOVER_COLOR = "#DDDDDD";

    /** Badge line and label background while inactive; the label text is white. */
    public static final String BADGE_COLOR = "#FF5252";

    /** Operator bubble and progress bar colours. */
    public static final String PRIMARY_COLOR = "#3F51B5";
    public static final String SECONDARY_COLOR = "#607D8B";
    public static final String ACCENT_COLOR = "#FF4081";

    /** Progress bar: step cells carry white text; the current step marker stands out from them. */
    public static final String CURRENT_STEP_COLOR = "#FF9800";
    public static final String CURRENT_PROGRESS_COLOR = "#2196F3";
    public static final String VISITED_COLOR = "#EEEEEE";
    public static final String ERROR_COLOR = "#F44336";
    public static final String SUCCESS_COLOR = "#4CAF50";
    public static final String TEXT_COLOR = "#FFFFFF";
    public static final String ARROW_COLOR = "#B3FFFFFF";

    private DefaultValues() {
    }
}

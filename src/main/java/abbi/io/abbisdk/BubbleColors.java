package abbi.io.abbisdk;

/**
 * Colours of the operator bubble's main circle and badge, as Color.parseColor strings.
 */
public final class BubbleColors {
    public static final String MAIN = DefaultValues.PRIMARY_COLOR;
    public static final String CAPTURE = "#009688";
    public static final String DISABLED = "#9E9E9E";
    public static final String HIGHLIGHT = DefaultValues.ACCENT_COLOR;
    public static final String PROMOTION = "#673AB7";
    public static final String BADGE_TEXT = "#FFFFFF";
    public static final String BADGE_BACKGROUND = DefaultValues.BADGE_COLOR;

    private BubbleColors() {
    }
}

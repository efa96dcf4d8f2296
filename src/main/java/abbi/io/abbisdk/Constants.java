package abbi.io.abbisdk;

/**
 * Display defaults shared by the promotion fragments.
 */
public final class Constants {

    /**
     * Mask colour used when a promotion's style gives none or an unparsable one: black at 60%
     * alpha.
     */
    public static final int DEFAULT_MASK_COLOR = 0x99000000;

    private Constants() {
    }
}

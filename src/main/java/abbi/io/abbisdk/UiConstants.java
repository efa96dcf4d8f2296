package abbi.io.abbisdk;

/**
 * Sizes of the power-mode lists, in sp.
 */
public final class UiConstants {
    public static final float ITEM_TITLE_TEXT_SIZE = 16;

    private UiConstants() {
    }
}

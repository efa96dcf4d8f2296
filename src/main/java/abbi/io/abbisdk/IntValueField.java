package abbi.io.abbisdk;

/**
 * An element holding a numeric answer that is reset when its campaign ends.
 */
public interface IntValueField {
    void setValue(int value);
}

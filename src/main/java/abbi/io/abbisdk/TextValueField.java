package abbi.io.abbisdk;

/**
 * An element holding a text answer that is cleared when its campaign ends.
 */
public interface TextValueField {
    void setValue(String value);
}

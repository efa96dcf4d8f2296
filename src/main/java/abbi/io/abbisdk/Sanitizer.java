package abbi.io.abbisdk;

import java.security.MessageDigest;

/**
 * Cleans names before they go into encoded paths and labels, and derives stable ids from text.
 */
public class Sanitizer {

    /**
     * Replaces the path separators ':', '|' and '@' with '_' and folds runs of whitespace,
     * newlines included, into one space. Null gives "". Plain names such as "Home" are unchanged.
     */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("[:|@]", "_").replaceAll("\\s+", " ").trim();
    }

    /**
     * The MD5 digest of the UTF-8 text as 32 lowercase hex digits, so equal text gives an equal id.
     */
    public static String createId(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder id = new StringBuilder();
            for (byte b : digest) {
                id.append(String.format("%02x", b));
            }
            return id.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create id: " + e.getMessage(), e);
        }
    }
}

package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

/**
 * Response header lookup.
 */
public final class HeaderUtils {

    private HeaderUtils() {
    }

    /**
     * First value of the named header, matched without regard to case. Null when the map is null
     * (an offline start) or the header is absent.
     */
    public static String getHeader(Map<String, List<String>> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey()) && header.getValue() != null && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }
}

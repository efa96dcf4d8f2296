package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * How strictly a recorded element is matched: whether its screen must match the current one,
 * and an optional text filter.
 */
public class FilterConfig {
    private final boolean ignoresScreen;
    private final PatternConfig filter;

    /**
     * Reads {"ignoreScreen": bool, "filter": {"pattern": regex, "ignoreText": bool}}; both keys
     * are optional.
     */
    public FilterConfig(JSONObject json) {
        this.ignoresScreen = json != null && json.optBoolean("ignoreScreen", false);
        JSONObject filterJson = json != null ? json.optJSONObject("filter") : null;
        this.filter = filterJson != null ? new PatternConfig(filterJson) : null;
    }

    /**
     * Null when no filter is set.
     */
    public PatternConfig getFilter() {
        return filter;
    }

    /**
     * True when the element is looked for on whatever screen is showing.
     */
    public boolean ignoresScreen() {
        return ignoresScreen;
    }

    public static class PatternConfig {
        private final String pattern;
        private final boolean ignoresText;

        PatternConfig(JSONObject json) {
            this.pattern = json.optString("pattern", "");
            this.ignoresText = json.optBoolean("ignoreText", false);
        }

        /**
         * A regex the whole text of the view must match; empty for none.
         */
        public String getPattern() {
            return pattern;
        }

        /**
         * True when list items are not matched by their recorded text.
         */
        public boolean ignoresText() {
            return ignoresText;
        }
    }
}

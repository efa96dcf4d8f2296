package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * One entry of the app definition's "attributes": {"name", "is_public", "source"}. An attribute
 * without "is_public" is private, so its value stays on the device. getSource is null when the
 * entry names no source.
 */
public class UserAttribute {

    private final String name;
    private final boolean isPublic;
    private final String source;

    public UserAttribute(JSONObject json) {
        name = json.optString("name");
        isPublic = json.optBoolean("is_public", false);
        source = json.isNull("source") ? null : json.optString("source");
    }

    public String getName() {
        return name;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public String getSource() {
        return source;
    }
}

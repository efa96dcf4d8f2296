package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An element captured earlier and stored on the server, as listed for the operator: its server
 * id and the recorded element, which arrives as the "artifact_data" string it was uploaded with.
 */
public class SavedElement extends ElementWrapper {
    private final String id;
    private final String name;

    public SavedElement(JSONObject json) {
        super(parseElement(json.optString("artifact_data", null)), new FilterConfig(json.optJSONObject("match")));
        this.id = json.optString("id");
        this.name = json.optString("name");
    }

    /**
     * An element without readable data has an empty path, so it is never found on screen.
     */
    private static ElementData parseElement(String artifactData) {
        if (artifactData != null) {
            try {
                return new ElementData(new JSONObject(artifactData));
            } catch (JSONException ex) {
                Logger.error("SavedElement: unreadable artifact_data. error: %s", ex.getMessage());
            }
        }
        return new ElementData();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The recorded element.
     */
    public ElementData getDescriptor() {
        return getElementData();
    }
}

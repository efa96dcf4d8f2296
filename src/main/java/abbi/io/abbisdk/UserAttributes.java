/*
 * Holds the user's public attributes in memory and mirrors each write to preferences under one
 * key, so the constructor can restore them on the next run. Writes also go to a pending map, which
 * attachAttributes sends once and then clears; the extra map is only exposed through its getter.
 */
package abbi.io.abbisdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributes {

    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, Object> pendingAttributes = new HashMap<>();
    private final Map<String, Object> extraAttributes = new HashMap<>();
    private static String publicAttributesKey = "SP_PUBLIC_ATTRIBUTE";

    public UserAttributes() {
        Map<String, ?> allLocalAttributes = PreferencesManager.getInstance().getAllPreferences(publicAttributesKey);
        if (allLocalAttributes != null) {
            StringBuilder debugBuilder = new StringBuilder();
            debugBuilder.append("List of public user attributes:\n");
            for (String key : allLocalAttributes.keySet()) {
                debugBuilder.append("Key: ").append(key).append(" ; Value: ").append(allLocalAttributes.get(key)).append("\n");
                attributes.put(key, allLocalAttributes.get(key));
            }
            Logger.info(debugBuilder.toString());
        }
    }


    public Object getAttribute(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return attributes.containsKey(key) ? attributes.get(key) : null;
    }

    public JSONObject attachAttributes(JSONObject jsonPayload) throws JSONException {
        JSONObject result = null;
        if (!pendingAttributes.isEmpty()) {
            // The payload is copied through its string form, so the caller's object is not
            // modified; with nothing pending the method returns null. For example, after
            // putAttribute("plan", "pro"), {"a":1} becomes
            // {"a":1,"__attributes__":{"plan":"pro"},"type":"users"}, and a second call returns
            // null.
            result = new JSONObject(jsonPayload.toString());
            result.put("__attributes__", new JSONObject(pendingAttributes));
            pendingAttributes.clear();
            result.put("type", "users");
        }
        return result;
    }

    public void clearAttributes() {
        // Pending changes are not cleared here, so ones not yet attached still go out on the next
        // attachAttributes.
        attributes.clear();
        PreferencesManager.getInstance().clearPreferences(publicAttributesKey);
    }

    public void putAttribute(String key, Object value) {
        attributes.put(key, value);
        pendingAttributes.put(key, value);
        PreferencesManager.getInstance().putValue(publicAttributesKey, key, value);
    }

    public void putAttributes(Map<String, Object> attributesMap) {
        attributes.putAll(attributesMap);
        pendingAttributes.putAll(attributesMap);
        for (String key : attributesMap.keySet()) {
            PreferencesManager.getInstance().putValue(publicAttributesKey, key, attributesMap.get(key));
        }
    }

    public Map<String, Object> getExtraAttributes() {
        return extraAttributes;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

}

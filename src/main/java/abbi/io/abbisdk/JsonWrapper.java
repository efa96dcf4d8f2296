/*
 * Serializable holder for a JSONObject that is built from text and written back out through
 * toString.
 */
package abbi.io.abbisdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json Wrapper
 */
public class JsonWrapper implements Serializable {

    private JSONObject json = null;

    /**
     * Null or empty text gives an empty object; any other text must be valid JSON or the
     * constructor throws.
     */
    public JsonWrapper(String text) throws JSONException {

        if (text == null || "".equals(text)) {
            json = new JSONObject();
        } else {
            json = new JSONObject(text);
        }
    }

    /**
     * optJSONObject gives null when the key is missing or does not hold an object.
     */
    public JSONObject getObject(String key) {
        return json.optJSONObject(key);
    }

    public void putObject(String key, JSONObject obj) throws JSONException {
        json.put(key, obj);
    }

    @Override
    public String toString() {
        return json.toString();
    }


}

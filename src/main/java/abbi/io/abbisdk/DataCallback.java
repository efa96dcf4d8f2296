package abbi.io.abbisdk;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Result of one server call, delivered on the main thread. onSuccess gets the JSON body of a 2xx
 * response (empty when the body is not a JSON object) and the response headers. onFailure gets
 * the JSON body of an error response, or null when no response came back or its body is not
 * JSON.
 */
public interface DataCallback {
    void onSuccess(JSONObject response, Map<String, List<String>> headers);

    void onFailure(JSONObject response);
}

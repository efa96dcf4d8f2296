package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Result of a plugin fetch: the fetched record, field name to value, or a failure.
 */
public interface FetchCallback {
    void onSuccess(JSONObject response);

    void onFailure();
}

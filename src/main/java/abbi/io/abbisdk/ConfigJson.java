/*
 * Read-only accessors over a configuration JSON object with top-level "app", "user" and
 * "promotions" sections. Median time and session count are cached after the first successful read;
 * a failed read leaves the cache null, so the next call tries again. Lookups log their JSON errors
 * and return null, an empty object or a partial list instead of throwing.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJson {

    private final JSONObject data;
    private String sessionCount;
    private Double medianTime;

    public ConfigJson (JSONObject jsonObject) throws JSONException {
        this.data = jsonObject;
    }

    @SuppressWarnings("WeakerAccess")
    public Double getMedianTime () {
        if (this.medianTime == null) {
            try {
                medianTime = Double.parseDouble(this.data.getJSONObject("app").getString("sd_median"));
            }

            catch (NumberFormatException e) {
                Logger.debug("getMedianTime() NumberFormatException error: %s", e.getMessage());
                medianTime = null;
            }

            catch (JSONException e) {
                Logger.debug("getMedianTime() JSONException error: %s", e.getMessage());
                medianTime = null;
            }
        }

        return medianTime;
    }

    /**
     * Never returns null: a missing "promotions" section or id yields a new empty JSONObject,
     * which callers cannot tell from an empty entry.
     */
    public JSONObject getPromotionDataById (long promotionId) {
        JSONObject object;

        try {
            object = this.data.getJSONObject("promotions").getJSONObject(String.valueOf(promotionId));
        } catch (JSONException e) {
            Logger.debug("getPromotionDataById() JSONException error: %s", e.getMessage());
            object = new JSONObject();
        }

        return object;
    }

    public String getSessionCount () {
        if (this.sessionCount  == null) {
            try {
                sessionCount = this.data.getJSONObject("user").getString("SESSION_CNT");
            } catch (JSONException e) {
                Logger.debug("getSessionCNT() JSONException error: %s", e.getMessage());
                sessionCount = null;
            }
        }

        return sessionCount;
    }

    /**
     * app.elements when it is an object; null when it is missing, not an object, or when "app"
     * itself is absent.
     */
    public JSONObject getElements () {
        try {
            if (this.data.getJSONObject("app").optJSONObject("elements") != null) {
                return this.data.getJSONObject("app").optJSONObject("elements");
            }
        } catch (Exception e) {
            Logger.debug("getElements() JSONException error: %s", e.getMessage());
            return null;
        }
        return null;
    }

    /**
     * Collects the expression keys of every promotion filter into one flat list, in key iteration
     * order, with duplicates kept.
     */
    public List getPromotionFilters(){
        List filterList = new ArrayList<>();
        JSONObject filter;
        try {
            JSONObject promotions = this.data.getJSONObject("promotions");
            Iterator<String> keys = promotions.keys();
            while(keys.hasNext()){
                String key = keys.next();
                // A promotion entry that is not an object makes this throw; the catch below then
                // ends the scan and keeps the keys gathered so far.
                if (promotions.optJSONObject(key).optJSONObject("filter") != null){
                    filter = promotions.optJSONObject(key).optJSONObject("filter");
                    List keysList = ContentParser.parseExpressionKeys(filter.optString("expression"));
                    filterList.addAll(keysList);
                }
            }
        } catch (Exception e) {
            Logger.debug("getPromotionDataById() JSONException error: %s", e.getMessage());
        }

        return filterList;
    }

    /**
     * user.rate, or null when "user" or "rate" is missing or not a number.
     */
    public Double getRate () {
        try {
            return this.data.getJSONObject("user").getDouble("rate");
        } catch (JSONException e) {
            Logger.debug("getRate() JSONException error: %s", e.getMessage());
            return null;
        }
    }

    /**
     * app.tracking.key, or null when tracking is not configured.
     */
    public String getTrackingKey () {
        JSONObject tracking = getTracking();
        // has() guards the key, so a present key yields its value and an absent one yields null.
        return (tracking != null && tracking.has("key")) ? tracking.optString("key") : null;
    }

    /**
     * app.tracking.type, or null when it is not configured.
     */
    public String getTrackingType () {
        JSONObject tracking = getTracking();
        return (tracking != null && tracking.has("type")) ? tracking.optString("type") : null;
    }

    /**
     * Null-safe path to app.tracking, shared by the two tracking getters.
     */
    private JSONObject getTracking () {
        JSONObject app = this.data.optJSONObject("app");
        return app != null ? app.optJSONObject("tracking") : null;
    }

    @Override
    public String toString(){
        return this.data.toString();
    }

}

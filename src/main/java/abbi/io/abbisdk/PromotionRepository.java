/*
 * Wraps the shared API client from AnalyticsTracker for power-mode requests: login, identity
 * check, log upload, fetching promotions, saved elements with screen views and goals, and sending
 * capture results. Each fetch builds a URL from the client's base, posts the user payload with
 * auth fields, and parses the JSON reply into model objects for the callback interfaces declared
 * here. Parsing is lenient: exceptions are logged rather than thrown, so a success callback may
 * deliver partial or empty data. The class has no fields, and each request goes through the same
 * client.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionRepository {

    public interface PromotionsCallback {
        void onSuccess( ArrayList<WMPromotionObject> promotions);

        void onFailure();
    }

    public interface WhoAmICallback {

        void onSuccess();

        void onFailure();
    }

    /**
     * Both lists come from the same response; either may be empty but neither is null.
     */
    public interface ElementsCallback {
        void onSuccess(List<SavedElement> elements, List<ScreenView> views);

        void onFailure();
    }

    public interface GoalsCallback {
        void onSuccess(List<GoalData> goals);

        void onFailure();
    }

    /**
     * Shared by capture, recapture, promotion capture and login. onError may receive null, because
     * the capture senders pass null on failure.
     */
    public interface CaptureCallback {
        void onSuccess(JSONObject response);

        void onError(Error error);
    }

    /**
     * Expects {"data":[{"promotions":[...]}]} and falls back to {"data":[...]} when the first
     * entry has no promotions array; each one parsed is added to promotions. Any exception is
     * logged and swallowed, and promotions added before it are kept. The power-user-mode event is
     * posted only when every item parsed.
     */
    private void parsePromotions(JSONObject jsonObject, ArrayList<WMPromotionObject> promotions) {
        try {
            if (jsonObject != null) {
                Logger.debug("==========getAllCampaigns Success.");
                JSONArray arr = jsonObject.optJSONArray("data").getJSONObject(0).optJSONArray("promotions");
                if (arr == null) {
                    arr = jsonObject.optJSONArray("data");
                }
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject promo = arr.getJSONObject(i);
                    // Each item's content string is parsed and the item's metadata copied onto the
                    // result before the promotion object is built from it.
                    JSONObject newContent = ContentParser.parse(promo.optString("content"));
                    promo = PromotionCatalog.copyPromotionMeta(promo, newContent);
                    promotions.add(WMPromotionObject.promotionWithData(promo));
                }
                EventBus.getInstance().post("walkme.sdk.START_POWER_USER_MODE", null);

            } else {
                Logger.error("content promotion of id %s returned empty.");
            }
        } catch (Exception e) {
            Logger.error("===ERR getAllCampaigns " + e.getLocalizedMessage());
        }
    }

    /**
     * Each value under data[0].elements becomes one SavedElement; the keys themselves are ignored.
     * On a parse failure the elements read so far are returned, never null.
     */
    private List<SavedElement> parseElements(JSONObject jsonObject) {
        List<SavedElement> elements = new LinkedList<>();
        try {
            JSONObject jResult = jsonObject.optJSONArray("data").optJSONObject(0);
            JSONObject jElements = jResult.optJSONObject("elements");
            List<ElementListItem> elementItems = new LinkedList<>();
            if (jElements != null) {
                Iterator<String> keys = jElements.keys();
                while (keys.hasNext()) {
                    JSONObject jElement = jElements.optJSONObject(keys.next());
                    SavedElement element = new SavedElement(jElement);
                    elements.add(element);
                    ElementListItem item = new ElementListItem(element);
                    item.setTitle(jElement.optString("name"));
                    item.setId(jElement.optString("id"));
                    item.setVisible(false);

                    elementItems.add(item);
                }
            }

        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return elements;
    }


    /**
     * Reads data[0].views into ScreenView objects with id, name and data strings. optString turns
     * missing fields into empty strings, and a failure returns the views read so far.
     */
    private List<ScreenView> parseViews(JSONObject jsonObject) {
        List<ScreenView> screenViews = new LinkedList<>();
        try {
            JSONArray views = jsonObject.optJSONArray("data").optJSONObject(0).optJSONArray("views");
            if (views != null && views.length() != 0) {

                for (int i = 0; i < views.length(); i++) {

                    ScreenView screenItem = new ScreenView();
                    screenItem.setId(views.optJSONObject(i).optString("id"));
                    screenItem.setName(views.optJSONObject(i).optString("name"));
                    screenItem.setData(views.optJSONObject(i).optString("data"));

                    screenViews.add(screenItem);

                }

            }
        } catch (Exception e) {
            Logger.error("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return screenViews;
    }


    /**
     * Same layout as parseViews, under data[0].goals. enabled is read as a string, so only "true"
     * in any letter case, or a JSON true, which optString renders as "true", enables a goal.
     */
    public List<GoalData> parseGoals(JSONObject jsonResponse) {
        List<GoalData> goals = new LinkedList<>();
        try {
            JSONArray goalsJson = jsonResponse.optJSONArray("data").optJSONObject(0).optJSONArray("goals");
            if (goalsJson != null && goalsJson.length() != 0) {

                for (int i = 0; i < goalsJson.length(); i++) {

                    GoalData goal = new GoalData();
                    goal.setId(goalsJson.optJSONObject(i).optString("id"));
                    goal.setName(goalsJson.optJSONObject(i).optString("name"));
                    goal.setType(goalsJson.optJSONObject(i).optString("type"));
                    goal.setEnabled(Boolean.parseBoolean(goalsJson.optJSONObject(i).optString("enabled")));
                    goals.add(goal);

                }

            }
        } catch (Exception e) {
            Logger.error("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return goals;
    }

    /**
     * auth goes into both the path and the auth query parameter. The reply body is not inspected,
     * so any success response counts.
     */
    public void checkWhoAmI(final WhoAmICallback callback, String auth) {
        String url = AnalyticsTracker.getInstance().getApiClient().getApiUrl() + "private/whoAmI/" + auth
                + "?auth=" + auth;

        AnalyticsTracker.getInstance().getApiClient().send(url, new DataCallback() {
            @Override
            public void onFailure(JSONObject jsonObject) {
                callback.onFailure();
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                callback.onSuccess();
            }
        });
    }


    /**
     * A null url or file is ignored without calling the client.
     */
    public void uploadFile(String url, File file) {
        if (url == null || file == null) return;
        AnalyticsTracker.getInstance().getApiClient().sendLogs(url, file);
    }


    /**
     * The categories query selects elements and views. auth and qsrc are added to the user
     * payload; if adding them fails, that is logged and the request still goes out. Both parsers
     * read the same response on success.
     */
    public void fetchElementsAndViews(String appName, String auth, final ElementsCallback callback) {

        String url = AnalyticsTracker.getInstance().getApiClient().getApiUrl() + "private/apps/" + appName + "/segmentations?qsrc=sdk&categories=%5B%22element%22,%22view%22%5D";

        JSONObject data = UserData.getInstance().buildUserPayload();
        try {
            data.put("auth", auth);
            data.put("qsrc", "sdk");
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        AnalyticsTracker.getInstance().getApiClient().postJson(data, url, new DataCallback() {
            @Override
            public void onFailure(JSONObject jsonObject) {
                Logger.debug("getPromotions httpCallCompletedWithOk");
                callback.onFailure();
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.debug("getPromotions httpCallCompletedWithOk");
                List<SavedElement> dataElements = parseElements(jsonObject);
                List<ScreenView> screenViews = parseViews(jsonObject);
                callback.onSuccess(dataElements , screenViews );
            }
        });

    }

    /**
     * Same request shape as fetchElementsAndViews, but the categories query selects goals only.
     */
    public void fetchGoals(String appName, String auth, final GoalsCallback callback) {

        String url = AnalyticsTracker.getInstance().getApiClient().getApiUrl() + "private/apps/" + appName + "/segmentations?qsrc=sdk&categories=%5B%22goal%22%5D";

        JSONObject data = UserData.getInstance().buildUserPayload();
        try {
            data.put("auth", auth);
            data.put("qsrc", "sdk");
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        AnalyticsTracker.getInstance().getApiClient().postJson(data, url, new DataCallback() {
            @Override
            public void onFailure(JSONObject jsonObject) {
                Logger.debug("getPromotions httpCallCompletedWithOk");
                callback.onFailure();
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.debug("getPromotions httpCallCompletedWithOk");
                List<GoalData> dataGoals = parseGoals(jsonObject);
                callback.onSuccess(dataGoals);

            }
        });

    }

    /**
     * Uses the app URL rather than the API URL, and appends appName as a path segment only when it
     * is non-null. appId travels inside the payload.
     */
    public void fetchPromotions(final String appName, final String appId, final String auth, final PromotionsCallback callback) {

        StringBuilder sb = new StringBuilder();
        sb.append(AnalyticsTracker.getInstance().getApiClient().getAppUrl()).append("protected/promotions");
        if (appName != null) {
            sb.append("/").append(appName);
        }
        String url = sb.toString();

        JSONObject data = UserData.getInstance().buildUserPayload();
        try {
            data.put("auth", auth);
            data.put("qsrc", "sdk");
            data.put("x-abbi-key", appId);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        // Created before the request and filled by parsePromotions, so onSuccess may get a partial
        // or empty list when parsing fails; onFailure never sees it.
        final ArrayList<WMPromotionObject> promotions = new ArrayList<>();
        AnalyticsTracker.getInstance().getApiClient().postJson(data, url, new DataCallback() {
            @Override
            public void onFailure(JSONObject jsonObject) {
                callback.onFailure();
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.debug("getPromotions httpCallCompletedWithOk");

                parsePromotions(jsonObject, promotions);

                callback.onSuccess(promotions);

            }
        });
    }


    /**
     * Posts data as JSON to the given URL; a failure reaches the callback as onError(null).
     */
    public void sendCaptureResult(String url, JSONObject data, final CaptureCallback callback) {
        AnalyticsTracker.getInstance().getApiClient().postJson(data, url, new DataCallback() {
            @Override
            public void onFailure(JSONObject jsonObject) {
                Logger.error("sendCaptureResult FAILED");
                callback.onError(null);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.debug("sendCaptureResult Success");
                callback.onSuccess(jsonObject);
            }
        });
    }

    /**
     * Targets the API's auth endpoint unless customUrl is given. On failure the reply's data.msg
     * becomes the error text. A missing body or data object keeps the default message, while a
     * data object without msg gives an empty one.
     */
    public void powerModeLogin(JSONObject data, final CaptureCallback callback, String customUrl) {
        String url = AnalyticsTracker.getInstance().getApiClient().getApiUrl() + "auth";

        if (customUrl != null) {
            url = customUrl;
        }
        AnalyticsTracker.getInstance().getApiClient().send(data, url, true, new DataCallback() {
            @Override
            public void onFailure(JSONObject jsonObject) {
                Logger.error("getPowerModeLogin FAILED");
                String errorData = "connection failed please try again";
                try {
                    errorData = jsonObject.optJSONObject("data").optString("msg");
                } catch (Exception e) {
                }
                callback.onError(new Error(errorData));
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.debug("getPowerModeLogin Success");
                callback.onSuccess(jsonObject);
            }
        });
    }

    /**
     * A success reply whose status is 101 becomes onError with message "101". Any other reply,
     * including null, goes to onSuccess.
     */
    public void sendReCaptureResult(String url, JSONObject data, final CaptureCallback callback) {
        AnalyticsTracker.getInstance().getApiClient().send(data, url, new DataCallback() {
            @Override
            public void onFailure(JSONObject jsonObject) {
                Logger.error("sendReCaptureResult FAILED");
                callback.onError(null);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.debug("sendReCaptureResult Success");
                if (jsonObject != null && jsonObject.optInt("status") == 101) {
                    callback.onError(new Error("101"));
                } else {
                    callback.onSuccess(jsonObject);
                }
            }
        });
    }

    /**
     * Replaces every occurrence of segmentations in the URL with promotions, so
     * .../apps/x/segmentations becomes .../apps/x/promotions. It then sends like
     * sendReCaptureResult, but without the status check.
     */
    public void sendPromotionCaptureResult(String url, JSONObject data, final CaptureCallback callback) {
        String newUrl = url.replace("segmentations", "promotions");
        AnalyticsTracker.getInstance().getApiClient().send(data, newUrl, new DataCallback() {
            @Override
            public void onFailure(JSONObject jsonObject) {
                Logger.error("sendCaptureResult FAILED");
                callback.onError(null);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.debug("sendCaptureResult Success");
                callback.onSuccess(jsonObject);
            }
        });
    }
}

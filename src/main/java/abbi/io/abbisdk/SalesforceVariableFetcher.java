/*
 * Reads fields of the current Salesforce user and passes the first returned record to the
 * callback. Every Salesforce SDK type is reached by reflection, so this class needs that SDK only
 * at run time. A missing class or method makes a helper log and return null, or an empty string
 * for the API version. isReady waits until a rest client exists. fetch then builds a query over
 * the field names and sends it synchronously on a new background thread.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesforceVariableFetcher extends RetryingFetcher {

    public SalesforceVariableFetcher(String[] fieldNames, FetchCallback callback) {
        super(fieldNames, callback);
    }

    private Object createRestRequest(String query) {
        Object request = null;
        try {
            String apiVersion = getApiVersion();
            // getRequestForQuery is static, so invoke takes null as its target; on failure request
            // stays null, and the lookup of sendSync in fetch then throws and reports failure.
            Method method = Class.forName("com.salesforce.androidsdk.rest.RestRequest").getMethod("getRequestForQuery", String.class, String.class);
            request = method.invoke(null, apiVersion, query);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return request;
    }

    private String buildQuery(String[] fieldNames) {
        // Blank names and any spelling of id are skipped because ID is always selected first: for
        // Email, id and an empty name with user 005X the query is SELECT ID, Email FROM User WHERE
        // id='005X'.
        StringBuilder selectedFields = new StringBuilder("SELECT ID");
        for (String name : fieldNames) {
            if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase("id")) {
                selectedFields.append(", ").append(name);
            }
        }
        String userId = this.getUserId();
        // If the user lookup failed, userId is null and the text null is appended.
        selectedFields.append(" FROM User WHERE id='").append(userId).append("'");
        return selectedFields.toString();
    }

    private String getApiVersion() {
        String apiVersion = "";
        try {
            // The current activity serves as the Context the version lookup takes.
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            Method method = Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings").getMethod("getVersionNumber", Context.class);
            apiVersion = (String) method.invoke(null, activity);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return apiVersion;
    }

    private Object getRestClient() {
        Object restClient = null;
        try {
            Object sdkManager = this.getSdkManager();
            // Each reflective hop throws if the object before it is null; the exception is logged
            // and null returned.
            Method getClientManager = sdkManager.getClass().getMethod("getClientManager");
            Object clientManager = getClientManager.invoke(sdkManager);
            Method peekRestClient = clientManager.getClass().getMethod("peekRestClient");
            restClient = peekRestClient.invoke(clientManager);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return restClient;
    }

    private String getUserId() {
        String userId = null;
        try {
            Object sdkManager = this.getSdkManager();
            Method getUserAccountManager = sdkManager.getClass().getMethod("getUserAccountManager");
            Object userAccountManager = getUserAccountManager.invoke(sdkManager);
            Method getCurrentUser = userAccountManager.getClass().getMethod("getCurrentUser");
            Object currentUser = getCurrentUser.invoke(userAccountManager);
            Method getUserId = currentUser.getClass().getMethod("getUserId");
            userId = (String) getUserId.invoke(currentUser);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return userId;
    }

    private Object getSdkManager() {
        Object sdkManager = null;
        try {
            Class<?> managerClass = Class.forName("com.salesforce.androidsdk.app.SalesforceSDKManager");
            Method getInstance = managerClass.getMethod("getInstance");
            sdkManager = getInstance.invoke(null);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return sdkManager;
    }

    @Override
    protected boolean isReady() {
        boolean isReady = false;
        Object restClient = null;

        try {
            restClient = this.getRestClient();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        // Not ready while the client lookup gives null, which includes any failure inside
        // getRestClient.
        isReady = restClient != null;
        return isReady;
    }

    @Override
    public void fetch() {
        String query = this.buildQuery(fieldNames);

        //Run the ASYNCH generic request
        HandlerThread handlerThread = new HandlerThread("HandlerThread");
        // sendSync blocks, so it runs on this new thread instead of the caller's, which on a retry
        // is the main looper.
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run() {
                try {
                    Object restRequest = createRestRequest(query);
                    Object restClient = getRestClient();
                    // sendSync is looked up by the request's runtime class; a null request or
                    // client throws here and ends as a failure.
                    Object response = restClient.getClass().getMethod("sendSync", restRequest.getClass()).invoke(restClient, restRequest);
                    JSONObject result = (JSONObject) response.getClass().getMethod("asJSONObject").invoke(response);
                    JSONArray records = result.optJSONArray("records");
                    if (records != null && records.length() > 0) {
                        // Only the first record is passed on; the query filters on a single user
                        // id.
                        JSONObject values = records.getJSONObject(0);
                        notifySuccess(values);
                    } else {
                        notifyFailure();
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                    notifyFailure();
                }
                // One request per thread: it ends once the request is done.
                handlerThread.quit();
            }
        });
    }
}

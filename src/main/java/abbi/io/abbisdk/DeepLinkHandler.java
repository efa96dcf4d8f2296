/*
 * Runs SDK commands carried in a deep-link intent. The URI scheme must contain a fixed prefix and
 * the key held in UserData. The first path segment names the command, the second is its argument,
 * and query parameters become data or campaign input.
 */
package abbi.io.abbisdk;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.HashMap;
import java.util.List;

public class DeepLinkHandler {
    public static void handleDeepLink(Intent intent) {
        Uri uri = null;

        try {
            uri = intent.getData();

            if (uri != null) {
                String scheme = uri.getScheme();

                if (scheme.contains("com.walkme") &&
                        scheme.contains(UserData.getInstance().getKey())) {

                    // Example: path segments send_goal and checkout with query plan=pro send goal
                    // checkout with data {plan: pro} and trigger API.
                    List<String> paths = uri.getPathSegments();
                    HashMap<String, Object> data = new HashMap<>();
                    List<UrlQuerySanitizer.ParameterValuePair> vars = null;

                    if (uri.getQuery() != null) {
                        // The whole data string is parsed; for a repeated parameter the later pair
                        // overwrites the earlier one in the map.
                        UrlQuerySanitizer querySanitizer = new UrlQuerySanitizer(intent.getDataString());
                        vars = querySanitizer.getParameterList();
                        for (int i=0;i<vars.size();i++) {
                            data.put(vars.get(i).mParameter, vars.get(i).mValue);
                        }
                    }

                    // An unknown command is ignored. A missing first or second segment throws, and
                    // the exception is logged by the outer catch.
                    switch(paths.get(0)) {
                        case "send_goal":
                            Logger.info("WMDeepLink - send_goal");
                            AbbiSdkCore.sendGoal(paths.get(1), data, "API");
                            break;
                        case "set_user_id":
                            Logger.info("WMDeepLink - set_user_id");
                            ABBI.setUserId(paths.get(1));
                            break;
                        case "set_user_attribute":
                            Logger.info("WMDeepLink - set_user_attribute");
                            ABBI.setUserAttributes(data);
                            break;
                        case "set_private_user_attribute":
                            Logger.info("WMDeepLink - set_private_user_attribute");
                            ABBI.setPrivateUserAttributes(data);
                            break;
                        case "restart_sdk":
                            Logger.info("WMDeepLink - restart_sdk");
                            AbbiSdkCore.restart();
                            break;
                        case "trigger_campaign":
                            Logger.info("WMDeepLink - trigger_campaign");
                            String campaignKey = paths.get(1);
                            // With a query present, only the first parameter's value is passed on
                            // to the trigger call.
                            if (vars == null) {
                                ABBI.trigger(campaignKey);
                            } else {
                                ABBI.trigger(campaignKey,
                                        vars.get(0).mValue
                                );
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Can't initialized deep link " + e);
        }

    }
}

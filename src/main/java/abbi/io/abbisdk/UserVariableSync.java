/*
 * Starts fetching user variables from each configured plugin and copies the returned values into
 * the SDK's user id and user attributes. fetchVariables stores the attribute list in a field and
 * picks a fetcher for each plugin by its name. Each fetcher gets a callback from
 * createFetchCallback. That callback runs when the fetcher reports and matches response keys
 * against whatever list the field holds then.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserVariableSync {

    /**
     * Set by fetchVariables and read by every callback when it runs, so a later call changes the
     * list that earlier fetches match against.
     */
    private ArrayList<UserAttribute> attributes;

    private FetchCallback createFetchCallback() {
        return new FetchCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Iterator<String> keys = response.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // An id key, in any case, sets the SDK user id instead of an attribute.
                        if (key.equalsIgnoreCase("id") ) {
                            ABBI.setUserId(response.optString(key));
                        } else {
                            for (UserAttribute thisAttibute: attributes) {
                                // Names match ignoring case, and the attribute's own spelling is
                                // used when setting it; isPublic chooses the public or private
                                // setter.
                                if (thisAttibute.getName().toLowerCase().equals(key.toLowerCase())) {
                                    if (thisAttibute.isPublic()) {
                                        ABBI.setUserAttribute(thisAttibute.getName(), response.optString(key));
                                    } else {
                                        ABBI.setPrivateUserAttribute(thisAttibute.getName(), response.optString(key));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
            @Override
            public void onFailure() {
                Logger.error("WMPlugin data-fetching had failed");
            }
        };
    }

    private String[] collectAttributeNames(ArrayList<UserAttribute> attributes) {
        ArrayList<String> allAttributeNames = new ArrayList<String>();
        for (UserAttribute att : attributes) {
            // Only attributes with no source or the source app_api are requested from plugins.
            if (att.getSource() == null || att.getSource().equals("app_api")) {
                allAttributeNames.add(att.getName());
            }
        }
        return allAttributeNames.toArray(new String[allAttributeNames.size()]);
    }

    public void fetchVariables(JSONArray plugins, ArrayList<UserAttribute> uservariables) {
        // Null or empty input starts no fetch and leaves attributes unchanged.
        if (uservariables  == null || uservariables.size() <= 0
                || plugins == null || plugins.length() <= 0) {
            return;
        }
        this.attributes = uservariables;
        try {
            String[] attNames = this.collectAttributeNames(uservariables);
            if (attNames == null || attNames.length == 0) {
                return;
            }
            for (int i = 0; i < plugins.length(); i++) {
                JSONObject plugin = plugins.getJSONObject(i);
                String pluginName = plugin.optString("name");
                if (pluginName != null) {
                    RetryingFetcher fetchInstance = null;
                    FetchCallback callback = createFetchCallback();
                    // A plugin named anything but sf_vars or wd_vars gets no fetcher and is
                    // skipped; each fetcher gets its own callback.
                    switch (pluginName) {
                        case "sf_vars":
                            fetchInstance = new SalesforceVariableFetcher(attNames, callback);
                            break;
                        case "wd_vars":
                            fetchInstance = new WorkdayVariableFetcher(attNames, callback);
                            break;
                    }
                    if (fetchInstance != null) {
                        fetchInstance.tryFetch();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}

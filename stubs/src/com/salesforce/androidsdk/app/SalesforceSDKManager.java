/*
 * Stand-in for the Salesforce Mobile SDK, a sign-in service and its server, with only the classes
 * and members that abbi.io.abbisdk.SalesforceVariableFetcher reaches by reflection (here, in
 * rest/RestRequest and rest/ApiVersionStrings). The signed-in user and the org's records come from
 * a JSON file, read anew on each call: the file named by the system property "stubs.salesforce",
 * else stubs/data/salesforce.json:
 *   {"user_id": "<signed-in user's id>", "User": [{"Id": "...", "<field>": <value>, ...}, ...]}
 * With no file, or no "user_id" in it, nobody has signed in yet, so there is no REST client.
 * A query "SELECT f1, f2 FROM <object> [WHERE <field> = '<value>']" is answered with
 * {"totalSize", "done", "records"}, each record holding the selected fields (named case
 * insensitively, null when the record lacks one); any other query gets an error object.
 */
package com.salesforce.androidsdk.app;

import com.salesforce.androidsdk.rest.RestRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesforceSDKManager {
    private static final SalesforceSDKManager INSTANCE = new SalesforceSDKManager();
    private static final Pattern QUERY = Pattern.compile(
            "(?i)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*'([^']*)')?\\s*");

    public static SalesforceSDKManager getInstance() {
        return INSTANCE;
    }

    public ClientManager getClientManager() {
        return new ClientManager();
    }

    public UserAccountManager getUserAccountManager() {
        return new UserAccountManager();
    }

    /** The data file, or {} when there is none. */
    static JSONObject data() {
        Path file = Paths.get(System.getProperty("stubs.salesforce", "stubs/data/salesforce.json"));
        try {
            return Files.isRegularFile(file)
                    ? new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (Exception e) {
            throw new IllegalStateException("unreadable " + file, e);
        }
    }

    static String signedInUser() {
        return data().optString("user_id", null);
    }

    public static class ClientManager {
        /** The signed-in user's client, or null before anyone signed in. */
        public RestClient peekRestClient() {
            return signedInUser() == null ? null : new RestClient();
        }
    }

    public static class UserAccountManager {
        public UserAccount getCurrentUser() {
            String id = signedInUser();
            return id == null ? null : new UserAccount(id);
        }
    }

    public static class UserAccount {
        private final String userId;

        UserAccount(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    public static class RestClient {
        public RestResponse sendSync(RestRequest request) throws JSONException {
            Matcher query = QUERY.matcher(request.getQuery());
            if (request.getApiVersion() == null || request.getApiVersion().isEmpty() || !query.matches())
                return new RestResponse(new JSONObject().put("errorCode", "MALFORMED_QUERY").put("message", request.getQuery()));
            JSONArray table = data().optJSONArray(query.group(2));
            JSONArray records = new JSONArray();
            for (int i = 0; table != null && i < table.length(); i++) {
                JSONObject row = table.getJSONObject(i);
                if (query.group(3) != null && !query.group(4).equals(String.valueOf(field(row, query.group(3)))))
                    continue;
                JSONObject record = new JSONObject();
                for (String name : query.group(1).split(",")) {
                    String key = key(row, name.trim());
                    record.put(key, row.has(key) ? row.get(key) : JSONObject.NULL);
                }
                records.put(record);
            }
            return new RestResponse(new JSONObject().put("totalSize", records.length()).put("done", true).put("records", records));
        }

        private static Object field(JSONObject row, String name) {
            return row.opt(key(row, name));
        }

        /** The record's own spelling of a field name, or the name itself. */
        private static String key(JSONObject row, String name) {
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equalsIgnoreCase(name))
                    return key;
            }
            return name;
        }
    }

    public static class RestResponse {
        private final JSONObject body;

        RestResponse(JSONObject body) {
            this.body = body;
        }

        public JSONObject asJSONObject() {
            return body;
        }
    }
}

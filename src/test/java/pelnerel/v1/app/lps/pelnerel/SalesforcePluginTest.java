package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * The sf_vars action: once a user has signed in to the Salesforce stand-in, the fields named by
 * the user attributes are read from their record; "Id" sets the user id, the public attribute goes
 * out with the next users post and the private one is used on the device only.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesforcePluginTest {
    private static SdkServer server;
    private static Path org;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        usePlugin(data, "sf_vars");
        org = data.resolve("salesforce.json");
        System.setProperty("stubs.salesforce", org.toString());
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void signedInUsersFieldsBecomeTheUserIdAndAttributes() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nobody has signed in when the campaigns load: the plugin keeps trying.
        SdkStandIn.waitFor(() -> !server.queries("promotions/2001").isEmpty());
        Files.write(org, new JSONObject().put("user_id", "005B0000001")
                .put("User", new JSONArray()
                        .put(new JSONObject().put("Id", "005B0000002").put("Department", "Support").put("Tier", "silver"))
                        .put(new JSONObject().put("Id", "005B0000001").put("Department", "Sales").put("Tier", "gold")))
                .toString().getBytes(StandardCharsets.UTF_8));
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Members offer"));

        assertUserPosted(server, "005B0000001", "Sales");
    }

    /**
     * Two attributes that the plugin fills, public "department" and private "tier", and the
     * campaigns of UserIdentityTest, of which "Members offer" shows once APP(tier) is 'gold'.
     */
    static void usePlugin(Path data, String plugin) throws Exception {
        SdkStandIn.setAppDefinition(data, "app", "actions", new JSONArray().put(new JSONObject().put("name", plugin)));
        SdkStandIn.setAppDefinition(data, "app", "attributes", new JSONArray()
                .put(new JSONObject().put("name", "department").put("is_public", true))
                .put(new JSONObject().put("name", "tier")));
        UserIdentityTest.writeTierCampaigns(data);
        CampaignScreen.setFilter(data, 2002, "false");
    }

    /** The next users post carries the user id and the public attribute; "tier" is sent nowhere. */
    static void assertUserPosted(SdkServer server, String userId, String department) throws Exception {
        Robolectric.buildActivity(StandardImplActivity.class).setup();
        JSONObject users = SdkStandIn.waitFor(() -> {
            List<JSONObject> posts = server.received("users");
            return posts.isEmpty() ? null : posts.get(posts.size() - 1);
        });
        assertEquals(userId, users.getString("app_user_id"));
        assertEquals(department, users.getJSONObject("__attributes__").getString("department"));
        for (String route : new String[] {"events", "users"})
            for (JSONObject post : server.received(route))
                assertFalse(post.toString(), post.toString().contains("tier") || post.toString().contains("gold"));
    }
}

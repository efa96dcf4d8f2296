/*
 * Checks which user data leaves the device. Private attributes set before the app starts must
 * steer a campaign filter locally. The user id and public attributes set afterwards must appear in
 * the first "users" post. No private key or value may appear in anything the server received or
 * was queried for. writeTierCampaigns rewrites the data folder before the server starts and is
 * also used by TrackingRulesTest.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.ABBI;
import stubs.SdkServer;

/**
 * Identifying the user: the user id and the public attributes go out with the next "users" post;
 * private attributes are read on the device only (by campaign filters) and never sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UserIdentityTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        writeTierCampaigns(data);
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void userIdAndAttributesGoWithTheNextUsersPostPrivateOnesStayOnTheDevice() throws Exception {
        // Both the single and the map setter are used, so each path is checked for leaks.
        ABBI.setPrivateUserAttribute("tier", "gold");
        ABBI.setPrivateUserAttributes(Collections.singletonMap("nickname", "Zorblax"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The private attribute is read on the device: the campaign for APP(tier) == 'gold' shows.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Members offer"));

        ABBI.setUserId("user-42");
        ABBI.setUserAttribute("plan", "premium");
        ABBI.setUserAttributes(Collections.singletonMap("seats", 3));
        // Opening StandardImplActivity after the identity is set produces the "users" post, whose
        // to_view names that screen.
        Robolectric.buildActivity(StandardImplActivity.class).setup();
        // Returns null until a "users" post has arrived, so waitFor polls until the first one
        // exists.
        JSONObject users = SdkStandIn.waitFor(() -> server.received("users").isEmpty() ? null : server.received("users").get(0));
        assertEquals("user-42", users.getString("app_user_id"));
        assertEquals("StandardImplActivity", users.getString("to_view"));
        JSONObject attributes = users.getJSONObject("__attributes__");
        assertEquals("premium", attributes.getString("plan"));
        assertEquals(3, attributes.getInt("seats"));
        // Exactly the two public attributes are present, so neither private one was added to the
        // post.
        assertEquals(2, attributes.length());

        // Collects the bodies posted on four routes and the queries made on four others into one
        // list, searched as text below.
        List<Object> sent = new ArrayList<>();
        for (String route : new String[] {"events", "users", "logs", "pm_events"})
            sent.addAll(server.received(route));
        for (String route : new String[] {"apps", "promotionsSelfHosted", "promotions/2001", "promotions/2002"})
            sent.addAll(server.queries(route));
        for (String secret : new String[] {"tier", "gold", "nickname", "Zorblax"})
            assertFalse(secret, sent.toString().contains(secret));
    }

    /**
     * Replaces the sample campaign by two static ones that are told apart by the private attribute
     * "tier": 2001 "Members offer" for APP(tier) == 'gold', 2002 "Standard offer" when it is unset.
     */
    static void writeTierCampaigns(Path data) throws Exception {
        JSONObject list = new JSONObject(read(data.resolve("promotions.json")));
        // Campaign filters are keyed by id under __ctx__.promotions, and they replace whatever
        // filters were there.
        list.getJSONObject("__ctx__").put("promotions", new JSONObject()
                .put("2001", new JSONObject().put("filter", new JSONObject().put("expression", "APP(tier) == 'gold'")))
                .put("2002", new JSONObject().put("filter", new JSONObject().put("expression", "APP(tier) == ''"))));
        JSONArray campaigns = new JSONArray();
        JSONObject sample = new JSONObject(read(data.resolve("promotions/1001.json")));
        // The sample file is read once and then deleted, so the server no longer serves campaign
        // 1001.
        Files.delete(data.resolve("promotions/1001.json"));
        for (String[] campaign : new String[][] {{"2001", "Members offer"}, {"2002", "Standard offer"}}) {
            // Each entry copies the list's first campaign through a string round trip, so setting
            // _id and name leaves the original untouched; the list must have at least one entry.
            campaigns.put(new JSONObject(list.getJSONArray("*").getJSONObject(0).toString())
                    .put("_id", Long.parseLong(campaign[0])).put("name", campaign[1]));
            sample.getJSONObject("content").getJSONArray("components").getJSONObject(0).getJSONArray("fields")
                    .getJSONObject(0).put("text", campaign[1]);
            // The same sample object is changed in place on each pass, so 2001.json gets "Members
            // offer" and then 2002.json gets "Standard offer".
            Files.write(data.resolve("promotions/" + campaign[0] + ".json"), sample.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Replacing the whole "*" array drops the old entry for 1001.
        list.put("*", campaigns);
        Files.write(data.resolve("promotions.json"), list.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}

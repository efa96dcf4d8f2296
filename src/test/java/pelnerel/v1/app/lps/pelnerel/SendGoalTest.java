/*
 * Starts a server on a fresh data folder and opens MainActivity. Once campaigns are requested, it
 * calls ABBI.sendGoal with a valid name, an empty name, a null name and a name with null
 * attributes. It then checks the server's events: the first goal carries its attributes and the
 * trigger API, and only the two named goals are posted.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.ABBI;
import stubs.SdkServer;

/** sendGoal posts a "goal" event with the goal's attributes and the trigger "API". */
@RunWith(RobolectricTestRunner.class)
public class SendGoalTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkStandIn.start(SdkStandIn.dataFolder());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void sendGoalPostsAGoalEventAndRefusesAnEmptyName() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The app definition has arrived once the campaigns are asked for.
        SdkStandIn.waitFor(() -> !server.queries("promotionsSelfHosted").isEmpty());

        ABBI.sendGoal("purchase", Collections.singletonMap("amount", 12));
        JSONObject goal = SdkStandIn.waitFor(() -> goalEvent("purchase"));
        assertEquals("API", goal.getString("trigger"));
        assertEquals(12, goal.getJSONObject("__attributes__").getInt("amount"));
        // Only the passed attribute is expected, with no extra keys.
        assertEquals(1, goal.getJSONObject("__attributes__").length());

        ABBI.sendGoal("", Collections.singletonMap("amount", 1));
        ABBI.sendGoal(null, null);
        // A name with null attributes is accepted; the two calls before it are not.
        ABBI.sendGoal("signup", null);
        // Each event lists the goals reached before it: the refused names were not recorded.
        assertEquals("purchase", SdkStandIn.waitFor(() -> goalEvent("signup")).getString("goals"));
        // Exactly two goal events are expected: purchase and signup.
        assertEquals(2, server.received("events").stream().filter(e -> "goal".equals(e.optString("type"))).count());
    }

    private static JSONObject goalEvent(String goalId) {
        // Returns null while no event matches, so waitFor keeps running the looper.
        return server.received("events").stream()
                .filter(e -> "goal".equals(e.optString("type")) && goalId.equals(e.optString("goal_id")))
                .findFirst().orElse(null);
    }
}

/*
 * Checks that an automated walkthrough step taps its element by itself. The SdkServer is given two
 * steps: one on MainActivity targeting standardImplBtn with a 300 ms automation delay, and one on
 * StandardImplActivity. The test waits for the step_clk event to reach the server and for
 * MainActivity to start StandardImplActivity. It then launches that activity from the captured
 * intent and waits for the second step's text to show.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * An automated step taps its element itself after its delay, and the app reacts as to a
 * user's tap: MainActivity's button opens its screen, where the next step shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomatedStepTest {
    private static SdkServer server;

    /**
     * The data folder is written before the server starts, so the server has both steps from its
     * first request.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        WalkthroughData.write(data, new JSONObject(),
                WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "standardImplBtn"), "Tapped for you")
                        .put("automation", new JSONObject().put("delay", 300)),
                WalkthroughData.step(0, StandardImplActivity.class, WalkthroughData.byId(StandardImplActivity.class, "SubmitButton"),
                        "Look up your instance", "Done", "abbi://wt/step"));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theStepTapsItsElementAndTheAppOpensItsScreen() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Polls until the server has received at least one step_clk event, showing the automatic
        // tap was reported.
        SdkStandIn.waitFor(() -> server.received("events").stream().anyMatch(e -> "step_clk".equals(e.optString("type"))));
        Intent opened = SdkStandIn.waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(StandardImplActivity.class.getName(), opened.getComponent().getClassName());

        // Robolectric doesn't start the requested activity itself, so it is built from the
        // captured intent.
        Activity standard = Robolectric.buildActivity(StandardImplActivity.class, opened).setup().get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(standard, "Look up your instance"));
        JSONObject tap = server.received("events").stream().filter(e -> "step_clk".equals(e.optString("type"))).findFirst().get();
        // The first step_clk must belong to step 0, the automated one.
        assertEquals(0, tap.getInt("step_idx"));
        assertEquals(5, tap.getInt("clk_reason"));
    }
}

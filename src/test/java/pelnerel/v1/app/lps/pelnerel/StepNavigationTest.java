package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * "abbi://wt/step" goes to the next step and "abbi://wt/step/prev" back, on the first step
 * staying; a step on another screen waits until that screen opens; the last step completes the
 * walkthrough; the step events reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StepNavigationTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // The first two steps are on MainActivity and the third is on StandardImplActivity, each
        // pointing at a view by its id name. The last step has only a "Done" button, and it
        // carries the same next-step link, so going past the last step is what completes the
        // walkthrough.
        WalkthroughData.write(data, new JSONObject(),
                WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "EmailAddressField"),
                        "Your address", "Back", "abbi://wt/step/prev", "Next", "abbi://wt/step"),
                WalkthroughData.step(1, MainActivity.class, WalkthroughData.byId(MainActivity.class, "standardImplBtn"),
                        "The standard screen", "Back", "abbi://wt/step/prev", "Next", "abbi://wt/step"),
                WalkthroughData.step(0, StandardImplActivity.class, WalkthroughData.byId(StandardImplActivity.class, "SubmitButton"),
                        "Look up your instance", "Done", "abbi://wt/step"));
        // The server starts only after the data folder is complete, because it serves what the
        // folder holds.
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Keeps only the "events" posts whose type matches; an entry with no type yields "" from
     * optString and so never matches.
     */
    private static List<JSONObject> events(String type) {
        return server.received("events").stream().filter(e -> type.equals(e.optString("type"))).collect(Collectors.toList());
    }

    /**
     * Waits until a view with this text is shown and clicks the view that waitFor returns; if the
     * text never appears, the wait fails.
     */
    private static void click(Activity activity, String text) throws InterruptedException {
        SdkStandIn.waitFor(() -> CampaignScreen.shown(activity, text)).performClick();
    }

    @Test
    public void stepsGoOnAndBackWaitForTheirScreenAndComplete() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Your address"));
        // The first step has no step before it: "Back" leaves it shown.
        click(main, "Back");
        // "Back" on the first step changes nothing that could be awaited, so the test lets a
        // second of wall-clock time pass before checking that the first step is still shown.
        long later = System.currentTimeMillis() + 1000;
        SdkStandIn.waitFor(() -> System.currentTimeMillis() > later);
        assertNotNull(CampaignScreen.shown(main, "Your address"));
        click(main, "Next");
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "The standard screen"));
        click(main, "Back");
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Your address"));
        // The first "Next" goes from the first step to the second, and the second "Next" leaves
        // the second step for the third.
        click(main, "Next");
        click(main, "Next");

        // The third step belongs to the standard screen: nothing shows until it opens.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "The standard screen") == null);
        assertNull(CampaignScreen.shown(main, "Look up your instance"));
        // Building StandardImplActivity opens the screen the third step waits for, and only then
        // can "Done" be found.
        Activity standard = Robolectric.buildActivity(StandardImplActivity.class).setup().get();
        click(standard, "Done");

        SdkStandIn.waitFor(() -> !events("promo_clk").isEmpty());
        assertEquals("abbi://ok", events("promo_clk").get(0).getString("clk_type"));
        List<JSONObject> shown = events("step_imp");
        assertEquals(5, shown.size());
        // The impressions follow the path: first (0), Next to 1, Back to 0, Next to 1, then index
        // 2 once the standard screen opens; the refused Back adds none.
        assertEquals(List.of(0, 1, 0, 1, 2), shown.stream().map(e -> e.optInt("step_idx")).collect(Collectors.toList()));
        // Step clicks may reach the server after the completion event, so their count is polled.
        SdkStandIn.waitFor(() -> events("step_clk").size() == 5);
    }
}

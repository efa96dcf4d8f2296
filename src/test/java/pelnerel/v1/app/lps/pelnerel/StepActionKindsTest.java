package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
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
 * The step action kinds. A popup step (2) is ready once its screen is the current one; a
 * wait step (3) shows nothing and goes on by itself once the next step's screen opens; an element
 * step (0, 1) is ready once its element is found.
 */
@RunWith(RobolectricTestRunner.class)
public class StepActionKindsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        WalkthroughData.write(data, new JSONObject(),
                WalkthroughData.step(2, MainActivity.class, null, "Welcome aboard", "Next", "abbi://wt/step"),
                WalkthroughData.step(3, MainActivity.class, null, "Waiting"),
                WalkthroughData.step(1, StandardImplActivity.class, WalkthroughData.byId(StandardImplActivity.class, "SubmitButton"),
                        "Look up your instance", "Done", "abbi://wt/step"));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static List<Integer> stepIndexes(String type) {
        return server.received("events").stream().filter(e -> type.equals(e.optString("type")))
                .map(e -> e.optInt("step_idx")).collect(Collectors.toList());
    }

    @Test
    public void popupWaitAndElementStepsAreReadyEachTheirWay() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Next")).performClick();

        // The wait step reports its impression at once, shows nothing and waits for the screen
        // of the step after it.
        SdkStandIn.waitFor(() -> stepIndexes("step_imp").contains(1));
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome aboard") == null);
        assertNull(CampaignScreen.shown(main, "Waiting"));
        assertEquals(List.of(0), stepIndexes("step_clk"));

        Activity standard = Robolectric.buildActivity(StandardImplActivity.class).setup().get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(standard, "Look up your instance"));
        SdkStandIn.waitFor(() -> stepIndexes("step_imp").size() == 3);
        assertEquals(List.of(0, 1, 2), stepIndexes("step_imp"));
        assertEquals(List.of(0, 1), stepIndexes("step_clk"));
    }
}

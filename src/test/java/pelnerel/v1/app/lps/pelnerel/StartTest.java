package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import abbi.io.abbisdk.ABBI;
import stubs.SdkServer;

/** The app's own start (the self-hosted form, with the address from the string resources). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static SdkServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // Only the app's own key and secret are accepted.
        Files.write(data.resolve("keys.json"),
                "{\"pelnerel-demo\": \"pelnerel-demo-secret\"}".getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Test
    public void appStartLoadsTheDefinitionThenTheCampaignsOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SdkStandIn.waitFor(() -> !server.queries("promotions/1001").isEmpty());
        assertEquals(List.of("localhost"), server.hosts("apps"));
        assertEquals(List.of("localhost"), server.hosts("promotionsSelfHosted"));

        // A second start makes no second instance: had it made one, the SDK would now send with
        // these credentials, which the stand-in turns away, and the goal would never arrive.
        ABBI.start("other-key", "other-secret", RuntimeEnvironment.getApplication());
        ABBI.sendGoal("after_second_start", null);
        SdkStandIn.waitFor(() -> server.received("events").stream()
                .anyMatch(event -> "after_second_start".equals(event.optString("goal_id"))));
    }
}

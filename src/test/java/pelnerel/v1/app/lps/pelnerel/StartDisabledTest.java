package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.AppInspector;
import stubs.SdkServer;

/** The app's start against a definition with "enabled": false. */
@RunWith(RobolectricTestRunner.class)
public class StartDisabledTest {
    private static SdkServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        Path data = SdkStandIn.dataFolder();
        Path apps = data.resolve("apps.json");
        String definition = new String(Files.readAllBytes(apps), StandardCharsets.UTF_8);
        // A plain text replacement: it only matches this exact spacing and trailing comma in
        // apps.json.
        Files.write(apps, definition.replace("\"enabled\": true,", "\"enabled\": false,").getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Test
    public void disabledDefinitionShutsTrackingDown() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SdkStandIn.waitFor(() -> !AppInspector.getInstance().isInitialized());
        Robolectric.buildActivity(StandardImplActivity.class).setup();
        ABBI.sendGoal("after_shutdown", null);
        // Waiting for the later goal first means everything sent after the shutdown has arrived
        // before the noneMatch check runs.
        SdkStandIn.waitFor(() -> server.received("events").stream()
                .anyMatch(event -> "after_shutdown".equals(event.optString("goal_id"))));
        assertTrue(server.received("events").stream()
                .noneMatch(event -> "StandardImplActivity".equals(event.optString("to_view"))));
        assertTrue(server.queries("promotionsSelfHosted").isEmpty());
    }
}

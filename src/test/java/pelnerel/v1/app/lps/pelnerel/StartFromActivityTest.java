package pelnerel.v1.app.lps.pelnerel;

import android.app.Application;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.ABBI;
import stubs.SdkServer;

/** ABBI.start(key, secret, activity), from an activity already on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartFromActivityTest {
    private static SdkServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = SdkStandIn.start(SdkStandIn.dataFolder());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Test
    public void startFromAnActivityOpensTheSessionOnItAndLoads() throws Exception {
        // setup() takes the activity through resume, so the SDK's start comes after the activity
        // is already on screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ABBI.start("activity-form-key", "activity-form-secret", activity);
        SdkStandIn.waitFor(() -> !server.queries("promotions/1001").isEmpty());
        // The activity was resumed before the start, so only the start itself can open the
        // session on it.
        SdkStandIn.waitFor(() -> server.received("events").stream()
                .anyMatch(event -> "view_transition".equals(event.optString("type"))
                        && "MainActivity".equals(event.optString("to_view"))));
        // Each wait polls the same received events, so their order does not matter.
        SdkStandIn.waitFor(() -> server.received("events").stream()
                .anyMatch(event -> "session_started".equals(event.optString("type"))));
    }
}

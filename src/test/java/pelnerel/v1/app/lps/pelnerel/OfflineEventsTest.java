package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pelnerel.v1.app.lps.pelnerel.SessionAnalyticsTest.event;

import android.content.Context;
import android.content.Intent;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import abbi.io.abbisdk.ABBI;
import stubs.SdkServer;

/**
 * Events that could not be sent are queued, written down when the app goes to the
 * background, and sent, marked offline, when the data is loaded next (here by a restart, which the
 * SDK allows 60 s after the start). The SDK is instrumented so that its clock is the test's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "abbi.io.abbisdk")
public class OfflineEventsTest {
    private static Path data;
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        data = SdkStandIn.dataFolder();
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void eventsSentWhileTheServerIsDownArriveWithTheNextDataLoad() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkStandIn.waitFor(() -> event(server.received("events"), "view_transition", "MainActivity"));
        server.stop();
        main.get().findViewById(R.id.standardImplBtn).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<StandardImplActivity> login = Robolectric.buildActivity(StandardImplActivity.class, next).setup();
        main.stop();
        login.pause().stop();
        // Going to the background writes the queue down (the point where the events surely failed).
        SdkStandIn.waitFor(() -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("ABBI_SDK_EVENT_QUEUE", Context.MODE_PRIVATE)
                .getString("events", "").contains("app_entered_bg"));

        // The server is back; the next data load (DATA_FETCHED, here from a restart) sends the queue.
        server = SdkStandIn.start(data);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        ABBI.restart();
        assertEquals("1", SdkStandIn.waitFor(() ->
                event(server.received("events"), "view_transition", "StandardImplActivity")).getString("offline"));
        assertEquals("1", SdkStandIn.waitFor(() ->
                event(server.received("events"), "app_entered_bg", null)).getString("offline"));
    }
}

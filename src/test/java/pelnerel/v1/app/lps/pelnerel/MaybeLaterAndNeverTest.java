package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.EventBus;
import stubs.SdkServer;

/**
 * After abbi://maybe a campaign waits for its reminder, after abbi://never it is gone, after
 * abbi://ok its cap applies: a tapped campaign does not show again in a new session, and when
 * ABBI.restart loads the campaigns anew only the one closed under an unlimited cap shows again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "abbi.io.abbisdk")
public class MaybeLaterAndNeverTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        SdkStandIn.setAppDefinition(data, "caps", "imps_delta", 0);
        CampaignScreen.addCampaign(data, 1002, new JSONObject().put("cap", -1).put("priority", 8),
                "Never again", "Never", "abbi://never");
        CampaignScreen.addCampaign(data, 1003, new JSONObject().put("cap", 1).put("priority", 7),
                "Fine", "OK", "abbi://ok");
        CampaignScreen.addCampaign(data, 1004, new JSONObject().put("cap", -1).put("priority", 6),
                "Always", "Done", "abbi://close");
        // Highest priority, so the "Maybe later" campaign shows first; cap 3 is the cap that
        // applies to it.
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("cap", 3).put("priority", 9));
        CampaignScreen.addCampaign(data, 1001, null, "Welcome", "Maybe later", "abbi://maybe");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void maybeWaitsNeverEndsOkCounts() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        // Counts every event key ending in DATA_FETCHED, one per campaign data load; the listener
        // must be registered before the activity starts so the first load is counted.
        EventBus.getInstance().register((key, data) -> {
            if (key.endsWith("DATA_FETCHED"))
                loads.incrementAndGet();
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();
        // Each wait returns the button once its campaign shows; a lower-priority campaign appears
        // only after the one before it is closed, so the taps follow priority order.
        for (String button : new String[] {"Maybe later", "Never", "OK", "Done"})
            SdkStandIn.waitFor(() -> CampaignScreen.shown(main, button)).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Always") == null);

        // A new session on the same campaign data: each campaign closed by a tap is out of the lists.
        controller.pause().stop().restart().resume();
        SdkStandIn.waitFor(() -> sessionsStarted() == 2);
        // Three seconds of real time give any campaign the chance to show; impressions must still
        // be only the four from the first session.
        long end = System.nanoTime() + 3_000_000_000L;
        SdkStandIn.waitFor(() -> System.nanoTime() > end);
        assertEquals("[1001, 1002, 1003, 1004]", impressions().toString());

        // ABBI.restart is accepted only 60 s after the start, so the clock is moved 61 s ahead.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        ABBI.restart();
        // A second DATA_FETCHED means the restart loaded the campaigns anew.
        SdkStandIn.waitFor(() -> loads.get() == 2);
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Done") != null && impressions().size() >= 5);
        assertEquals("[1001, 1002, 1003, 1004, 1004]", impressions().toString());
    }

    private static long sessionsStarted() {
        return server.received("events").stream().filter(e -> "session_started".equals(e.optString("type"))).count();
    }

    private static List<Long> impressions() {
        // Ids are collected in the order the server received them, which is what the string
        // comparisons rely on.
        return server.received("events").stream().filter(e -> "promo_imp".equals(e.optString("type")))
                .map(e -> e.optLong("promotion_id")).collect(Collectors.toList());
    }
}

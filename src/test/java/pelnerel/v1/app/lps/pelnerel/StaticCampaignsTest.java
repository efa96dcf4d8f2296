package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.EventBus;
import stubs.SdkServer;

/**
 * Static campaigns show by themselves, the higher priority first, only while their filter
 * passes, within the session's caps (the number, the time between two) and each campaign's cap
 * across sessions; one whose content the server lacks is left out.
 * ABBI.restart (a new session) needs 60 s on the SDK's clock, so the SDK's package is instrumented.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "abbi.io.abbisdk")
public class StaticCampaignsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        SdkStandIn.setAppDefinition(data, "caps", "max_session_static_imps", 3);
        SdkStandIn.setAppDefinition(data, "caps", "max_session_imps", 2);
        SdkStandIn.setAppDefinition(data, "caps", "imps_delta", 1500);
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("cap", 1).put("priority", 1));
        CampaignScreen.addCampaign(data, 1002, new JSONObject().put("type", 0).put("trigger", 0).put("cap", -1)
                .put("priority", 5), "Offer", "Got it", "abbi://close");
        CampaignScreen.addCampaign(data, 1003, new JSONObject().put("type", 0).put("trigger", 0).put("cap", -1)
                .put("priority", 9), "Hidden", "Hide", "abbi://close");
        CampaignScreen.setFilter(data, 1003, "1 > 2");
        CampaignScreen.addCampaign(data, 1004, new JSONObject().put("type", 0).put("trigger", 0).put("cap", -1)
                .put("priority", 0), "Later", "Done", "abbi://close");
        // Listed, but the server has no content for it: it is left out, the others show.
        CampaignScreen.addCampaign(data, 1005, new JSONObject().put("type", 0).put("trigger", 0).put("cap", -1)
                .put("priority", 10), "Lost", "Lost", "abbi://close");
        Files.delete(data.resolve("promotions/1005.json"));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void staticCampaignsShowByPriorityFilterAndCaps() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        EventBus.getInstance().register((key, data) -> {
            if (key.endsWith("DATA_FETCHED"))
                loads.incrementAndGet();
        });
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Got it")).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Close")).performClick();
        // Two impressions fill the session's cap: "Later" waits for the next session.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome") == null && impressions().size() == 2
                && server.received("events").stream().filter(e -> "promo_clk".equals(e.optString("type"))).count() == 2);
        idle(2000);
        assertNull(CampaignScreen.shown(main, "Later"));
        assertEquals(Arrays.asList(1002L, 1001L), impressions());
        // "Welcome" came imps_delta (1.5 s) after "Offer" was closed.
        long closed = event("promo_clk", 1002).getLong("client_ts");
        assertTrue(event("promo_imp", 1001).getLong("client_ts") - closed >= 1500);

        // A new session loads the campaigns anew: "Welcome" has had its one impression (cap 1),
        // "Offer" is unlimited. None shows before the new list is loaded, then the higher priority first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        ABBI.restart();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Got it") != null || CampaignScreen.shown(main, "Done") != null);
        assertEquals(2, loads.get());
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Got it")).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Done")).performClick();
        SdkStandIn.waitFor(() -> impressions().size() == 4);
        assertEquals(Arrays.asList(1002L, 1001L, 1002L, 1004L), impressions());
    }

    private static JSONObject event(String type, long id) {
        return server.received("events").stream().filter(e -> type.equals(e.optString("type"))
                && e.optLong("promotion_id") == id).findFirst().get();
    }

    private static List<Long> impressions() {
        return server.received("events").stream().filter(e -> "promo_imp".equals(e.optString("type")))
                .map(e -> e.optLong("promotion_id")).collect(Collectors.toList());
    }

    private static void idle(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000;
        SdkStandIn.waitFor(() -> System.nanoTime() > end);
    }
}

package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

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
import abbi.io.abbisdk.TrackingService;
import stubs.SdkServer;

/**
 * Tracking rules fire when their element shows, a rule of trigger type 2 once and one of type 1
 * each time; a campaign whose filter asks ELEMENT_WAS_SHOWN shows only after its rules fired, also
 * when they fired before the campaign list arrived. ABBI.restart waits for 60 s of session, read
 * from System.currentTimeMillis, which Robolectric's clock answers in the SDK's package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "abbi.io.abbisdk")
public class TrackingRulesTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        Path data = SdkStandIn.dataFolder();
        UserIdentityTest.writeTierCampaigns(data);
        CampaignScreen.setFilter(data, 2001, "ELEMENT_WAS_SHOWN(once) && ELEMENT_WAS_SHOWN('each')");
        CampaignScreen.setFilter(data, 2002, "ELEMENT_WAS_NOT_SHOWN(once)");
        CampaignScreen.editCampaign(data, 2002, new JSONObject().put("cap", 1));
        SdkStandIn.setAppDefinition(data, "app", "monitoring", new JSONObject().put("elements", new JSONObject()
                .put("once", ElementMonitoringTest.button("el-1", 2))
                .put("each", ElementMonitoringTest.button("el-1", 1))));
        // The second campaign may follow the first at once.
        SdkStandIn.setAppDefinition(data, "caps", "imps_delta", 0);
        // With a tracking key, the campaign list starts a tracking period when it arrives.
        Path list = data.resolve("promotions.json");
        JSONObject campaigns = new JSONObject(new String(Files.readAllBytes(list), StandardCharsets.UTF_8));
        campaigns.getJSONObject("__ctx__").getJSONObject("app").put("tracking", new JSONObject().put("type", "session").put("key", "start"));
        Files.write(list, campaigns.toString().getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void campaignAskingForARuleShowsOnlyAfterItsElementShowed() throws Exception {
        // The button is watched on MainActivity only.
        Activity login = Robolectric.buildActivity(StandardImplActivity.class).setup().get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(login, "Standard offer"));
        assertNull(CampaignScreen.shown(login, "Members offer"));
        CampaignScreen.shown(login, "Close").performClick();

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Members offer"));
        assertEquals(0, TrackingService.getInstance().getRule("once").getTriggerType());
        assertEquals(1, TrackingService.getInstance().getRule("each").getTriggerType());

        // After a restart the rules fire on the screen showing before the campaign list is back,
        // and count for it.
        CampaignScreen.shown(main, "Close").performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        ABBI.restart();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Members offer"));
    }
}

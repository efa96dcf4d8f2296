package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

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

/** A shown campaign sends one promo_imp, a tapped button one promo_clk with its link and CTA id. */
@RunWith(RobolectricTestRunner.class)
public class CampaignEventsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkStandIn.start(SdkStandIn.dataFolder());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void impressionAndClickReachTheServerOnce() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor returns the Close view once it shows, and it is tapped right away.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Close")).performClick();
        // The wait needs both events and the campaign gone; the size asserts that follow fail if a
        // duplicate arrives after the wait.
        SdkStandIn.waitFor(() -> events("promo_clk").size() == 1 && events("promo_imp").size() == 1 && CampaignScreen.shown(main, "Welcome") == null);

        List<JSONObject> impressions = events("promo_imp");
        assertEquals(1, impressions.size());
        assertEquals(1001, impressions.get(0).getLong("promotion_id"));
        // The campaign was shown at launch rather than through ABBI.trigger, and its trigger is
        // recorded as STATIC.
        assertEquals("STATIC", impressions.get(0).getString("trigger"));
        JSONObject click = events("promo_clk").get(0);
        assertEquals(1001, click.getLong("promotion_id"));
        assertEquals("abbi://close", click.getString("clk_type"));
        // The sample's close button carries CTA id 1.
        assertEquals(1, click.getLong("cta_id"));
    }

    /**
     * Keeps the received events of one type in arrival order.
     */
    private static List<JSONObject> events(String type) {
        return server.received("events").stream().filter(e -> type.equals(e.optString("type"))).collect(Collectors.toList());
    }
}

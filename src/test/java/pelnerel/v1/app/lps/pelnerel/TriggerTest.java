package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.TextView;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.PromotionManager;
import stubs.SdkServer;

/** Trigger(key) shows the campaign registered under the key, also when made before the data. */
@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("key", "welcome"));
        // Shown only when triggered: its filter never passes.
        CampaignScreen.setFilter(data, 1001, "false");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void triggerShowsTheCampaignOfTheKey() throws Exception {
        // The SDK's answers arrive through the main looper, which has not run yet.
        assertFalse(PromotionManager.getInstance().hasPromoData());
        ABBI.trigger("welcome");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView shown = SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome"));

        // Refused: the campaign on screen stays and is not cancelled.
        ABBI.trigger("");
        ABBI.trigger("unknown");
        SdkStandIn.waitFor(() -> server.received("events").stream().anyMatch(e -> "promo_imp".equals(e.optString("type"))));
        assertSame(shown, CampaignScreen.shown(main, "Welcome"));
        assertFalse(server.received("events").stream().anyMatch(e -> "promo_clk".equals(e.optString("type"))));

        // With the data there, a trigger cancels the campaign on screen and shows its own.
        ABBI.trigger("welcome");
        SdkStandIn.waitFor(() -> server.received("events").stream().anyMatch(e ->
                "promo_clk".equals(e.optString("type")) && "abbi://cancel".equals(e.optString("clk_type"))));
        SdkStandIn.waitFor(() -> {
            TextView again = CampaignScreen.shown(main, "Welcome");
            return again != null && again != shown;
        });
    }
}

/*
 * Gives campaign 1001 a client-callback action, then records every WMCampaignInfo the listener
 * receives. The test launches the app and taps Close on the welcome campaign. It expects exactly
 * one call, carrying the campaign id, the last link and its CTA id, all as strings.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.info.WMCampaignInfo;
import stubs.SdkServer;

/** The campaign info listener hears of a dismissed campaign that has a client callback. */
@RunWith(RobolectricTestRunner.class)
public class CampaignInfoListenerTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // put replaces the entry's whole actions field with an array holding one CLIENT_CALLBACK
        // action.
        CampaignScreen.editCampaign(data, 1001, new JSONObject()
                .put("actions", new org.json.JSONArray().put(new JSONObject().put("type", "CLIENT_CALLBACK"))));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void closingTheCampaignCallsTheListener() throws Exception {
        List<WMCampaignInfo> dismissed = new ArrayList<>();
        // The listener is set before the activity launches, so the first dismissal cannot be
        // missed.
        ABBI.setCampaignInfoListener(dismissed::add);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Close")).performClick();

        // The wait ends once a call has arrived and the campaign is gone; the size check then
        // rejects a second call.
        SdkStandIn.waitFor(() -> !dismissed.isEmpty() && CampaignScreen.shown(main, "Welcome") == null);
        assertEquals(1, dismissed.size());
        assertEquals("1001", dismissed.get(0).getCampaignId());
        assertEquals("abbi://close", dismissed.get(0).getLastCta());
        // The CTA id comes back as the string "1", not as a number.
        assertEquals("1", dismissed.get(0).getLastCtaId());
    }
}

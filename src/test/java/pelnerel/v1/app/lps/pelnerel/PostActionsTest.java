/*
 * Writes a one-step walkthrough with two post actions: SAFE_START, pointing at promotion 1001, and
 * CLIENT_CALLBACK. The test completes the walkthrough by clicking Done and records each campaign
 * info the listener receives. It waits for the Welcome popup that the first action starts and
 * expects one callback carrying the walkthrough's id.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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

/**
 * When the walkthrough completes, its SAFE_START post action starts the linked campaign and
 * its CLIENT_CALLBACK post action calls the campaign info listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        WalkthroughData.write(data, new JSONObject().put("actions", new JSONArray()
                        .put(new JSONObject().put("type", "SAFE_START").put("timing", "post_action").put("value", "abbi://promotion/1001"))
                        .put(new JSONObject().put("type", "CLIENT_CALLBACK").put("timing", "post_action"))),
                WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "EmailAddressField"),
                        "Your address", "Done", "abbi://wt/step"));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void completingTheWalkthroughRunsItsPostActions() throws Exception {
        List<WMCampaignInfo> dismissed = new ArrayList<>();
        // Registered before MainActivity starts, so no callback of this run is missed.
        ABBI.setCampaignInfoListener(dismissed::add);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // waitFor returns the shown Done view, which is clicked to finish the walkthrough's only
        // step.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Done")).performClick();

        // The linked campaign shows only when linked: its own filter never passes.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome"));
        // A single entry with the walkthrough's id shows that the callback ran once, for the
        // walkthrough and not for the popup it started.
        assertEquals(1, dismissed.size());
        assertEquals(String.valueOf(WalkthroughData.ID), dismissed.get(0).getCampaignId());
    }
}

/*
 * Checks ABBI.trigger with a link. Campaign 1001 gets the key "welcome" and a filter that never
 * passes, so only a trigger can show it. The test waits for the campaign data and triggers with
 * the link. It checks the view intent that was started, then pauses and resumes the screen so the
 * campaign can appear.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.PromotionManager;
import stubs.SdkServer;

/** Trigger(key, link) opens the link, then shows the campaign of the key. */
@RunWith(RobolectricTestRunner.class)
public class TriggerWithLinkTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("key", "welcome"));
        CampaignScreen.setFilter(data, 1001, "false");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void triggerWithALinkOpensItThenShowsTheCampaign() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();
        // The trigger is made only once the campaign data is present.
        SdkStandIn.waitFor(() -> PromotionManager.getInstance().hasPromoData());

        ABBI.trigger("welcome", "https://pelnerel.example/offer");

        // The start may happen later, so the next started intent is polled from the application's
        // shadow.
        Intent opened = SdkStandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://pelnerel.example/offer"), opened.getData());
        // Back from the link, the app's screen resumes and shows the campaign.
        controller.pause().resume();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome"));
    }
}

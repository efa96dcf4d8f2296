/*
 * Tests link fallbacks with two extra uncapped campaigns that show ahead of campaign 1001 by
 * priority. The package manager is told that only the web store address has a handler, and
 * unresolved starts are checked. Tapping "Rate us" must start the web store address. Tapping the
 * link to a missing campaign and then 1001's Close must start nothing. The impressions must arrive
 * in priority order.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SdkServer;

/**
 * Link fallbacks, on a device where only a browser opens links: a market:// link goes to the web
 * store, a link to a campaign that the server does not have closes the campaign and shows nothing,
 * and abbi://close, which no app opens, closes the campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignLinkFallbacksTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // imps_delta 0 lets the three campaigns show one after another within one launch.
        SdkStandIn.setAppDefinition(data, "caps", "imps_delta", 0);
        // Cap -1 with priority 9 makes this campaign show first, then 1003 (priority 8), then
        // 1001.
        CampaignScreen.addCampaign(data, 1002, new JSONObject().put("cap", -1).put("priority", 9),
                "Rate", "Rate us", "market://details?id=pelnerel.app");
        // The link points to campaign 999, which the data folder does not contain.
        CampaignScreen.addCampaign(data, 1003, new JSONObject().put("cap", -1).put("priority", 8),
                "Broken", "Broken link", "abbi://promotion/999");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void linksThatNoAppOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checks on, starting an intent that no activity resolves fails rather than
        // being recorded, so only resolvable intents show up as started.
        shadowOf(app).checkActivities(true);
        Uri store = Uri.parse("http://play.google.com/store/apps/details?id=pelnerel.app");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), browser);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Rate us")).performClick();
        Intent opened = SdkStandIn.waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(store, opened.getData());

        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Broken link")).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Close")).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome") == null && impressions().size() >= 3);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Impressions follow priority, 9, then 8, then 1001; campaign 999 never shows, so it has
        // no impression.
        assertEquals("[1002, 1003, 1001]", impressions().toString());
    }

    /**
     * The promotion ids of the received impressions, in arrival order.
     */
    private static List<Long> impressions() {
        return server.received("events").stream().filter(e -> "promo_imp".equals(e.optString("type")))
                .map(e -> e.optLong("promotion_id")).collect(Collectors.toList());
    }
}

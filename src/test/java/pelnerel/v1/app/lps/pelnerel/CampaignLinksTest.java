/*
 * Seeds a chain of campaigns so that each link type is tapped in turn within one launch. Campaign
 * 1001, raised to priority 9, links to 2001, which opens settings. Then 1002 opens a web page,
 * 1003 opens a safestart payload naming 2002, and 1004 has a link that does nothing and is
 * dismissed with back. Started intents are read from Robolectric's record. Finally the server's
 * click events must list exactly six entries in order.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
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
import org.robolectric.android.controller.ActivityController;

import stubs.SdkServer;

/**
 * The links of a campaign's buttons, each tapped on a campaign that shows by itself, and the
 * back button on a campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignLinksTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // imps_delta 0 lets the campaigns show one after another without a wait between them.
        SdkStandIn.setAppDefinition(data, "caps", "imps_delta", 0);
        // The payload is the Base64 of a JSON object holding the URL to open and promotion_id
        // "2002".
        String safeStart = Base64.getEncoder().encodeToString(new JSONObject().put("url", "https://example.com/deep")
                .put("promotion_id", "2002").toString().getBytes(StandardCharsets.UTF_8));
        // Priority 9 puts 1001 ahead of the added campaigns at 8, 7 and 6.
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("priority", 9));
        // With a null entry only the content file is written, so 2001 shows only when a link names
        // it.
        CampaignScreen.addCampaign(data, 2001, null, "Linked", "Settings", "abbi://settings");
        CampaignScreen.addCampaign(data, 1002, new JSONObject().put("cap", -1).put("priority", 8),
                "Web page", "Open", "https://example.com/page");
        CampaignScreen.addCampaign(data, 1003, new JSONObject().put("cap", -1).put("priority", 7),
                "Deep link", "Go", "abbi://safestart/" + safeStart);
        CampaignScreen.addCampaign(data, 2002, null, "After the link", "OK", "abbi://ok");
        CampaignScreen.addCampaign(data, 1004, new JSONObject().put("cap", -1).put("priority", 6),
                "Stay", "Nothing", "abbi://none");
        CampaignScreen.addCampaign(data, 1001, null, "Welcome", "Next", "abbi://promotion/2001");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void eachLinkDoesItsAction() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();

        // abbi://promotion/<id>: the linked campaign shows next.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Next")).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Linked"));
        // The linked campaign replaces the first one instead of showing on top of it.
        assertNull(CampaignScreen.shown(main, "Welcome"));

        // abbi://settings: the app's details settings.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Settings")).performClick();
        Intent settings = SdkStandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent carries the app's own package as a package: URI.
        assertEquals(Uri.parse("package:" + main.getPackageName()), settings.getData());

        // http(s): the page opens.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Open")).performClick();
        Intent page = SdkStandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://example.com/page"), page.getData());

        // abbi://safestart/<payload>: the URL opens, and once the app is back, the payload's campaign shows.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Go")).performClick();
        Intent deep = SdkStandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Uri.parse("https://example.com/deep"), deep.getData());
        // Pausing and resuming stands for coming back from the opened page, after which the
        // payload's campaign 2002 shows.
        controller.pause().resume();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "OK")).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "After the link") == null);

        // abbi://none: nothing happens; the back button then counts as abbi://cancel.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Nothing")).performClick();
        // Both the down and the up event of the back key are dispatched through the window's decor
        // view.
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Stay") == null);
        // The campaign takes the back press, so the activity is not finishing.
        assertTrue(!main.isFinishing());

        SdkStandIn.waitFor(() -> clicks().size() == 6);
        assertEquals("[1001 abbi://promotion/2001, 2001 abbi://settings, 1002 https://example.com/page, "
                + "1003 abbi://safestart/x, 2002 abbi://ok, 1004 abbi://cancel]", clicks().toString());
    }

    /**
     * Each click becomes "id link", with the Base64 payload after safestart/ replaced by x so the
     * expected string stays fixed.
     */
    private static List<String> clicks() {
        return server.received("events").stream().filter(e -> "promo_clk".equals(e.optString("type")))
                .map(e -> e.optLong("promotion_id") + " " + e.optString("clk_type").replaceAll("safestart/.*", "safestart/x"))
                .collect(Collectors.toList());
    }
}

/*
 * Prepares two campaigns. 2001 is a help page without a back cover, and 3001 is a launcher
 * filtered on the user attribute menu, with a "Help" item linking to 2001 and an added "Hide" item
 * that closes it. The test sets the attribute before building MainActivity and checks the
 * launcher's placement from screen coordinates. It opens and closes the help page, toggles the
 * attribute to hide and reshow the launcher, and finally closes the launcher while the help page
 * stays open. At the end it counts the events the server recorded with count.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.ABBI;
import stubs.SdkServer;

/**
 * A launcher (type 3) shows beside a static campaign while its filter passes, hides when
 * it stops passing and shows again, opens the campaign of an item's abbi://promotion link, and
 * goes with abbi://close, leaving another campaign shown beside it as it is. It is placed within the
 * area below the action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        CampaignScreen.addCampaign(data, 2001, null, "Help page", "Got it", "abbi://close");
        Path help = data.resolve("promotions/2001.json");
        // Rewrites the file addCampaign produced, so it relies on the exact text of the
        // border-radius entry in its style.
        Files.writeString(help, Files.readString(help).replace("\"border-radius\": \"8\"}", "\"border-radius\": \"8\", \"showBackCover\": \"false\"}"));
        // Type 3 makes 3001 a launcher; its only button, "Help", opens campaign 2001.
        CampaignScreen.addCampaign(data, 3001, new JSONObject().put("type", 3).put("trigger", 0).put("cap", -1),
                "Menu", "Help", "abbi://promotion/2001");
        // The filter passes only while the menu attribute equals 'on', which the test switches off
        // and on.
        CampaignScreen.setFilter(data, 3001, "APP_PUBLIC(menu) == 'on'");
        // The launcher's items: a second button under the first.
        Path file = data.resolve("promotions/3001.json");
        JSONObject launcher = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JSONArray fields = launcher.getJSONObject("content").getJSONArray("components").getJSONObject(0).getJSONArray("fields");
        // The copy goes through toString so it is independent of field 1 and keeps field 1's
        // original style; only its text, cta and cta_id change.
        fields.put(new JSONObject(fields.getJSONObject(1).toString()).put("text", "Hide").put("cta", "abbi://close").put("cta_id", 2));
        // Only the original "Help" button moves, to the top at y 90; the appended "Hide" copy
        // keeps the old placement.
        fields.getJSONObject(1).getJSONObject("style").put("vAlign", "top").put("y", "90");
        launcher.getJSONObject("content").getJSONObject("style").put("height", "250").put("vAlign", "bottom").put("y", "-20");
        Files.write(file, launcher.toString().getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launcherFollowsItsFilterOpensItsItemsAndCloses() throws Exception {
        // Set before the activity is built so the filter already passes on the first load.
        ABBI.setUserAttribute("menu", "on");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Menu") != null && CampaignScreen.shown(main, "Welcome") != null);
        // Whole, 20 px above the bottom of the area it is shown in (below the action bar).
        View card = (View) CampaignScreen.shown(main, "Menu").getParent();
        View area = main.findViewById(android.R.id.content);
        int[] cardAt = new int[2];
        int[] areaAt = new int[2];
        card.getLocationOnScreen(cardAt);
        area.getLocationOnScreen(areaAt);
        // For example, with the content area's top at 100 and its height 1000, the card's bottom
        // must be at 1080.
        assertEquals(areaAt[1] + area.getHeight() - 20, cardAt[1] + card.getHeight());
        // This closes the static Welcome campaign; the launcher is checked to stay afterwards.
        CampaignScreen.shown(main, "Close").performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome") == null);

        // Help opens 2001, Got it closes it, and the launcher must still be shown.
        CampaignScreen.shown(main, "Help").performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Got it")).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Help page") == null);
        assertNotNull(CampaignScreen.shown(main, "Menu"));

        ABBI.setUserAttribute("menu", "off");
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Menu") == null);
        ABBI.setUserAttribute("menu", "on");
        // The launcher's close beside another campaign (no back cover) takes the launcher alone.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Help")).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Help page"));
        CampaignScreen.shown(main, "Hide").performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Menu") == null);
        long end = System.nanoTime() + 2_000_000_000L;
        SdkStandIn.waitFor(() -> System.nanoTime() > end);
        assertNull(CampaignScreen.shown(main, "Menu"));
        assertNotNull(CampaignScreen.shown(main, "Help page"));
        // Impressions carry no clk_type, so optString gives "" for them; 2001 was shown once for
        // each of the two Help taps.
        assertEquals(2, count("promo_imp", 2001, ""));
        assertEquals(1, count("promo_clk", 3001, "abbi://close"));
    }

    private static long count(String type, long id, String link) {
        return server.received("events").stream().filter(e -> type.equals(e.optString("type"))
                && e.optLong("promotion_id") == id && e.optString("clk_type").equals(link)).count();
    }
}

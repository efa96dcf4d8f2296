package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * The app definition's monitoring block: a watched button of MainActivity gives a
 * monitoring_element event each time its screen shows, a watched screen a monitoring_view event
 * the first time only. A tap on one of the app's buttons is an interaction: a campaign asking
 * ELEMENT_WAS_INTERACTED with the button's text shows once it was tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementMonitoringTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Robolectric's windows are otherwise GONE, and the SDK looks only at visible windows.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        Path data = SdkStandIn.dataFolder();
        SdkStandIn.setAppDefinition(data, "app", "monitoring", new JSONObject()
                .put("elements", new JSONObject().put("main_button", button("el-1", 1)))
                .put("views", new JSONArray()
                        .put(new JSONObject().put("id", "view-1").put("name", "MainActivity"))
                        .put(new JSONObject().put("id", "view-2").put("name", "StandardImplActivity"))));
        CampaignScreen.setFilter(data, 1001, "ELEMENT_WAS_INTERACTED('State-preserving implementation')");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void watchedElementEachTimeItsScreenShowsWatchedScreenOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SdkStandIn.waitFor(() -> count(server, "monitoring_element", "el-1") == 1 && count(server, "monitoring_view", "view-1") == 1);

        Robolectric.buildActivity(StandardImplActivity.class).setup();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkStandIn.waitFor(() -> count(server, "monitoring_element", "el-1") == 2 && count(server, "monitoring_view", "view-2") == 1);
        assertEquals(1, count(server, "monitoring_view", "view-1"));

        assertNull(CampaignScreen.shown(main, "Welcome"));
        EditScreen.tap(main, main.findViewById(R.id.statePreservingImplBtn));
        // The interaction is sent once, the campaign's impression carries it in its action path,
        // and a tap on the campaign is none.
        EditScreen.tap(main, SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Close")));
        SdkStandIn.waitFor(() -> first("promo_clk"));
        assertTrue(first("promo_imp").getString("action_path").startsWith("MainActivity@b@State-preserving implementation:"));
        assertEquals(1, server.received("events").stream().filter(e -> "interaction".equals(e.optString("type"))).count());
    }

    private static JSONObject first(String type) {
        return server.received("events").stream().filter(e -> type.equals(e.optString("type"))).findFirst().orElse(null);
    }

    /** The events of a type posted for the element or screen id. */
    static long count(SdkServer server, String type, String id) {
        return server.received("events").stream().filter(event -> type.equals(event.optString("type"))
                && id.equals(event.optJSONObject("__attributes__").optString("_id"))).count();
    }

    /** A monitoring element: MainActivity's "standard" button, with its id and trigger type. */
    static JSONObject button(String id, int triggerType) throws Exception {
        return new JSONObject().put("_id", id).put("trigger_type", triggerType)
                .put("activity", MainActivity.class.getCanonicalName())
                .put("path", new JSONArray().put(new JSONObject().put("idName", "standardImplBtn")));
    }
}

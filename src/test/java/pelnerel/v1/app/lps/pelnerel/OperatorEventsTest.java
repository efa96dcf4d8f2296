package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.SdkServer;

/**
 * Operator events: each operator action posts a pm_action event to pm_events, with the operator,
 * the login time, the session's length and the bubble's place, and the fields of the action.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorEventsTest {
    /**
     * Shared by the test and the event helper; started once before the class and stopped after it.
     */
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
    public void operatorActionsArePostedWithTheSessionAndBubbleFields() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = app.get();
        // Power mode is entered only after the SDK has queried promotion 1001, the campaign that
        // is previewed below.
        SdkStandIn.waitFor(() -> !server.queries("promotions/1001").isEmpty());
        PowerModeScreen.signIn(main, "operator", "operator-password");
        PowerModeScreen.preview(app, "Welcome popup (shoutout)");
        JSONObject selected = SdkStandIn.waitFor(() -> event("preview_selected"));
        assertEquals(1001, selected.getLong("promotion_id"));
        assertEquals("shoutout", selected.getString("promotion_type"));

        PowerModeScreen.bubble(main).getMainBubbleView().performClick();
        JSONObject menu = SdkStandIn.waitFor(() -> event("open_preview_menu"));
        assertEquals("pm_action", menu.getString("type"));
        assertEquals("operator", menu.getString("username"));
        assertTrue(menu.getLong("pm_login_ts") > 0);
        assertTrue(menu.has("pm_session_duration"));
        assertTrue(menu.has("pm_bbl_pos_x") && menu.has("pm_bbl_pos_y"));

        PowerModeScreen.clickItem(PowerModeScreen.dialog("Stop Preview"), "Stop Preview");
        assertEquals(1001, SdkStandIn.waitFor(() -> event("stop_preview")).getLong("promotion_id"));
    }

    /**
     * Returns the first received pm_events entry whose action field equals the argument, or null
     * while none has arrived; callers hand it to waitFor.
     */
    private static JSONObject event(String action) {
        return server.received("pm_events").stream().filter(e -> action.equals(e.optString("action"))).findFirst().orElse(null);
    }
}

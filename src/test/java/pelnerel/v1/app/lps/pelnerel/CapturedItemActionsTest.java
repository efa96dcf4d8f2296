/*
 * Exercises the actions on the captured-items list against a server started with captured-items
 * data. After config and the campaign fetch, the operator signs in and opens the list, whose first
 * list holds elements and second holds screens. "Show" on element 1 must highlight the app's
 * button, and the next bubble tap ends the highlight. Choosing screen 1 must upload a segmentation
 * and show a dialog. Leaving with back ends the run. Each action must post exactly one matching
 * operator event to the server.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.HighlightView;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import stubs.SdkServer;

/**
 * Acting on a captured item: "show" highlights the element on the app's screen, a chosen screen
 * is recaptured as the current one, and leaving the list returns to the app; each posts its
 * operator event.
 */
@RunWith(RobolectricTestRunner.class)
public class CapturedItemActionsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkStandIn.start(EditScreen.capturedItemsData());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void showHighlightsTheElementAChosenScreenIsRecapturedAndLeavingReturns() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Sign-in waits for the config and the fetch of campaign 1001.
        SdkStandIn.waitFor(() -> AppInspector.getInstance().getConfig() != null && !server.queries("promotions/1001").isEmpty());
        PowerModeScreen.signIn(main.get(), "operator", "operator-password");

        WMPromotionsActivity items = EditScreen.openCapturedItems(main);
        ListView elements = EditScreen.lists(items).get(0);
        // The row for element 1 is built straight from the adapter, and its show button is tapped
        // without the list being laid out.
        View row = elements.getAdapter().getView(1, null, elements);
        row.findViewById(abbi.io.abbisdk.R.id.abbi_walk_power_mode_show_button_view).performClick();
        // Pausing and resuming brings the app's activity back, where the highlight is drawn.
        main.pause().resume();
        HighlightView highlight = SdkStandIn.waitFor(() -> EditScreen.find(main.get().getWindow().getDecorView(), HighlightView.class));
        View button = main.get().findViewById(R.id.standardImplBtn);
        Rect expected = new Rect();
        button.getGlobalVisibleRect(expected);
        // The highlighted area equals the on-screen bounds of the standardImplBtn button, so
        // element 1 is that button.
        assertEquals(expected, highlight.getRect());
        SdkStandIn.waitFor(() -> actions("view_element") == 1);

        // The bubble's tap ends the showing; the next one opens the campaign list.
        EditScreen.tapBubble(main.get());
        SdkStandIn.waitFor(() -> EditScreen.find(main.get().getWindow().getDecorView(), HighlightView.class) == null);
        EditScreen.tapBubble(main.get());
        items = EditScreen.openCapturedItems(main);
        ListView screens = EditScreen.lists(items).get(1);
        assertEquals("StandardImplActivity", screens.getAdapter().getItem(1));
        // Clicks the screen at position 1 with a null view and id 1.
        screens.performItemClick(null, 1, 1);
        main.pause().resume();
        // The first segmentation upload holds the recaptured screen: id v-other under the current
        // view MainActivity.
        JSONObject recaptured = SdkStandIn.waitFor(() -> server.received("segmentations").isEmpty() ? null : server.received("segmentations").get(0));
        assertEquals("v-other", recaptured.getString("id"));
        assertEquals("MainActivity", recaptured.getString("view_id"));
        assertNotNull(SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Screen recaptured")));
        SdkStandIn.waitFor(() -> actions("recapture_screen") == 1);

        EditScreen.tapBubble(main.get());
        items = EditScreen.openCapturedItems(main);
        items.onBackPressed();
        SdkStandIn.waitFor(() -> actions("close_captured_items") == 1);
    }

    /**
     * Counts the server's operator events with this action; an exact count of 1 also fails while a
     * duplicate is already present.
     */
    private static long actions(String action) {
        return server.received("pm_events").stream().filter(event -> action.equals(event.optString("action"))).count();
    }
}

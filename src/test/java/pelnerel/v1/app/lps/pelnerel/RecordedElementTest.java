/*
 * Runs the app twice against servers on the same data folder. The first run adds the captured
 * button as a walkthrough step, discards the edits, leaves Power Mode and shuts down the activity
 * and the server. The second run starts a new server on that folder and signs in. It expects the
 * captured-items list to hold three entries, with the one at position 1 titled with the button's
 * text, and expects that entry's show button to highlight exactly the button's visible area.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.EditModeManager;
import abbi.io.abbisdk.HighlightView;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import stubs.SdkServer;

/**
 * An element captured on one run is found again on the next: the stand-in, started afresh on its
 * folder, lists it among the current screen's elements, and "show" finds the button of the new
 * screen by the path that was recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordedElementTest {
    private static SdkServer server;
    /**
     * Kept for the second start, so the new server reads whatever the first run left in this
     * folder.
     */
    private static Path data;

    @BeforeClass
    public static void startServer() throws Exception {
        data = EditScreen.walkthroughData();
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theCapturedButtonIsFoundOnTheNextRun() throws Exception {
        ActivityController<MainActivity> first = EditScreen.preview(server);
        EditScreen.captureButton(first.get(), "Add step after", true, R.id.standardImplBtn);
        // The walkthrough starts with two steps, so three means the captured step was added; after
        // the discard below it must be back to two.
        SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null && EditScreen.walkthrough().getStepCount() == 3);
        EditScreen.tapBubble(first.get());
        EditScreen.choose("Discard all edits");
        EditScreen.press("You Have Unsaved Edits", android.content.DialogInterface.BUTTON_NEGATIVE);
        SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null && EditScreen.walkthrough().getStepCount() == 2);
        EditScreen.tapBubble(first.get());
        EditScreen.choose("Exit Power Mode");
        SdkStandIn.waitFor(() -> !EditModeManager.getInstance().isEditMode());
        first.pause().stop().destroy();
        // SdkStandIn.start binds port 443 every time, so this server must stop before the second
        // one starts; the field is reassigned so stopServer stops the new one.
        server.stop();

        server = SdkStandIn.start(data);
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        // Signing in waits until the SDK's inspector reports the new activity as the current one.
        SdkStandIn.waitFor(() -> AppInspector.getInstance().getCurrentActivity() == next.get());
        PowerModeScreen.signIn(next.get(), "operator", "operator-password");
        WMPromotionsActivity items = EditScreen.openCapturedItems(next);
        ListView elements = EditScreen.lists(items).get(0);
        assertEquals(3, elements.getAdapter().getCount());
        TextView button = next.get().findViewById(R.id.standardImplBtn);
        // getView(1, ...) builds the row at position 1; its title text must equal the button's
        // label.
        assertEquals(button.getText().toString(), ((TextView) elements.getAdapter().getView(1, null, elements)
                .findViewById(abbi.io.abbisdk.R.id.abbi_walk_power_mode_promotion_title_row_list)).getText().toString());

        elements.getAdapter().getView(1, null, elements).findViewById(abbi.io.abbisdk.R.id.abbi_walk_power_mode_show_button_view).performClick();
        next.pause().resume();
        HighlightView highlight = SdkStandIn.waitFor(() -> EditScreen.find(next.get().getWindow().getDecorView(), HighlightView.class));
        Rect expected = new Rect();
        button.getGlobalVisibleRect(expected);
        // Rect.equals compares all four edges, so the highlight must match the button's global
        // visible rectangle exactly.
        assertEquals(expected, highlight.getRect());
    }
}

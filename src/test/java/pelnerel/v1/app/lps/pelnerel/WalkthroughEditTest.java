package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * Editing a previewed walkthrough: "Edit Walk-Thru" warns once a session, then its step menu
 * starts the capture; the editor's menu adds save and discard, and discarding asks first and goes
 * back to the preview, which reloads the walkthrough from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughEditTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkStandIn.start(EditScreen.walkthroughData());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theStepMenuStartsACaptureAndTheEditorAsksBeforeDiscarding() throws Exception {
        Activity main = EditScreen.preview(server).get();

        EditScreen.tapBubble(main);
        EditScreen.choose("Edit Walk-Thru");
        EditScreen.press("Edit with Caution!", DialogInterface.BUTTON_POSITIVE);
        SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Add step after"));
        // A popup step has no element to capture again.
        assertNull(PowerModeScreen.dialog("Recapture step"));
        EditScreen.choose("Add step before");
        SdkStandIn.waitFor(() -> PowerModeScreen.view(main.getWindow().getDecorView(), "Tap the element to capture"));

        // A bubble tap ends the capture; the editor's menu opens on the next one.
        EditScreen.tapBubble(main);
        SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null);
        EditScreen.tapBubble(main);
        assertNotNull(SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Save all edits")));
        EditScreen.choose("Discard all edits");
        int reloads = server.received("protected").size();
        EditScreen.press("You Have Unsaved Edits", DialogInterface.BUTTON_NEGATIVE);
        SdkStandIn.waitFor(() -> server.received("protected").size() == reloads + 1 && EditScreen.walkthrough() != null);

        // Back in the preview; the warning showed once this session.
        EditScreen.tapBubble(main);
        EditScreen.choose("Edit Walk-Thru");
        EditScreen.choose("Add step after");
        SdkStandIn.waitFor(() -> PowerModeScreen.view(main.getWindow().getDecorView(), "Tap the element to capture"));

        SdkStandIn.waitFor(() -> actions("edit_wt") == 2);
        assertEquals(1, actions("discard_edits"));
    }

    private static long actions(String action) {
        return server.received("pm_events").stream().filter(event -> action.equals(event.optString("action"))).count();
    }
}

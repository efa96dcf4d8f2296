package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.EditPromotionRepository;
import abbi.io.abbisdk.WalkthroughPromotion;
import stubs.SdkServer;

/**
 * Saving and discarding edits: a saved walkthrough reaches the server, which keeps it, and its
 * preview goes on with no unsaved edits; a save the server refuses shows the error and the edits
 * stay, until they are discarded and the preview reloads the walkthrough as the server has it.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveEditsTest {
    private static SdkServer server;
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
    public void aSavedWalkthroughReachesTheServerAndARefusedOneKeepsItsEdits() throws Exception {
        ActivityController<MainActivity> controller = EditScreen.preview(server);
        Activity main = controller.get();
        EditScreen.captureButton(main, "Add step after", true);
        SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null && EditScreen.walkthrough().getStepCount() == 3);
        EditScreen.tapBubble(main);
        EditScreen.choose("Save all edits");

        JSONObject saved = SdkStandIn.waitFor(() -> server.received("promotions").isEmpty() ? null : server.received("promotions").get(0));
        assertEquals(String.valueOf(EditScreen.TOUR), saved.getString("id"));
        assertEquals(3, saved.getJSONArray("steps").length());
        WalkthroughPromotion kept = (WalkthroughPromotion) EditPromotionRepository.getInstance().getPromotion(EditScreen.TOUR);
        assertEquals(3, kept.getStepCount());
        assertEquals("a saved walkthrough has no unsaved edits", 0, kept.getEditCount());
        // The preview goes on with the saved walkthrough.
        SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null);
        EditScreen.tapBubble(main);
        EditScreen.choose("Stop Preview");

        // Meanwhile the campaign became read-only on the server.
        CampaignScreen.editCampaign(data, EditScreen.TOUR, new JSONObject().put("read_only", true));
        EditScreen.tapBubble(main);
        EditScreen.choosePreview(controller);
        EditScreen.captureButton(main, "Add step before", false);
        SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null && EditScreen.walkthrough().getStepCount() == 4);
        EditScreen.tapBubble(main);
        EditScreen.choose("Save all edits");
        assertNotNull(SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Failed to save edits")));
        PowerModeScreen.dialog("Failed to save edits").dismiss();
        assertEquals(1, server.received("promotions").size());
        SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null && EditScreen.walkthrough().getStepCount() == 4);

        EditScreen.tapBubble(main);
        EditScreen.choose("Discard all edits");
        EditScreen.press("You Have Unsaved Edits", DialogInterface.BUTTON_NEGATIVE);
        SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null && EditScreen.walkthrough().getStepCount() == 2);
    }
}

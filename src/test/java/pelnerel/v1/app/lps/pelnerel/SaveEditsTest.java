package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewTreeObserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.EditPromotionRepository;
import abbi.io.abbisdk.PromotionView;
import abbi.io.abbisdk.WalkthroughPromotion;
import stubs.SdkServer;

/**
 * Saving and discarding edits: a saved walkthrough reaches the server, which keeps it, and its
 * preview goes on with no unsaved edits; a save the server refuses shows the error and the edits
 * stay, while the new step's card is placed only once, until they are discarded and
 * the preview reloads the walkthrough as the server has it.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveEditsTest {
    private static SdkServer server;
    private static Path data;

    @BeforeClass
    public static void startServer() throws Exception {
        data = EditScreen.walkthroughData();
        // Cards 150 px high at the top, moved 80 px up: a card at the bottom goes 80 px up too, so
        // over the second button one overlaps it on both sides and is left where it is first placed.
        Path file = data.resolve("promotions/" + EditScreen.TOUR + ".json");
        JSONObject tour = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JSONArray steps = tour.getJSONObject("content").getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++)
            steps.getJSONObject(i).getJSONObject("style").put("height", "150").put("vAlign", "top").put("y", "-80");
        Files.write(file, tour.toString().getBytes(StandardCharsets.UTF_8));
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
        EditScreen.captureButton(main, "Add step after", true, R.id.SubmitButton);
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

        // The card is placed once: a screen laid out again and again past this time fails the test.
        long deadline = System.currentTimeMillis() + 90000;
        ViewTreeObserver.OnGlobalLayoutListener timeout = () -> {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("the screen is still laid out again and again");
        };
        main.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(timeout);

        // Meanwhile the campaign became read-only on the server.
        CampaignScreen.editCampaign(data, EditScreen.TOUR, new JSONObject().put("read_only", true));
        EditScreen.tapBubble(main);
        EditScreen.choosePreview(controller);
        EditScreen.captureButton(main, "Add step before", false, R.id.standardImplBtn);
        SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null && EditScreen.walkthrough().getStepCount() == 4);
        EditScreen.tapBubble(main);
        EditScreen.choose("Save all edits");
        assertNotNull(SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Failed to save edits")));
        PowerModeScreen.dialog("Failed to save edits").dismiss();
        assertEquals(1, server.received("promotions").size());
        SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null && EditScreen.walkthrough().getStepCount() == 4);
        // The new step shows over the second button.
        SdkStandIn.waitFor(() -> CampaignScreen.shownOf(main, PromotionView.class));

        EditScreen.tapBubble(main);
        EditScreen.choose("Discard all edits");
        EditScreen.press("You Have Unsaved Edits", DialogInterface.BUTTON_NEGATIVE);
        SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null && EditScreen.walkthrough().getStepCount() == 2);
        main.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(timeout);
    }
}

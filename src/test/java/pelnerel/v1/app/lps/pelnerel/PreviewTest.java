package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
import abbi.io.abbisdk.PromotionController;
import abbi.io.abbisdk.WalkthroughPromotion;
import stubs.SdkServer;

/**
 * Preview: the campaign chosen in the campaign list shows on the app's screen; the bubble's menu
 * refreshes it from the server, stops the preview, and exits power mode. A walkthrough with an
 * automatic step first asks how to play it, then starts from its first step.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        PowerModeScreen.addWalkthrough(data, 2001, "Tour", "Tour step one", "Tour step two");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aChosenCampaignShowsAndTheMenuRefreshesStopsAndExits() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = app.get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome"));
        PowerModeScreen.view(main.getWindow().getDecorView(), "Close").performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome") == null);
        PowerModeScreen.signIn(main, "operator", "operator-password");
        PowerModeScreen.preview(app, "Welcome popup (shoutout)");
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome"));

        // Refresh Campaign loads the campaign again from the server and shows it anew.
        int loads = server.received("protected").size();
        menu(main, "Refresh Campaign");
        SdkStandIn.waitFor(() -> server.received("protected").size() > loads);
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome"));

        menu(main, "Stop Preview");
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome") == null);
        assertTrue(EditModeManager.getInstance().isEditMode());

        // The bubble then waits: its tap opens the list again. A walkthrough with an automatic
        // step asks how to play it, then starts from its first step.
        PowerModeScreen.bubble(main).getMainBubbleView().performClick();
        PowerModeScreen.preview(app, "Tour (walkthrough)");
        PowerModeScreen.clickItem(SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Choose AutoSteps preview mode")), "AutoSteps mode: Auto pause");
        WalkthroughPromotion tour = (WalkthroughPromotion) SdkStandIn.waitFor(() -> PromotionController.getInstance().getCurrentPromotion());
        assertEquals(2001, tour.getPromotionId());
        assertEquals(0, tour.getCurrentStepIndex());
        assertTrue(tour.getStep(1).isAutomationDisabled());

        menu(main, "Exit Power Mode");
        SdkStandIn.waitFor(() -> !EditModeManager.getInstance().isEditMode());
        assertNull(PromotionController.getInstance().getCurrentPromotion());
        assertNull(PowerModeScreen.bubble(main));
    }

    /** Taps the bubble and chooses the item of its menu. */
    private static void menu(Activity main, String item) throws InterruptedException {
        PowerModeScreen.bubble(main).getMainBubbleView().performClick();
        PowerModeScreen.clickItem(SdkStandIn.waitFor(() -> PowerModeScreen.dialog(item)), item);
    }
}

package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.BubbleContainer;
import abbi.io.abbisdk.ProgressTracker;
import abbi.io.abbisdk.ThirdPanel;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import stubs.SdkServer;

/**
 * The operator bubble over the app's screen: the main bubble alone while power mode waits, whose
 * tap opens the campaign list; during a walkthrough's preview the secondary bubble and the
 * progress bar too, and the secondary tap shows the step's details.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleTest {
    /**
     * Static because it is started in the class setup and stopped in the class teardown, so the
     * test and both hooks share one instance.
     */
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // The walkthrough gets id 2001, title "Tour" and two steps, which is why the info panel
        // later reads "Step 1/2"; it is written into the data folder before the server starts on
        // it.
        PowerModeScreen.addWalkthrough(data, 2001, "Tour", "Tour step one", "Tour step two");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theBubbleShowsEachStateAndItsTapsOpenTheListAndTheStepInfo() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = app.get();
        // The welcome campaign shows at launch and is closed before signing in.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome"));
        PowerModeScreen.view(main.getWindow().getDecorView(), "Close").performClick();
        PowerModeScreen.signIn(main, "operator", "operator-password");
        ActivityController<WMPromotionsActivity> list = PowerModeScreen.openList(app);
        // The bubble is only looked for after the campaign list has been opened once and left with
        // back.
        list.get().onBackPressed();
        PowerModeScreen.closeList(app, list);

        // waitFor keeps polling while the lambda returns null, so it yields the container only
        // once it exists and its main bubble is on screen.
        BubbleContainer bubble = SdkStandIn.waitFor(() -> {
            BubbleContainer shown = PowerModeScreen.bubble(main);
            return shown != null && shown.getMainBubbleView().isShown() ? shown : null;
        });
        assertEquals("Menu", bubble.getMainBubbleView().getText().toString());
        assertEquals(View.GONE, bubble.getSecondaryBubbleView().getVisibility());

        bubble.getMainBubbleView().performClick();
        PowerModeScreen.preview(app, "Tour (walkthrough)");
        // Preview asks for a mode in a dialog, and the auto pause item is chosen from it.
        PowerModeScreen.clickItem(SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Choose AutoSteps preview mode")), "AutoSteps mode: Auto pause");
        // The secondary bubble appearing is the sign that the preview has started.
        SdkStandIn.waitFor(() -> bubble.getSecondaryBubbleView().isShown());
        assertEquals("Preview", bubble.getMainBubbleView().getText().toString());
        assertTrue(PowerModeScreen.part(bubble, ProgressTracker.class).isShown());

        bubble.getSecondaryBubbleView().performClick();
        ThirdPanel info = SdkStandIn.waitFor(() -> {
            ThirdPanel panel = PowerModeScreen.part(bubble, ThirdPanel.class);
            return panel.isShown() ? panel : null;
        });
        assertTrue(info.getText().toString().startsWith("Step 1/2"));
    }
}

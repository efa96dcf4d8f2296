package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.HighlightView;
import stubs.SdkServer;

/**
 * An automatic step played in "Auto pause" dims the screen but for its element, in the preview
 * and in the editor; when the step shows again (after a configuration change) its new overlay
 * takes the place of the old one.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoPauseOverlayTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // The element is the screen's layout, a view without an id, which the overlay leaves findable.
        JSONObject layout = new JSONObject().put("activity", MainActivity.class.getCanonicalName()).put("path", new JSONArray()
                .put(new JSONObject().put("className", "android.widget.LinearLayout"))
                .put(new JSONObject().put("idName", "content").put("childIndex", 0)));
        WalkthroughData.write(data, new JSONObject(), WalkthroughData.step(0, MainActivity.class, layout, "Tapped for you")
                .put("automation", new JSONObject().put("delay", 300)));
        CampaignScreen.setFilter(data, WalkthroughData.ID, "false");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aStepShownAgainKeepsOneOverlayInPreviewAndEditor() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = app.get();
        SdkStandIn.waitFor(() -> AppInspector.getInstance().getConfig() != null && !server.queries("promotions/1001").isEmpty());
        PowerModeScreen.signIn(main, "operator", "operator-password");
        PowerModeScreen.preview(app, "Tour (walkthrough)");
        EditScreen.choose("AutoSteps mode: Auto pause");
        showAgain(main);

        // The editor, entered from the step menu's capture that a bubble tap ends, plays it too.
        EditScreen.tapBubble(main);
        EditScreen.choose("Edit Walk-Thru");
        EditScreen.press("Edit with Caution!", DialogInterface.BUTTON_POSITIVE);
        EditScreen.choose("Recapture step");
        SdkStandIn.waitFor(() -> PowerModeScreen.view(main.getWindow().getDecorView(), "Tap the element to capture"));
        EditScreen.tapBubble(main);
        showAgain(main);
    }

    /** Waits for the step's overlay, shows the step again and waits for its new one: the only one. */
    private static void showAgain(Activity main) throws InterruptedException {
        View first = SdkStandIn.waitFor(() -> overlays(main).size() == 1 ? overlays(main).get(0) : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        SdkStandIn.waitFor(() -> overlays(main).stream().anyMatch(overlay -> overlay != first));
        assertEquals(1, overlays(main).size());
    }

    private static List<View> overlays(Activity activity) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        if (view instanceof HighlightView)
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
    }
}

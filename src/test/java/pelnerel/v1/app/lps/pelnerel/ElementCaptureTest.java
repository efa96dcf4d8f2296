package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.HighlightView;
import abbi.io.abbisdk.WalkthroughPromotion;
import stubs.SdkServer;

/**
 * Capturing an element for "Add step after": a tap picks the demo app's button, the pick widens
 * to its parent and narrows back, and the captured element goes to the server and becomes the
 * new step after the current one; "Recapture step" then points that step at another button.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementCaptureTest {
    /**
     * Shared by the whole class, so the requests it records pile up through the test and the final
     * count covers both captures.
     */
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
    public void theTappedButtonIsCapturedAsTheNextStep() throws Exception {
        Activity main = EditScreen.preview(server).get();
        EditScreen.tapBubble(main);
        EditScreen.choose("Edit Walk-Thru");
        EditScreen.press("Edit with Caution!", DialogInterface.BUTTON_POSITIVE);
        EditScreen.choose("Add step after");
        // The tap on the button only counts as a capture once this prompt is in the decor view, so
        // the test waits for it first.
        SdkStandIn.waitFor(() -> PowerModeScreen.view(main.getWindow().getDecorView(), "Tap the element to capture"));

        View button = main.findViewById(R.id.standardImplBtn);
        EditScreen.tap(main, button);
        SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Capture element"));
        // Right after the tap, only widening is offered: no "Select child" dialog exists because
        // the tapped button is already the narrowest pick.
        assertNull("the picked view is the narrowest", PowerModeScreen.dialog("Select child"));
        EditScreen.choose("Select parent");
        SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Select child"));
        View parent = (View) button.getParent();
        // The highlight now spans the parent, so its rectangle width equals the parent view's
        // width rather than the button's.
        assertEquals(parent.getWidth(), EditScreen.find(main.getWindow().getDecorView(), HighlightView.class).getRect().width());
        EditScreen.choose("Select child");
        // Both conditions together show the pick is back on the button: the parent can be chosen
        // again, and there is no narrower child.
        SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Select parent") != null && PowerModeScreen.dialog("Select child") == null);
        EditScreen.choose("Capture element");

        // The supplier returns null until the server has a first segmentations post, so waitFor
        // keeps polling and then hands back that post.
        JSONObject captured = SdkStandIn.waitFor(() -> server.received("segmentations").isEmpty() ? null : server.received("segmentations").get(0));
        assertEquals("element", captured.getString("type"));
        assertEquals(((TextView) button).getText().toString(), captured.getString("artifact_label"));
        // artifact_data is itself a JSON string, parsed again here. The first entry of its path
        // names the tapped button's id.
        JSONObject element = new JSONObject(captured.getString("artifact_data"));
        assertEquals("standardImplBtn", element.getJSONArray("path").getJSONObject(0).getString("idName"));
        assertEquals(MainActivity.class.getCanonicalName(), element.getString("activity"));

        // The walkthrough is read anew on each poll until it holds three steps. The new step then
        // sits at index 1 and is the current one.
        WalkthroughPromotion edited = SdkStandIn.waitFor(() -> {
            WalkthroughPromotion playing = EditScreen.walkthrough();
            return playing != null && playing.getStepCount() == 3 ? playing : null;
        });
        assertEquals(1, edited.getEditCount());
        assertEquals(1, edited.getCurrentStepIndex());
        // The stored step element must match the posted artifact_data exactly, compared as
        // serialized JSON text.
        assertEquals(element.toString(), edited.toJson().getJSONArray("steps").getJSONObject(1)
                .getJSONObject("settings").getJSONObject("element").toString());

        // Once the new step's button is found, the editor's "Recapture step" points it at the other button.
        SdkStandIn.waitFor(() -> edited.isCurrentStepWT());
        EditScreen.tapBubble(main);
        EditScreen.choose("Recapture step");
        SdkStandIn.waitFor(() -> PowerModeScreen.view(main.getWindow().getDecorView(), "Tap the element to capture"));
        EditScreen.tap(main, main.findViewById(R.id.statePreservingImplBtn));
        EditScreen.choose("Capture element");
        // The walkthrough is fetched again on each poll until its edit count reaches 2, so the
        // recapture is finished before the checks.
        WalkthroughPromotion recaptured = SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null
                && EditScreen.walkthrough().getEditCount() == 2 ? EditScreen.walkthrough() : null);
        assertEquals(3, recaptured.getStepCount());
        assertEquals("statePreservingImplBtn", recaptured.toJson().getJSONArray("steps").getJSONObject(1)
                .getJSONObject("settings").getJSONObject("element").getJSONArray("path").getJSONObject(0).getString("idName"));
        // The recapture is posted as a segmentation too, which brings the total to two.
        assertEquals(2, server.received("segmentations").size());
    }
}

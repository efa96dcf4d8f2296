package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.TooltipManager;
import stubs.SdkServer;

/**
 * An interactive step on the email field shows the keyboard on it, and once the user submits
 * the field, with enter or by leaving it as the step's flags say, the walkthrough moves on: to its
 * next step, or on the last step to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class InputStepTest {
    /**
     * Shared by every method of the class: created in startServer, stopped in stopServer, and read
     * by the test for recorded events.
     */
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        JSONObject step = WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "EmailAddressField"),
                "Type your address, then enter", "Next", "abbi://wt/step");
        step.getJSONObject("settings").put("interactive", true).put("input_enabled", true).put("submit_on_enter", true);
        JSONObject leave = WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "EmailAddressField"),
                "Now leave the field", "Done", "abbi://wt/step");
        leave.getJSONObject("settings").put("interactive", true).put("input_enabled", true).put("submit_on_focus_lost", true);
        // Steps are written in argument order, so "Type your address" is the first step and "Now
        // leave the field" is the last.
        WalkthroughData.write(data, new JSONObject(), step, leave);
        // Must come after the data is written, since the server is started on that folder.
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The tooltips shown under view. */
    private static int tooltips(View view) {
        // isShown is true only when the view and all of its ancestors are visible and attached, so
        // a tooltip that is hidden but still in the tree counts zero.
        int count = view instanceof TooltipManager.TooltipView && view.isShown() ? 1 : 0;
        // Recurses depth-first through every child, adding the children's counts to this view's 0
        // or 1.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                count += tooltips(((ViewGroup) view).getChildAt(i));
        return count;
    }

    private static void enter(EditText field) {
        // A full key press, down then up, so the field sees enter whichever of the two actions it
        // reacts to.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void theKeyboardShowsAndTheStepsFlagsSaySubmitOnEnterOrOnLeaving() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        EditText field = main.findViewById(R.id.EmailAddressField);
        InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The step is what focuses the field and shows the keyboard, so both checks must wait
        // until its tooltip is on screen.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Type your address, then enter"));
        assertTrue(field.hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        field.setText("someone@example.com");
        enter(field);
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Now leave the field"));
        // After enter, the first step's tooltip is gone and the second's has replaced it; the
        // count of exactly 1 confirms that only one is shown.
        assertNull(CampaignScreen.shown(main, "Type your address, then enter"));
        assertEquals(1, tooltips(screen));

        // The second step focuses the field again, and this can happen later, so clearing focus
        // earlier would not leave the field the step watches.
        SdkStandIn.waitFor(field::hasFocus);
        field.clearFocus();
        SdkStandIn.waitFor(() -> server.received("events").stream().anyMatch(e ->
                "promo_clk".equals(e.optString("type")) && "abbi://ok".equals(e.optString("clk_type"))));
        SdkStandIn.waitFor(() -> tooltips(screen) == 0);
    }
}

package pelnerel.v1.app.lps.pelnerel;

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
 * Job 6: an interactive step on the email field shows the keyboard on it, and once the user submits
 * the field with enter, shows the step's tooltip anew.
 */
@RunWith(RobolectricTestRunner.class)
public class InputStepTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        JSONObject step = WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "EmailAddressField"),
                "Type your address, then enter", "Next", "abbi://wt/step");
        step.getJSONObject("settings").put("interactive", true).put("input_enabled", true).put("submit_on_enter", true);
        WalkthroughData.write(data, new JSONObject(), step);
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The tooltip showing the step's text, or null. */
    private static View tooltip(Activity activity) {
        View view = CampaignScreen.shown(activity, "Type your address, then enter");
        while (view != null && !(view instanceof TooltipManager.TooltipView))
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /** True when a tooltip other than first shows under view. */
    private static boolean other(View view, View first) {
        if (view instanceof TooltipManager.TooltipView && view != first && view.isShown())
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (other(((ViewGroup) view).getChildAt(i), first))
                    return true;
        return false;
    }

    @Test
    public void theKeyboardShowsAndEnterSubmits() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText field = main.findViewById(R.id.EmailAddressField);
        InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        View first = SdkStandIn.waitFor(() -> tooltip(main));
        assertTrue(field.hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        field.setText("someone@example.com");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        SdkStandIn.waitFor(() -> other(main.getWindow().getDecorView(), first));
    }
}

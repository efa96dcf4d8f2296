/*
 * Turns campaign 1001 into a launcher holding a welcome text and a search input, and writes a
 * one-step interactive walkthrough whose element path leads to that input inside the launcher's
 * views. The test finds views with the text helper and fires the done editor action on the search
 * field. It then reads the started activity from Robolectric's application shadow and the click
 * the server recorded. The server field is shared from startServer through the test to stopServer.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import abbi.io.abbisdk.TextInput;
import stubs.SdkServer;

/**
 * An input step whose field is in the launcher and whose action is a web link: the field's
 * done key opens the link, reports it as the walkthrough's click and ends the walkthrough.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStepLinkTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // The element's path runs from the TextInput outward through the PromotionBuilderView and
        // FullScreenLayout to the content frame, with a child index on the outer entries.
        JSONObject field = new JSONObject().put("activity", MainActivity.class.getCanonicalName()).put("path", new JSONArray()
                .put(new JSONObject().put("className", "abbi.io.abbisdk.TextInput"))
                .put(new JSONObject().put("className", "abbi.io.abbisdk.PromotionBuilderView").put("childIndex", 1))
                .put(new JSONObject().put("className", "abbi.io.abbisdk.FullScreenLayout").put("childIndex", 0))
                .put(new JSONObject().put("idName", "content").put("childIndex", 1)));
        JSONObject step = WalkthroughData.step(0, MainActivity.class, field, "In the launcher", "Next", "abbi://wt/step")
                .put("launcher_step", true);
        step.getJSONObject("settings").put("target", new JSONObject().put("in_launcher", true))
                .put("interactive", true).put("action", "https://example.com/help");
        WalkthroughData.write(data, new JSONObject(), step);
        // The sample campaign as a launcher (type 3), always shown, with a search field.
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("type", 3));
        CampaignScreen.setFilter(data, 1001, "");
        // The second field is the input the test looks up by its "Search" hint; its cta_id is 11.
        CampaignScreen.setFields(data, 1001, new JSONObject(), "[{\"type\": \"text\", \"text\": \"Welcome\", \"style\": {\"color\": \"#000000\","
                + " \"width\": \"90%\", \"height\": \"60\", \"hAlign\": \"center\", \"vAlign\": \"top\"}}, {\"type\": \"input\", \"subtype\": \"text\","
                + " \"hint\": \"Search\", \"cta_id\": 11, \"style\": {\"width\": \"90%\", \"height\": \"48\", \"hAlign\": \"center\", \"vAlign\": \"bottom\"}}]");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static TextView text(View view, String text) {
        // A TextInput is matched by its hint, because it holds no text until something is typed;
        // any other TextView is matched by its text.
        if (view instanceof TextView && text.contentEquals(view instanceof TextInput ? ((TextView) view).getHint() : ((TextView) view).getText()))
            return (TextView) view;
        // Searches depth-first in child order and returns the first match, or null when no view in
        // the subtree matches.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void theFieldsDoneKeyOpensTheStepsLinkAndEndsTheWalkthrough() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        // The field belongs to the step only once the step's tooltip is up, so the done key is
        // pressed after that.
        SdkStandIn.waitFor(() -> text(screen, "In the launcher"));

        // IME_ACTION_DONE sent straight to the field stands in for pressing the keyboard's done
        // key.
        text(screen, "Search").onEditorAction(EditorInfo.IME_ACTION_DONE);
        // getNextStartedActivity returns null until some activity is started, so this waits until
        // the step's link is opened.
        Intent page = SdkStandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Uri.parse("https://example.com/help"), page.getData());
        // The click is attributed to the walkthrough's id, WalkthroughData.ID, not to the launcher
        // campaign, and it carries the link as clk_type.
        SdkStandIn.waitFor(() -> server.received("events").stream().anyMatch(e -> "promo_clk".equals(e.optString("type"))
                && e.optLong("promotion_id") == WalkthroughData.ID && "https://example.com/help".equals(e.optString("clk_type"))));
        // The walkthrough's end removes its tooltip from the screen.
        SdkStandIn.waitFor(() -> text(screen, "In the launcher") == null);
    }
}

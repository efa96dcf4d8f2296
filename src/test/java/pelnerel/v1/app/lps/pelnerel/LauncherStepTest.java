package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.HighlightView;
import abbi.io.abbisdk.TooltipManager;
import stubs.SdkServer;

/**
 * A step whose element is in the launcher: SpotlightView masks the screen but for the
 * launcher's button, shows the step's tooltip, and lets a tap on the button through to it; when
 * that tap opens another campaign, the mask and tooltip go with the walkthrough.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStepTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // The launcher's button: in the content frame after the screen's layout, in its campaign view.
        JSONObject button = new JSONObject().put("activity", MainActivity.class.getCanonicalName()).put("path", new JSONArray()
                .put(new JSONObject().put("className", "abbi.io.abbisdk.CtaButton"))
                .put(new JSONObject().put("className", "abbi.io.abbisdk.PromotionBuilderView").put("childIndex", 1))
                .put(new JSONObject().put("className", "abbi.io.abbisdk.FullScreenLayout").put("childIndex", 0))
                .put(new JSONObject().put("idName", "content").put("childIndex", 1)));
        JSONObject step = WalkthroughData.step(0, MainActivity.class, button,
                "In the launcher", "Next", "abbi://wt/step").put("launcher_step", true);
        step.getJSONObject("settings").put("target", new JSONObject().put("in_launcher", true));
        WalkthroughData.write(data, new JSONObject(), step);
        // The sample campaign as a launcher (type 3), always shown; its button opens campaign 1002.
        CampaignScreen.addCampaign(data, 1002, null, "Linked", "Got it", "abbi://close");
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("type", 3));
        CampaignScreen.setFilter(data, 1001, "");
        Path launcher = data.resolve("promotions/1001.json");
        Files.write(launcher, new String(Files.readAllBytes(launcher), StandardCharsets.UTF_8)
                .replace("abbi://close", "abbi://promotion/1002").getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static TextView text(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void theStepMasksAllButItsLauncherElementAndLetsItsTapThrough() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        TextView tip = SdkStandIn.waitFor(() -> text(screen, "In the launcher"));
        assertTrue(ancestor(tip, TooltipManager.TooltipView.class));
        Rect target = new Rect();
        text(screen, "Close").getGlobalVisibleRect(target);
        assertEquals(target, EditScreen.find(screen, HighlightView.class).getRect());

        EditScreen.tap(main, text(screen, "Close"));
        // The launcher's own button got the tap and opened campaign 1002; the walkthrough ended
        // with its mask and tooltip, so the new campaign's button takes the next tap.
        SdkStandIn.waitFor(() -> clicked("abbi://promotion/1002"));
        TextView gotIt = SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Got it"));
        SdkStandIn.waitFor(() -> EditScreen.find(screen, HighlightView.class) == null && text(screen, "In the launcher") == null);
        EditScreen.tap(main, gotIt);
        SdkStandIn.waitFor(() -> clicked("abbi://close"));
    }

    private static boolean clicked(String link) {
        return server.received("events").stream().anyMatch(e ->
                "promo_clk".equals(e.optString("type")) && link.equals(e.optString("clk_type")));
    }

    private static boolean ancestor(View view, Class<?> type) {
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
            if (type.isInstance(view))
                return true;
        return false;
    }
}

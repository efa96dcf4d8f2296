package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.PreferencesManager;
import abbi.io.abbisdk.WalkthroughPromotion;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import stubs.SdkServer;

/**
 * Power mode's error paths: a cancelled simulation forgets its choice and the simulated device
 * id; a walkthrough step that is not on the screen shows "Can't Find Step" after 20 searches, and
 * its "Recapture step" points it at a tapped button; a reload that the server refuses shows that
 * the campaigns could not be loaded; after captured items that fail to load, the bubble opens the
 * campaign list, as it does after a chosen campaign that the operator's campaigns lack.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerModeErrorsTest {
    private static Path data;
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        data = SdkStandIn.dataFolder();
        // A walkthrough whose only step points at a button the app does not have.
        PowerModeScreen.addWalkthrough(data, 2002, "Broken", "unused");
        Path file = data.resolve("promotions/2002.json");
        JSONObject walkthrough = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JSONObject step = walkthrough.getJSONObject("content").getJSONArray("steps").getJSONObject(0);
        step.remove("automation");
        step.put("step_type", 0).put("screen_name", "MainActivity").put("settings", new JSONObject().put("element", new JSONObject()
                .put("activity", MainActivity.class.getName()).put("text", "Missing button").put("currentView", "MainActivity")
                .put("path", new JSONArray().put(new JSONObject().put("className", "android.widget.Button").put("idName", "missingButton")))));
        Files.write(file, walkthrough.toString().getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void cancelledSimulationMissingStepAndRefusedLoads() throws Exception {
        // An earlier "Simulate as new user" left its device id.
        PreferencesManager.getInstance().putValue(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_DEVICE_ID", "simulate_earlier");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = app.get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome"));
        PowerModeScreen.view(main.getWindow().getDecorView(), "Close").performClick();
        PowerModeScreen.signIn(main, "operator", "operator-password");

        ActivityController<WMPromotionsActivity> list = PowerModeScreen.openList(app);
        for (String label : new String[]{"Simulate...", "Welcome popup (shoutout)", "Simulate"})
            PowerModeScreen.view(list.get().getWindow().getDecorView(), label).performClick();
        PowerModeScreen.closeList(app, list);
        SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Simulate as new user")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PreferencesManager.getInstance().getObject(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_PROMOTIONS"));
        assertNull(PreferencesManager.getInstance().getObject(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_DEVICE_ID"));

        PowerModeScreen.bubble(main).getMainBubbleView().performClick();
        PowerModeScreen.preview(app, "Broken (walkthrough)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AlertDialog missing = SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Can't Find Step - 1"));
        assertNotNull(PowerModeScreen.dialog("Screen: MainActivity\nText: Missing button"));
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditScreen.press("Edit with Caution!", DialogInterface.BUTTON_POSITIVE);
        EditScreen.choose("Recapture step");
        SdkStandIn.waitFor(() -> PowerModeScreen.view(main.getWindow().getDecorView(), "Tap the element to capture"));
        EditScreen.tap(main, main.findViewById(R.id.standardImplBtn));
        EditScreen.choose("Capture element");
        WalkthroughPromotion recaptured = SdkStandIn.waitFor(() -> EditScreen.walkthrough() != null
                && EditScreen.walkthrough().getEditCount() == 1 ? EditScreen.walkthrough() : null);
        assertEquals("standardImplBtn", recaptured.toJson().getJSONArray("steps").getJSONObject(0)
                .getJSONObject("settings").getJSONObject("element").getJSONArray("path").getJSONObject(0).getString("idName"));

        // A new stand-in knows no token, so it refuses the reload after the edits are discarded.
        server.stop();
        server = SdkStandIn.start(data);
        EditScreen.tapBubble(main);
        EditScreen.choose("Discard all edits");
        EditScreen.press("You Have Unsaved Edits", DialogInterface.BUTTON_NEGATIVE);
        EditScreen.press("Failed to get campaigns list", DialogInterface.BUTTON_NEGATIVE);

        // Nor the captured items; the bubble then opens the campaign list again.
        EditScreen.tapBubble(main);
        EditScreen.choose("Stop Preview");
        EditScreen.tapBubble(main);
        list = PowerModeScreen.openList(app);
        PowerModeScreen.view(list.get().getWindow().getDecorView(), "Captured items...").performClick();
        PowerModeScreen.closeList(app, list);
        EditScreen.press("Failed to get captured items", DialogInterface.BUTTON_POSITIVE);
        EditScreen.tapBubble(main);
        assertNotNull(list = PowerModeScreen.openList(app));

        // A chosen campaign that the operator's campaigns lack leaves the bubble opening the list.
        Bundle chosen = new Bundle();
        chosen.putInt("state", 1);
        chosen.putLongArray("promotions", new long[]{9999});
        EventBus.getInstance().post(WMPromotionsActivity.PROMOTION_CHOSEN, chosen);
        PowerModeScreen.closeList(app, list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EditScreen.tapBubble(main);
        assertNotNull(PowerModeScreen.openList(app));
    }
}

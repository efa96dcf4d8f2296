/*
 * Builds a three-step walkthrough that never shows by itself, and rewrites the first sample
 * campaign so that one field's call to action is a safestart link naming the walkthrough and step
 * index 2. The test closes that campaign and expects the third step's text, which shows the link
 * jumped past steps 0 and 1. It then calls ABBI.trigger with the walkthrough's key and expects the
 * second step: the first step belongs to StandardImplActivity, which is never opened, so index 1
 * is the first step whose screen is the current MainActivity.
 */
package pelnerel.v1.app.lps.pelnerel;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.ABBI;
import stubs.SdkServer;

/**
 * A safe-start link starts the walkthrough at the step it names; trigger(key) starts it at
 * its first step on the current screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAtStepTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // Steps take their indexes from their order here (0, 1, 2), so "Third step" is index 2,
        // the one the link names.
        WalkthroughData.write(data, new JSONObject().put("key", "tour"),
                WalkthroughData.step(0, StandardImplActivity.class, WalkthroughData.byId(StandardImplActivity.class, "SubmitButton"),
                        "First step", "Next", "abbi://wt/step"),
                WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "EmailAddressField"),
                        "Second step", "Next", "abbi://wt/step"),
                WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "standardImplBtn"),
                        "Third step", "Done", "abbi://wt/step"));
        // The walkthrough shows only when linked or triggered; the sample campaign links to its
        // third step (index 2).
        CampaignScreen.setFilter(data, WalkthroughData.ID, "false");
        CampaignScreen.setFilter(data, 1001, "");
        Path sample = data.resolve("promotions/1001.json");
        JSONObject campaign = new JSONObject(new String(Files.readAllBytes(sample), StandardCharsets.UTF_8));
        // The link payload is this small JSON, Base64-encoded after the safestart prefix; step_id
        // 2 must match the third step's index above.
        String link = new JSONObject().put("promotion_id", WalkthroughData.ID).put("step_id", 2).toString();
        campaign.getJSONObject("content").getJSONArray("components").getJSONObject(0).getJSONArray("fields").getJSONObject(1)
                .put("cta", "abbi://safestart/" + Base64.getEncoder().encodeToString(link.getBytes(StandardCharsets.UTF_8)));
        Files.write(sample, campaign.toString().getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aLinkStartsAtItsStepATriggerAtTheFirstStepOnScreen() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor hands back the view it found, so the click lands as soon as the campaign's Close
        // button is on screen.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Close")).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Third step"));

        // The key is the one written into the walkthrough's data in startServer.
        ABBI.trigger("tour");
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Second step"));
    }
}

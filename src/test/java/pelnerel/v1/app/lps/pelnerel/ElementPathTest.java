package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.PromotionController;
import abbi.io.abbisdk.WalkthroughPromotion;
import stubs.SdkServer;

/**
 * A step's recorded element is found again on the live screen, by id or by its position
 * among its parent's children; a path that matches nothing cancels the walkthrough after the
 * search's retries, with its event.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementPathTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        WalkthroughData.write(data, new JSONObject(),
                WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "EmailAddressField"),
                        "Your address", "Next", "abbi://wt/step"),
                WalkthroughData.step(0, MainActivity.class, WalkthroughData.byPosition(MainActivity.class, 2),
                        "The standard screen", "Next", "abbi://wt/step"),
                WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "NoSuchField"),
                        "Never shown"));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The current promotion must be a WalkthroughPromotion here; the view its element metrics
     * resolved is the one the step points at.
     */
    private static View target() {
        return ((WalkthroughPromotion) PromotionController.getInstance().getCurrentPromotion()).getElementMetrics().getView();
    }

    @Test
    public void recordedElementsAreFoundAgainAndAMissingOneCancels() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Your address"));
        // assertSame checks the resolved view is the very instance on screen, not merely an equal
        // one.
        assertSame(main.findViewById(R.id.EmailAddressField), target());

        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Next")).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "The standard screen"));
        assertSame(main.findViewById(R.id.standardImplBtn), target());

        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Next")).performClick();
        // The search makes 40 attempts 500 ms apart on the main looper.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "The standard screen") == null);
        // 40 attempts at 500 ms take 20 s, so idling 21 s lets every retry run and fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        SdkStandIn.waitFor(() -> server.received("events").stream().anyMatch(e -> "promo_clk".equals(e.optString("type"))));
        assertNull(CampaignScreen.shown(main, "Never shown"));
        assertNull(PromotionController.getInstance().getCurrentPromotion());
        List<JSONObject> dismissals = server.received("events").stream()
                .filter(e -> "promo_clk".equals(e.optString("type"))).collect(Collectors.toList());
        assertEquals(1, dismissals.size());
        // The one dismissal carries clk_type DISMISS_602, the code for a walkthrough cancelled by
        // an element that is never found.
        assertEquals("DISMISS_602", dismissals.get(0).getString("clk_type"));
        // Only the first two steps make impressions; the third is never shown.
        assertEquals(2, server.received("events").stream().filter(e -> "step_imp".equals(e.optString("type"))).count());
    }
}

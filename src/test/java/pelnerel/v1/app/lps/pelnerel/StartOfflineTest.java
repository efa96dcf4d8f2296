package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.PromotionManager;
import abbi.io.abbisdk.UserData;
import stubs.SdkServer;

/**
 * With the stand-in down, loading falls back to what the last good load cached. One process
 * starts the SDK once, so the load after the outage is the restart's, which loads the same way as
 * the start. The SDK's classes are instrumented so that they read Robolectric's clock, and the
 * 60 s a restart waits for can pass at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "abbi.io.abbisdk")
public class StartOfflineTest {
    private static SdkServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = SdkStandIn.start(SdkStandIn.dataFolder());
    }

    @Test
    public void withTheStandInDownTheCachedDefinitionAndCampaignsAreUsed() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SdkStandIn.waitFor(() -> PromotionManager.getInstance().hasPromoData()
                && PromotionManager.getInstance().getPromotion(1001) != null);
        Object online = PromotionManager.getInstance().getPromoData();

        server.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ABBI.restart();
        SdkStandIn.waitFor(() -> PromotionManager.getInstance().getPromoData() != online
                && PromotionManager.getInstance().getPromotion(1001) != null);
        // The restart dropped the user data, so the definition it holds now came from the cache.
        assertTrue(UserData.getInstance().getAppDefinitionObject().isEnabled());
    }
}

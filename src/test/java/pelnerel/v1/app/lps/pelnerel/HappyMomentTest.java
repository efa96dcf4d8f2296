package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ABBIFlags;
import stubs.SdkServer;

/**
 * A happy-moment campaign (trigger 1) is picked by the decision loop, and shows only once
 * the user has touched the screen and the account is old enough, or flag 9999 bypasses that.
 */
@RunWith(RobolectricTestRunner.class)
public class HappyMomentTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("trigger", 1));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void happyMomentCampaignShowsOnceTheSessionAllows() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The campaign can only be decided on after the SDK has fetched its promotion, so the test
        // waits for that request first.
        SdkStandIn.waitFor(() -> !server.queries("promotions/1001").isEmpty());
        idle(3000);
        assertNull("no touch yet", CampaignScreen.shown(main, "Welcome"));

        View screen = main.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart at the same point make one touch for the session.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(3000);
        assertNull("the account is new", CampaignScreen.shown(main, "Welcome"));

        ABBI.setFlag(ABBIFlags.HAPPY_MOMENT_DEBUG.getValue());
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Close")).performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Welcome") == null && server.received("events").stream()
                .anyMatch(e -> "promo_imp".equals(e.optString("type"))));
        // The trigger of every impression is collected, so the list prints as "[HAPPY_MOMENT]"
        // only when there is exactly one such impression.
        List<String> impressions = server.received("events").stream().filter(e -> "promo_imp".equals(e.optString("type")))
                .map(e -> e.optString("trigger")).collect(Collectors.toList());
        assertEquals("[HAPPY_MOMENT]", impressions.toString());
    }

    /**
     * Waits by the wall clock, not the looper: 3000 ms becomes 3,000,000,000 ns past now, and the
     * wait ends once System.nanoTime passes that point.
     */
    private static void idle(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000;
        SdkStandIn.waitFor(() -> System.nanoTime() > end);
    }
}

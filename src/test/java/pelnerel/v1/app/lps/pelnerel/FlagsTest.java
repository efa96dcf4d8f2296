package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ABBIFlags;
import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.HappyMomentManager;
import abbi.io.abbisdk.PromotionManager;
import stubs.SdkServer;

/**
 * The debug flags (1739, 8888, 1578, 9999) given by setFlag after the app's start; one method,
 * since only the first one sees the activities (the SDK keeps the first Application).
 */
@RunWith(RobolectricTestRunner.class)
public class FlagsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // The sample campaign as a happy-moment one. With a priority of 2 it is drawn each time.
        Path promotions = data.resolve("promotions.json");
        String list = new String(Files.readAllBytes(promotions), StandardCharsets.UTF_8);
        Files.write(promotions, list.replace("\"trigger\": 0", "\"trigger\": 1")
                .replace("\"priority\": 1", "\"priority\": 2").getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Test
    public void debugFlagsDoWhatTheyAreFor() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkStandIn.waitFor(() -> PromotionManager.getInstance().hasPromoData()
                && PromotionManager.getInstance().getPromotion(1001) != null);

        ABBI.setUserId("before-logs");
        assertFalse(logged("User ID was set to: before-logs"));
        ABBI.setFlag(ABBIFlags.LOGS.getValue());
        ABBI.setUserId("with-logs");
        assertTrue(logged("User ID was set to: with-logs"));

        // The app puts its own window callback back, in place of the SDK's touch tracking.
        activity.getWindow().setCallback(activity);
        long lastTouch = HappyMomentManager.getInstance().getSessionState().getLastTouchTime();
        tap(activity);
        assertEquals(lastTouch, HappyMomentManager.getInstance().getSessionState().getLastTouchTime());
        ABBI.setFlag(ABBIFlags.RESTART_SCREEN_TRACKING.getValue());
        tap(activity);
        assertNotEquals(lastTouch, HappyMomentManager.getInstance().getSessionState().getLastTouchTime());

        ABBI.setFlag(ABBIFlags.INSPECTOR_DEBUG.getValue());
        assertTrue(AppInspector.getInstance().isDebugMode());

        // The user is new, so only the flag lets the happy-moment campaign show.
        ABBI.setFlag(ABBIFlags.HAPPY_MOMENT_DEBUG.getValue());
        // The happy-moment decision runs once a second.
        SdkStandIn.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return CampaignScreen.shown(activity, "Welcome");
        });
    }

    private static void tap(MainActivity activity) {
        View screen = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(message));
    }
}

package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.UserData;
import stubs.SdkServer;

/**
 * ABBI.restart. The 60 s count from the loaded app definition (UserData.getSessionDuration) reads
 * System.currentTimeMillis; with the SDK's package instrumented, Robolectric's clock answers that
 * call, so the test moves the clock instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "abbi.io.abbisdk")
public class RestartTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The stand-in checks the app's key and secret, so the reload must still carry them.
        Path data = SdkStandIn.dataFolder();
        Files.write(data.resolve("keys.json"), "{\"pelnerel-demo\": \"pelnerel-demo-secret\"}".getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void restartAfterSixtySecondsOutsideEditModeReloadsAndStartsASession() throws Exception {
        // The SDK's bus keys share one prefix; it is read from the key the SDK posts on a resume,
        // to post the key that turns edit mode on.
        AtomicReference<String> prefix = new AtomicReference<>();
        EventBus.getInstance().register((key, data) -> {
            if (key.endsWith("ACTIVITY_RESUMED"))
                prefix.compareAndSet(null, key.substring(0, key.length() - "ACTIVITY_RESUMED".length()));
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        SdkStandIn.waitFor(() -> prefix.get() != null && !server.queries("promotions/1001").isEmpty());
        int apps = server.queries("apps").size();
        int promotions = server.queries("promotionsSelfHosted").size();
        UserData before = UserData.getInstance();
        ABBI.restart();
        assertSame("refused before 60 s", before, UserData.getInstance());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        ABBI.restart();
        SdkStandIn.waitFor(() -> server.queries("apps").size() > apps
                && server.queries("promotionsSelfHosted").size() > promotions && sessionsStarted() == 2);
        assertEquals(apps + 1, server.queries("apps").size());
        assertEquals(promotions + 1, server.queries("promotionsSelfHosted").size());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        EventBus.getInstance().post(prefix.get() + "START_POWER_USER_MODE", null);
        shadowOf(Looper.getMainLooper()).idle();
        before = UserData.getInstance();
        ABBI.restart();
        assertSame("refused in edit mode", before, UserData.getInstance());
    }

    private static long sessionsStarted() {
        return server.received("events").stream().filter(e -> "session_started".equals(e.optString("type"))).count();
    }
}

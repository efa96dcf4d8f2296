/*
 * Configures a power mode gesture of three taps within two seconds. The test taps MainActivity's
 * screen in three series, idling the main looper after each. Two quick taps and three slow taps
 * must not open the sign-in; three taps 500 ms apart must.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.AppInspector;
import stubs.SdkServer;

/** Entering power mode: the app definition's tap gesture on the app's screen opens the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class PowerModeEntryTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Three taps within 2 s.
        Path data = SdkStandIn.dataFolder();
        SdkStandIn.setAppDefinition(data, "app", "power_mode", new JSONObject().put("interval", 2).put("num_of_taps", 3));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theGestureOpensTheSignInAndFewerOrSlowerTapsDoNot() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The gesture comes from the app definition, so tapping waits until the config has loaded.
        SdkStandIn.waitFor(() -> AppInspector.getInstance().getConfig() != null && !server.queries("promotions/1001").isEmpty());

        PowerModeScreen.tap(main, 2, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("two taps", PowerModeScreen.dialog("Power Mode Sign-in"));

        // tap moves its clock 1500 ms after each tap, so the taps fall at 0, 1500 and 3000 ms, and
        // the first and third are past the two-second interval.
        PowerModeScreen.tap(main, 3, 1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("three taps over 3 s", PowerModeScreen.dialog("Power Mode Sign-in"));

        // Taps at 0, 500 and 1000 ms fit within the interval.
        PowerModeScreen.tap(main, 3, 500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(PowerModeScreen.dialog("Power Mode Sign-in"));
    }
}

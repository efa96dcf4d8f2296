/*
 * Checks that a persistent walkthrough step stops listening to the SDK's touch dispatcher once its
 * activity is destroyed. The class setup writes a one-step walkthrough on MainActivity's
 * EmailAddressField with settings.persistent set. The test waits for the step's text and for a
 * registered listener, then drives the activity through pause, stop and destroy. It then expects
 * the dispatcher's listener list to be empty.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.TouchDispatcher;
import stubs.SdkServer;

/**
 * A persistent step: its fragment listens to the window's touches and visibility while it
 * shows, and no longer once its activity is destroyed with it.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistentStepTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        JSONObject step = WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "EmailAddressField"),
                "Type your address", "Next", "abbi://wt/step");
        step.getJSONObject("settings").put("persistent", true);
        WalkthroughData.write(data, new JSONObject(), step);
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The listeners the touch dispatcher tells of the window's touches and visibility. */
    private static List<?> touchListeners() {
        // The private listeners field is read by reflection; a renamed or missing field becomes an
        // AssertionError, failing the test.
        try {
            Field listeners = TouchDispatcher.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            return (List<?>) listeners.get(TouchDispatcher.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theStepsListenersGoWithItsActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(controller.get(), "Type your address"));
        SdkStandIn.waitFor(() -> !touchListeners().isEmpty());

        controller.pause().stop().destroy();
        SdkStandIn.waitFor(() -> true);
        assertEquals(List.of(), touchListeners());
    }
}

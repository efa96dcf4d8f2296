/*
 * Checks the edit-mode token check on each return to the foreground. The test counts token-expired
 * bus posts and signs an operator in. It then sends the activity to the background and back twice.
 * Between the two cycles it replaces the server with a fresh one on the same data folder, so the
 * stored token is no longer known.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.LocalStorage;
import stubs.SdkServer;

/**
 * Token check: each return of the app to the foreground in edit mode checks the operator's token
 * with the server; a token the server no longer knows (a new stand-in knows none) is posted as
 * expired.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenCheckTest {
    private static Path data;
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        data = SdkStandIn.dataFolder();
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void eachReturnToTheForegroundChecksTheTokenAndAnUnknownOneIsExpired() throws Exception {
        AtomicInteger expired = new AtomicInteger();
        // Matches by suffix, so any key ending with the token-expired name counts.
        EventBus.getInstance().register((key, bundle) -> {
            if (key.endsWith("BUS_KEY_TOKEN_EXPIRED"))
                expired.incrementAndGet();
        });
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the campaign fetch so the SDK is running before the sign-in.
        SdkStandIn.waitFor(() -> !server.queries("promotions/1001").isEmpty());
        PowerModeScreen.signIn(app.get(), "operator", "operator-password");
        PowerModeScreen.closeList(app, PowerModeScreen.openList(app));
        // Built once from the stored token, so both servers are asked about the same route.
        String check = "private/whoAmI/" + LocalStorage.getInstance().getJson("POWER_MODE_TOKEN").getString("token");

        app.pause().stop();
        app.restart().start().resume();
        SdkStandIn.waitFor(() -> server.queries(check).size() == 1);

        server.stop();
        // Reassigning the field makes the class teardown stop the new server.
        server = SdkStandIn.start(data);
        app.pause().stop();
        app.restart().start().resume();
        SdkStandIn.waitFor(() -> expired.get() == 1);
        // The count is on the new server alone, so the one check it received is the second
        // return's.
        assertEquals(1, server.queries(check).size());
    }
}

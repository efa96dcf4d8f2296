/*
 * Checks that the wd_vars plugin picks up the user id and attributes from managed configuration
 * that appears only after the app has started. The data folder gets that plugin before the server
 * starts. The test then waits for the campaign fetch, supplies the configuration through
 * Robolectric's RestrictionsManager shadow, and waits for the "Members offer" campaign before
 * checking what was posted for the user.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SdkServer;

/**
 * The wd_vars action reads the user attributes' fields from the app's managed configuration, and
 * tries again while none of them is there yet.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkdayPluginTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        SalesforcePluginTest.usePlugin(data, "wd_vars");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void managedConfigurationFieldsBecomeTheUserIdAndAttributes() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for this fetch means the app is already running before any configuration exists,
        // so the action's first read finds no fields and the test covers the retry.
        SdkStandIn.waitFor(() -> !server.queries("promotions/2001").isEmpty());
        Bundle config = new Bundle();
        config.putString("id", "wd-77");
        config.putString("department", "Finance");
        config.putString("tier", "gold");
        RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(restrictions).setApplicationRestrictions(config);
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Members offer"));

        SalesforcePluginTest.assertUserPosted(server, "wd-77", "Finance");
    }
}

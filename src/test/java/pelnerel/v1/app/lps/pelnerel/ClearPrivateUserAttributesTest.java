package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.ABBI;
import stubs.SdkServer;

/** clearPrivateUserAttributes empties the private attributes that campaign filters read. */
@RunWith(RobolectricTestRunner.class)
public class ClearPrivateUserAttributesTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        UserIdentityTest.writeTierCampaigns(data);
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void clearedPrivateAttributesNoLongerMatchCampaignFilters() throws Exception {
        ABBI.setPrivateUserAttribute("tier", "gold");
        ABBI.clearPrivateUserAttributes();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the standard offer first means campaigns have already been chosen, so the
        // members offer's absence afterwards is not just a timing gap.
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Standard offer"));
        assertNull(CampaignScreen.shown(main, "Members offer"));
    }
}

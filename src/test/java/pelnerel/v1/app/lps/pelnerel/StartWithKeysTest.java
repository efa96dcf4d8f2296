package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.ABBI;
import stubs.SdkServer;

/** ABBI.start(key, secret, application), after the starts it must refuse. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartWithKeysTest {
    private static final String KEY = "keys-form-key";
    private static final String SECRET = "keys-form-secret";
    private static SdkServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        Path data = SdkStandIn.dataFolder();
        Files.write(data.resolve("keys.json"),
                ("{\"" + KEY + "\": \"" + SECRET + "\"}").getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Test
    public void startLoadsTheDefinitionThenTheCampaignsAfterRefusedStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each refused start below carries credentials the stand-in turns away: had one of them
        // started the SDK, nothing would load and the last start would be refused as a second one.
        ABBI.start("", SECRET, app);
        // The empty secret mirrors the empty key above; both must be refused before anything
        // loads.
        ABBI.start(KEY, "", app);
        Bundle disabled = new Bundle();
        disabled.putBoolean("wmSDKDisabled", true);
        RestrictionsManager restrictions = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(restrictions).setApplicationRestrictions(disabled);
        ABBI.start(KEY, "refused-secret", app);

        // The restriction has to be cleared with an empty bundle first, or the good start below
        // would be refused as well.
        shadowOf(restrictions).setApplicationRestrictions(new Bundle());
        ABBI.start(KEY, SECRET, app);
        SdkStandIn.waitFor(() -> !server.queries("promotions/1001").isEmpty());
        // With no environment flag, the definition and campaign requests go to the default host.
        assertEquals(List.of("rtapi.orbit.example"), server.hosts("apps"));
        assertEquals(List.of("rtapi.orbit.example"), server.hosts("promotions"));
    }
}

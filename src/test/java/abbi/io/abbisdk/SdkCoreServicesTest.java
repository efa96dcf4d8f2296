/*
 * Calls the SDK core's singletons directly: app config fetching, log upload, goal counting,
 * campaign status storage and the user payload. A local SdkServer on port 443 serves an empty
 * temporary folder and is shared by every test. Each test first hands the Robolectric application
 * to ABBI.setApp, because the singletons it asks next are used right after that call. Asynchronous
 * results are collected in an AtomicReference and polled by waitFor, which pumps the main looper
 * until a value appears.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.SdkServer;

/**
 * The SDK core's server calls, storage, goals and user data, asked directly (the app never starts
 * the SDK here), against a stand-in with an empty data folder: every GET gets 404 {}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkCoreServicesTest {
    /**
     * Started once before the first test and stopped after the last, so every test talks to the
     * same server.
     */
    private static SdkServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = new SdkServer(Files.createTempDirectory("sdk-empty"), 443);
        server.start();
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Test
    public void aFailedAppConfigWithoutServerLocationsIsReportedToTheCaller() throws Exception {
        ABBI.setApp(RuntimeEnvironment.getApplication());
        AtomicReference<String> result = new AtomicReference<>();
        // The callback may fire later on the main looper, so result stays null until one of the
        // two methods below sets it.
        AnalyticsTracker.getInstance().fetchAppConfig(new DataCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                result.set("success");
            }

            @Override
            public void onFailure(JSONObject response) {
                result.set("failure " + response);
            }
        });
        // "{}" is the empty JSON body of the failed config request, handed to onFailure and turned
        // into text.
        assertEquals("failure {}", waitFor(result::get));
    }

    @Test
    public void integrateReportsAFailedUpload() throws Exception {
        ABBI.setApp(RuntimeEnvironment.getApplication());
        // Succeeds only because the URL reaches the local server on the default port.
        assertTrue(new ApiClient().integrate("https://localhost/api/logs?app=demo"));
        // Nothing listens on port 1: the connection is refused.
        assertFalse(new ApiClient().integrate("https://127.0.0.1:1/api/logs?app=demo"));
    }

    @Test
    public void aGoalWithoutDataIsRecorded() {
        ABBI.setApp(RuntimeEnvironment.getApplication());
        // The goal carries null data, and the count for its name must still be 1 after this single
        // call.
        GoalsManager.getInstance().recordGoal("no_data", null, "API");
        assertEquals(1, GoalsManager.getInstance().getGoalCount("no_data"));
    }

    @Test
    public void clearedStatusesAndImpressionsAreForgotten() {
        ABBI.setApp(RuntimeEnvironment.getApplication());
        PreferencesManager preferences = PreferencesManager.getInstance();
        preferences.setPromoStatus(71L, "abbi://never");
        preferences.incrementImpressions(71L);
        // Clears both kinds of record for campaign 71, the CTA status set above and the impression
        // count.
        preferences.clearPromoStatus();
        assertNull(preferences.getPromoStatus(71L));
        assertEquals(0, preferences.getImpressions(71L));
    }

    @Test
    public void anAppLabelWrittenAsTextLeavesTheUserDataComplete() throws Exception {
        ABBI.setApp(RuntimeEnvironment.getApplication());
        Application app = ABBI.getApp();
        ApplicationInfo info = app.getApplicationInfo();
        // With no label resource, the label has to come from the plain-text nonLocalizedLabel.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Demo label";
        // The reset runs after the edit and before getInstance, so the payload below is built from
        // the edited info.
        UserData.reset();
        JSONObject payload = UserData.getInstance().buildUserPayload();
        assertEquals("Demo label", payload.getString("appn"));
        assertEquals(app.getPackageName(), payload.getString("bundle_id"));
    }

    /** Runs the main looper until result gives a value other than null (20 s at most). */
    private static <T> T waitFor(Supplier<T> result) throws InterruptedException {
        // The loop gives up after 400 rounds: 20 s of looper time (400 × 50 ms), plus as much real
        // sleep so that background threads can finish their requests.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (result.get() != null)
                return result.get();
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}

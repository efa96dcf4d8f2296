package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * With error handling on in the app definition, an uncaught exception posts a logs report
 * before the app's own handler (the one in place when the SDK started) runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private static SdkServer server;
    private static Thread.UncaughtExceptionHandler original;
    private static Thread.UncaughtExceptionHandler appHandler;
    /**
     * appHandler fills both lists: each call adds the exception and the logs the server had
     * received at that moment. This lets the test tell what was posted before the app handler ran.
     */
    private static final List<Throwable> handled = new ArrayList<>();
    private static final List<List<JSONObject>> logsWhenHandled = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        Path apps = data.resolve("apps.json");
        JSONObject definition = new JSONObject(new String(Files.readAllBytes(apps), StandardCharsets.UTF_8));
        definition.getJSONObject("__ctx__").getJSONObject("app").getJSONObject("runtime_config")
                .getJSONObject("error_handling").put("enabled", true);
        Files.write(apps, definition.toString().getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
        // The app's own handler, in place before the SDK starts.
        original = Thread.getDefaultUncaughtExceptionHandler();
        appHandler = (thread, ex) -> {
            handled.add(ex);
            logsWhenHandled.add(server.received("logs"));
        };
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    @AfterClass
    public static void stopServer() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        server.stop();
    }

    @Test
    public void uncaughtExceptionIsReportedBeforeTheAppsHandlerRuns() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The SDK counts as started once the default handler is no longer appHandler. Whatever
        // replaced it is taken as the SDK's handler, and the test expects that handler to forward
        // to appHandler.
        Thread.UncaughtExceptionHandler sdkHandler = SdkStandIn.waitFor(() ->
                Thread.getDefaultUncaughtExceptionHandler() != appHandler ? Thread.getDefaultUncaughtExceptionHandler() : null);

        IllegalStateException crash = new IllegalStateException("crash for the report");
        // Calling the handler directly, instead of throwing, keeps the test thread alive for the
        // assertions.
        sdkHandler.uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, handled.size());
        assertSame(crash, handled.get(0));
        assertEquals(1, logsWhenHandled.get(0).size());
        JSONObject report = logsWhenHandled.get(0).get(0);
        assertEquals("Error", report.getString("log_type"));
        assertEquals(IllegalStateException.class.getName(), report.getString("msg_type"));
        assertEquals("crash for the report", report.getString("msg_name"));
    }
}

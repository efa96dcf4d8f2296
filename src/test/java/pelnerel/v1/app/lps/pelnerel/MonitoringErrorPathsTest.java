/*
 * Writes a monitoring definition with three elements and two views. One element belongs to
 * StandardImplActivity, one has a path that finds no view, and one is on MainActivity; one view
 * has an empty id and one has id view-main. The test opens StandardImplActivity and then
 * MainActivity, waits for the expected reports, and counts events with
 * ElementMonitoringTest.count.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * Monitoring reports only what shows: an element recorded on another activity, or by a path that
 * finds no view, sends nothing, and a watched screen without an id is passed over silently.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringErrorPathsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Robolectric marks windows as visible, so views in the built activities count as shown.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        Path data = SdkStandIn.dataFolder();
        // Same button element, but bound to StandardImplActivity instead of the activity button
        // gives it.
        JSONObject onLogin = ElementMonitoringTest.button("el-login", 1)
                .put("activity", StandardImplActivity.class.getCanonicalName());
        JSONObject noView = ElementMonitoringTest.button("el-none", 1);
        // The first path entry gets an idName no layout holds, so the element never resolves to a
        // view.
        noView.getJSONArray("path").getJSONObject(0).put("idName", "noSuchView");
        SdkStandIn.setAppDefinition(data, "app", "monitoring", new JSONObject()
                .put("elements", new JSONObject().put("login", onLogin).put("none", noView)
                        .put("main", ElementMonitoringTest.button("el-main", 1)))
                .put("views", new JSONArray()
                        .put(new JSONObject().put("id", "").put("name", "StandardImplActivity"))
                        .put(new JSONObject().put("id", "view-main").put("name", "MainActivity"))));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void onlyWhatShowsIsReported() throws Exception {
        Robolectric.buildActivity(StandardImplActivity.class).setup();
        SdkStandIn.waitFor(() -> ElementMonitoringTest.count(server, "monitoring_element", "el-login") == 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        SdkStandIn.waitFor(() -> ElementMonitoringTest.count(server, "monitoring_element", "el-main") == 1
                && ElementMonitoringTest.count(server, "monitoring_view", "view-main") == 1);

        // Still exactly 1 after MainActivity opens: the login element is not reported again on
        // another activity.
        assertEquals(1, ElementMonitoringTest.count(server, "monitoring_element", "el-login"));
        assertEquals(0, ElementMonitoringTest.count(server, "monitoring_element", "el-none"));
        assertEquals(0, ElementMonitoringTest.count(server, "monitoring_view", ""));
    }
}

package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.EditModeManager;
import abbi.io.abbisdk.HappyMomentManager;
import abbi.io.abbisdk.PreferencesManager;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import stubs.SdkServer;

/**
 * Simulate as a new user: the chosen campaigns and goals are stored, the user's data is wiped
 * for a simulate_ device id, and the app's relaunch is scheduled before the process ends (here a
 * security manager keeps the test's JVM alive). A start on that stored state sends the
 * x-abbi-pmode payload with every request and turns on the simulate flags; the operator's bubble
 * shows the campaigns it left out and the goals reached, and its "Stop Simulate" ends it, so the
 * next start is the device's own again. The SDK's package is
 * instrumented so that the 60 s before a restart pass on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "abbi.io.abbisdk")
public class SimulateTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The simulation leaves the welcome popup out, and the server says why.
        Path data = SdkStandIn.dataFolder();
        Path file = data.resolve("promotions.json");
        JSONObject list = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        list.getJSONObject("__ctx__").getJSONObject("promotions").getJSONObject("1001").getJSONObject("filter")
                .put("pmode", new JSONObject().put("status", "FILTER").put("msg", "Welcome popup: not in the segment"));
        Files.write(file, list.toString().getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        System.setSecurityManager(null);
        server.stop();
    }

    @Test
    public void simulateAsNewUserStoresItsStateSchedulesTheRelaunchAndTheNextStartSimulatesUntilStopped() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = app.get();
        SdkStandIn.waitFor(() -> !server.queries("promotions/1001").isEmpty());
        PowerModeScreen.signIn(main, "operator", "operator-password");
        ActivityController<WMPromotionsActivity> list = PowerModeScreen.openList(app);
        for (String label : new String[]{"Simulate...", "Welcome popup (shoutout)", "purchase", "Simulate"})
            PowerModeScreen.view(list.get().getWindow().getDecorView(), label).performClick();
        PowerModeScreen.closeList(app, list);

        AtomicInteger exits = new AtomicInteger();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.incrementAndGet();
                throw new SecurityException("the test's JVM stays");
            }
        });
        PowerModeScreen.clickItem(SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Simulate as new user")), "Simulate as new user");
        SdkStandIn.waitFor(() -> exits.get() == 1);
        PreferencesManager prefs = PreferencesManager.getInstance();
        assertEquals("1001,", prefs.getString(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_PROMOTIONS"));
        assertEquals("301,", prefs.getString(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_GOALS_IDS"));
        assertTrue(prefs.getString(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_DEVICE_ID").startsWith("simulate_"));
        assertNull(prefs.getObject(PreferencesManager.USER_PREFS, "installation_id"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertEquals(MainActivity.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // The next start, as after the relaunch: out of edit mode, with the stored state.
        EditModeManager.getInstance().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        Activity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        int apps = server.queries("apps").size();
        ABBI.restart();
        JSONObject query = SdkStandIn.waitFor(() -> server.queries("apps").size() > apps ? server.queries("apps").get(apps) : null);
        JSONObject simulate = new JSONObject(new String(Base64.decode(query.getString("x-abbi-pmode"), Base64.DEFAULT), "UTF-8"));
        assertEquals("simulate", simulate.getString("mode"));
        assertEquals(1001, simulate.getJSONArray("promotion_ids").getLong(0));
        assertEquals(301, simulate.getJSONArray("action_ids").getLong(0));
        assertTrue(query.toString(), query.toString().contains("simulate_"));
        assertTrue(HappyMomentManager.getInstance().shouldBypassAlgo());

        // The operator sees what the simulation left out and the goals reached; the bubble's menu stops it.
        AlertDialog filtered = SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Campaigns filtered out"));
        assertEquals("- Welcome popup: not in the segment\n\n", shadowOf(filtered).getMessage().toString());
        filtered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ABBI.sendGoal("purchase", null);
        AlertDialog goal = SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Goal reached"));
        assertEquals("purchase", shadowOf(goal).getMessage().toString());
        goal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkStandIn.waitFor(() -> PowerModeScreen.bubble(relaunched) != null && PowerModeScreen.bubble(relaunched).getMainBubbleView().isShown());
        PowerModeScreen.bubble(relaunched).getMainBubbleView().performClick();
        PowerModeScreen.clickItem(SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Stop Simulate")), "Stop Simulate");
        SdkStandIn.waitFor(() -> exits.get() == 2);
        assertNull(prefs.getObject(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_PROMOTIONS"));
        assertNull(prefs.getObject(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_DEVICE_ID"));
        SdkStandIn.waitFor(() -> server.received("pm_events").stream().anyMatch(event -> "stop_simulate".equals(event.optString("action"))));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        int before = server.queries("apps").size();
        ABBI.restart();
        JSONObject real = SdkStandIn.waitFor(() -> server.queries("apps").size() > before ? server.queries("apps").get(before) : null);
        assertFalse(real.has("x-abbi-pmode"));
        assertFalse(real.toString(), real.toString().contains("simulate_"));
    }
}

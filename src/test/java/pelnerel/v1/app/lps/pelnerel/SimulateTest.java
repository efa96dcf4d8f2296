package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.util.Base64;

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
 * x-abbi-pmode payload with every request and turns on the simulate flags. The SDK's package is
 * instrumented so that the 60 s before a restart pass on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "abbi.io.abbisdk")
public class SimulateTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkStandIn.start(SdkStandIn.dataFolder());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void simulateAsNewUserStoresItsStateSchedulesTheRelaunchAndTheNextStartSimulates() throws Exception {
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
        try {
            PowerModeScreen.clickItem(SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Simulate as new user")), "Simulate as new user");
            SdkStandIn.waitFor(() -> exits.get() == 1);
        } finally {
            System.setSecurityManager(null);
        }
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
        int apps = server.queries("apps").size();
        ABBI.restart();
        JSONObject query = SdkStandIn.waitFor(() -> server.queries("apps").size() > apps ? server.queries("apps").get(apps) : null);
        JSONObject simulate = new JSONObject(new String(Base64.decode(query.getString("x-abbi-pmode"), Base64.DEFAULT), "UTF-8"));
        assertEquals("simulate", simulate.getString("mode"));
        assertEquals(1001, simulate.getJSONArray("promotion_ids").getLong(0));
        assertEquals(301, simulate.getJSONArray("action_ids").getLong(0));
        assertTrue(query.toString(), query.toString().contains("simulate_"));
        assertTrue(HappyMomentManager.getInstance().shouldBypassAlgo());
    }
}

package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.EditModeManager;
import abbi.io.abbisdk.EditPromotionRepository;
import abbi.io.abbisdk.LocalStorage;
import abbi.io.abbisdk.PreferencesManager;
import stubs.SdkServer;

/**
 * Sign-in against the stand-in, which knows the operators of its data folder: a wrong password
 * shows the server's message and stays out of power mode; the right one keeps the token, loads
 * the campaigns, puts the SDK in edit mode and opens the campaign list.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerModeSignInTest {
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
    public void aKnownOperatorEntersPowerModeAndAWrongPasswordDoesNot() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkStandIn.waitFor(() -> AppInspector.getInstance().getConfig() != null && !server.queries("promotions/1001").isEmpty());

        PowerModeScreen.signIn(main, "operator", "wrong");
        SdkStandIn.waitFor(() -> PowerModeScreen.dialog("Wrong user name or password"));
        assertFalse(EditModeManager.getInstance().isEditMode());
        PowerModeScreen.dialog("Wrong user name or password").dismiss();

        PowerModeScreen.signIn(main, "operator", "operator-password");
        assertNotNull(PowerModeScreen.campaignList());
        assertTrue(EditModeManager.getInstance().isEditMode());
        assertFalse(LocalStorage.getInstance().getJson("POWER_MODE_TOKEN").getString("token").isEmpty());
        assertEquals("operator", PreferencesManager.getInstance().getString(PreferencesManager.USER_PREFS, "POWER_MODE_USERNAME"));
        assertEquals("Welcome popup", EditPromotionRepository.getInstance().getPromotion(1001).getName());
    }
}

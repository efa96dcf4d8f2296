package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.ElementWrapper;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import stubs.SdkServer;

/**
 * The captured items list: its ELEMENTS tab holds the current screen's elements, each marked
 * visible or not as ViewFinder finds it on the screen, apart from the other screens' elements;
 * its SCREENS tab has the current screen checked.
 */
@RunWith(RobolectricTestRunner.class)
public class CapturedItemsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Robolectric's windows are otherwise GONE, and ViewFinder looks only at visible windows.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        server = SdkStandIn.start(EditScreen.capturedItemsData());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void currentScreenElementsComeFirstMarkedVisibleOrNotAndTheScreenIsChecked() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkStandIn.waitFor(() -> AppInspector.getInstance().getConfig() != null && !server.queries("promotions/1001").isEmpty());
        PowerModeScreen.signIn(main.get(), "operator", "operator-password");
        WMPromotionsActivity items = EditScreen.openCapturedItems(main);

        List<ListView> lists = EditScreen.lists(items);
        assertEquals(2, lists.size());
        ListView elements = lists.get(0);
        assertEquals(5, elements.getAdapter().getCount());
        assertEquals("Current screen elements", row(elements, 0).getText().toString());
        assertEquals("Main button visible", describe(elements, 1));
        assertEquals("Gone view hidden", describe(elements, 2));
        assertEquals("Other screen elements", row(elements, 3).getText().toString());
        assertEquals("Other button hidden", describe(elements, 4));

        ListView screens = lists.get(1);
        assertEquals(2, screens.getAdapter().getCount());
        assertEquals("MainActivity", screens.getAdapter().getItem(screens.getCheckedItemPosition()));
    }

    private static TextView row(ListView list, int position) {
        return (TextView) list.getAdapter().getView(position, null, list);
    }

    /** An element row's title and whether the row marks it visible. */
    private static String describe(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView title = row.findViewById(abbi.io.abbisdk.R.id.abbi_walk_power_mode_promotion_title_row_list);
        return title.getText() + (((ElementWrapper) list.getAdapter().getItem(position)).isVisible() ? " visible" : " hidden");
    }
}

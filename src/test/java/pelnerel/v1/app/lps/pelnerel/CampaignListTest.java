/*
 * Watches what the campaign list posts on the event bus, keeping only "chosen" and "gone" posts as
 * pairs of short key and data. After config and campaign 1001 have loaded, the operator signs in
 * and the list is used three times. "Preview" posts state 1 with promotion 1001. Simulating 1001
 * with the signup goal posts state 2 with goal 302. Leaving the list with back posts that it is
 * gone with state 1. Each choice must also finish its list activity.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import stubs.SdkServer;

/**
 * The campaign list after sign-in: it shows the loaded campaigns; "Preview" on one, or campaigns
 * and goals checked for "Simulate", posts the choice with its state and closes the list; leaving
 * it posts that it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignListTest {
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
    public void choicesArePostedWithTheirStateAndCloseTheList() throws Exception {
        // A copy-on-write list tolerates the bus adding entries while waitFor reads the list.
        List<Object[]> posts = new CopyOnWriteArrayList<>();
        EventBus.getInstance().register((key, data) -> {
            // Keys are matched by suffix, and the text after the last '.' is stored, so a
            // qualified "….BUS_KEY_PROMOTION_CHOSEN" is kept as "BUS_KEY_PROMOTION_CHOSEN".
            if (key.endsWith("BUS_KEY_PROMOTION_CHOSEN") || key.endsWith("BUS_KEY_PROMOTION_ACTIVITY_GONE"))
                posts.add(new Object[]{key.substring(key.lastIndexOf('.') + 1), data});
        });
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Signing in waits for the config and for the fetch of campaign 1001, so the list has that
        // campaign to show.
        SdkStandIn.waitFor(() -> AppInspector.getInstance().getConfig() != null && !server.queries("promotions/1001").isEmpty());
        PowerModeScreen.signIn(main, "operator", "operator-password");

        WMPromotionsActivity preview = PowerModeScreen.campaignList();
        assertTrue(PowerModeScreen.view(preview.getWindow().getDecorView(), "Welcome popup (shoutout)") != null);
        PowerModeScreen.view(preview.getWindow().getDecorView(), "Preview").performClick();
        Bundle chosen = chosen(posts, 0);
        // Preview is reported as state 1.
        assertEquals(1, chosen.getInt("state"));
        assertArrayEquals(new long[]{1001}, chosen.getLongArray("promotions"));
        assertTrue(preview.isFinishing());

        // Each later round starts a fresh list activity, since each choice finishes the one it was
        // made in.
        WMPromotionsActivity simulate = list();
        // "Simulate..." starts the selection, the campaign and the signup goal are checked, and
        // "Simulate" confirms.
        click(simulate, "Simulate...");
        click(simulate, "Welcome popup (shoutout)");
        click(simulate, "signup");
        click(simulate, "Simulate");
        chosen = chosen(posts, 1);
        assertEquals(2, chosen.getInt("state"));
        assertArrayEquals(new long[]{1001}, chosen.getLongArray("promotions"));
        // The signup goal is posted as id 302.
        assertArrayEquals(new long[]{302}, chosen.getLongArray("goals"));
        assertTrue(simulate.isFinishing());

        list().onBackPressed();
        // Exactly three posts: the two choices and the final "gone".
        SdkStandIn.waitFor(() -> posts.size() == 3);
        assertEquals("BUS_KEY_PROMOTION_ACTIVITY_GONE", posts.get(2)[0]);
        assertEquals(1, ((Bundle) posts.get(2)[1]).getInt("state"));
    }

    /**
     * Waits until a post exists at the index, checks that it is a "chosen" post and returns its
     * Bundle.
     */
    private static Bundle chosen(List<Object[]> posts, int index) throws InterruptedException {
        SdkStandIn.waitFor(() -> posts.size() > index);
        assertEquals("BUS_KEY_PROMOTION_CHOSEN", posts.get(index)[0]);
        return (Bundle) posts.get(index)[1];
    }

    /**
     * Builds a list activity through resume with activity_state 1 in its intent.
     */
    private static WMPromotionsActivity list() {
        return Robolectric.buildActivity(WMPromotionsActivity.class, new Intent().putExtra("activity_state", 1)).setup().get();
    }

    /**
     * A missing view fails with an assertion naming the text instead of a NullPointerException.
     */
    private static void click(Activity activity, String text) {
        View view = PowerModeScreen.view(activity.getWindow().getDecorView(), text);
        if (view == null)
            throw new AssertionError("no " + text);
        view.performClick();
    }
}

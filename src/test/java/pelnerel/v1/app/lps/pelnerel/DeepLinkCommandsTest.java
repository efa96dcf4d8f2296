package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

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
import org.robolectric.shadows.ShadowSystemClock;

import abbi.io.abbisdk.EventBus;
import stubs.SdkServer;

/**
 * Deep-link commands: an activity started with a VIEW intent whose scheme holds the SDK's brand
 * scheme and the app key runs the command of its path, once per intent. The brand is read at run
 * time from the prefix of a key the SDK posts on its bus. One test method: the SDK follows only
 * the first Application's activities, and each test method gets a new one. The SDK's package is
 * instrumented so that the 60 s before restart_sdk is allowed pass on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "abbi.io.abbisdk")
public class DeepLinkCommandsTest {
    private static SdkServer server;
    private static final AtomicReference<String> scheme = new AtomicReference<>();
    private ActivityController<?> current;

    @BeforeClass
    public static void startServer() throws Exception {
        // 2001 "Members offer" shows for the private attribute tier == 'gold'; 2002 "Standard
        // offer", key "standard", only when tier is unset or when triggered.
        Path data = SdkStandIn.dataFolder();
        UserIdentityTest.writeTierCampaigns(data);
        // Members offer follows Standard offer without the 30 s that the sample caps put between two.
        SdkStandIn.setAppDefinition(data, "caps", "imps_delta", 0);
        CampaignScreen.editCampaign(data, 2002, new JSONObject().put("key", "standard"));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void eachCommandRunsOncePerIntent() throws Exception {
        // The bus keys are "<brand>.sdk.<name>"; the scheme holds "com.<brand>" and the app key.
        String key = RuntimeEnvironment.getApplication().getString(R.string.abbi_app_key);
        EventBus.getInstance().register((name, bundle) -> {
            if (name.contains(".sdk."))
                scheme.compareAndSet(null, "com." + name.substring(0, name.indexOf('.')) + "." + key);
        });
        SdkStandIn.waitFor(() -> scheme.get() != null);

        // set_private_user_attribute: read on the device by the filter of the campaign that shows.
        Activity main = start(MainActivity.class, "set_private_user_attribute?tier=gold").get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Members offer"));

        // set_user_id and set_user_attribute go with the users post of the next activity change.
        start(StandardImplActivity.class, "set_user_id/user-42");
        start(MainActivity.class, "set_user_attribute?plan=premium");
        JSONObject users = SdkStandIn.waitFor(() -> server.received("users").isEmpty() ? null : server.received("users").get(0));
        assertEquals("user-42", users.getString("app_user_id"));
        assertEquals("premium", users.getJSONObject("__attributes__").getString("plan"));
        assertFalse(server.received("users").toString().contains("gold"));

        // send_goal, once per intent: starting the activity again or recreating it keeps the
        // intent. Each event lists the goals reached before it.
        ActivityController<StandardImplActivity> goal = start(StandardImplActivity.class, "send_goal/purchase?amount=12");
        JSONObject purchase = SdkStandIn.waitFor(() -> goalEvent("purchase"));
        assertEquals("API", purchase.getString("trigger"));
        assertEquals("12", purchase.getJSONObject("__attributes__").getString("amount"));
        goal.pause().stop().restart().start().resume();
        goal.recreate();
        start(MainActivity.class, "send_goal/signup");
        assertEquals("purchase", SdkStandIn.waitFor(() -> goalEvent("signup")).getString("goals"));

        // trigger_campaign shows the campaign of the key, which its filter (tier unset) kept away.
        Activity triggered = start(StandardImplActivity.class, "trigger_campaign/standard").get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(triggered, "Standard offer"));

        // restart_sdk, allowed 60 s after the start, reloads the app definition.
        int apps = server.queries("apps").size();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        start(MainActivity.class, "restart_sdk");
        SdkStandIn.waitFor(() -> server.queries("apps").size() > apps);
    }

    private static JSONObject goalEvent(String goalId) {
        return server.received("events").stream()
                .filter(e -> "goal".equals(e.optString("type")) && goalId.equals(e.optString("goal_id")))
                .findFirst().orElse(null);
    }

    /** Starts the activity with the command, as Android does over the current one, which stops. */
    private <T extends Activity> ActivityController<T> start(Class<T> activity, String command) {
        ActivityController<?> previous = current;
        if (previous != null)
            previous.pause();
        ActivityController<T> next = Robolectric.buildActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(scheme.get() + ":///" + command))).setup();
        if (previous != null)
            previous.stop();
        current = next;
        return next;
    }
}

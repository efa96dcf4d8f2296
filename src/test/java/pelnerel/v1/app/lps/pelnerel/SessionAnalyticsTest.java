package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.SdkServer;

/** The session and view-transition events of the app's activity changes reach the server. */
@RunWith(RobolectricTestRunner.class)
public class SessionAnalyticsTest {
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
    public void activityChangesSendSessionAndViewEvents() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        JSONObject session = arrived("session_started", null);
        arrived("app_entered_fg", null);
        arrived("view_transition", "MainActivity");

        main.get().findViewById(R.id.standardImplBtn).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<StandardImplActivity> login = Robolectric.buildActivity(StandardImplActivity.class, next).setup();
        main.stop();
        assertEquals("MainActivity", arrived("view_transition", "StandardImplActivity").getString("from_view"));

        login.pause().stop();
        assertEquals(session.getString("session_id"), arrived("app_entered_bg", "StandardImplActivity").getString("session_id"));

        // Back in the foreground, a new session starts. (restart, not start: only a restarted
        // activity dispatches its next stop.)
        login.restart().resume();
        String first = session.getString("session_id");
        String second = SdkStandIn.waitFor(() -> server.received("events").stream().filter(e ->
                "app_entered_fg".equals(e.optString("type")) && !first.equals(e.optString("session_id")))
                .map(e -> e.optString("session_id")).findFirst().orElse(null));

        // Back to MainActivity, a second MainActivity over it (resumed again after a screen over it
        // that did not cover it), back to the first: leaving the app from there ends this session.
        login.pause();
        main.restart().resume();
        login.stop();
        main.pause();
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        other.pause().resume();
        main.stop();
        other.pause();
        main.restart().resume();
        other.stop();
        main.pause().stop();
        SdkStandIn.waitFor(() -> server.received("events").stream().anyMatch(e ->
                "app_entered_bg".equals(e.optString("type")) && second.equals(e.optString("session_id"))));
    }

    private static JSONObject arrived(String type, String toView) throws InterruptedException {
        return SdkStandIn.waitFor(() -> event(server.received("events"), type, toView));
    }

    /** The first event of the type (and, unless null, to the view), or null. */
    static JSONObject event(List<JSONObject> events, String type, String toView) {
        for (JSONObject event : events)
            if (type.equals(event.optString("type")) && (toView == null || toView.equals(event.optString("to_view"))))
                return event;
        return null;
    }
}

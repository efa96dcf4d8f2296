/*
 * Checks how environment flags pick the hosts the SDK talks to. The flags set before start either
 * do nothing or take effect at it. The QA flag given to start routes the definition and campaign
 * requests, and SIMULATE shows up in the log. After start, STAGING and then DR each switch the
 * events host. Each goal is sent after its flag so that its request shows the new host.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ABBIFlags;
import stubs.SdkServer;

/**
 * ABBI.start(key, secret, flags, application) and the flags applied before it; the environment
 * flags given by setFlag after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartWithFlagsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = SdkStandIn.start(SdkStandIn.dataFolder());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Test
    public void environmentFlagsSwitchTheHosts() throws Exception {
        // Before start there is no screen tracking to restart yet: the flag does nothing.
        ABBI.setFlag(ABBIFlags.RESTART_SCREEN_TRACKING.getValue());
        ABBI.setFlag(ABBIFlags.LOGS.getValue());
        ABBI.setFlag(ABBIFlags.SIMULATE.getValue());
        // The environment flag passed to start decides the host of both the definition and the
        // campaign requests asserted just below.
        ABBI.start("flags-form-key", "flags-form-secret", ABBIFlags.QA, RuntimeEnvironment.getApplication());
        SdkStandIn.waitFor(() -> !server.queries("promotions/1001").isEmpty());
        assertEquals(List.of("qa.rtapi.orbit.example"), server.hosts("apps"));
        assertEquals(List.of("qa.rtapi.orbit.example"), server.hosts("promotions"));
        // SIMULATE is what the data load reports.
        SdkStandIn.waitFor(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("SIMULATE  MODE")));

        // Set after start, this flag applies to later requests; the goal right after it is what
        // carries the new events host.
        ABBI.setFlag(ABBIFlags.STAGING.getValue());
        ABBI.sendGoal("on_staging", null);
        SdkStandIn.waitFor(() -> server.hosts("events").contains("staging.stats.orbit.example"));
        // DR replaces STAGING, so the next goal's host must change again; the earlier staging host
        // stays in the list, hence contains rather than equals.
        ABBI.setFlag(ABBIFlags.DR.getValue());
        ABBI.sendGoal("on_dr", null);
        SdkStandIn.waitFor(() -> server.hosts("events").contains("dr.stats.orbit.example"));
    }
}

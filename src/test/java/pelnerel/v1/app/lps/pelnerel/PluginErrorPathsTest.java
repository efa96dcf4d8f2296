/*
 * Sets up data in which each user-attribute source fails in its own way, then checks the first
 * users report the SDK posts. The app definition lists four actions, one with no name, and three
 * public attributes, one tagged with the crm source. A salesforce file whose user_id matches no
 * User record reaches the stubs through a system property. A managed configuration supplies
 * department and region. After MainActivity has fetched promotion 1001, StandardImplActivity
 * starts and the test reads the first users body.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SdkServer;

/**
 * The plugins' failures: a signed-in Salesforce user without a record sets nothing, an unknown or
 * unnamed action starts nothing, an attribute of another source is not asked for, and the managed
 * configuration gives the fields it has while another is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginErrorPathsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        SdkStandIn.setAppDefinition(data, "app", "actions", new JSONArray().put(new JSONObject().put("name", "sf_vars"))
                .put(new JSONObject().put("name", "crm_vars")).put(new JSONObject()).put(new JSONObject().put("name", "wd_vars")));
        SdkStandIn.setAppDefinition(data, "app", "attributes", new JSONArray()
                .put(new JSONObject().put("name", "department").put("is_public", true))
                .put(new JSONObject().put("name", "tier").put("is_public", true))
                .put(new JSONObject().put("name", "region").put("is_public", true).put("source", "crm")));
        Path org = data.resolve("salesforce.json");
        // user_id differs from the only record's Id, so no record matches and its department value
        // must not appear in the report.
        Files.write(org, new JSONObject().put("user_id", "005B0000009").put("User", new JSONArray()
                .put(new JSONObject().put("Id", "005B0000001").put("department", "Sales")))
                .toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubs.salesforce", org.toString());
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void failedOrUnaskedFieldsSetNothing() throws Exception {
        Bundle config = new Bundle();
        config.putString("department", "Finance");
        config.putString("region", "North");
        RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        // Robolectric's shadow then returns this bundle as the application restrictions, the
        // managed configuration.
        shadowOf(restrictions).setApplicationRestrictions(config);
        Robolectric.buildActivity(MainActivity.class).setup();
        SdkStandIn.waitFor(() -> !server.queries("promotions/1001").isEmpty());
        Robolectric.buildActivity(StandardImplActivity.class).setup();

        JSONObject users = SdkStandIn.waitFor(() -> server.received("users").isEmpty() ? null : server.received("users").get(0));
        JSONObject attributes = users.getJSONObject("__attributes__");
        // Only department is expected. Region comes from the configuration too, but its attribute
        // names the crm source, so it must stay out.
        assertEquals("Finance", attributes.getString("department"));
        assertNotEquals("005B0000009", users.optString("app_user_id"));
        assertFalse(attributes.has("tier"));
        assertFalse(attributes.has("region"));
        assertFalse(users.toString(), users.toString().contains("Sales"));
    }
}

package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.LoginLookupServer;

@RunWith(RobolectricTestRunner.class)
public class DemoAppTest {

    @Test
    public void eachStartButtonOpensItsActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.standardImplBtn).performClick();
        // getNextStartedActivity removes the oldest recorded start intent, so each assertion
        // checks the intent from the click just before it.
        assertEquals(StandardImplActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.statePreservingImplBtn).performClick();
        assertEquals(PelnerelMobileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void knownAddressOpensItsInstanceAndIsRemembered() throws Exception {
        LoginLookupServer server = startLookup();
        try {
            StandardImplActivity login = submit("jane.doe@company.example");
            Intent opened = SdkStandIn.waitFor(() -> shadowOf(login).getNextStartedActivity());
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse("https://jane.company.example/mobile/#emailAddress=jane.doe@company.example"),
                    opened.getData());
            // A fresh login activity that shows the address proves the address was stored on the
            // earlier submit and read back on creation.
            StandardImplActivity again = Robolectric.buildActivity(StandardImplActivity.class).setup().get();
            assertEquals("jane.doe@company.example",
                    ((EditText) again.findViewById(R.id.EmailAddressField)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void lookupErrorsShowTheirAlerts() throws Exception {
        LoginLookupServer server = startLookup();
        try {
            submit("nobody@company.example");
            assertTrue(alertMessage().startsWith("We could not find a user with the following email address: 'nobody@company.example'"));
        } finally {
            server.stop();
        }
        // The lookup server is already stopped here. An empty address is rejected with its own
        // alert, and a known address then fails with the no-response alert because nothing serves
        // the lookup.
        submit("");
        assertEquals("Please specify an Email Address.", alertMessage());
        submit("jane.doe@company.example");
        assertTrue(alertMessage().startsWith("We could not get a response from the server."));
    }

    private static LoginLookupServer startLookup() throws Exception {
        Path data = Files.createTempFile("user-instances", ".json");
        Files.write(data, ("{\"jane.doe@company.example\": {\"instanceURI\": \"https://jane.company.example/\","
                + " \"instanceName\": \"Jane\"}}").getBytes(StandardCharsets.UTF_8));
        LoginLookupServer server = new LoginLookupServer(data, 443);
        server.start();
        return server;
    }

    private static StandardImplActivity submit(String address) {
        StandardImplActivity login = Robolectric.buildActivity(StandardImplActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.EmailAddressField)).setText(address);
        login.findViewById(R.id.SubmitButton).performClick();
        return login;
    }

    /** The message of the newest alert other than the progress dialog, which it then dismisses. */
    private static String alertMessage() throws InterruptedException {
        AlertDialog alert = SdkStandIn.waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && !(latest instanceof android.app.ProgressDialog) ? latest : null;
        });
        String message = shadowOf(alert).getMessage().toString();
        // getLatestAlertDialog keeps returning this dialog, so dismissing it lets the next
        // alertMessage call wait for a newly shown alert instead.
        alert.dismiss();
        return message;
    }
}

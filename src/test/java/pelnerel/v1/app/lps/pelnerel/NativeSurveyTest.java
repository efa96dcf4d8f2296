package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * A native survey's submit stays disabled until every mandatory question is answered; on
 * submit the answers become user attributes survey_(campaign)_(question cta id)_(type), sent with
 * the next users post. A question in a survey item takes the item's cta id.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeSurveyTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("type", 4));
        // The text block goes through formatted, so each literal % is written %%. The four %s are
        // filled in order: Red and Blue for the checkbox, Yes and No for the radio.
        CampaignScreen.setFields(data, 1001, new JSONObject().put("height", "400"), """
                [{"type": "input", "subtype": "text", "hint": "Name", "mandatory": true, "cta_id": 11,
                  "style": {"width": "90%%", "height": "40", "hAlign": "center", "vAlign": "top"}},
                 {"type": "input", "subtype": "checkbox", "mandatory": true, "cta_id": 12,
                  "style": {"width": "90%%", "height": "60", "hAlign": "center", "vAlign": "top", "y": "50"},
                  "children": [%s, %s]},
                 {"type": "group", "subtype": "survey-item", "cta_id": 13,
                  "style": {"width": "90%%", "height": "60", "hAlign": "center", "vAlign": "top", "y": "120"},
                  "children": [{"type": "input", "subtype": "radio", "mandatory": true,
                    "style": {"width": "90%%", "height": "60", "hAlign": "center", "vAlign": "top"}, "children": [%s, %s]}]},
                 {"type": "input", "subtype": "rate", "title": "Rate us", "min_value": 1, "max_value": 5, "mandatory": true, "cta_id": 14,
                  "style": {"width": "90%%", "height": "60", "hAlign": "center", "vAlign": "top", "y": "190"}},
                 {"type": "input", "subtype": "text", "hint": "Optional", "cta_id": 16,
                  "style": {"width": "90%%", "height": "40", "hAlign": "center", "vAlign": "top", "y": "260"}},
                 {"type": "btn", "text": "Send", "cta": "abbi://submit", "cta_id": 15,
                  "style": {"width": "90%%", "height": "40", "hAlign": "center", "vAlign": "bottom"}}]"""
                .formatted(choice("checkbox-item", "Red"), choice("checkbox-item", "Blue"), choice("radio-item", "Yes"), choice("radio-item", "No")));
        server = SdkStandIn.start(data);
    }

    private static String choice(String type, String text) {
        // Plain concatenation, not formatted, so % is written once; for example,
        // choice("radio-item", "Yes") gives a 100%-wide, 28-high Yes option.
        return "{\"type\": \"" + type + "\", \"text\": \"" + text + "\", \"style\": {\"width\": \"100%\", \"height\": \"28\"}}";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void submitWaitsForEveryAnswerThenTheAnswersAreSentAsUserAttributes() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView send = SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Send"));
        CampaignScreen.shownOf(main, EditText.class).setText("Ada");
        // The optional question stays unanswered.
        CampaignScreen.shown(main, "Red").performClick();
        CampaignScreen.shown(main, "Yes").performClick();
        // Name, checkbox and radio are answered, but the mandatory rate is not, so Send must still
        // be disabled.
        assertFalse(send.isEnabled());
        // A rate option is shown as its number, here 4 within min_value 1 and max_value 5;
        // answering it completes the mandatory set.
        CampaignScreen.shown(main, "4").performClick();
        assertTrue(send.isEnabled());

        send.performClick();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Send") == null);
        Robolectric.buildActivity(StandardImplActivity.class).setup();
        // Gives null while no users post has arrived, so waitFor keeps polling; only the first
        // post is read.
        JSONObject attributes = SdkStandIn.waitFor(() -> server.received("users").isEmpty() ? null
                : server.received("users").get(0).optJSONObject("__attributes__"));
        // Keys are built from campaign 1001, the question's cta_id and its subtype; the radio
        // takes 13 from its survey-item group because it has no cta_id of its own.
        assertEquals("Ada", attributes.getString("survey_1001_11_text"));
        assertEquals("Red", attributes.getString("survey_1001_12_checkbox"));
        assertEquals("Yes", attributes.getString("survey_1001_13_radio"));
        assertEquals("4", attributes.getString("survey_1001_14_rate"));
        // The optional field with cta_id 16 was left empty, so no attribute is sent for it.
        assertFalse(attributes.has("survey_1001_16_text"));
    }
}

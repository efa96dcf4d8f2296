package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.SurveyView;
import stubs.SdkServer;

/** A web survey opens its URL in the campaign's web view; the page's submit or close ends it. */
@RunWith(RobolectricTestRunner.class)
public class WebSurveyTest {
    private static final String URL = "https://localhost/sdk/survey.html";
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("type", 2).put("key", "survey"));
        CampaignScreen.setFilter(data, 1001, "false");
        CampaignScreen.setFields(data, 1001, new JSONObject(), "[]");
        Path content = data.resolve("promotions/1001.json");
        JSONObject campaign = new JSONObject(new String(Files.readAllBytes(content), StandardCharsets.UTF_8));
        campaign.getJSONObject("content").put("url", URL);
        Files.write(content, campaign.toString().getBytes(StandardCharsets.UTF_8));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void surveyPageOpensAndItsSubmitOrCloseEndsTheCampaign() throws Exception {
        ABBI.trigger("survey");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String link : new String[]{"abbi://submit", "abbi://close"}) {
            // The submit pass has already ended the campaign, so it is triggered again before the
            // close link is tried.
            if (link.equals("abbi://close"))
                ABBI.trigger("survey");
            // The web view fills the survey view on a device; Robolectric's measures it 0 by 0.
            WebView page = (WebView) SdkStandIn.waitFor(() -> CampaignScreen.shownOf(main, SurveyView.class)).getChildAt(0);
            assertEquals(URL, shadowOf(page).getLastLoadedUrl());
            // The page navigates to the link.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
            SdkStandIn.waitFor(() -> CampaignScreen.shownOf(main, SurveyView.class) == null && server.received("events").stream()
                    .anyMatch(e -> "promo_clk".equals(e.optString("type")) && link.equals(e.optString("clk_type"))));
        }
    }
}

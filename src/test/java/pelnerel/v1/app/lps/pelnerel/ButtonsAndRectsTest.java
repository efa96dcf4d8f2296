/*
 * Checks the field types of a campaign card by reshaping campaign 1001 so it shows only when the
 * "cta" trigger fires. Its card holds a styled button, a rectangle with a link and a plain
 * rectangle placed by edge offsets. Each of three rounds triggers the campaign, waits for a field,
 * taps it, and waits until the campaign is gone and the server has a matching click event. The
 * rectangle round also checks placement and the started intent, the button round checks colours,
 * and the close round checks the close image and its reported id of -1.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.RectView;
import stubs.SdkServer;

/**
 * A styled button and rectangle report their CTA when tapped; the close button closes the
 * campaign; a rectangle without a link is placed by its edge offsets.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonsAndRectsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // The entry's key matches the name later passed to ABBI.trigger.
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("key", "cta"));
        // A "false" filter keeps the campaign from showing by itself at launch, so it appears only
        // after each trigger.
        CampaignScreen.setFilter(data, 1001, "false");
        // hideCloseBtn "false" keeps the close button for the last round. The fields are the
        // button (CTA id 3), the linked rectangle (CTA id 4), and a plain rectangle 30 by 30 with
        // right 20 and bottom 10.
        CampaignScreen.setFields(data, 1001, new JSONObject().put("hideCloseBtn", "false"), """
                [{"type": "btn", "text": "Go", "cta": "https://example.com/go", "cta_id": 3, "style": {"font-size": "16px",
                  "color": "#FFFFFF", "background-color": "#3366CC", "width": "50%", "height": "48", "hAlign": "left", "vAlign": "bottom"}},
                 {"type": "rect", "cta": "https://example.com/rect", "cta_id": 4, "style": {"background-color": "#FFCC00",
                  "width": "40", "height": "40", "hAlign": "right", "vAlign": "bottom"}},
                 {"type": "rect", "style": {"background-color": "#00CC00", "width": "30", "height": "30", "top": "-1",
                  "right": "20", "bottom": "10"}}]""");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void buttonAndRectReportTheirCtaAndCloseButtonCloses() throws Exception {
        // The trigger fires before the activity exists; the campaign appears once the activity is
        // set up.
        ABBI.trigger("cta");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first RectView in tree order is the linked rectangle, as the colour check below
        // confirms.
        RectView rect = SdkStandIn.waitFor(() -> CampaignScreen.shownOf(main, RectView.class));
        // A plain rectangle placed by its right and bottom offsets sits that far inside the card's edges.
        ViewGroup card = (ViewGroup) rect.getParent();
        // The view right after it in the card is the plain rectangle.
        View corner = card.getChildAt(card.indexOfChild(rect) + 1);
        // For example, a card 400 wide with the corner's right edge at 380 gives 20, the right
        // offset; the bottom offset of 10 is checked the same way.
        assertEquals(20, card.getWidth() - corner.getRight());
        assertEquals(10, card.getHeight() - corner.getBottom());
        assertEquals(Color.parseColor("#FFCC00"), ((GradientDrawable) rect.getBackground()).getColor().getDefaultColor());
        rect.performClick();
        awaitClosedAfterClick(main, 4, "https://example.com/rect");
        // Besides the click event, the rectangle's link is started as an activity whose data is
        // that link.
        assertEquals("https://example.com/rect", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        ABBI.trigger("cta");
        TextView button = SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Go"));
        // "#FFFFFF" parses to Color.WHITE.
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        assertEquals(Color.parseColor("#3366CC"), ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        button.performClick();
        awaitClosedAfterClick(main, 3, "https://example.com/go");

        ABBI.trigger("cta");
        // The close button shows the close_button asset, 80 px square.
        ImageView close = SdkStandIn.waitFor(() -> CampaignScreen.shownOf(main, ImageView.class));
        assertEquals("close", close.getContentDescription());
        assertEquals(80, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
        close.performClick();
        awaitClosedAfterClick(main, -1, "abbi://close");
    }

    /**
     * Waits until no view inside a campaign shows and the server has a promo_clk with this CTA id
     * and link. Events pile up across rounds, but each round uses a different CTA id, so an
     * earlier click never satisfies a later wait.
     */
    private static void awaitClosedAfterClick(Activity main, long ctaId, String link) throws InterruptedException {
        SdkStandIn.waitFor(() -> CampaignScreen.shownOf(main, View.class) == null && server.received("events").stream().anyMatch(e ->
                "promo_clk".equals(e.optString("type")) && e.optLong("cta_id") == ctaId && link.equals(e.optString("clk_type"))));
    }
}

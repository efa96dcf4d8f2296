package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.CarouselView;
import abbi.io.abbisdk.ItemListView;
import stubs.SdkServer;

/** A group, a list with a header and items, and a carousel moved by its slide buttons. */
@RunWith(RobolectricTestRunner.class)
public class GroupsListsAndCarouselsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // The template goes through formatted, which turns each %% into %, so widths reach the
        // JSON as "90%". The text() results are arguments, not format patterns, so their single %
        // is left as it is.
        CampaignScreen.setFields(data, 1001, new JSONObject().put("height", "400"), """
                [{"type": "group", "style": {"width": "90%%", "height": "40", "hAlign": "center", "vAlign": "top"},
                  "children": [%s]},
                 {"type": "group", "subtype": "list", "style": {"width": "90%%", "height": "90", "hAlign": "center", "vAlign": "top", "y": "50",
                  "divider": {"show": true, "color": "#999999"}}, "children": [
                   {"type": "group", "subtype": "list-header", "style": {"width": "100%%", "height": "30"}, "children": [%s]},
                   {"type": "group", "subtype": "list-item", "style": {"width": "100%%", "height": "30"}, "children": [%s]},
                   {"type": "group", "subtype": "list-item", "style": {"width": "100%%", "height": "30"}, "children": [%s]}]},
                 {"type": "group", "subtype": "carousel", "style": {"width": "90%%", "height": "100", "hAlign": "center", "vAlign": "top", "y": "150"},
                  "children": [%s, %s]},
                 {"type": "btn", "text": "Back", "cta": "abbi://previousSlide", "style": {"width": "40%%", "height": "40", "hAlign": "left", "vAlign": "bottom"}},
                 {"type": "btn", "text": "Next", "cta": "abbi://nextSlide", "style": {"width": "40%%", "height": "40", "hAlign": "right", "vAlign": "bottom"}}]"""
                .formatted(text("In a group"), text("Header"), text("Item 1"), text("Item 2"), text("Slide 1"), text("Slide 2")));
        server = SdkStandIn.start(data);
    }

    /**
     * Builds a text element with fixed styling; its output fills the template's %s places in
     * order.
     */
    private static String text(String text) {
        return "{\"type\": \"text\", \"text\": \"" + text + "\", \"style\": {\"width\": \"90%\", \"height\": \"24\", \"hAlign\": \"center\", \"vAlign\": \"middle\"}}";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void groupListAndCarouselShowAndSlideButtonsMoveTheCarousel() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "In a group"));
        // The adapter counts three rows: the header plus the two items.
        assertEquals(3, CampaignScreen.shownOf(main, ItemListView.class).getAdapter().getCount());
        for (String row : new String[]{"Header", "Item 1", "Item 2"})
            assertNotNull(row, CampaignScreen.shown(main, row));
        CarouselView carousel = CampaignScreen.shownOf(main, CarouselView.class);
        assertNotNull(CampaignScreen.shown(main, "Slide 1"));

        // Next moves the carousel from slide 0 to 1. slideShown(1) then needs an event with
        // sub_sequence_id 1 and prev_sub_sequence_id 0.
        CampaignScreen.shown(main, "Next").performClick();
        SdkStandIn.waitFor(() -> carousel.getCurrentItem() == 1 && slideShown(1));
        // The second Next is pressed on the last slide; after it, Back must land on slide 0, seen
        // in an event from slide 1.
        CampaignScreen.shown(main, "Next").performClick();
        CampaignScreen.shown(main, "Back").performClick();
        SdkStandIn.waitFor(() -> carousel.getCurrentItem() == 0 && slideShown(0));
    }

    /** The slide's impression event with the slide it came from. */
    private static boolean slideShown(int slide) {
        // With two slides, the previous slide is always the other one, so 1 - slide gives it: 0
        // for slide 1 and 1 for slide 0.
        return server.received("events").stream().anyMatch(e -> "slide".equals(e.optString("content_type"))
                && e.optInt("sub_sequence_id") == slide && e.optInt("prev_sub_sequence_id") == 1 - slide);
    }
}

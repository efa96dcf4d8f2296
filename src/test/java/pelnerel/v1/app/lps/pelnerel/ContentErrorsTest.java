package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.GifView;
import abbi.io.abbisdk.PromoImageView;
import stubs.SdkServer;

/**
 * Content the SDK cannot fully draw: each element falls back or is left out alone, and the rest of
 * the campaign shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentErrorsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // A still picture under a GIF name.
        Files.copy(data.resolve("assets/images/close_button.png"), data.resolve("assets/images/still.gif"));
        // The five %s slots are all filled with BOX, so both texts, the button, the group and the
        // group's child share one 90%-wide, 30-high, top-centred box and differ only in their own
        // y. The two images carry their own 40 by 40 style instead.
        CampaignScreen.setFields(data, 1001, new JSONObject().put("height", "400"), """
                [{"type": "text", "text": "[no_such_string]", "style": {"font-family": "NoSuchFont", %s "y": "0"}},
                 {"type": "text", "text": "Bad colour", "style": {"color": "#XYZXYZ", %s "y": "40"}},
                 {"type": "btn", "text": "No colour", "cta": "abbi://none", "style": {%s "y": "80"}},
                 {"type": "group", "subtype": "no-such-group", "style": {%s "y": "120"}, "children": [
                   {"type": "text", "text": "In a plain group", "style": {%s "y": "0"}}]},
                 {"type": "img", "url": "https://localhost/sdk/images/missing.png", "style": {"width": "40", "height": "40",
                  "hAlign": "left", "vAlign": "bottom"}},
                 {"type": "img", "url": "https://localhost/sdk/images/still.gif", "style": {"width": "40", "height": "40",
                  "hAlign": "right", "vAlign": "bottom"}}]""".formatted(BOX, BOX, BOX, BOX, BOX));
        server = SdkStandIn.start(data);
    }

    /**
     * As a compile-time constant it is ready when startServer runs, even though it is declared
     * below it. Its trailing comma lets each element append its "y" entry right after it.
     */
    private static final String BOX = "\"width\": \"90%\", \"height\": \"30\", \"hAlign\": \"center\", \"vAlign\": \"top\",";

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void eachFaultyElementFallsBackOrIsLeftOut() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An unknown resource name shows without its brackets, in the default font for an unknown font.
        assertNull(SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "no_such_string")).getTypeface());
        assertNotNull(CampaignScreen.shown(main, "No colour"));
        assertNotNull(CampaignScreen.shown(main, "In a plain group"));
        assertNull("an unreadable colour leaves the text out", CampaignScreen.shown(main, "Bad colour"));

        // The missing image shows nothing; the still "GIF" shows as a plain image.
        assertNull(CampaignScreen.shownOf(main, GifView.class));
        List<PromoImageView> images = new ArrayList<>();
        collect(main.getWindow().getDecorView(), images);
        // Two views are expected even though one image is missing, so the missing image keeps a
        // PromoImageView whose bitmap is null. The index checks rely on collect's depth-first
        // order placing that view before the still GIF's.
        assertEquals(2, images.size());
        assertNull(((BitmapDrawable) images.get(0).getDrawable()).getBitmap());
        assertEquals(24, ((BitmapDrawable) images.get(1).getDrawable()).getBitmap().getWidth());
    }

    private static void collect(View view, List<PromoImageView> images) {
        if (view instanceof PromoImageView)
            images.add((PromoImageView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), images);
    }
}

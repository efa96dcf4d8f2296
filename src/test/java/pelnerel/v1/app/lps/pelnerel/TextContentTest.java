/*
 * Checks how campaign text fields render. Before the server starts, the setup replaces campaign
 * 1001's fields with three styled texts. The test sets a public user attribute before building the
 * activity, so the marker in the first text can resolve. It then inspects the shown TextViews for
 * color, size, gravity, font and border. Native graphics mode makes the border pixels readable
 * from a bitmap.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import abbi.io.abbisdk.ABBI;
import stubs.SdkServer;

/**
 * A text shows with its style and the app's font, its markers evaluated, and a resource
 * text; a bold text in a font named by its file keeps its weight and its border.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextContentTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // The first field embeds a marker for the public attribute first_name and names the font
        // without an extension. The second field is the resource reference "[app_name]". The third
        // field names the same font by its file, asks for bold, and has a 2-wide blue border with
        // no background.
        CampaignScreen.setFields(data, 1001, new JSONObject(), """
                [{"type": "text", "text": "Hi __wmes__APP_PUBLIC(first_name)__wmee__!", "style": {"font-size": "20px",
                  "color": "#CC0000", "font-family": "DejaVuSansMono-Oblique", "text-alignment": "left",
                  "width": "90%", "height": "40", "hAlign": "center", "vAlign": "top"}},
                 {"type": "text", "text": "[app_name]", "style": {"width": "90%", "height": "40", "hAlign": "center", "vAlign": "bottom"}},
                 {"type": "text", "text": "Framed", "style": {"font-family": "DejaVuSansMono-Oblique.ttf", "font-weight": "bold",
                  "border-width": "2", "border-color": "#0000FF", "width": "50%", "height": "40", "hAlign": "center", "vAlign": "middle"}}]""");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void textShowsStyledWithItsMarkersAndResourcesResolved() throws Exception {
        // The value contains a space and an apostrophe, and the expected text holds them
        // unchanged.
        ABBI.setUserAttribute("first_name", "Ada O'Neill");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView text = SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Hi Ada O'Neill!"));
        assertEquals(Color.parseColor("#CC0000"), text.getCurrentTextColor());
        // The style's "20px" is expected as 20 scaled pixels converted with the display metrics,
        // compared within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, main.getResources().getDisplayMetrics()),
                text.getTextSize(), 0.01f);
        // "left" alignment combines with vertical centering in the field's box.
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.LEFT, text.getGravity());
        // The app's font, found by name among its assets, is monospaced.
        assertEquals(text.getPaint().measureText("MMMMM"), text.getPaint().measureText("iiiii"), 0.01f);
        // The second field resolves to the app's app_name string resource.
        assertNotNull(CampaignScreen.shown(main, main.getString(R.string.app_name)));

        // A font named by its asset file keeps the bold weight, and a border without a background shows.
        TextView framed = CampaignScreen.shown(main, "Framed");
        // Equal widths for "MMMMM" and "iiiii" show that the monospaced font survived the bold
        // request.
        assertTrue(framed.getTypeface().isBold());
        assertEquals(framed.getPaint().measureText("MMMMM"), framed.getPaint().measureText("iiiii"), 0.01f);
        Bitmap drawn = Bitmap.createBitmap(framed.getWidth(), framed.getHeight(), Bitmap.Config.ARGB_8888);
        framed.draw(new Canvas(drawn));
        // The leftmost pixel at mid-height must be pure blue, so the border is drawn at the view's
        // edge.
        assertEquals(Color.BLUE, drawn.getPixel(0, framed.getHeight() / 2));
    }
}

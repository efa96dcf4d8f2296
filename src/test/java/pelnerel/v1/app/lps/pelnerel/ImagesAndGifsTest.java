package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.GifView;
import abbi.io.abbisdk.IdGenerator;
import abbi.io.abbisdk.PromoImageView;
import stubs.SdkServer;

/**
 * An image from the stand-in's assets shows with rounded corners and a border and is kept
 * on disk, whose copy the next start uses, apart from an image of the same file name in another
 * folder; a GIF plays. The SDK's package is instrumented so that the test moves the clock to the
 * next start (ABBI.restart) instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "abbi.io.abbisdk")
public class ImagesAndGifsTest {
    private static Path data;
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        data = SdkStandIn.dataFolder();
        // Another picture of the same file name in another folder.
        Files.createDirectories(data.resolve("assets/images/other"));
        Files.copy(data.resolve("assets/images/close_button.png"), data.resolve("assets/images/other/sample.png"));
        CampaignScreen.editCampaign(data, 1001, new JSONObject().put("key", "images"));
        CampaignScreen.setFields(data, 1001, new JSONObject(), """
                [{"type": "img", "url": "https://localhost/sdk/images/sample.png", "style": {"width": "60", "height": "40",
                  "border-radius": "6", "border-width": "2", "border-color": "#000000", "hAlign": "left", "vAlign": "top"}},
                 {"type": "img", "url": "https://localhost/sdk/images/sample.gif", "style": {"width": "40", "height": "40",
                  "hAlign": "right", "vAlign": "top"}},
                 {"type": "img", "url": "https://localhost/sdk/images/other/sample.png", "style": {"width": "40", "height": "20",
                  "content_mode": "scale_aspect_fill", "accessibilityLabel": "other", "hAlign": "center", "vAlign": "middle"}},
                 {"type": "btn", "text": "OK", "cta": "abbi://close", "style": {"width": "50%", "height": "40", "hAlign": "center", "vAlign": "bottom"}}]""");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void imageShowsRoundedFromNetworkThenDiskAndGifPlays() throws Exception {
        // Shown on a trigger: the clock starts at 0 here, too soon for a static campaign.
        ABBI.trigger("images");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int border = Math.round(2 * main.getResources().getDisplayMetrics().density);
        Bitmap image = SdkStandIn.waitFor(() -> shownImage(main));
        assertEquals(60 + 2 * border, image.getWidth());
        assertEquals(40 + 2 * border, image.getHeight());
        assertEquals("rounded corner", 0, Color.alpha(image.getPixel(0, 0)));
        assertEquals(Color.BLACK, image.getPixel(image.getWidth() / 2, 1));
        assertEquals(Color.parseColor("#33AA55"), image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
        // The picture is whole inside the border, which frames it on the right as on the left.
        assertEquals(Color.parseColor("#33AA55"), image.getPixel(image.getWidth() - border - 1, image.getHeight() / 2));
        assertEquals(Color.BLACK, image.getPixel(image.getWidth() - 1, image.getHeight() / 2));
        // The same file name under another folder is its own picture, filled and cropped into its box.
        PromoImageView other = SdkStandIn.waitFor(() -> shownImageView(main.getWindow().getDecorView(), "other"));
        assertEquals(24, ((BitmapDrawable) other.getDrawable()).getBitmap().getWidth());
        assertEquals(ImageView.ScaleType.CENTER_CROP, other.getScaleType());

        GifView gif = CampaignScreen.shownOf(main, GifView.class);
        int first = centerOf(gif);
        SdkStandIn.waitFor(() -> centerOf(gif) != first);

        // The disk copy of the image, replaced by another picture, is what the next start shows.
        Path disk = main.getFilesDir().toPath().resolve("abbi_assets/" + IdGenerator.encode("https://localhost/sdk/images/sample.png"));
        assertTrue(Files.isRegularFile(disk));
        Files.copy(data.resolve("assets/images/close_button.png"), disk, StandardCopyOption.REPLACE_EXISTING);
        Files.delete(data.resolve("assets/images/sample.png"));
        CampaignScreen.shown(main, "OK").performClick();
        SdkStandIn.waitFor(() -> shownImage(main) == null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        ABBI.restart();
        ABBI.trigger("images");
        assertEquals(24 + 2 * border, SdkStandIn.waitFor(() -> shownImage(main)).getWidth());
    }

    private static Bitmap shownImage(Activity main) {
        PromoImageView view = CampaignScreen.shownOf(main, PromoImageView.class);
        return view == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static PromoImageView shownImageView(View view, String description) {
        if (view instanceof PromoImageView && view.isShown() && description.equals(String.valueOf(view.getContentDescription())))
            return (PromoImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PromoImageView found = shownImageView(((ViewGroup) view).getChildAt(i), description);
            if (found != null)
                return found;
        }
        return null;
    }

    private static int centerOf(GifView gif) {
        Bitmap frame = Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888);
        gif.draw(new Canvas(frame));
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }
}

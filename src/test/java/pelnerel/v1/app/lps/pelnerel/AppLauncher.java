package pelnerel.v1.app.lps.pelnerel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.LoginLookupServer;

/**
 * The start command (see README): starts the lookup stand-in, launches the launcher activity
 * under Robolectric, writes target/screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        LoginLookupServer lookup = new LoginLookupServer(Paths.get("stubs/data/user-instances.json"), 443);
        lookup.start();
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
            printTexts(screen);
        } finally {
            lookup.stop();
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown())
            System.out.println("  " + (((TextView) view).length() > 0 ? ((TextView) view).getText()
                    : "[" + ((TextView) view).getHint() + "]"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}

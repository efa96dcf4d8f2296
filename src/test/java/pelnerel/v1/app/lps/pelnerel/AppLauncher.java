/*
 * Runs the app once under Robolectric with native graphics, as a launch command rather than an
 * assertion test. Before the application exists, it starts two local servers on port 443: the
 * SDK's, fed from a data folder, and the login lookup service fed from
 * stubs/data/user-instances.json. start then builds MainActivity and pumps the main looper for
 * run.ms milliseconds, default 8000. Finally it draws the decor view into target/screen.png and
 * prints every visible text view's text, or its hint in brackets when empty.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.LoginLookupServer;
import stubs.SdkServer;

/**
 * The start command (see README): starts the stand-ins (the SDK's server from stubs/data/sdk and
 * the lookup service), launches the launcher activity under Robolectric, lets it run for a few
 * seconds, writes target/screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Both servers are static because JUnit runs BeforeClass and AfterClass on the class, and they
     * live for the whole run.
     */
    private static SdkServer sdkServer;
    private static LoginLookupServer lookup;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Before the application object exists, so that the SDK's start reaches its server.
        sdkServer = new SdkServer(Paths.get(System.getProperty("sdk.data", "stubs/data/sdk")), 443);
        sdkServer.start();
        lookup = new LoginLookupServer(Paths.get("stubs/data/user-instances.json"), 443);
        lookup.start();
    }

    @AfterClass
    public static void stopStandIns() {
        // Stopped in reverse order of starting.
        lookup.stop();
        sdkServer.stop();
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Wall-clock deadline taken from the run.ms property, e.g. -Drun.ms=3000 runs about 3 s.
        long end = System.currentTimeMillis() + Long.getLong("run.ms", 8000);
        while (System.currentTimeMillis() < end) {
            // Each round advances the looper 100 ms and sleeps 100 ms of real time, so network
            // threads can answer between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; setup() has already measured it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder doesn't exist in the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // Hidden text views are skipped. An empty one prints its hint in brackets, which is
        // "[null]" when it has no hint.
        if (view instanceof TextView && view.isShown())
            System.out.println("  " + (((TextView) view).length() > 0 ? ((TextView) view).getText()
                    : "[" + ((TextView) view).getHint() + "]"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}

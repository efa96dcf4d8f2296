package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import abbi.io.abbisdk.BalloonStepView;
import abbi.io.abbisdk.TargetOverlayView;
import abbi.io.abbisdk.TooltipManager;
import abbi.io.abbisdk.TooltipStepView;
import stubs.SdkServer;

/**
 * The step display kinds. An overlay (0) masks the screen but for a hole over its target,
 * shows its content beside the target and lets a tap on the target through; a balloon (1) shows
 * its content in a tooltip bubble at the target; a popup step (2) shows its content alone. A tap
 * on the target of an overlay or a balloon moves the walkthrough to its next step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepDisplayKindsTest {
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        JSONObject balloon = WalkthroughData.step(1, MainActivity.class, WalkthroughData.byId(MainActivity.class, "SubmitButton"),
                "Balloon step", "Next", "abbi://wt/step");
        // The balloon's text has a transparent fill, which its bubble takes: a bubble that draws no fill.
        balloon.getJSONArray("components").getJSONObject(1).getJSONArray("fields").getJSONObject(0).getJSONObject("style")
                .put("background-color", "#000000").put("opacity", 0);
        WalkthroughData.write(data, new JSONObject(),
                WalkthroughData.step(0, MainActivity.class, WalkthroughData.byId(MainActivity.class, "standardImplBtn"),
                        "Overlay step", "Next", "abbi://wt/step"),
                balloon,
                WalkthroughData.step(2, MainActivity.class, null, "Popup step", "Done", "abbi://wt/step"));
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Rect rect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    private static View ancestor(View view, Class<?> type) {
        while (view != null && !type.isInstance(view))
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    private static int brightness(Activity activity, int x, int y) {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(x, y);
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
    }

    private static void tap(Activity activity, View view) {
        Rect rect = rect(view);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, action, rect.centerX(), rect.centerY(), 0));
    }

    private static long events(String type) {
        return server.received("events").stream().filter(e -> type.equals(e.optString("type"))).count();
    }

    @Test
    public void eachKindShowsItsWay() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View standard = main.findViewById(R.id.standardImplBtn);

        View overlayText = SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Overlay step"));
        assertEquals(TargetOverlayView.class, main.getFragmentManager().findFragmentById(android.R.id.content).getClass());
        Rect target = rect(standard);
        assertFalse(Rect.intersects(target, rect(overlayText)));
        // The same button style, masked beside the target and clear over it.
        Rect masked = rect(main.findViewById(R.id.SubmitButton));
        assertTrue(brightness(main, target.centerX(), target.centerY()) > brightness(main, masked.centerX(), masked.centerY()) + 100);
        // The tap reaches the button and moves the walkthrough on, the overlay's tooltip gone.
        tap(main, standard);
        assertEquals(StandardImplActivity.class.getName(),
                SdkStandIn.waitFor(() -> shadowOf(main).getNextStartedActivity()).getComponent().getClassName());
        View balloonText = SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Balloon step"));
        assertNull(CampaignScreen.shown(main, "Overlay step"));
        assertEquals(BalloonStepView.class, main.getFragmentManager().findFragmentById(android.R.id.content).getClass());
        assertTrue(ancestor(balloonText, TooltipManager.TooltipView.class) != null);

        tap(main, main.findViewById(R.id.SubmitButton));
        SdkStandIn.waitFor(() -> CampaignScreen.shown(main, "Popup step"));
        assertNull(CampaignScreen.shown(main, "Balloon step"));
        assertEquals(TooltipStepView.class, main.getFragmentManager().findFragmentById(android.R.id.content).getClass());
        SdkStandIn.waitFor(() -> events("step_clk") == 2 && events("step_imp") == 3);
    }
}

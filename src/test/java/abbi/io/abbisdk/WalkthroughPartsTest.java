/*
 * Checks the pieces a walkthrough is built from. These are the editor's progress bar
 * (ProgressTracker), which slides its row of step cells when they don't fit, and the element
 * picker (ViewTargeter) for web and native views. It also covers the retrying element search
 * (ActionScheduler) and a cache of support-library classes. Walkthroughs are built from JSON by
 * the walkthrough helper, and at() moves one to a step before wrapping it in a StepEditEvent.
 * Animations and retries run on Robolectric's main looper, so tests advance it with idle(ms).
 * Drawing is observed through a Canvas that records every rect the bar paints.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.model.WMPromotionObject;

/**
 * The rules of a walkthrough's parts: the editor's progress bar, the steps of a web element pick,
 * the retries of a step's search, and the support classes an app may lack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalkthroughPartsTest {
    /**
     * A fresh application is fetched and set on ABBI before every test, so each test starts from
     * it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ABBI.setApp(app);
    }

    /** A walkthrough of count overlay steps, each with a component and the editor's state. */
    private static WalkthroughPromotion walkthrough(int count, int state) throws Exception {
        // Each step has one component with an empty field list. _id 7 and type 1 make
        // promotionWithData return a walkthrough, which the cast relies on.
        JSONArray steps = new JSONArray();
        for (int i = 0; i < count; i++)
            steps.put(new JSONObject().put("step_type", 0).put("state", state)
                    .put("components", new JSONArray().put(new JSONObject().put("fields", new JSONArray()))));
        return (WalkthroughPromotion) WMPromotionObject.promotionWithData(
                new JSONObject().put("_id", 7).put("type", 1).put("steps", steps));
    }

    private static StepEditEvent at(WalkthroughPromotion walkthrough, int step) {
        // The index is set before the event is built, so the event reflects that step.
        walkthrough.setCurrentStepIndex(step);
        return new StepEditEvent(walkthrough, false, true, false);
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms, which lets the bar's slide animation and the
        // scheduler's retries run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The rects the bar draws, in order: bar, cells, toggle button, end overlay (overflow), marker. */
    private static List<RectF> drawn(ProgressTracker tracker) {
        List<RectF> rects = new ArrayList<>();
        tracker.onDraw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                // Copied, so later changes to a RectF object the tracker reuses can't rewrite
                // entries already in the list.
                rects.add(new RectF(rect));
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                rects.add(new RectF(left, top, right, bottom));
            }
        });
        return rects;
    }

    @Test
    public void aProgressBarTooNarrowForItsStepsSlidesWithTheStepAndKeepsItsButtonClear() throws Exception {
        ProgressTracker tracker = new ProgressTracker(app);
        // Thirty steps are more than the bar can show at once, which makes the row slide.
        WalkthroughPromotion tour = walkthrough(30, 0);
        tracker.setData(at(tour, 0));
        // Index 1 is the first cell, whose left edge marks where the row starts before any slide.
        float rowStart = drawn(tracker).get(1).left;

        tracker.setData(at(tour, 1));
        // 700 ms of looper time lets the slide animation finish before the rects are read.
        idle(700);
        List<RectF> forward = drawn(tracker);
        // Index 2 is the cell of step 1, and the last rect is the marker, so their left edges must
        // match.
        assertEquals("the marker ends on its cell", forward.get(2).left, forward.get(forward.size() - 1).left, 0.01f);

        tracker.setData(at(tour, 0));
        idle(700);
        List<RectF> back = drawn(tracker);
        assertEquals("a step back slides the row back", rowStart, back.get(1).left, 0.01f);
        // back.size() - 2 is the rect drawn just before the marker, whose right edge must not pass
        // the toggle button's start.
        assertTrue("the total's cell leaves the toggle button clear", back.get(back.size() - 2).right <= tracker.getStartX());
    }

    @Test
    public void newStepStatesAtTheSameStepAreRedrawn() throws Exception {
        int[] invalidated = {0};
        ProgressTracker tracker = new ProgressTracker(app) {
            @Override
            public void invalidate() {
                invalidated[0]++;
                super.invalidate();
            }
        };
        tracker.setData(at(walkthrough(3, 0), 1));
        // The count is reset after the first setData, so only the second call's invalidations are
        // counted.
        invalidated[0] = 0;
        // Same step index 1 but a new state (0 to 1): the bar must redraw although the step didn't
        // change.
        tracker.setData(at(walkthrough(3, 1), 1));
        assertTrue(invalidated[0] > 0);
    }

    private static ViewTargeter targeter() {
        // The listener does nothing; the tests read the targeter's state directly instead.
        return new ViewTargeter(new ViewTargeter.ViewListener() {
            @Override
            public void onView(View view, RectF bounds, boolean append) {
            }

            @Override
            public void onClose() {
            }
        });
    }

    @Test
    public void aWebPickReplaysEachOfItsStepsWhenComingBack() throws Exception {
        WebView web = new WebView(app);
        ViewTargeter targeter = targeter();
        // Starts a web pick at (5, 5); each step asks the page through evaluateJavascript.
        targeter.start(web, 5, 5, false);
        for (String selector : new String[]{"a#picked", "div#parent", "body>div"}) {
            if (!selector.equals("a#picked"))
                targeter.next();
            // Answers the most recent script with the step's selector and bounds. more=true keeps
            // a next step possible.
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(new JSONObject().put("selector", selector)
                    .put("left", 0).put("top", 0).put("right", 10).put("bottom", 10).put("more", true).toString());
        }
        // Stepping back twice must give the selectors answered for the parent step and then the
        // first pick.
        targeter.previous();
        assertEquals("div#parent", targeter.getCurrentData().getBounds().getId());
        targeter.previous();
        assertEquals("a#picked", targeter.getCurrentData().getBounds().getId());
    }

    @Test
    public void aNewPickWidensUpToItsOwnTop() {
        ViewTargeter targeter = targeter();
        FrameLayout shallow = new FrameLayout(app);
        TextView first = new TextView(app);
        shallow.addView(first);
        targeter.start(first, 0, 0, false);
        targeter.next();
        // The first view's parent has no parent of its own, so one step out already reaches the
        // limit.
        assertFalse("the first pick's parent is its top", targeter.isWithinLimit());

        FrameLayout top = new FrameLayout(app);
        FrameLayout middle = new FrameLayout(app);
        TextView second = new TextView(app);
        top.addView(middle);
        middle.addView(second);
        // A new start resets the limit to the new view's hierarchy, where middle still has top
        // above it.
        targeter.start(second, 0, 0, false);
        targeter.next();
        assertTrue("the second pick's parent has a parent", targeter.isWithinLimit());
    }

    @Test
    public void aSearchThatFailsCountsAsAMissAndFreesTheScheduler() throws Exception {
        List<Boolean> attempts = new ArrayList<>();
        ActionScheduler scheduler = new ActionScheduler(new ActionScheduler.ScheduleListener() {
            @Override
            public void onAttemptFinished(boolean willRetry) {
                // Records whether each finished attempt will be followed by another.
                attempts.add(willRetry);
            }

            @Override
            public void onElementFound(ElementData event) {
            }

            @Override
            public void onPopupReady() {
            }

            @Override
            public void onGestureReady() {
            }

            @Override
            public PromotionData getActivePromotion() {
                return null;
            }
        });
        // An overlay step without an element: its search throws on each attempt.
        PromotionData step = walkthrough(1, 0).getStep(0);
        // The search gets 21 s of looper time, within which it must make exactly 40 attempts, the
        // last reporting no retry.
        scheduler.schedule(step);
        idle(21000);
        assertEquals(40, attempts.size());
        assertEquals(false, attempts.get(39));

        // A second schedule after the first gave up must start again, adding one attempt within
        // 600 ms.
        scheduler.schedule(step);
        idle(600);
        assertEquals(41, attempts.size());
    }

    @Test
    public void supportClassesTheAppLacksMatchNoView() {
        // The empty anonymous subclass uses the class's own getters unchanged.
        SupportClassCache classes = new SupportClassCache() {
        };
        TextView text = new TextView(app);
        // Each getter must return a non-null class here, since isInstance and isAssignableFrom are
        // called on the result directly.
        assertFalse(classes.getAppBarLayoutClass().isInstance(text));
        assertFalse(classes.getBottomNavClass().isInstance(text));
        assertFalse(classes.getRecyclerViewClass().isAssignableFrom(TextView.class));
    }
}

/*
 * Checks the rules of the SDK core's own types. It covers the campaign filter expressions
 * evaluated against user attributes and the event bus's deferred delivery. It also covers how
 * campaign JSON becomes walkthrough, step and field models, and how CTA ids carry over from one
 * session to the next. Last, it checks that the dynamic selector picks a happy-moment campaign.
 * Tests that need the SDK's storage or context set the Robolectric application on ABBI before
 * touching a singleton.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import abbi.io.abbisdk.model.WMPromotionObject;

/** The rules of the SDK core's own types: the filter language, the event bus, the campaign model. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkCoreTest {

    @Test
    public void campaignFiltersFollowTheExpressionLanguage() throws Exception {
        ABBI.setApp(org.robolectric.RuntimeEnvironment.getApplication());
        // Attributes are set before the evaluator runs, giving plan="gold" and age=42 for every
        // expression in the table.
        ABBI.setUserAttribute("plan", "gold");
        ABBI.setUserAttribute("age", 42);
        // Each row pairs an expression with its expected result. For example, "plan == 'silver' ||
        // age > 40" is false || 42 > 40, which is true. An unset attribute compares equal to the
        // empty string. An unbalanced parenthesis must yield false without throwing.
        String[][] cases = {
                {"", "true"},
                {"APP_PUBLIC(plan) == 'gold'", "true"},
                {"APP_PUBLIC(plan) == 'silver' || APP_PUBLIC(age) > 40", "true"},
                {"APP_PUBLIC(age) >= 9 && !(APP_PUBLIC(plan) != 'gold')", "true"},
                {"APP_PUBLIC(age) < 9", "false"},
                {"APP_PUBLIC(unset) == ''", "true"},
                {"(APP_PUBLIC(plan) == 'gold'", "false"},
        };
        JSONObject promotions = new JSONObject();
        // Campaign i gets cases[i] as its filter, keyed by the index as text, so
        // evaluatePromotionFilter(i) reads row i.
        for (int i = 0; i < cases.length; i++)
            promotions.put(String.valueOf(i), new JSONObject().put("filter", new JSONObject().put("expression", cases[i][0])));
        PromotionEvaluator evaluator = PromotionEvaluator.getInstance()
                .setContextProvider(new ConfigJson(new JSONObject().put("promotions", promotions)));
        for (int i = 0; i < cases.length; i++)
            assertEquals(cases[i][0], Boolean.valueOf(cases[i][1]), evaluator.evaluatePromotionFilter(i));
        assertFalse("a campaign without a filter is not shown", evaluator.evaluatePromotionFilter(99));
    }

    @Test
    public void eventBusDeliversLaterOnTheMainLooperToItsKeyOnly() {
        List<String> got = new ArrayList<>();
        // The throwing listener checks that one listener's fault doesn't stop the others from
        // being delivered.
        EventBus.EventListener failing = (key, data) -> { throw new IllegalStateException("listener fault"); };
        EventBus.EventListener recording = (key, data) -> got.add(key + ":" + data.getString("v"));
        EventBus.EventListener dropped = (key, data) -> got.add("dropped " + key);
        EventBus bus = EventBus.getInstance();
        bus.register(failing, "a");
        // Registering the same key twice must still deliver once, which the single "a:1" entry
        // below confirms.
        bus.register(recording, "a", "a");
        bus.register(dropped, "a");
        bus.unregister(dropped);
        Bundle data = new Bundle();
        data.putString("v", "1");
        bus.post("a", data);
        // No listener is registered for "b", so this post must add nothing.
        bus.post("b", data);
        assertTrue("nothing is delivered inside post", got.isEmpty());
        // Only running the main looper delivers the posts, and delivery is expected to end with
        // exactly one entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a:1"), got);
    }

    @Test
    public void campaignJsonBecomesItsModel() throws Exception {
        // type 1 makes a walkthrough and trigger 1 a happy moment. Of the two steps, only the
        // first has components, with a text, a carousel group and a button that has a CTA.
        JSONObject json = new JSONObject("{\"_id\": 7, \"name\": \"Tour\", \"type\": 1, \"trigger\": 1, \"priority\": 3,"
                + " \"key\": \"tour\", \"steps\": [{\"screen_name\": \"MainActivity\", \"components\": [{\"fields\": ["
                + " {\"type\": \"text\", \"text\": \"Hello\"}, {\"type\": \"group\", \"subtype\": \"carousel\", \"children\": []},"
                + " {\"type\": \"btn\", \"text\": \"Next\", \"cta\": \"abbi://wt/next\", \"cta_id\": 2}]}]},"
                + " {\"screen_name\": \"LoginActivity\"}]}");
        WMPromotionObject promotion = WMPromotionObject.promotionWithData(json);
        assertTrue(promotion instanceof WalkthroughPromotion);
        assertEquals(WMPromotionObject.TriggerType.HAPPY_MOMENT, promotion.getTrigger());
        assertEquals(3, promotion.getPriority());
        WalkthroughPromotion tour = (WalkthroughPromotion) promotion;
        assertEquals(2, tour.getStepCount());
        PromotionData first = tour.getStep(0);
        // The step takes its campaign id from the campaign's _id of 7.
        assertEquals(7, first.getPromotionId());
        assertEquals("MainActivity", first.getScreenName());
        List<ComponentField> fields = first.getComponents().get(0).getFields();
        assertEquals("Hello", fields.get(0).getText());
        assertTrue(fields.get(1) instanceof CarouselElement);
        assertEquals("abbi://wt/next", fields.get(2).getCta());
        assertEquals(2, fields.get(2).getCtaId());
        // A bare {"type": 3} is enough to get the LAUNCHER class.
        assertEquals(WMPromotionObject.PromotionType.LAUNCHER,
                WMPromotionObject.promotionWithData(new JSONObject().put("type", 3)).getCls());
    }

    @Test
    public void previousSessionCtasAreThoseOfTheCampaignAsked() {
        ABBI.setApp(org.robolectric.RuntimeEnvironment.getApplication());
        CtaTracker.getInstance().markCtaTriggered(12, "abbi://ok");
        CtaTracker.getInstance().markCtaTriggered(1, "abbi://close");
        // Moves the CTAs marked so far into the previous session, which getPreviousCtaIds then
        // reads per campaign id, so 1 and 12 stay apart.
        CtaTracker.getInstance().rollOverSession();
        assertEquals(List.of("abbi://close"), CtaTracker.getInstance().getPreviousCtaIds(1));
        assertEquals(List.of("abbi://ok"), CtaTracker.getInstance().getPreviousCtaIds(12));
    }

    /** The SDK is instrumented, so the session's clock (UserData) is Robolectric's. */
    @Test
    @Config(instrumentedPackages = "abbi.io.abbisdk")
    public void aHappyMomentCampaignIsDrawnNearItsSegmentThreshold() throws Exception {
        ABBI.setApp(org.robolectric.RuntimeEnvironment.getApplication());
        // The context's sd_median is given as the text "60".
        PromotionManager.getInstance().setPromoData(new JSONObject("{\"__ctx__\": {\"app\": {\"sd_median\": \"60\"}}}"), true);
        UserData.getInstance().setAppDefinition(new AppDefinition());
        // Two view changes build the session path Home|Cart, which the segment below matches.
        AnalyticsTracker.getInstance().onViewChanged("Home");
        AnalyticsTracker.getInstance().onViewChanged("Cart");
        WMPromotionObject promotion = WMPromotionObject.promotionWithData(new JSONObject("{\"_id\": 5, \"trigger\": 1, \"priority\": 1}"));
        LongSparseArray<List<PromotionSegment>> statistics = new LongSparseArray<>();
        statistics.put(5, List.of(new PromotionSegment("Home|Cart", 0.1, 10, 5)));
        // The anonymous data source supplies only the segment table and the one happy-moment
        // campaign, so the selector can only pick campaign 5 or nothing.
        DynamicPromotionSelector selector = new DynamicPromotionSelector();
        selector.setDynamicPromotionsList(new DynamicPromotionsData() {
            public LongSparseArray<List<PromotionSegment>> getStatisticsById() {
                return statistics;
            }

            public List<WMPromotionObject> getHappyMomentPromotions() {
                return List.of(promotion);
            }
        });
        // 9.5 s into the session on the segment's path, under its 10 s: the draw's range is 1.
        ShadowSystemClock.advanceBy(Duration.ofMillis(9500));
        // Expects the very object from the list, not a copy.
        assertSame(promotion, selector.getCurrentDynamicPromotion());
    }
}

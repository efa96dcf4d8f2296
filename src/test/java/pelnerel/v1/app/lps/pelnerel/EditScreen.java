package pelnerel.v1.app.lps.pelnerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.MainBubble;
import abbi.io.abbisdk.PromotionController;
import abbi.io.abbisdk.WalkthroughPromotion;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import stubs.SdkServer;

/** Test helpers for editing in power mode: a walkthrough to edit, its preview, taps and menus. */
final class EditScreen {
    static final long TOUR = 2001;

    private EditScreen() {
    }

    /**
     * A data folder where the welcome popup waits for a trigger and the walkthrough "Tour" (two
     * popup steps with the popup's content) is there to be previewed.
     */
    static Path walkthroughData() throws Exception {
        Path data = SdkStandIn.dataFolder();
        CampaignScreen.setFilter(data, 1001, "false");
        CampaignScreen.addCampaign(data, TOUR, new JSONObject().put("name", "Tour").put("type", 1).put("trigger", 0)
                .put("cap", -1).put("priority", 1).put("enabled", true), "Step", "Next", "abbi://wt/step");
        CampaignScreen.setFilter(data, TOUR, "false");
        Path file = data.resolve("promotions/" + TOUR + ".json");
        JSONObject popup = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JSONObject step = popup.getJSONObject("content");
        JSONObject content = new JSONObject().put("revision_id", "1").put("steps", new JSONArray().put(step).put(step));
        Files.write(file, new JSONObject().put("content", content).toString().getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** Starts the demo app, signs in and previews the walkthrough; gives the main activity. */
    static ActivityController<MainActivity> preview(SdkServer server) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkStandIn.waitFor(() -> AppInspector.getInstance().getConfig() != null && !server.queries("promotions/1001").isEmpty());
        PowerModeScreen.signIn(main.get(), "operator", "operator-password");
        choosePreview(main);
        return main;
    }

    /** Chooses "Preview" for the walkthrough in the campaign list, back on the main activity. */
    static void choosePreview(ActivityController<MainActivity> main) throws InterruptedException {
        Activity list = PowerModeScreen.campaignList();
        View tour = PowerModeScreen.view(list.getWindow().getDecorView(), "Tour (walkthrough)");
        ((ViewGroup) tour.getParent()).getChildAt(1).performClick();
        main.pause().resume();
        SdkStandIn.waitFor(() -> walkthrough() != null);
    }

    /**
     * A data folder whose captured items are a screen for MainActivity and one for
     * StandardImplActivity, and three elements: MainActivity's first button, a view MainActivity
     * lacks, and a button of StandardImplActivity.
     */
    static Path capturedItemsData() throws Exception {
        Path data = walkthroughData();
        JSONObject elements = new JSONObject()
                .put("a", element("el-button", "Main button", MainActivity.class, "standardImplBtn"))
                .put("b", element("el-gone", "Gone view", MainActivity.class, "noSuchView"))
                .put("c", element("el-other", "Other button", StandardImplActivity.class, "standardImplBtn"));
        JSONArray views = new JSONArray().put(new JSONObject().put("id", "v-main").put("name", "MainActivity"))
                .put(new JSONObject().put("id", "v-other").put("name", "StandardImplActivity"));
        Files.write(data.resolve("segmentations.json"), new JSONObject().put("elements", elements).put("views", views)
                .toString().getBytes(StandardCharsets.UTF_8));
        return data;
    }

    private static JSONObject element(String id, String name, Class<?> activity, String idName) throws Exception {
        JSONObject recorded = new JSONObject().put("activity", activity.getCanonicalName()).put("currentView", activity.getSimpleName())
                .put("path", new JSONArray().put(new JSONObject().put("idName", idName)));
        return new JSONObject().put("id", id).put("name", name).put("artifact_data", recorded.toString());
    }

    /** From the campaign list: "Captured items...", back on the main activity; gives their list. */
    static WMPromotionsActivity openCapturedItems(ActivityController<MainActivity> main) throws InterruptedException {
        Activity list = PowerModeScreen.campaignList();
        PowerModeScreen.view(list.getWindow().getDecorView(), "Captured items...").performClick();
        main.pause().resume();
        return PowerModeScreen.campaignList();
    }

    /**
     * From the preview: "Edit Walk-Thru" (past the warning, the first time), the step menu's item,
     * then a tap on the demo app's view and "Capture element".
     */
    static void captureButton(Activity main, String stepItem, boolean first, int view) throws InterruptedException {
        tapBubble(main);
        choose("Edit Walk-Thru");
        if (first)
            press("Edit with Caution!", DialogInterface.BUTTON_POSITIVE);
        choose(stepItem);
        SdkStandIn.waitFor(() -> PowerModeScreen.view(main.getWindow().getDecorView(), "Tap the element to capture"));
        tap(main, main.findViewById(view));
        choose("Capture element");
    }

    /** The walkthrough that plays, or null. */
    static WalkthroughPromotion walkthrough() {
        Object current = PromotionController.getInstance().getCurrentPromotion();
        return current instanceof WalkthroughPromotion ? (WalkthroughPromotion) current : null;
    }

    /** Taps the operator bubble's main button on the activity. */
    static void tapBubble(Activity activity) {
        find(activity.getWindow().getDecorView(), MainBubble.class).performClick();
    }

    /** Waits for the menu with the item and chooses it. */
    static void choose(String item) throws InterruptedException {
        PowerModeScreen.clickItem(SdkStandIn.waitFor(() -> PowerModeScreen.dialog(item)), item);
    }

    /** Waits for the dialog with the text and clicks its button. */
    static void press(String text, int button) throws InterruptedException {
        AlertDialog dialog = SdkStandIn.waitFor(() -> PowerModeScreen.dialog(text));
        dialog.getButton(button).performClick();
    }

    /** A finger's tap on the middle of the view, given to the activity's screen. */
    static void tap(Activity activity, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 10, action, x, y, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The lists on the activity's screen: the captured items' elements, then their screens. */
    static List<ListView> lists(Activity activity) {
        List<ListView> lists = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lists);
        return lists;
    }

    private static void collect(View view, List<ListView> lists) {
        if (view instanceof ListView)
            lists.add((ListView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), lists);
    }

    /** The first view of the type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}

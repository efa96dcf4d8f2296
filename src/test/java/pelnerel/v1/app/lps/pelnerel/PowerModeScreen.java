package pelnerel.v1.app.lps.pelnerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import abbi.io.abbisdk.BubbleContainer;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

/** Test helpers for power mode: the operator's taps, sign-in, dialogs and campaign list. */
final class PowerModeScreen {
    /** The taps' event times: each series starts well after the one before. */
    private static long clock = SystemClock.uptimeMillis();

    private PowerModeScreen() {
    }

    /** Taps the activity's screen, the given milliseconds apart. */
    static void tap(Activity activity, int taps, long apartMs) {
        clock += 60_000;
        for (int i = 0; i < taps; i++, clock += apartMs) {
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(clock, clock + 10, action, 100, 300, 0);
                activity.getWindow().getDecorView().dispatchTouchEvent(event);
                event.recycle();
            }
        }
    }

    /** The dialog shown last, if it shows and holds the text; else null. */
    static AlertDialog dialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        CharSequence title = shadowOf(dialog).getTitle();
        CharSequence message = shadowOf(dialog).getMessage();
        boolean found = text.contentEquals(title == null ? "" : title) || text.contentEquals(message == null ? "" : message)
                || view(dialog.getWindow().getDecorView(), text) != null;
        CharSequence[] items = dialog.getListView() != null ? shadowOf(dialog).getItems() : null;
        for (int i = 0; items != null && i < items.length; i++)
            found |= text.contentEquals(items[i]);
        return found ? dialog : null;
    }

    /** Clicks the item with the text in the dialog's list. */
    static void clickItem(AlertDialog dialog, String text) {
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (text.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        throw new AssertionError("no item " + text);
    }

    /** The shown view with this text under root, or null. */
    static View view(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = view(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Opens the sign-in with five quick taps and signs in. */
    static void signIn(Activity activity, String user, String password) throws InterruptedException {
        tap(activity, 5, 100);
        AlertDialog dialog = SdkStandIn.waitFor(() -> dialog("Power Mode Sign-in"));
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText)
            fields.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), fields);
    }

    /** Waits for the campaign list to be started, and starts it as Android would. */
    static WMPromotionsActivity campaignList() throws InterruptedException {
        return Robolectric.buildActivity(WMPromotionsActivity.class, startedList()).setup().get();
    }

    private static Intent startedList() throws InterruptedException {
        return SdkStandIn.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent() != null && WMPromotionsActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
    }

    /** Waits for the campaign list to be started over the app's activity and starts it as Android does. */
    static ActivityController<WMPromotionsActivity> openList(ActivityController<?> app) throws InterruptedException {
        app.pause();
        ActivityController<WMPromotionsActivity> list = Robolectric.buildActivity(WMPromotionsActivity.class, startedList()).setup();
        app.stop();
        return list;
    }

    /** Goes back to the app's activity as Android does when the list closes. */
    static void closeList(ActivityController<?> app, ActivityController<WMPromotionsActivity> list) {
        list.pause();
        app.restart().start().resume();
        list.stop().destroy();
    }

    /** Chooses "Preview" on the campaign of the label in the campaign list started over the app. */
    static void preview(ActivityController<?> app, String label) throws InterruptedException {
        ActivityController<WMPromotionsActivity> list = openList(app);
        View row = (View) view(list.get().getWindow().getDecorView(), label).getParent();
        view(row, "Preview").performClick();
        closeList(app, list);
    }

    /** Adds a walkthrough to the campaign list: one popup step for each text, the last automatic. */
    static void addWalkthrough(Path dataFolder, long id, String name, String... texts) throws Exception {
        Path file = dataFolder.resolve("promotions.json");
        JSONObject list = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        list.getJSONArray("*").put(new JSONObject().put("_id", id).put("name", name).put("type", 1).put("trigger", 0)
                .put("cap", -1).put("priority", 2).put("enabled", true).put("key", "tour" + id));
        list.getJSONObject("__ctx__").getJSONObject("promotions").put(String.valueOf(id),
                new JSONObject().put("filter", new JSONObject().put("expression", "false")));
        Files.write(file, list.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject popup = new JSONObject(new String(Files.readAllBytes(dataFolder.resolve("promotions/1001.json")), StandardCharsets.UTF_8))
                .getJSONObject("content");
        JSONArray steps = new JSONArray();
        for (int i = 0; i < texts.length; i++) {
            JSONObject step = new JSONObject(popup.toString());
            step.getJSONArray("components").getJSONObject(0).getJSONArray("fields").getJSONObject(0).put("text", texts[i]);
            step.getJSONArray("components").getJSONObject(0).getJSONArray("fields").getJSONObject(1)
                    .put("text", "Next").put("cta", "abbi://wt/step");
            if (i == texts.length - 1)
                step.put("automation", new JSONObject().put("delay", 1000));
            steps.put(step);
        }
        Files.write(dataFolder.resolve("promotions/" + id + ".json"), new JSONObject()
                .put("content", new JSONObject().put("revision_id", "7").put("steps", steps)).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The operator bubble over the activity's screen, or null. */
    static BubbleContainer bubble(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof BubbleContainer)
                return (BubbleContainer) decor.getChildAt(i);
        return null;
    }

    /** The bubble's part of the type, found among its views. */
    static <T extends View> T part(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = part(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}

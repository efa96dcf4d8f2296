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

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
        Intent intent = SdkStandIn.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && WMPromotionsActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        return Robolectric.buildActivity(WMPromotionsActivity.class, intent).setup().get();
    }
}

/*
 * Opens power mode from a tap gesture and holds the one live operator session. handleTouch keeps a
 * sliding window of recent tap times and shows the sign-in dialog once enough taps fall within the
 * timeout. A login then stores the token and fetches campaigns, then goals, and open builds the
 * PresenterContext. While session is set, taps are ignored; exit clears it through onExit.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * The way into power mode. The gesture that the app definition's power_mode block sets
 * (num_of_taps taps within interval seconds) opens the operator's sign-in over the app's screen.
 * A sign-in that the server accepts keeps the token and the user name, loads the app's campaigns
 * and goals for the operator, starts the session with its bubble and opens the campaign list.
 */
public class PowerModeEntry {
    /**
     * Created lazily; the synchronized getter gives concurrent first calls one shared instance.
     */
    private static PowerModeEntry instance;

    /**
     * Event times of the latest taps, oldest first, trimmed to the configured tap count.
     */
    private final LinkedList<Long> taps = new LinkedList<>();
    private AlertDialog signIn;
    /**
     * Set by open or showSimulateBubble and kept until that session exits.
     */
    private PresenterContext session;
    private ForegroundTokenRefresher tokenRefresher;

    private PowerModeEntry() {
    }

    public static synchronized PowerModeEntry getInstance() {
        if (instance == null) {
            instance = new PowerModeEntry();
        }
        return instance;
    }

    /**
     * Counts each release of a touch on the app's screen as a tap, outside power mode and while
     * no sign-in shows.
     */
    public void handleTouch(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP || session != null || (signIn != null && signIn.isShowing())) {
            return;
        }
        int count = AppInspector.getInstance().getTapCount();
        taps.addLast(event.getEventTime());
        // The window slides over the newest count taps. For example, with count 3 and a 1000 ms
        // timeout, taps at 0, 700 and 1300 span 1300 ms and miss. A tap at 1500 drops 0, leaving a
        // span of 800 ms, which opens sign-in.
        while (taps.size() > count) {
            taps.removeFirst();
        }
        if (taps.size() == count && event.getEventTime() - taps.getFirst() <= AppInspector.getInstance().getTimeoutMs()) {
            // Cleared so the same taps cannot raise a second dialog.
            taps.clear();
            showSignIn(AppInspector.getInstance().getCurrentActivity());
        }
    }

    private void showSignIn(final Activity activity) {
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        final EditText user = new EditText(activity);
        user.setHint("User name");
        user.setSingleLine();
        final EditText password = new EditText(activity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fields.addView(user);
        fields.addView(password);
        // Kept in signIn so handleTouch ignores taps while the dialog shows.
        signIn = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle("Power Mode Sign-in")
                .setView(fields)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signIn(user.getText().toString(), password.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void signIn(final String user, String password) {
        try {
            JSONObject credentials = new JSONObject().put("username", user).put("password", password);
            new PromotionRepository().powerModeLogin(credentials, new PromotionRepository.CaptureCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject data = response.optJSONObject("data");
                    // A response without a data object, or without a token in it, starts with an
                    // empty token.
                    start(user, data != null ? data.optString("token") : "");
                }

                @Override
                public void onError(Error error) {
                    showMessage("Sign-in failed", error.getMessage());
                }
            }, null);
        } catch (Exception e) {
            // Failures building the request are only logged, and the operator sees nothing.
            Logger.error(e.getMessage());
        }
    }

    private void start(String user, final String token) {
        try {
            // Saved as a JSON string under POWER_MODE_TOKEN, which showSimulateBubble reads back
            // to rebuild a session.
            LocalStorage.getInstance().save("POWER_MODE_TOKEN", new JSONObject().put("token", token).put("username", user).toString());
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        PreferencesManager.getInstance().putValue(PreferencesManager.USER_PREFS, "POWER_MODE_USERNAME", user);
        final String accountId = UserData.getInstance().getKey();
        final PromotionRepository repository = new PromotionRepository();
        repository.fetchPromotions(null, accountId, token, new PromotionRepository.PromotionsCallback() {
            @Override
            public void onSuccess(ArrayList<WMPromotionObject> promotions) {
                for (WMPromotionObject promotion : promotions) {
                    EditPromotionRepository.getInstance().updatePromotion(promotion);
                }
                // Goals are fetched only after campaigns succeed. A goals failure still opens the
                // session without goals, while a campaigns failure stops with a message and no
                // session.
                repository.fetchGoals(accountId, token, new PromotionRepository.GoalsCallback() {
                    @Override
                    public void onSuccess(List<GoalData> goals) {
                        EditPromotionRepository.getInstance().setGoals(goals);
                        open(accountId, token);
                    }

                    @Override
                    public void onFailure() {
                        open(accountId, token);
                    }
                });
            }

            @Override
            public void onFailure() {
                showMessage("Failed to get campaigns list", null);
            }
        });
    }

    private void open(String accountId, String token) {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        // The bubble attaches to the activity in front when the fetches finish, which may not be
        // the one the sign-in showed on.
        session = new PresenterContext(new PresenterContext.Session(accountId, token), activity);
        session.switchTo(new PreviewModeController(session));
        // Made once and kept across later sessions, since onExit leaves it set.
        if (tokenRefresher == null) {
            tokenRefresher = new ForegroundTokenRefresher();
        }
        openCampaignList(activity);
    }

    /**
     * While simulate mode is on, the operator's bubble shows over the app, after the restart too,
     * with the simulation's messages and its menu's "Stop Simulate".
     */
    public void showSimulateBubble() {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        if (activity == null || !EditModeManager.getInstance().isSimulateMode()) {
            return;
        }
        // In a new process no session exists, so one is rebuilt from the stored token, with an
        // empty token when none was saved.
        if (session == null) {
            JSONObject token = LocalStorage.getInstance().getJson("POWER_MODE_TOKEN");
            session = new PresenterContext(new PresenterContext.Session(UserData.getInstance().getKey(), token != null ? token.optString("token") : ""), activity);
        }
        // For an existing session too, this replaces its current state with a fresh preview
        // controller.
        session.switchTo(new PreviewModeController(session));
    }

    /**
     * Loads the captured elements and screens and hands them to the captured items browser
     * (ElementPickerPresenter), which opens their list.
     */
    public void openCapturedItems() {
        // Held locally, so the callbacks act on this call's session even if session is cleared or
        // replaced meanwhile.
        final PresenterContext context = session;
        if (context == null) {
            return;
        }
        new PromotionRepository().fetchElementsAndViews(context.getSession().getAccountId(), context.getSession().getAuthToken(),
                new PromotionRepository.ElementsCallback() {
                    @Override
                    public void onSuccess(List<SavedElement> elements, List<ScreenView> views) {
                        context.switchTo(new ElementPickerPresenter(context, elements, views));
                    }

                    @Override
                    public void onFailure() {
                        showMessage("Failed to get captured items", null);
                        context.switchTo(new ClosePromotionAction(context));
                    }
                });
    }

    void onExit(PresenterContext context) {
        // Only the current session clears the field, so an older context exiting leaves a newer
        // session in place.
        if (session == context) {
            session = null;
        }
    }

    public static void openCampaignList(Activity activity) {
        Intent intent = new Intent(activity, WMPromotionsActivity.class);
        intent.putExtra("activity_state", 1);
        activity.startActivity(intent);
    }

    private void showMessage(String title, String message) {
        // Uses the activity in front when the message appears, which can differ from the one the
        // request started on.
        new AlertDialog.Builder(AppInspector.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}

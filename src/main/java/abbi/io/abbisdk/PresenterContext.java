package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * One operator's power-mode session: the signed-in session, the bubble over the app's screens,
 * the bus, and the state the operator is in (a controller or an action), which switchTo
 * replaces. The bubble follows the activity in front.
 */
public class PresenterContext implements Application.ActivityLifecycleCallbacks {

    /**
     * The operator's sign-in: the account the campaigns are read for, the token, and the
     * session's own flags.
     */
    public static class Session {
        private final String accountId;
        private final String authToken;
        private final long loginTs = System.currentTimeMillis();
        private boolean editWarningAcknowledged;

        public Session(String accountId, String authToken) {
            this.accountId = accountId;
            this.authToken = authToken;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getAuthToken() {
            return authToken;
        }

        public long getLoginTs() {
            return loginTs;
        }

        /**
         * Milliseconds since the sign-in.
         */
        public long getSessionDuration() {
            return System.currentTimeMillis() - loginTs;
        }

        public boolean isEditWarningAcknowledged() {
            return editWarningAcknowledged;
        }

        public void setEditWarningAcknowledged(boolean editWarningAcknowledged) {
            this.editWarningAcknowledged = editWarningAcknowledged;
        }
    }

    private final Session session;
    private final BubbleContainer bubble;
    private BaseController current;

    public PresenterContext(Session session, Activity activity) {
        this.session = session;
        bubble = new BubbleContainer(activity.getApplicationContext());
        bubble.attachTo(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public Session getSession() {
        return session;
    }

    public BubbleContainer getBubble() {
        return bubble;
    }

    /**
     * The bubble hosts the screen controller that its taps go to.
     */
    public BubbleContainer getScreenHost() {
        return bubble;
    }

    public EventBus getEventBus() {
        return EventBus.getInstance();
    }

    public BaseController getCurrent() {
        return current;
    }

    /**
     * The current state stops before the next one starts; the bubble's taps go to no state until
     * one takes them.
     */
    public void switchTo(BaseController next) {
        BaseController previous = current;
        current = next;
        bubble.setScreenController(null);
        if (previous != null) {
            previous.onStop();
        }
        if (next != null) {
            next.onStart();
        }
    }

    /**
     * Ends the session: the state stops, the bubble goes and the SDK leaves edit mode.
     */
    public void exit() {
        switchTo(null);
        ViewUtils.removeFromParent(bubble);
        AbbiSdkCore.getApp().unregisterActivityLifecycleCallbacks(this);
        EditModeManager.getInstance().stop();
        PowerModeEntry.getInstance().onExit(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        bubble.attachTo(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

package abbi.io.abbisdk;

/**
 * The user's time-based campaign state: the happy-moment session clock, which a simulated new
 * user starts afresh.
 */
public class TimerManager {
    private static TimerManager instance;

    private TimerManager() {
    }

    public static synchronized TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    public void clearTimers() {
        HappyMomentManager.getInstance().reset();
    }
}

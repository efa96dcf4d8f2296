package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the decision worker and the per-session display state, and ticks PromotionController's
 * decision loop once a second while a session is open and the manager is not stopped. The
 * controller is created by the first tick, not here, because its constructor asks this manager
 * for the worker. The constructor must not reach UserData either: UserData's own construction
 * can apply flag 9999, which lands in enableDebugMode.
 */
public class HappyMomentManager {

    /**
     * Account age in milliseconds (see UserData.getAccountAge) below which happy-moment campaigns
     * are held back, unless the algorithm is bypassed.
     */
    public static final long minimumTimeInApp = 24 * 60 * 60 * 1000L;

    private static final long TICK_MS = 1000;

    private static HappyMomentManager instance;

    private final BackgroundWorker worker = new BackgroundWorker("HappyMomentManager");
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private volatile SessionState sessionState = new SessionState();
    private volatile boolean debugMode = false;
    private volatile boolean stopped = false;
    private volatile boolean sessionActive = false;
    private volatile long pausedUntil = 0;
    private volatile boolean ticksHeld = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (stopped || !sessionActive) {
                return;
            }
            if (!ticksHeld && System.currentTimeMillis() >= pausedUntil) {
                PromotionController.getInstance().postDecide();
            }
            timerHandler.postDelayed(this, TICK_MS);
        }
    };

    private HappyMomentManager() {
    }

    public static synchronized HappyMomentManager getInstance() {
        if (instance == null) {
            instance = new HappyMomentManager();
        }
        return instance;
    }

    public BackgroundWorker getWorker() {
        return worker;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    /**
     * Debug mode lets happy-moment campaigns show regardless of account age.
     */
    public void enableDebugMode() {
        debugMode = true;
    }

    public boolean shouldBypassAlgo() {
        return debugMode;
    }

    public void onSessionStart() {
        sessionState = new SessionState();
        sessionActive = true;
        startTicking();
    }

    public void onSessionEnd() {
        sessionActive = false;
        timerHandler.removeCallbacks(tick);
    }

    public void stop() {
        stopped = true;
        timerHandler.removeCallbacks(tick);
    }

    /**
     * Ticking resumes at once when a session is open; otherwise it waits for onSessionStart.
     */
    public void start() {
        stopped = false;
        startTicking();
    }

    /**
     * Forgets this session's impressions, so campaigns already counted may show again.
     */
    public void reset() {
        sessionState = new SessionState();
    }

    /**
     * A new screen: the screen time starts now and no touch has been seen on it yet.
     */
    public void clear() {
        sessionState.lastActivityTime = ViewUtils.getCurrentTime();
        sessionState.lastTouchTime = 0;
    }

    public void onTouch() {
        sessionState.lastTouchTime = ViewUtils.getCurrentTime();
    }

    /**
     * Assets are being fetched: the decision loop holds off for the given number of seconds.
     */
    public void onAssetFetch(long seconds) {
        pausedUntil = System.currentTimeMillis() + seconds * 1000;
    }

    /**
     * PromotionController's WalkthroughTimer holds the ticks while the screen is in transition.
     */
    void holdTicks(boolean held) {
        ticksHeld = held;
    }

    /**
     * Counts one display of the promotion in this session, in total for its trigger type and for
     * the promotion itself.
     */
    public void addToHistory(long promotionId, WMPromotionObject.TriggerType trigger) {
        SessionState state = sessionState;
        synchronized (state) {
            if (trigger == WMPromotionObject.TriggerType.STATIC) {
                state.staticImpressions++;
            } else if (trigger == WMPromotionObject.TriggerType.HAPPY_MOMENT) {
                state.happyMomentImpressions++;
            }
            state.lastImpressionTime = ViewUtils.getCurrentTime();
            Integer count = state.promotionImpressions.get(promotionId);
            state.promotionImpressions.put(promotionId, count == null ? 1 : count + 1);
        }
    }

    private void startTicking() {
        timerHandler.removeCallbacks(tick);
        if (!stopped && sessionActive) {
            timerHandler.post(tick);
        }
    }

    /**
     * What the decision loop reads about the current session. Times are in ViewUtils.getCurrentTime
     * units; 0 means not seen yet.
     */
    public static class SessionState {
        private long staticImpressions = 0;
        private long happyMomentImpressions = 0;
        private final Map<Long, Integer> promotionImpressions = new ConcurrentHashMap<>();
        private volatile long lastActivityTime = ViewUtils.getCurrentTime();
        private volatile long lastTouchTime = 0;
        private volatile long lastImpressionTime = 0;

        public synchronized long getStaticImpressions() {
            return staticImpressions;
        }

        public synchronized long getHappyMomentImpressions() {
            return happyMomentImpressions;
        }

        public Map<Long, Integer> getPromotionImpressions() {
            return promotionImpressions;
        }

        public long getLastActivityTime() {
            return lastActivityTime;
        }

        public long getLastTouchTime() {
            return lastTouchTime;
        }

        /** When the session's last counted campaign was closed (see addToHistory). */
        public long getLastImpressionTime() {
            return lastImpressionTime;
        }
    }
}

package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The controller's heartbeat: while started, it asks PromotionController to decide again every
 * second. It starts ticking when built; stop() pauses it (for example during a safe-start
 * transition) until start() is called again. The decision itself runs on the controller's worker.
 */
public class WalkthroughTimer {

    private static final long INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            PromotionController.getInstance().resumeTimer();
            synchronized (WalkthroughTimer.this) {
                if (running) {
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        }
    };

    public WalkthroughTimer() {
        start();
    }

    /**
     * Starting a running timer changes nothing.
     */
    public synchronized void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

/*
 * Runs one promotion step's readiness check on the main thread, repeating it until the step is
 * found or its retries run out. schedule picks the strategy for the step type, which supplies the
 * delay, the retry budget and the check itself. The check reports through an ActionCallback:
 * onNotFound reposts the same Runnable, and onFound cancels it and forwards to the
 * ScheduleListener method for the step type. pendingRun doubles as the busy flag, so while it is
 * set, schedule ignores new promotions; cancel clears it.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

public class ActionScheduler {

    /**
     * The one scheduled attempt; non-null from schedule until a find, the last miss or cancel.
     */
    private Runnable pendingRun;
    private Handler handler;

    private int remainingCount;
    private int delayMs;

    private ScheduleListener listener;

    /**
     * Screen recorded at the last find and returned to strategies through getCurrentScreen; null
     * until a step is found.
     */
    private String currentScreen = null;

    public interface ScheduleListener {
        void onAttemptFinished(boolean willRetry);
        void onElementFound(ElementData element);
        void onPopupReady();
        void onGestureReady();
        PromotionData getActivePromotion();
    }

    public interface ActionCallback {
        void onNotFound();
        void onFound(ElementData element);
        PromotionData getPromotion();
        String getCurrentScreen();
    }

    public ActionScheduler (ScheduleListener listener) {
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
    }

    /**
     * Removes a pending post and clears pendingRun, after which schedule accepts a new promotion;
     * a no-op when nothing is scheduled.
     */
    public void cancel() {
        if(this.pendingRun != null) {
            this.handler.removeCallbacks(pendingRun);
            this.pendingRun = null;
        }
    }

    public synchronized void schedule(final PromotionData promotion) {
        if (this.pendingRun != null) {
            return;
        }

        final ActionStrategy strategy = ActionFactory.forType(promotion.getStepType());
        // Example for an element step: 40 attempts 500 ms apart, the first 500 ms after schedule,
        // so a step never found ends its run about 20 s later.
        this.remainingCount = strategy.getRetryCount();
        this.delayMs = strategy.getRetryDelay();

        pendingRun = new Runnable() {
            @Override
            public void run() {
                // An attempt that reports leaves a trace: a miss counts remainingCount down and
                // a find cancels the run.
                final int attemptsLeft = remainingCount;
                ActionCallback callback = null;
                try {
                    strategy.execute(promotion, callback = new ActionCallback() {
                        @Override
                        public void onNotFound() {
                            remainingCount--;
                            // Counted after the decrement: starting from 40, the fortieth miss
                            // leaves 0, so the run is cancelled and the listener is told
                            // retry=false.
                            boolean retry = remainingCount > 0;
                            if (retry) {
                                handler.postDelayed(pendingRun, delayMs);
                            } else {
                                cancel();
                            }
                            listener.onAttemptFinished(retry);
                        }

                        @Override
                        public void onFound(ElementData element) {
                            currentScreen = AnalyticsTracker.getInstance().getCurrentView();
                            cancel();
                            // Step types outside 0 to 3 reach no listener method, though the run
                            // is still cancelled.
                            switch (promotion.getStepType()) {
                                case 0:
                                case 1:
                                    listener.onElementFound(element);
                                    break;
                                case 2:
                                    listener.onPopupReady();
                                    break;
                                case 3:
                                    listener.onGestureReady();
                                    break;
                            }
                        }

                        @Override
                        public PromotionData getPromotion() {
                            // The listener's current promotion, which may differ from the one this
                            // run was scheduled with.
                            return listener.getActivePromotion();
                        }

                        @Override
                        public String getCurrentScreen() {
                            return currentScreen;
                        }
                    });
                } catch (Exception e) {
                    Logger.debug(e.toString());
                    // A strategy that throws before it reports counts as a miss, so the run
                    // retries or ends with the listener told; a listener's own failure does not.
                    if (pendingRun == this && remainingCount == attemptsLeft) {
                        callback.onNotFound();
                    }
                }
            }
        };
        this.handler.postDelayed(pendingRun, delayMs);
    }
}

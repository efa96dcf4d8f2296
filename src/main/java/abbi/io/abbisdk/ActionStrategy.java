/*
 * Per-step-type retry timing plus one attempt that reports through the callback.
 */
package abbi.io.abbisdk;

public interface ActionStrategy {
    int getRetryDelay();
    int getRetryCount();
    void execute(PromotionData promotion, ActionScheduler.ActionCallback callback);
}

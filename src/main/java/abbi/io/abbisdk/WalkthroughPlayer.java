/*
 * Steps a walkthrough promotion forward and back, handing each step to an ActionScheduler and
 * reacting to its callbacks. startWalkthrough resets state and plays the chosen start step;
 * playStep moves the current step into previousStep, schedules the new one and tells every
 * listener the index changed. When the scheduler reports a popup ready, listeners get onStepEvent;
 * when it reports a gesture ready, the step click is reported and nextStep advances. Until the
 * shown flag is set, nextStep replays the current step instead of moving on.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * This class is responsible for controlling the flow from within the walkthroughs promotions.
 *
 */

public final class WalkthroughPlayer implements ActionScheduler.ScheduleListener {

    // private data elements
    private ArrayList<WalkthroughListener> listeners = new ArrayList<>();
    /**
     * Set once listeners have been told the walkthrough is shown; cleared by resetState.
     */
    private boolean shown = false;
    private int currentIndex;
    /**
     * The step the walkthrough began at; onWalkthroughShown is only sent while currentIndex still
     * equals it.
     */
    private int startIndex;
    private ActionScheduler scheduler;
    private PromotionData currentStep;
    private PromotionData previousStep;
    private WalkthroughPromotion walkthrough;

    public WalkthroughPlayer(WalkthroughListener listener) {
        listeners.add(listener);
        currentIndex = 0;
        startIndex = 0;
        scheduler = new ActionScheduler(this);
    }

    /**
     * An index with no step leaves currentIndex unchanged and plays nothing; with no walkthrough
     * set it only logs.
     */
    private void playStepAtIndex(int stepIndex) {
        if (walkthrough != null) {
            PromotionData nextStep = walkthrough.getStep(stepIndex);
            if (nextStep != null) {
                currentIndex = stepIndex;
                walkthrough.setCurrentStepIndex(currentIndex);
                playStep(nextStep);
            }
        } else {
            Logger.error("playStepAtIndex() called with empty step object at index: " + stepIndex);
        }
    }

    private void playStep(PromotionData step) {
        if (step != null) {
            previousStep = currentStep;
            currentStep = step;

            // Wait steps get their impression reported here, as soon as they are played.
            if( currentStep.getStepType() == 3) // wait step
            {
                PromotionEventReporter.reportStepPlayed(walkthrough, currentStep, previousStep);
            }


            scheduler.schedule(step);
            for (WalkthroughListener listener : listeners) {
                listener.onStepIndexChanged(walkthrough, currentIndex);
            }
        } else {
            Logger.error("PlayStep() called with empty step object");
        }
    }

    /**
     * Cancels any scheduled step and rewinds both indexes to 0, but keeps walkthrough and
     * previousStep, so getPromotionId still returns the last walkthrough's id.
     */
    private void resetState() {
        scheduler.cancel();
        currentStep = null;
        shown = false;
        currentIndex = startIndex = 0;
    }

    private void handleReady() {
        // The shown notification goes out once, while still on the start step. The flag is set
        // inside the loop, so it stays false when there are no listeners.
        if (currentIndex == startIndex && !shown) {
            for (WalkthroughListener listener : listeners) {
                listener.onWalkthroughShown(walkthrough);
                shown = true;
            }
        }
        // The advance is reported as a step click with reason 0 before nextStep moves on.
        PromotionEventReporter.reportStepClicked(walkthrough, currentStep, previousStep, 0);

        nextStep();
    }

    public void replayCurrentStep() {
        // Does something only after a step has been played and before the next reset.
        if (currentStep != null) {
            playStepAtIndex(currentIndex);
        }
    }

    public void addListener(WalkthroughListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * onPopupReady calls this with a null target; listeners get the previous and current step with
     * the target.
     */
    @Override
    public void onElementFound(@Nullable final ElementData currentTarget) {
        if (currentIndex == startIndex && !shown) {
            for (WalkthroughListener listener : listeners) {
                listener.onWalkthroughShown(walkthrough );
                shown = true;
            }
        }

        for (WalkthroughListener listener : listeners) {
            listener.onStepEvent(walkthrough, previousStep, currentStep, currentTarget);
        }
    }


    public void startWalkthrough(WalkthroughPromotion walkThrough, int stepIndex) {
        resetState();
        if (walkThrough != null) {
            this.walkthrough = walkThrough;
            startIndex = stepIndex;
            playStepAtIndex(stepIndex);
        } else {
            Logger.error("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    /**
     * Every listener hears onDismissed for the current step; only when no retry follows are they
     * told of the cancel and the player reset.
     */
    @Override
    public void onAttemptFinished(boolean willRetry) {
        for (WalkthroughListener listener : listeners) {
            listener.onDismissed(walkthrough, currentStep);
        }
        if (willRetry == false) {
            for (WalkthroughListener listener : listeners) {
                listener.onCancelled(walkthrough);
            }
            resetState();
        }
    }

    public void previousStep() {
        // Going back from index 0 does nothing.
        if (currentIndex > 0) {
            currentIndex--;
            walkthrough.setCurrentStepIndex(currentIndex);
            playStepAtIndex(currentIndex);
        }
    }

    /**
     * For three steps started at 0: while shown is false it replays step 0; once shown it moves to
     * 1, then 2, and at 2, the last index, it sends onCompleted and resets.
     */
    public void nextStep() {
        if (!shown) {
            playStepAtIndex(currentIndex);
        } else if (currentIndex < walkthrough.getStepCount() - 1) {
            // The step event type is set from the promotion's skippable flag before each forward
            // move.
            walkthrough.getPromotionData().getPromotionEventsData().setStepEventType( walkthrough.getPromotionData().getPromotionEventsData().isSkippable() ?
                    PromotionLinks.StepEventType.SKIPPABLE : PromotionLinks.StepEventType.DEFAULT);

                currentIndex++;
                walkthrough.setCurrentStepIndex(currentIndex);
                playStepAtIndex(currentIndex);

        } else {
            for (WalkthroughListener listener : listeners) {
                listener.onCompleted(walkthrough);
            }
            resetState();
        }
    }


    public void stopWalkthrough() {
        if (walkthrough != null) {
            for (WalkthroughListener listener : listeners) {
                listener.onStopped(walkthrough);
            }
        }
        resetState();
    }

    public PromotionData getCurrentStep() {
        return currentStep;
    }

    public PromotionData getPreviousStep() {
        return previousStep;
    }

    public long getPromotionId() {
        return (walkthrough == null) ? -1 : walkthrough.getPromotionId();
    }

    /**
     * Called when walkthrough step is ready (scheduler has finished scheduling a step)
     */
    @Override
    public void onPopupReady() {
        onElementFound(null);
    }

    /**
     * Called when the scheduler skips the current step
     */
    @Override
    public void onGestureReady() {
        handleReady();
    }

    /**
     * Returns the step after the walkthrough's current step, or null when there is none.
     * @return
     */
    @Override
    public PromotionData getActivePromotion() {
        // Uses the walkthrough's own current index rather than currentIndex, and returns null at
        // the last step; a walkthrough must have been started first.
        PromotionData step = null;
        int nextIndex = walkthrough.getCurrentStepIndex()+1;
        if(nextIndex < walkthrough.getStepCount()){ //nextIndex is smaller than step lengt
            step = walkthrough.getStep(nextIndex); //get step according to next index
        }
        return step;
    }

    /**
     * This interface is used to notify all listeners in the UI for Walkthrough actions.
     */
    public interface WalkthroughListener {
        void onWalkthroughShown(@NonNull final WalkthroughPromotion walkthrough);

        void onDismissed(@NonNull final WalkthroughPromotion walkthrough, @NonNull final PromotionData step);

        void onStepEvent(@NonNull final WalkthroughPromotion walkthrough, @Nullable final PromotionData previousStep, @NonNull final PromotionData currentStep, @Nullable final ElementData target);

        void onStopped(@NonNull final WalkthroughPromotion walkthrough);

        void onStepIndexChanged(@NonNull final WalkthroughPromotion walkthrough, int currentIndex);

        void onCancelled(@NonNull final WalkthroughPromotion walkthrough);

        void onCompleted(@NonNull final WalkthroughPromotion walkthrough);
    }

}

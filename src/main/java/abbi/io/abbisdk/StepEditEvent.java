package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of a walkthrough's progress for the operator bubble: its steps, the current one, and
 * which bubble parts to show.
 */
public class StepEditEvent {
    private final List<PromotionData> steps;
    private final int total;
    private final int currentStep;
    private final boolean showThirdPanel;
    private final boolean secondaryBubble;
    private final boolean resetProgress;
    private int searchCount;

    public StepEditEvent(WalkthroughPromotion walkthrough, boolean showThirdPanel, boolean secondaryBubble,
                         boolean resetProgress) {
        this.steps = new ArrayList<>(walkthrough.getSteps());
        this.total = walkthrough.getStepCount();
        this.currentStep = walkthrough.getCurrentStepIndex();
        this.showThirdPanel = showThirdPanel;
        this.secondaryBubble = secondaryBubble;
        this.resetProgress = resetProgress;
    }

    public int getTotal() {
        return total;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public List<PromotionData> getSteps() {
        return steps;
    }

    /**
     * How many times the current step has been searched for; above 0 the progress bar shows
     * each step's search state.
     */
    public int getSearchCount() {
        return searchCount;
    }

    public void setSearchCount(int searchCount) {
        this.searchCount = searchCount;
    }

    public boolean shouldShowThirdPanel() {
        return showThirdPanel;
    }

    public boolean showsSecondaryBubble() {
        return secondaryBubble;
    }

    public boolean shouldResetProgress() {
        return resetProgress;
    }
}

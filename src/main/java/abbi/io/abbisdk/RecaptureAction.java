package abbi.io.abbisdk;

/**
 * Recaptures a walkthrough step or adds one before or after it (mode 1, 2 or 3): the operator
 * captures the step's element on the app's screen. Part of walkthrough editing.
 */
public class RecaptureAction extends BaseController {
    private final WalkthroughPromotion walkthrough;
    private final int stepIndex;
    private final int position;
    private final int mode;

    public RecaptureAction(PresenterContext context, WalkthroughPromotion walkthrough, int stepIndex, int position, int mode) {
        super(context);
        this.walkthrough = walkthrough;
        this.stepIndex = stepIndex;
        this.position = position;
        this.mode = mode;
    }
}

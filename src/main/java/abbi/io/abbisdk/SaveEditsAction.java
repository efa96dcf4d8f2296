package abbi.io.abbisdk;

/**
 * Sends the operator's edits to the server: an edited walkthrough, or (mode 4) a screen chosen
 * to be recaptured. Part of walkthrough editing.
 */
public class SaveEditsAction extends BaseController {
    private final String name;
    private final Long promotionId;
    private final int mode;
    private final WalkthroughPromotion walkthrough;

    public SaveEditsAction(PresenterContext context, String name, Long promotionId, WalkthroughPromotion walkthrough) {
        this(context, name, promotionId, 0, walkthrough);
    }

    public SaveEditsAction(PresenterContext context, String name, Long promotionId, int mode, WalkthroughPromotion walkthrough) {
        super(context);
        this.name = name;
        this.promotionId = promotionId;
        this.mode = mode;
        this.walkthrough = walkthrough;
    }
}

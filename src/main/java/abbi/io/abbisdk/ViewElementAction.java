package abbi.io.abbisdk;

/**
 * Shows a captured element, chosen in the captured items list, on the app's screen. Part of
 * browsing the captured items.
 */
public class ViewElementAction extends BaseController {
    private final String elementId;

    public ViewElementAction(PresenterContext context, String elementId) {
        super(context);
        this.elementId = elementId;
    }
}

package abbi.io.abbisdk;

/**
 * Back in the app after a preview, a simulate choice or a list: no campaign shows and the bubble
 * waits. Its tap opens the campaign list again, for the next preview or simulation.
 */
public class ClosePromotionAction extends BaseController implements ScreenController {

    public ClosePromotionAction(PresenterContext context) {
        super(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        closeActivePromotion();
        updateBubble(BubbleStates.createMainOnly());
    }

    @Override
    public void onMenuRequested() {
        switchTo(new PreviewModeController(presenterContext));
        PowerModeEntry.openCampaignList(AppInspector.getInstance().getCurrentActivity());
    }

    @Override
    public void onStepInfoRequested() {
    }
}

package abbi.io.abbisdk;

/**
 * A power-mode state that hears every bus event while it is started. The bubble's menu tap
 * resumes it and the step-info tap pauses it.
 */
public abstract class BaseEventController extends BaseController {

    protected final PresenterContext context;

    public BaseEventController(PresenterContext context) {
        super(context);
        this.context = context;
    }

    protected boolean isActive() {
        return isAttached();
    }

    protected void setBubbleState(BubbleStyle style) {
        updateBubble(style);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isActive()) {
            context.getEventBus().register(this);
        }
    }

    public void onMenuRequested() {
        onResume();
    }

    public void onStepInfoRequested() {
        onPause();
    }
}

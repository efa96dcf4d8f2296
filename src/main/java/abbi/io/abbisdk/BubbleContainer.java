package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The operator bubble over the app's screen: the progress bar (second panel) and the step-info
 * panel (third panel) at the top, and at the bottom right the badge text, the first panel, the
 * capture buttons, the "!"/count badge, the secondary bubble and the main bubble. A BubbleStyle
 * from BubbleStates sets each part. A tap on the main bubble asks the screen controller for its
 * menu, a tap on the secondary bubble for the step info. The bubble moves to each activity that
 * comes to the front.
 */
public class BubbleContainer extends RelativeLayout {

    /**
     * The capture buttons' layout: precise capture (parent, child, next, previous) in the
     * given state.
     */
    public static class CaptureButtons extends LinearLayout {
        private int buttonsState;
        private int levelsState;

        public CaptureButtons(Context context) {
            super(context);
        }

        public void setPreciseCaptureButtonsState(int state) {
            buttonsState = state;
            setVisibility(state == 0 ? GONE : VISIBLE);
        }

        public void setPreciseCaptureLevelsState(int state) {
            levelsState = state;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MainBubble mainBubble;
    private final StateBubble secondaryBubble;
    private final TextView editWtBadge;
    private final CaptureButtons captureButtons;
    private final BadgeView text;
    private final FirstPanel firstPanel;
    private final ProgressTracker secondPanel;
    private final ThirdPanel thirdPanel;
    private ScreenController screenController;

    public BubbleContainer(Context context) {
        super(context);

        secondPanel = new ProgressTracker(context);
        secondPanel.setId(View.generateViewId());
        addView(secondPanel, new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(48)));
        thirdPanel = new ThirdPanel(context);
        LayoutParams thirdParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        thirdParams.addRule(BELOW, secondPanel.getId());
        addView(thirdPanel, thirdParams);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.END);
        text = new BadgeView(context);
        firstPanel = new FirstPanel(context);
        captureButtons = new CaptureButtons(context);
        column.addView(text);
        column.addView(firstPanel);
        column.addView(captureButtons);
        editWtBadge = new TextView(context);
        editWtBadge.setGravity(Gravity.CENTER);
        editWtBadge.setMinWidth(ViewUtils.dpToPx(20));
        column.addView(editWtBadge);
        LinearLayout bubbles = new LinearLayout(context);
        bubbles.setGravity(Gravity.CENTER_VERTICAL);
        secondaryBubble = new StateBubble(context, 40, 4);
        mainBubble = new MainBubble(context);
        bubbles.addView(secondaryBubble);
        bubbles.addView(mainBubble);
        column.addView(bubbles);
        LayoutParams columnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        columnParams.addRule(ALIGN_PARENT_BOTTOM);
        columnParams.addRule(ALIGN_PARENT_RIGHT);
        int margin = ViewUtils.dpToPx(16);
        columnParams.setMargins(margin, margin, margin, margin);
        addView(column, columnParams);

        mainBubble.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenController != null) {
                    screenController.onMenuRequested();
                }
            }
        });
        secondaryBubble.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenController != null) {
                    screenController.onStepInfoRequested();
                }
            }
        });
        editWtBadge.setTextColor(Color.WHITE);
        applyStyle(BubbleStates.createEmpty());
    }

    /**
     * Applied on the main thread, at once when called there.
     */
    public void applyStyle(final BubbleStyle style) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyStyle(style);
                }
            });
            return;
        }
        try {
            style.applyContainer(this);
            style.applyText(text);
            style.applyFirstPanel(firstPanel);
            style.applySecondPanel(secondPanel);
            style.applyThirdPanel(thirdPanel);
        } catch (Exception e) {
            Logger.error("Bubble style failed: %s", e.getMessage());
        }
    }

    public void setScreenController(ScreenController screenController) {
        this.screenController = screenController;
    }

    /**
     * Where the main bubble is on the screen; null while it is not shown.
     */
    public Point getPosition() {
        if (!mainBubble.isShown()) {
            return null;
        }
        int[] location = new int[2];
        mainBubble.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    /**
     * Moves the bubble over the activity's screen.
     */
    public void attachTo(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (getParent() == decor) {
            return;
        }
        ViewUtils.removeFromParent(this);
        decor.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public MainBubble getMainBubbleView() {
        return mainBubble;
    }

    public StateBubble getSecondaryBubbleView() {
        return secondaryBubble;
    }

    public TextView getEditWtBadge() {
        return editWtBadge;
    }

    public CaptureButtons getPreciseCaptureButtonsLayout() {
        return captureButtons;
    }
}

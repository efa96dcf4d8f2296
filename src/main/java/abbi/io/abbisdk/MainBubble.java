package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The operator bubble's main circle; BubbleStates sets its oval background. Its word tells the
 * state: 2 and 3 capture, 4 and 7 a campaign shown, the others the power-mode menu.
 */
public class MainBubble extends TextView {
    private int state;

    public MainBubble(Context context) {
        super(context);
        int size = ViewUtils.dpToPx(56);
        setWidth(size);
        setHeight(size);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(11);
        setMainBubbleState(1);
    }

    public int getMainBubbleState() {
        return state;
    }

    public void setMainBubbleState(int state) {
        this.state = state;
        switch (state) {
            case 2:
            case 3:
                setText("Capture");
                break;
            case 4:
            case 7:
                setText("Preview");
                break;
            default:
                setText("Menu");
                break;
        }
    }
}

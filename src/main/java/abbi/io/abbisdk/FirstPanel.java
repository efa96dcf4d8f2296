package abbi.io.abbisdk;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The bubble's first panel, beside the badge text, for the operator's capture controls.
 */
public class FirstPanel extends LinearLayout {

    public FirstPanel(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void disable() {
        setEnabled(false);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(false);
        }
    }
}

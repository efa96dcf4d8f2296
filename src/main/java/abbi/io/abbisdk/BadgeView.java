/*
 * Builds a small badge: a 12px-tall strip with a text label centred over it, the label drawn on a
 * rounded GradientDrawable. The strip and the drawable always take the same color, so setActive
 * recolors both together, and setText only changes the label's text.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BadgeView extends RelativeLayout {

    /**
     * Held so setActive can recolor the label's background in place without setting a new
     * drawable.
     */
    private GradientDrawable background;
    private TextView label;
    private View divider;

    public BadgeView(Context context) {
        super(context);
        LayoutParams lineParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 12);

        divider = new View(context);
        divider.setBackgroundColor(Color.parseColor(DefaultValues.BADGE_COLOR));
        divider.setLayoutParams(lineParams);

        background = new GradientDrawable();
        background.setCornerRadius(8f);
        background.setColor(Color.parseColor(DefaultValues.BADGE_COLOR));

        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, centring the label over the strip.
        labelParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        label = new TextView(context);
        label.setLayoutParams(labelParams);
        ViewUtils.setBackground(label, background);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(12);
        label.setPadding(25, 0, 25, 0);
        label.setClickable(false);
        label.setFocusableInTouchMode(false);
        label.setFocusable(false);
        // The strip is added first so the label is drawn on top of it.
        addView(divider);
        addView(label);

    }
    /**
     * Inactive restores the badge color set in the constructor; active switches both the strip and
     * the label background to gray.
     */
    public void setActive (boolean active) {
        if (!active) {
            divider.setBackgroundColor(Color.parseColor(DefaultValues.BADGE_COLOR));
            background.setColor(Color.parseColor(DefaultValues.BADGE_COLOR));
        }
        else {
            divider.setBackgroundColor(Color.GRAY);
            background.setColor(Color.GRAY);
        }
    }

    public void setText(String text) {
        label.setText(text);
    }
}

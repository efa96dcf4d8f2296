/*
 * A hidden, padded text panel that is filled from a StepEditEvent and toggled with show and hide.
 * setData only rewrites the text, so a hidden panel can be updated before it is shown.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/**
 * The bubble's step-info panel: the current step of a walkthrough, its screen and how often it
 * was searched for.
 */
public class ThirdPanel extends TextView {

    public ThirdPanel(Context context) {
        super(context);
        int padding = ViewUtils.dpToPx(8);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(Color.parseColor(DefaultValues.SECONDARY_COLOR));
        setTextColor(Color.WHITE);
        setVisibility(View.GONE);
    }

    public void setData(StepEditEvent event) {
        // The step index is zero-based and is shown one-based, so index 2 of 5 reads "Step 3/5".
        StringBuilder text = new StringBuilder("Step ").append(event.getCurrentStep() + 1).append("/").append(event.getTotal());
        // An index of -1 or one beyond the steps list skips the screen line instead of failing.
        if (event.getCurrentStep() >= 0 && event.getCurrentStep() < event.getSteps().size()) {
            String screen = event.getSteps().get(event.getCurrentStep()).getScreenName();
            if (screen != null) {
                text.append("\nScreen: ").append(screen);
            }
        }
        // The search count is always appended, so "Searches: 0" shows before any search.
        text.append("\nSearches: ").append(event.getSearchCount());
        setText(text);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}

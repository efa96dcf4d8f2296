package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

/**
 * The back cover behind a walkthrough step: a view spread over the screen that leaves the step's
 * target uncovered. Subclasses draw it around the highlight rectangle.
 */
public abstract class ElementBackground extends View {

    protected RectF highlight;

    public ElementBackground(Context context) {
        super(context);
    }

    /**
     * Moves the uncovered area, in screen pixels, and redraws.
     */
    public void setHighlight(RectF highlight) {
        this.highlight = highlight != null ? new RectF(highlight) : null;
        invalidate();
    }

    /**
     * True while the back cover is attached and visible on screen.
     */
    public boolean isShowing() {
        return isShown();
    }
}

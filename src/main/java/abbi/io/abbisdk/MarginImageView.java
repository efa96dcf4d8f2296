/*
 * Image view that starts with a PlaceholderDrawable and gives callers a margin of 8 dp, converted
 * to pixels once at construction.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class MarginImageView extends AppCompatImageView {
    private int layoutMargin;

    public MarginImageView(Context context, AttributeSet attributeSet, int coordinatorId) {
        super(context, attributeSet, coordinatorId);
        setUp(context);
    }

    private void setUp(Context context) {
        setImageDrawable(new PlaceholderDrawable(context));
        layoutMargin = ViewUtils.dpToPx(8);
    }

    public int getLayoutMargins() {
        return layoutMargin;
    }
}

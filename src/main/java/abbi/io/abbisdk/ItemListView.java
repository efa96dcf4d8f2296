package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

/**
 * Scrolling list of a "list" group; each row is one child element.
 */
public class ItemListView extends ListView {

    public ItemListView(Context context) {
        super(context);
    }

    /**
     * A one-dp line in the divider colour between rows, or none when the style is missing, hides
     * it, or its colour does not parse.
     */
    public void setDivider(BackCoverStyle style) {
        Integer color = style != null && style.isShow() ? ViewUtils.parseColorOrNull(style.getColor(), 1.0f) : null;
        if (color != null) {
            setDivider(new ColorDrawable(color));
            setDividerHeight(ViewUtils.dpToPx(1));
        } else {
            setDivider((Drawable) null);
            setDividerHeight(0);
        }
    }
}

/*
 * Backs list rows for power-mode element lists. Count and items come straight from the list, and
 * each item's id is its position. createRowView builds every row in code with fixed view ids,
 * which subclasses can look up. setRowImage paints the status dot for a row.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the operator's captured items lists: a title, a dot that is green when the item is
 * visible on the current screen and gray when not, and a "show" button.
 */
public abstract class BaseElementAdapter extends BaseAdapter {

    protected final Context context;
    protected final List<ElementListItem> items;
    protected TextView titleView;
    protected ImageView imageView;
    protected Button showButton;

    public BaseElementAdapter(Context context, List<ElementListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected View createRowView() {
        // Uses 12 dp both for the row padding and for the dot's width and height.
        int padding = ViewUtils.dpToPx(12);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        ImageView image = new ImageView(context);
        image.setId(R.id.abbi_walk_power_mode_image_view);
        row.addView(image, new LinearLayout.LayoutParams(ViewUtils.dpToPx(12), ViewUtils.dpToPx(12)));
        TextView title = new TextView(context);
        title.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        title.setTextSize(UiConstants.ITEM_TITLE_TEXT_SIZE);
        title.setPadding(padding, 0, padding, 0);
        // A zero width with weight 1 gives the title all the space left between the dot and the
        // button.
        row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button show = new Button(context);
        show.setId(R.id.abbi_walk_power_mode_show_button_view);
        show.setText("show");
        row.addView(show);
        return row;
    }

    protected void setRowImage(ImageView image, boolean visible) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // Builds a fresh oval each call, colored from two constant strings; Color.parseColor
        // throws if either string is not a valid color.
        dot.setColor(Color.parseColor(visible ? DefaultValues.SUCCESS_COLOR : BubbleColors.DISABLED));
        image.setImageDrawable(dot);
    }
}

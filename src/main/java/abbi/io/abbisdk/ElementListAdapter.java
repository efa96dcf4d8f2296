/*
 * Builds the rows of an element list. Each item whose id is "-1" becomes a plain text header row;
 * any other item becomes a row with a title, a visibility image and a "show" button. The hosting
 * context must be a WMPromotionsActivity, because the button's click handler casts to it and
 * passes it the row's id. On every call a new row view is built, whether or not a recycled
 * convertView was passed in.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class ElementListAdapter extends BaseElementAdapter {

    /**
     * Holds the most recently created header view; each header row replaces it.
     */
    private TextView headerView;

    public ElementListAdapter(Context context, List<ElementListItem> objects) {
        super(context, objects);
    }

    /**
     * Gives the header the same id that getView searches for. findViewById on a view returns that
     * view when its own id matches, so the lookup finds the header itself. The padding is
     * ViewUtils.dpToPx(15) on each side.
     */
    private TextView createHeaderView() {
        int dpMedium = ViewUtils.dpToPx(15);

        headerView = new TextView(context);
        headerView.setText("Other screen elements");
        headerView.setTextSize(UiConstants.ITEM_TITLE_TEXT_SIZE);
        headerView.setId(R.id.abbi_walk_power_mode_list_header_view);
        headerView.setPadding(dpMedium, dpMedium, dpMedium, dpMedium);
        return headerView;
    }

    /**
     * "show" chooses the row's element to be shown on the app's screen.
     */
    private View.OnClickListener showElement(final String id) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WMPromotionsActivity) context).chooseItem("walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", "element", id);
            }
        };
    }

    /**
     * A row whose id is "-1", with title "Tools", becomes a header that reads "Tools". Any other
     * id gets a row whose button reports that id when tapped.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        try {
            if (rowView == null) {
                ElementWrapper elementDetails = items.get(position);

                // An id of "-1" marks a section header row
                if (elementDetails.getId().equals("-1")) {
                    rowView = createHeaderView();
                    headerView = rowView.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    headerView.setText(elementDetails.getTitle());
                } else {
                    // titleView, imageView and showButton are inherited fields. Each row
                    // overwrites them, so after this call they point at the last row built.
                    rowView = createRowView();
                    titleView = rowView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    this.imageView = rowView.findViewById(R.id.abbi_walk_power_mode_image_view);
                    showButton = rowView.findViewById(R.id.abbi_walk_power_mode_show_button_view);

                    setRowImage(imageView, elementDetails.isVisible());
                    titleView.setText(elementDetails.getTitle());
                    showButton.setOnClickListener(showElement(elementDetails.getId()));
                }
            } else {
                ElementWrapper elementDetails = items.get(position);

                if (elementDetails.getId().equals("-1")) {
                    rowView = createHeaderView();
                    headerView = rowView.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    headerView.setText(elementDetails.getTitle());
                } else {
                    rowView = createRowView();
                    titleView = rowView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    this.imageView = rowView.findViewById(R.id.abbi_walk_power_mode_image_view);
                    showButton = rowView.findViewById(R.id.abbi_walk_power_mode_show_button_view);

                    setRowImage(this.imageView, elementDetails.isVisible());
                    titleView.setText(elementDetails.getTitle());
                    showButton.setOnClickListener(showElement(elementDetails.getId()));
                }
            }
        } catch (Exception ex) {
            // If a lookup or cast fails, the error is logged and whatever rowView holds at that
            // point is returned, possibly null or a partly filled row.
            Logger.error(ex.getMessage());
        }

        return rowView;
    }
}

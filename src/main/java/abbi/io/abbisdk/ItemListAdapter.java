package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Rows of an ItemListView: one element view per child (list headers and items), laid out against
 * the list's own layout params. Each row is built once and kept, so scrolling does not rebuild
 * it or fetch its images again.
 */
public class ItemListAdapter extends BaseAdapter {
    private final Context context;
    private final List<ComponentField> items;
    private final WMPromotionObject promotion;
    private final RelativeLayout.LayoutParams listParams;
    private final Cta.CtaListener listener;
    private final View[] rows;

    public ItemListAdapter(Context context, List<ComponentField> items, WMPromotionObject promotion,
                           RelativeLayout.LayoutParams listParams, Cta.CtaListener listener) {
        this.context = context;
        this.items = items;
        this.promotion = promotion;
        this.listParams = listParams;
        this.listener = listener;
        this.rows = new View[items != null ? items.size() : 0];
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * An element that fails to build becomes an empty row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (rows[position] == null) {
            View row = ElementViewBuilder.createElementView(context, promotion, items.get(position), listParams, false, listener);
            rows[position] = row != null ? row : new View(context);
        }
        return rows[position];
    }
}

/*
 * Shows a round status bubble: an ImageView of the given diameter, centred in this layout, with an
 * oval GradientDrawable behind it. setState picks the drawable's color, the icon padding and the
 * bitmap for states 2, 3 and 4, then attaches the drawable to the icon; getState returns the last
 * value passed in. Its LinearLayout params carry the side margins, which a LinearLayout parent
 * applies.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class StateBubble extends RelativeLayout {

    private ImageView icon;
    private GradientDrawable background;
    /**
     * Last value passed to setState, kept even when it matched no case.
     */
    private int state;

    /**
     * diameter and margin are in dp and converted here; the oval drawable and the icon share the
     * same pixel size, e.g. a diameter of 40 becomes dpToPx(40) for both.
     */
    public StateBubble(Context context, int diameter, int margin) {
        super(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewUtils.dpToPx(margin);
        params.rightMargin = ViewUtils.dpToPx(margin);
        setLayoutParams(params);

        int size = ViewUtils.dpToPx(diameter);
        background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setSize(size, size);

        icon = new ImageView(context);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(size, size);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon.setLayoutParams(iconParams);
        // Raises the icon by 12px of elevation; ViewCompat ignores this on releases without
        // elevation support.
        ViewCompat.setElevation(icon, 12);
        addView(icon);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {

        this.state = state;
        Bitmap iconBitmap = null;
        // States other than 2, 3 and 4 load no bitmap, so only the log line runs. State 2 clears
        // the padding that 3 and 4 set.
        switch (state) {
            case 2:
                icon.setPadding(0, 0, 0, 0);
                background.setColor(Color.parseColor(DefaultValues.ACCENT_COLOR));
                iconBitmap = BitmapAssetCache.getInstance().getAsset(Assets.BUBBLE_ICON_PRIMARY);
                break;

            case 3:
            {
                int padding = ViewUtils.dpToPx(7);
                icon.setPadding(ViewUtils.dpToPx(5), padding, padding, padding);
                background.setColor(Color.parseColor(DefaultValues.PRIMARY_COLOR));
                iconBitmap = BitmapAssetCache.getInstance().getAsset(Assets.BUBBLE_ICON_SECONDARY);
                break;

            }
            case 4:
            {
                int padding = ViewUtils.dpToPx(7);
                icon.setPadding(ViewUtils.dpToPx(5), padding, padding, padding);
                background.setColor(Color.parseColor(DefaultValues.SECONDARY_COLOR));
                iconBitmap = BitmapAssetCache.getInstance().getAsset(Assets.BUBBLE_ICON_SECONDARY);
                break;

            }
        }

        // Attached on every call; for a state without a case the drawable keeps its previous
        // color, or has none on the first call.
        ViewUtils.setBackground(icon, background);

        // On a null bitmap the icon keeps whatever image it showed before.
        if (iconBitmap != null)
            icon.setImageBitmap(iconBitmap);
        else
            Logger.debug("Failed to load secondary bubble image");
    }
}

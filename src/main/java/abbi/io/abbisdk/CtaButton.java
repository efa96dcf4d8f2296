/*
 * A button that acts as a call to action: it carries a CTA string, ids and an optional icon, and
 * reports each click to a CtaListener, passing itself. Surveys can dim and disable it through
 * setIsEnabled. setIcon loads its icon from the shared bitmap cache, downloading and caching it on
 * a miss, then places it to the left or right of the text.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class CtaButton extends AppCompatButton implements Cta, EnableableWidget {
    private long promotionId;
    private long ctaId;
    private String cta;
    private Bitmap icon = null;

    private Cta.CtaListener ctaListener;

    public CtaButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupClickListener();
    }

    /**
     * Clicks made before setCtaListener is called, or made with a null listener, are ignored.
     */
    private void setupClickListener() {
        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(CtaButton.this);
                }
            }
        });
    }

    @Override
    public void setIsEnabled(boolean enabled) {
        setEnabled(enabled);
        // A disabled button stays visible at 40% opacity rather than hiding.
        setAlpha(enabled ? 1.0f : 0.4f);
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long id) {
        this.ctaId = id;
    }

    public void setCtaListener(CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setIcon(IconStyle iconStyle) {
        // The icon field persists between calls, so an empty URL reapplies any icon set earlier,
        // and changes nothing when there was none.
        if (!TextUtils.isEmpty(iconStyle.getUrl())) {
            String url = iconStyle.getUrl();
            if (BitmapAssetCache.getInstance().contains(url))
                this.icon = BitmapAssetCache.getInstance().getAsset(url);
            else {
                this.icon = BitmapAssetCache.downloadBitmap(url);
                BitmapAssetCache.getInstance().storeAsset(url, this.icon, true);
            }
        }
        if (icon != null) {
            // Any direction other than exactly "left" puts the icon after the text.
            boolean isLeft = iconStyle.getDirection().equals("left");
            BitmapDrawable drawable = new BitmapDrawable(getResources(), icon);
            int size = ViewUtils.dpToPx(iconStyle.getSize());
            int paddingLeft = ViewUtils.dpToPx(iconStyle.getPaddingLeft());
            int paddingRight = ViewUtils.dpToPx(iconStyle.getPaddingRight());

            // The inset reports its own size, and setCompoundDrawablesWithIntrinsicBounds uses
            // that size for the bounds. If size, left padding and right padding convert to 48, 16
            // and 8 px, the bounds are 72 wide by 48 high, with the bitmap drawn in the 48-px
            // middle.
            InsetDrawable inset = new InsetDrawable(drawable, paddingLeft, 0, paddingRight, 0) {
                @Override
                public int getIntrinsicHeight() {
                    return size;
                }

                @Override
                public int getIntrinsicWidth() {
                    return size + paddingLeft + paddingRight;
                }
            };

            if (isLeft) {
                setCompoundDrawablesWithIntrinsicBounds(inset, null, null, null);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(null, null, inset, null);
            }
        }
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }
}

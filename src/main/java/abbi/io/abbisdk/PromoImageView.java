package abbi.io.abbisdk;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

/**
 * Image element of a promotion. Once a listener is set, a click reports it as a CTA.
 */
public class PromoImageView extends AppCompatImageView implements Cta {
    private String cta;
    private long ctaId;
    private long promotionId;
    private Cta.CtaListener ctaListener;

    public PromoImageView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(PromoImageView.this);
                }
            }
        });
        setClickable(false);
    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public void setCtaListener(Cta.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    /**
     * With the app's accessibility support on, the image can take focus and is always exposed to
     * accessibility services; otherwise the system decides.
     */
    public void setAppAccessibilityEnabled(boolean enabled) {
        setFocusable(enabled);
        setImportantForAccessibility(enabled ? IMPORTANT_FOR_ACCESSIBILITY_YES : IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }
}

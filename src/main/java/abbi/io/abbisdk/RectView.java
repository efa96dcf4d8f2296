package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;

/**
 * Rectangle element of a promotion. It draws only the background it is given; once a listener is
 * set, a click reports it as a CTA. A survey can disable it until its questions are answered.
 */
public class RectView extends View implements Cta, EnableableWidget {
    private String cta;
    private long ctaId;
    private long promotionId;
    private Cta.CtaListener ctaListener;

    public RectView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(RectView.this);
                }
            }
        });
        setClickable(false);
    }

    @Override
    public void setIsEnabled(boolean enabled) {
        setEnabled(enabled);
        // A disabled rectangle is drawn at 40% opacity, like CtaButton.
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
     * With the app's accessibility support on, the rectangle can take focus and is always exposed
     * to accessibility services; otherwise the system decides.
     */
    public void setAppAccessibilityEnabled(boolean enabled) {
        setFocusable(enabled);
        setImportantForAccessibility(enabled ? IMPORTANT_FOR_ACCESSIBILITY_YES : IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }
}

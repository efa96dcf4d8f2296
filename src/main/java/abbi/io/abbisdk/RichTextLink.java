package abbi.io.abbisdk;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in rich text. It spans the whole string it is built for, and a tap on it reports the
 * link URL as a CTA to its listener.
 */
public class RichTextLink extends ClickableSpan implements Cta {
    private String url;
    private long linkId;
    private long promotionId;
    private Cta.CtaListener ctaListener;

    public RichTextLink(SpannableString text) {
        text.setSpan(this, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onClick(View widget) {
        if (ctaListener != null) {
            ctaListener.onCtaClicked(this);
        }
    }

    @Override
    public String getCta() {
        return url;
    }

    @Override
    public long getCtaId() {
        return linkId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLinkId(long linkId) {
        this.linkId = linkId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public void setCtaListener(Cta.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }
}

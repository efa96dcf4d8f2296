package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web survey: the survey page is loaded in a WebView, and when the page navigates to an
 * abbi:// link, that link is reported to the listener as a CTA click. The page address is the
 * text of the "url" element, or the promotion's own URL when no element is given.
 */
public class SurveyView extends PromotionView {

    public SurveyView(Context context, PromotionData promotion, ElementStyle style, final ComponentField field, final Cta.CtaListener listener) {
        super(context, promotion, true);
        if (field == null && style != null) {
            // A "url" element is styled by ElementViewBuilder; a whole survey promotion styles
            // itself, like PromotionBuilderView.
            ElementViewBuilder.applyBackgroundAndLayout(this, (LayoutParams) getLayoutParams(), style);
        }
        String url = field != null ? field.getText() : promotion.getUrl();
        if (TextUtils.isEmpty(url)) {
            Logger.error("Survey has no url");
            setWasCreatedSuccessfully(false);
            return;
        }
        WebView webView = createWebView(context);
        final long ctaId = field != null ? field.getCtaId() : -1;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String link) {
                if (link != null && link.startsWith("abbi://")) {
                    if (listener != null) {
                        listener.onCtaClicked(new Cta() {
                            @Override
                            public String getCta() {
                                return link;
                            }

                            @Override
                            public long getCtaId() {
                                return ctaId;
                            }
                        });
                    }
                    return true;
                }
                return false;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static WebView createWebView(Context context) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        return webView;
    }
}

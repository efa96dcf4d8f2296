/*
 * Turns promotion component fields into styled Android views. createElementView parses the field's
 * style and picks a view by the field's type string: images (GIF or bitmap), text, checkbox and
 * radio rows, CTA buttons and rectangles are built here, while groups, url and input fields go to
 * other factories. Text passes through decodeMarkers and then resolveResourceText. Styling runs
 * through applyFont, applyAlignment and applyBackgroundAndLayout, which calls positionView to size
 * the view and set margins inside the parent box given by the caller's layout params. Images come
 * from BitmapAssetCache, downloaded and stored on a miss, then scaled and optionally rounded by
 * roundCornersWithBorder. Most failures are logged, and the view comes back null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Build and apply specific view types
 */
public class ElementViewBuilder {

    /**
     * decodeMarkers takes the first index of each marker and evaluates the text between them as
     * one expression.
     */
    private static String START_MARKER = "__wmes__";
    private static String END_MARKER = "__wmee__";

	/*

	text/icon/title fields could embed an expression with this structure: __wmes__expression__wmee__

 */

    /**
     * Map bar font-style with font-weight and decide accordingly to apply n/bold/italic combination
     *
     * @param elementStyle - bar style
     * @return - bar combined style (none/bold/italic)
     */
    private static int getTextStyle(ElementStyle elementStyle) {
        // The key joins style and weight with "_", so style "bold" with weight "none" gives
        // "bold_none" and BOLD. Any pair not listed, such as "bold_bold" or a null part turned
        // into "null", falls through to NORMAL.
        switch (elementStyle.getFontStyle() + "_" + elementStyle.getFontWeight()) {
            case "bold_none":
            case "none_bold":
                return Typeface.BOLD;
            case "italic_none":
            case "none_italic":
                return Typeface.ITALIC;
            case "italic_bold":
            case "bold_italic":
                return Typeface.BOLD_ITALIC;
        }
        return Typeface.NORMAL;
    }

    /**
     * Create x button to close bar
     *
     * @param promotionObject - promotion object
     * @param ctaListener     - handler object to perform cta actions on bar itself
     * @return - bar x button
     */
    public static PromoImageView createCloseButton(WMPromotionObject promotionObject, final Cta.CtaListener ctaListener) {
        // Stays null if any step below throws, so callers get null instead of an exception and
        // must check for it.
        PromoImageView closeXImgView = null;

        try {
            // Pins the 80x80 close image to the parent's top-right corner with 20 px top and right
            // margins.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 20;
            params.rightMargin = 20;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // A null style skips rounding and border. The image goes through the same bitmap cache
            // as content images.
            closeXImgView = ElementViewBuilder.createImageView(AbbiSdkCore.getApp().getApplicationContext(),
                    params, Assets.CLOSE_BUTTON_IMAGE, 80, 80, null);

            // The close action goes to the listener like any element CTA, with -1 as its cta id.
            closeXImgView.setCta("abbi://close");
            closeXImgView.setCtaId(-1L);
            closeXImgView.setPromotionId(promotionObject.getPromotionId());
            closeXImgView.setContentDescription("close");
            closeXImgView.setAppAccessibilityEnabled(AppInspector.getInstance().getConfig().isAccessibilityEnabled());

            // Without a listener the view is never made clickable, so taps do nothing.
            if (ctaListener != null) {
                closeXImgView.setClickable(true);
                closeXImgView.setCtaListener(ctaListener);
            }
            // The same tag createElementView puts on every view it returns.
            closeXImgView.setTag("WALKME_VIEW");
        } catch (Exception ex) {
            Logger.error("Failed creating 'X' button. message: %s. promotion: %s. ", ex.getMessage(), promotionObject.toString());
            closeXImgView = null;
        }

        return closeXImgView;
    }

    /**
     * Create image view to display image
     * @param ctx             - context
     * @param lpl             - layout params for setting height/width/margins
     * @param cdUrl           - image url to display
     * @param cdUr            - width to apply to the image, -1 keeps the aspect ratio of the given height
     * @param cdWt            - height to apply to the image
     * @param style           - element style used for rounded corners and border
     * @return - image view
     */
    private static PromoImageView createImageView(Context ctx, ViewGroup.LayoutParams lpl,
                                                  final String cdUrl, int cdUr, int cdWt, final ElementStyle style) {
        Bitmap bitmap;
        final PromoImageView imageView = new PromoImageView(ctx);

        // On a cache miss the bitmap is downloaded and stored, so later calls for the same url
        // skip the download.
        if (BitmapAssetCache.getInstance().contains(cdUrl)) {
            bitmap = BitmapAssetCache.getInstance().getAsset(cdUrl);
        } else {
            bitmap = BitmapAssetCache.downloadBitmap(cdUrl);
            BitmapAssetCache.getInstance().storeAsset(cdUrl, bitmap, true);
        }

        // Both sizes positive scales to exactly that size. A height with width -1 keeps the aspect
        // ratio: a 400x200 bitmap with height 100 gives rR 2 and nW 200, so 200x100. Any other
        // pair, such as the -1, -1 from createElementView, leaves the bitmap at its own size.
        if ((cdUr > 0) && (cdWt > 0)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, cdUr, cdWt, true);
        } else if ((cdWt > 0) && (cdUr == -1)) {
            double rR = (double) bitmap.getHeight() / cdWt;
            int nW = (int) (bitmap.getWidth() / rR);
            bitmap = Bitmap.createScaledBitmap(bitmap, nW, cdWt, true);
        }

        // Rounding also grows the bitmap by the border width on every side.
        if ((style != null) && ((style.getBorderRadius() > 0) || (style.getBorderWidth() > 0))) {
            bitmap = roundCornersWithBorder(bitmap, style);
        }

        imageView.setImageBitmap(bitmap);

        // The caller's params object is kept, so positionView can later fill it in place and the
        // view picks up the new size and margins.
        imageView.setLayoutParams(lpl);
        return imageView;
    }

    /**
     * Create a view for a component field according to its type
     */
    public static View createElementView(final Context ctx, WMPromotionObject promotionObject, final ComponentField el,
                                         RelativeLayout.LayoutParams lpl, boolean ignoreStyle, final Cta.CtaListener ctaListener) {
        // An exception anywhere below, including style parsing, gives a null result. A "mask"
        // field returns null at once, and a type not listed also leaves null.
        View resultV = null;
        ElementStyle style = null;
        try {
            // 1. Parse Style Information
            style = ViewStyleParser.parseViewStyle(el.getStyle());
            // 2. Create View
            switch (el.getType()) {
                // GIFs are recognised only by the url ending in "gif". Any other image, or a
                // GifView that fails, falls back to a static bitmap.
                case "img":
                    // Image view
                    RelativeLayout.LayoutParams imgParamsWW = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    final String cdImgUrl = el.getImageUrl();
                    if (cdImgUrl.endsWith("gif")) {
                        try {
                            GifView gifView = new GifView(ctx, null, style, cdImgUrl);
                            resultV = gifView;
                            gifView.setLayoutParams(imgParamsWW);
                            // positionView writes size and margins into imgParamsWW, the same
                            // object the GifView already holds, so no second setLayoutParams is
                            // needed.
                            positionView(resultV, imgParamsWW, lpl, style);
                            if (style != null) {
                                // The accessibility label serves as the content description, and
                                // focus lets accessibility services reach it.
                                if (!TextUtils.isEmpty(style.getAccessibilityLabel())) {
                                    gifView.setContentDescription(style.getAccessibilityLabel());
                                    gifView.setFocusable(true);
                                }
                                gifView.setScaleType(style.getContentScaleType());
                                gifView.setAlpha(style.getOpacity());
                            }
                        } catch (Exception exStack) {
                            Logger.error(exStack.getMessage());
                            resultV = null;
                        }
                    }
                    if (resultV == null) { // It's not a gif or we failed creating the GifView
                        // -1, -1 asks for no scaling, so the bitmap keeps its own size and the
                        // style's scale type does the fitting.
                        resultV = ElementViewBuilder.createImageView(ctx, imgParamsWW, cdImgUrl, -1, -1, style);
                        ((PromoImageView) resultV).setScaleType(style.getContentScaleType());
                        resultV.setAlpha(style.getOpacity());
                        positionView(resultV, imgParamsWW, lpl, style);
                        if (!TextUtils.isEmpty(style.getAccessibilityLabel())) {
                            resultV.setContentDescription(style.getAccessibilityLabel());
                            resultV.setFocusable(true);
                        }
                    }
                    break;
                case "text":
                    // Text view
                    TextView tvBarText = new TextView(ctx);
                    // applyTextElement handles text, font, colours, background and position for
                    // all three text-based types.
                    applyTextElement(ctx, tvBarText, el, style, promotionObject, lpl, ignoreStyle, ctaListener);
                    resultV = tvBarText;
                    break;
                case "checkbox-item":
                    // Check box row
                    AppCompatCheckBox ckText = new AppCompatCheckBox(ctx);
                    // The check indicator is sized below to half the font size converted to
                    // pixels, so it scales with the row text.
                    applyTextElement(ctx, ckText, el, style, promotionObject, lpl, ignoreStyle, ctaListener);
                    // Change checkbox color
                    setCheckIcon(ctx, ckText, android.R.attr.listChoiceIndicatorMultiple, ViewUtils.dpToPx((int) style.getFontSizeValue()) / 2);
                    resultV = ckText;
                    break;
                case "radio-item":
                    // Radio button row
                    AppCompatRadioButton radBtnText = new AppCompatRadioButton(ctx);
                    applyTextElement(ctx, radBtnText, el, style, promotionObject, lpl, ignoreStyle, ctaListener);
                    // Change checkbox icon
                    setCheckIcon(ctx, radBtnText, android.R.attr.listChoiceIndicatorSingle, ViewUtils.dpToPx((int) style.getFontSizeValue()) / 2);
                    resultV = radBtnText;
                    break;
                case "btn":
                    // Buttons apply font and text directly here, not through applyTextElement, so
                    // the multi-line text settings used for text rows are not applied.
                    CtaButton ctaBtn = new CtaButton(ctx, null, android.R.style.Holo_ButtonBar);

                    // Apply rich text if exist
                    if (el.getRichText() != null) {
                        // Apply rich text if exist
                        SpannableStringBuilder builder;
                        // Rich text carries its own styling and links, so applyFont is skipped in
                        // this branch.
                        builder = RichTextBuilder.buildRichText(el.getRichText(), promotionObject.getPromotionId(), ctaListener);
                        ctaBtn.setText(builder);
                    } else {
                        // Apply Font
                        applyFont(ctx, ctaBtn, style);
                        // Plain text is trimmed, its markers evaluated, and only then is a whole
                        // "[name]" text looked up as a string resource.
                        ctaBtn.setText(resolveResourceText(ctx, decodeMarkers(el.getText().trim())));
                    }

                    applyAlignment(ctaBtn, style);

                    // A font size of 0 keeps the button's default size, unlike text rows, which
                    // always set one.
                    if (style.getFontSizeValue() != 0) {
                        ctaBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.scaleTextSize(style.getFontSizeValue()));
                    }

                    // The style gives "" when there is no color, which keeps the default one.
                    if (!TextUtils.isEmpty(style.getTextColor())) {
                        // The text takes the style's text color. A string parseColor
                        // rejects throws, and the whole element comes back null.
                        ctaBtn.setTextColor(Color.parseColor(style.getTextColor().trim()));

                    }

                    // Runs after the text is set because positionView measures the view when the
                    // style gives no usable size.
                    applyBackgroundAndLayout(ctaBtn, lpl, style);

                    // Apply icon if exist
                    if (!(style.getIconStyle() == null)) {
                        ctaBtn.setIcon(style.getIconStyle());
                    }

                    // The CTA fields are copied only when a CTA exists, and the listener is
                    // attached only when one is given.
                    if (!TextUtils.isEmpty(el.getCta())) {
                        ctaBtn.setCta(el.getCta());
                        ctaBtn.setCtaId(el.getCtaId());
                        ctaBtn.setPromotionId(el.getPromotionId());
                        if (ctaListener != null) {
                            ctaBtn.setCtaListener(ctaListener);
                        }
                    }
                    ctaBtn.setTransformationMethod(null); // NO ALL CAPS
                    // ORs in the flags so an underline set by applyFont stays.
                    ctaBtn.setPaintFlags(ctaBtn.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    ctaBtn.setFocusable(true);
                    if (el.getCta().equals("abbi://submit")) {
						// Let the survey listener track this button
						if (ctaListener instanceof SurveyListener) {
							((SurveyListener)ctaListener).onWidgetAttached(ctaBtn);
						}
                    }
                    resultV = ctaBtn;
                    break;
                case "rect":
                    // A rectangle has no content of its own, so its size comes from the style or
                    // from measuring.
                    RectView rectV = new RectView(ctx);
                    applyBackgroundAndLayout(rectV, lpl, style);

                    // The rect becomes clickable only when it has both a CTA and a listener.
                    if (!TextUtils.isEmpty(el.getCta())) {
                        rectV.setCta(el.getCta());
                        rectV.setCtaId(el.getCtaId());
                        rectV.setPromotionId(el.getPromotionId());
                        if (ctaListener != null) {
                            rectV.setClickable(true);
                            rectV.setCtaListener(ctaListener);
                            rectV.setAppAccessibilityEnabled(AppInspector.getInstance().getConfig().isAccessibilityEnabled());
                        }
                    }
                    if (el.getCta().equals("abbi://submit")) {
						// Let the survey listener track this widget
						if (ctaListener instanceof SurveyListener) {
							((SurveyListener) ctaListener).onWidgetAttached(rectV);
						}
					}
                    resultV = rectV;
                    break;
                case "group":
                    // Groups are built by ElementViewFactory with the same parent params and
                    // listener.
                    resultV = ElementViewFactory.createView(ctx, promotionObject, el, lpl, ctaListener);
                    break;
                case "url":
                    // A walkthrough step shows its inner promotion data, and other promotions are
                    // used as they are. The cast to PromotionData fails for anything else, and the
                    // element comes back null.
                    WMPromotionObject promotionData = promotionObject.isWalkthrough() ? ((WalkthroughPromotion)promotionObject).getPromotionData() : promotionObject;
                    resultV = new SurveyView(ctx, (PromotionData) promotionData, style, el, ctaListener);
                    applyBackgroundAndLayout(resultV, lpl, style);
                    break;
                case "input":
                    // Input fields are built by FormWidgetFactory, which applies its own layout.
                    resultV = FormWidgetFactory.createFormWidget(ctx, promotionObject, el, lpl, ctaListener);
                    break;
                case "mask":
                    // Masks produce no view and skip the tag below.
                    return null;
            }

            // Only views actually built get the tag.
            if (resultV != null) {
                resultV.setTag("WALKME_VIEW");
            }

        } catch (Exception ex) {
            Logger.error(ex);
            resultV = null;
        }

        return resultV;
    }

    /**
     * Resolve a [name] text to the matching string resource
     */
    public static String resolveResourceText(Context ctx, String text) {
        // Only a text wrapped in square brackets is treated as a resource name. Every bracket is
        // removed, then a string resource of that name is looked up in the app package. "[title]"
        // gives the resource's text if it exists and is non-empty, and "title" otherwise. A null
        // text throws here and becomes "".
        try {
            if (text.startsWith("[") && text.endsWith("]")) {
                text = text.replace("[", "");
                text = text.replace("]", "");

                // resolve the resource
                Resources res = ctx.getResources();
                int resId = res.getIdentifier(text, "string", ctx.getPackageName());

                // getIdentifier returns 0 when no such resource exists, which keeps the
                // bracket-free name.
                if (resId > 0) {
                    String resolvedText = res.getString(resId);
                    if (!"".equals(resolvedText)) {
                        text = resolvedText;
                    }
                }
            }
        } catch (Exception exStack) {
            Logger.error("txt: %s. error: %s", text, exStack.getMessage());
            text = "";
        }
        return text;
    }


    /**
     * Resolves the theme attribute to a resource id, loads that drawable and wraps it so it
     * reports size x size as its intrinsic size. Any failure is logged, and the button keeps its
     * default indicator.
     */
    private static void setCheckIcon(Context ctx, CompoundButton button, int resId, final int size) {
        try {
            TypedValue typedValue = new TypedValue();
            ctx.getTheme().resolveAttribute(resId, typedValue, true);

            // The attribute id is replaced by the drawable id the theme points to.
            resId = typedValue.resourceId;

            Drawable indicator;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Loads from the system resources, so an id that is not a framework resource
                // throws and is logged.
                indicator = Resources.getSystem().getDrawable(resId, ctx.getTheme());
            } else {
                indicator = Resources.getSystem().getDrawable(resId);
            }
            if (indicator != null) {
                Drawable[] chkBxIcon = {indicator};
                // CompoundButton lays out its indicator by the drawable's intrinsic size, so these
                // overrides set how big the box or circle appears.
                button.setButtonDrawable(new LayerDrawable(chkBxIcon) {
                    @Override
                    public int getIntrinsicWidth() {
                        return size;
                    }

                    @Override
                    public int getIntrinsicHeight() {
                        return size;
                    }
                });
            }
        } catch (Exception eStack) {
            Logger.error(eStack.getMessage());
        }
    }

    /**
     * Replaces each __wmes__expression__wmee__ span with its evaluated value, leftmost first,
     * until no start or end marker is left. An empty result becomes a single space, and a result
     * wrapped in single quotes loses the quotes and its escapes (\' gives '). For example, "Hi
     * __wmes__x__wmee__!" becomes "Hi Bob!" when the evaluator returns "'Bob'".
     */
    public static String decodeMarkers(String txt) {
        // Stops as soon as either marker is missing. A value that itself contains markers is
        // evaluated on a later pass.
        while (txt.contains(START_MARKER) && txt.contains(END_MARKER)) {
            int startI = txt.indexOf(START_MARKER);
            int endI = txt.indexOf(END_MARKER);
            // The expression is the text between the end of the first start marker and the first
            // end marker.
            String thatsIMarker = txt.substring(startI + START_MARKER.length(), endI);

            thatsIMarker = ExpressionEvaluator.evaluate(thatsIMarker);


            // fullMarker spans from the start marker through the end marker, so the replace below
            // removes the markers along with the expression.
            String fullMarker = txt.substring(startI, endI + END_MARKER.length());
            if (TextUtils.isEmpty(thatsIMarker)) {
                thatsIMarker = " ";
            } else {
                if ((thatsIMarker.startsWith("'")) && (thatsIMarker.endsWith("'"))) {
                    thatsIMarker = ExpressionEvaluator.unescape(thatsIMarker.substring(1, thatsIMarker.length() - 1));
                }
            }
            // String.replace swaps every copy of this exact span, so a repeated identical
            // expression is evaluated once per pass.
            txt = txt.replace(fullMarker, thatsIMarker);
        }
        return txt;
    }


    /**
     * Apply common properties to text based views (Checkbox, TextView)
     */
    public static void applyTextElement(Context ctx, TextView tv, ComponentField el, ElementStyle style,
                                        WMPromotionObject promotionObject, RelativeLayout.LayoutParams lpl, boolean ignoreStyle, final Cta.CtaListener ctaListener) {
        // Support rich text with link forms
        if (el.getRichText() != null) {
            // Apply rich text if exist
            SpannableStringBuilder builder;
            // Rich text brings its own spans and links, so none of the plain-text font, colour or
            // line settings below apply.
            builder = RichTextBuilder.buildRichText(el.getRichText(), promotionObject.getPromotionId(), ctaListener);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            tv.setText(builder);
            // LinkMovementMethod makes the link spans in the rich text respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            // This replaces the layout params set above with the ones positionView computes.
            applyBackgroundAndLayout(tv, lpl, style);
        } else {
            // This gravity is overwritten by applyAlignment at the end of the method.
            tv.setGravity(Gravity.CENTER);
            tv.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            tv.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
            tv.setSingleLine(false);
            // Reserves five lines of height and allows up to ten, so wrapped text shows without a
            // scroll.
            tv.setLines(5);
            tv.setMaxLines(10);
            tv.setEnabled(false);

            // In this method ignoreStyle only decides whether the text view is clickable.
            if (ignoreStyle) {
                tv.setClickable(false);
            } else {
                tv.setClickable(true);
            }
            // Apply Font
            applyFont(ctx, tv, style);
            String fontName = style.getFontFamily();
            // Apply Custom Font
            try {
                if (!TextUtils.isEmpty(fontName)) {
                    // This replaces the typeface applyFont set, keeping its bold or italic style.
                    final Typeface customFont = Typeface.createFromAsset(ctx.getAssets(), fontName);
                    tv.setTypeface(customFont, getTextStyle(style));
                }
            } catch (Exception eFnt) {
                Logger.w("==ERR Failed to apply custom font [" + fontName + "] ==> Default Font" + eFnt.getLocalizedMessage());
            }

            // Markers are evaluated before the "[name]" resource lookup, so an expression can
            // produce a resource reference.
            tv.setText(resolveResourceText(ctx, decodeMarkers(el.getText())));

            // Font size is always applied here, even when it is 0.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.scaleTextSize(style.getFontSizeValue()));

            String txtColor = style.getTextColor();

            // Colours of two characters or fewer are ignored. A longer string parseColor rejects
            // throws out to createElementView, and the element comes back null.
            if (!(txtColor == null) && (txtColor.length() > 2)) {
                tv.setTextColor(Color.parseColor(style.getTextColor()));
            }

            applyBackgroundAndLayout(tv, lpl, style);


            // With no background color and no border, this replaces the drawable set just above.
            if (style.getBackgroundColor() == null && style.getBorderWidth() == 0) {
                tv.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        applyAlignment(tv, style);
        // ORs in the flags so an underline set by applyFont stays.
        tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Apply custome font on specific view
     */
    public static void applyFont(Context ctx, TextView tv, ElementStyle style) {
        // A named family comes from FontCache, and with no name the default typeface is used. Both
        // keep the bold or italic style from getTextStyle.
        String fontName = style.getFontFamily();
        try {
            if (!TextUtils.isEmpty(fontName)) {
                Typeface mediumTypeface = FontCache.getInstance().getTypeface(ctx, fontName);
                tv.setTypeface(mediumTypeface, getTextStyle(style));
            } else {
                tv.setTypeface(null, getTextStyle(style));
            }

            if ("underline".equals(style.getTextDecoration())) {
                // This sets the flags to underline alone. The callers then OR in anti-alias and
                // subpixel flags.
                tv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception eFnt) {
            Logger.w("==ERR Failed to apply custom font [" + fontName + "] ==> Default Font" + eFnt.getLocalizedMessage());
        }
    }

    /**
     * Builds a rectangle background from the style, sizes and positions the view through
     * positionView, and sets both. Per-corner radii take precedence over the single border radius.
     */
    public static void applyBackgroundAndLayout(View v, RelativeLayout.LayoutParams lpl, ElementStyle elStyle) {
        GradientDrawable gDrawable = new GradientDrawable();
        gDrawable.setShape(GradientDrawable.RECTANGLE);
        if (elStyle.getCornerRadii() != null) {
            gDrawable.setCornerRadii(elStyle.getCornerRadii().toFloatArray());
        } else {
            if (elStyle.getBorderRadius() != 0) {
                gDrawable.setCornerRadius(elStyle.getBorderRadius());
            } else {
                gDrawable.setCornerRadius(0);
            }

        }

        int bWidth = elStyle.getBorderWidth();

        // A stroke is drawn only when both width and colour are given. A colour parseColor rejects
        // falls back to white.
        if ((bWidth > 0) && (!TextUtils.isEmpty(elStyle.getBorderColor()))) {
            try {
                gDrawable.setStroke(bWidth, Color.parseColor(elStyle.getBorderColor()));
            } catch (Exception eC) {
                gDrawable.setStroke(bWidth, Color.WHITE);
            }
        }

        // The plain background colour set here is replaced by the gradient drawable at the end,
        // which carries the same colour plus corners and stroke.
        if (elStyle.getBackgroundColor() != null) {
            gDrawable.setColor(elStyle.getBackgroundColor());
            v.setBackgroundColor(elStyle.getBackgroundColor());
        }

        // Fresh params are filled and applied, and the caller's lpl is only read as the parent's
        // size.
        RelativeLayout.LayoutParams lpl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        positionView(v, lpl2, lpl, elStyle);

        v.setLayoutParams(lpl2);
        ViewUtils.setBackground(v, gDrawable);
    }

    /**
     * Set view in parent promotion
     */
    private static void positionView(View v, RelativeLayout.LayoutParams lpl, RelativeLayout.LayoutParams lplOld, ElementStyle elStyle) {
        // lpl receives the result, and lplOld is read only as the parent's width and height.
        int width = 0;
        int height = 0;
        int wc = 0;
        int hc = 0;

        try {
            // Apply aspect ratio is exist
            if (elStyle.getWidth().equals("auto")) {
                width = (int) (ContentParser.parseDimension("height", elStyle.getHeight(), lplOld.height) * elStyle.getAspectRatio());
            } else {
                width = ContentParser.parseDimension("width", elStyle.getWidth(), lplOld.width);
            }
            if (elStyle.getHeight().equals("auto")) {
                height = (int) (ContentParser.parseDimension("width", elStyle.getWidth(), lplOld.width) / elStyle.getAspectRatio());
            } else {
                height = ContentParser.parseDimension("height", elStyle.getHeight(), lplOld.height);
            }

            // measure(0, 0) uses UNSPECIFIED for both axes, giving the content's natural size as
            // the fallback. If parsing throws first, the size computed so far stays and the
            // current width and height are used.
            v.measure(0, 0);
            wc = v.getMeasuredWidth();
            hc = v.getMeasuredHeight();
        } catch (Exception ignore) {
            wc = v.getWidth();
            hc = v.getHeight();
        }


        // A non-positive style size falls back to the measured size, and the local width or height
        // follows so later position maths uses it.
        if (width > 0) {
            lpl.width = width;
        } else {
            lpl.width = wc;
            width = wc;
        }

        if (height > 0) {
            lpl.height = height;
        } else {
            lpl.height = hc;
            height = hc;
        }

        int xPos = elStyle.getXPosition();
        int yPos = elStyle.getYPosition();

        // Negative edge offsets count as unset. With a parent height of 500, a view height of 100
        // and a bottom of 20, yPos becomes 380.
        if (elStyle.getBottom() >= 0) {
            // A positive y position takes the place of the view height in this formula: parent
            // 500, y 100, bottom 20 gives 380.
            if (yPos > 0) {
                yPos = lplOld.height - yPos - elStyle.getBottom();
            } else {
                yPos = lplOld.height - height - elStyle.getBottom();
            }
        }

        // Top is applied after bottom and right after left, so top and right win when both edges
        // are set.
        if (elStyle.getTop() >= 0) yPos = elStyle.getTop();
        if (elStyle.getLeft() >= 0) xPos = elStyle.getLeft();

        // Right is measured from the parent's right edge: parent 300, width 100, right 10 gives x
        // 190.
        if (elStyle.getRight() >= 0) {
            xPos = lplOld.width - width - elStyle.getRight();
        }

        // Anchored alignment applies only when the view is shorter than the parent, and it
        // overrides the top and bottom results above.
        if (height < lplOld.height) {
            boolean yPosValSet = false;

            // Without an anchor, the style's text value names the vertical alignment.
            String vAlign = (elStyle.getVAlignAnchor() != null) ? (elStyle.getVAlignAnchor()) : (elStyle.getTextValue());

            if (vAlign != null) {

                switch (vAlign) {
                    case "top":
                        yPos = 0;
                        yPosValSet = true;
                        break;
                    case "middle":
                        // Middle centres the view: parent 500 and height 100 give 200, before any
                        // offset.
                        yPos = (lplOld.height / 2) - (height / 2);
                        yPosValSet = true;
                        break;
                    case "bottom":
                        yPos = lplOld.height - height;
                        yPosValSet = true;
                        break;
                }

                if (yPosValSet) {
                    String sign = (elStyle.getVAlignOffset());

                    // With an anchor the offset string is parsed against the parent height.
                    // Without one the style's y position is added instead.
                    yPos += (elStyle.getVAlignAnchor() != null) ? ContentParser.parseDimension("y", sign, lplOld.height) : elStyle.getYPosition();
                }
            }
        }

        // The same for the horizontal axis, applied only when the view is narrower than the
        // parent. Here yPosValSet tracks whether a horizontal case matched.
        if (width < lplOld.width) {
            boolean yPosValSet = false;
            String hAlign = (elStyle.getHAlignAnchor() != null) ? (elStyle.getHAlignAnchor()) : (elStyle.getHAlign());

            if (hAlign != null) {
                switch (hAlign) {
                    case "left":
                        xPos = 0;
                        yPosValSet = true;
                        break;
                    case "center":
                        xPos = (lplOld.width / 2) - (width / 2);
                        yPosValSet = true;
                        break;
                    case "right":
                        xPos = lplOld.width - width;
                        yPosValSet = true;
                        break;
                }

                if (yPosValSet) {
                    String sign = (elStyle.getHAlignOffset());

                    // With an anchor the offset is parsed against the parent width, and without
                    // one the style's x position is added.
                    xPos += (elStyle.getHAlignAnchor() != null) ? ContentParser.parseDimension("x", sign, lplOld.width) : elStyle.getXPosition();
                }
            }
        }

        // Negative positions are clamped to the parent's top or left edge.
        if (xPos <= 0) xPos = 0;
        if (yPos <= 0) yPos = 0;

        // The right margin fills the rest of the parent's width: parent 300, width 100, x 50 gives
        // 150. The bottom margin is always 0.
        int rm = 0;
        if (lplOld.width > lpl.width) {
            int tmpXPos = (xPos <= 0) ? 0 : xPos;
            rm = (lplOld.width - lpl.width - tmpXPos);
        }
        lpl.setMargins(xPos, yPos, rm, 0);
    }

    /**
     * Apply text content align on specific view (uses style object)
     * @param v
     * @param elStyle
     */
    private static void applyAlignment(TextView v, ElementStyle elStyle){
        // A null view or style leaves the view unchanged.
        if ((v != null) && (elStyle != null)){

            switch (elStyle.getTextAlignment()){
                case "left":
                    // EditText keeps its own vertical gravity, and other views are also centred
                    // vertically.
                    v.setGravity(((v instanceof EditText) ? Gravity.LEFT : (Gravity.CENTER_VERTICAL | Gravity.LEFT)));
                    // Padding goes only on the aligned side and replaces every other padding with
                    // 0. Centred text keeps the padding it already has.
                    v.setPadding(ViewUtils.dpToPx(elStyle.getTextPadding()), 0, 0, 0);
                    break;
                case "right":
                    v.setGravity(((v instanceof EditText) ? Gravity.RIGHT : (Gravity.CENTER_VERTICAL | Gravity.RIGHT)));
                    v.setPadding(0, 0, ViewUtils.dpToPx(elStyle.getTextPadding()), 0);
                    break;
                default:
                    v.setGravity(((v instanceof EditText) ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER));
            }
        }
    }

    /**
     * The output is the input grown by the border width on every side. A 100x80 input with a
     * border of 4 gives a 108x88 bitmap, and the clip rect runs from (4,4) to (104,84).
     */
    public static Bitmap roundCornersWithBorder(Bitmap input, ElementStyle elStyle) {
        // Round border width
        int borderSizePx = (elStyle != null) ? (elStyle.getBorderWidth()) : (0);
        // Create results bitmap editable object with border margins - wide and height
        Bitmap output = Bitmap.createBitmap(input.getWidth() + borderSizePx * 2, input.getHeight() + borderSizePx * 2, Bitmap.Config.ARGB_8888);
        // Create new bitmap canvas - this object will generate image output as bitmap
        Canvas canvas = new Canvas(output);

        // The fill colour only serves as a mask, since SRC_IN below keeps the bitmap's pixels
        // where this rounded rect was drawn.
        final int color = 0xFF424242;
        final Paint paint = new Paint();
        // New object, this used to write border on bitmap
        final Rect srcBitmapWrapRect = new Rect(borderSizePx, borderSizePx, input.getWidth() + borderSizePx, input.getHeight() + borderSizePx);
        final RectF rectF = new RectF(srcBitmapWrapRect);

        int cornersRadius = (elStyle != null) ? (elStyle.getBorderRadius()) : (0);

        // prepare canvas for transfer
        paint.setAntiAlias(true);
        // Clears the new bitmap to transparent, so the border margin and cut corners stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, cornersRadius, cornersRadius, paint);

        // draw the whole bitmap inside the border
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect draws the whole input into the inner rect at its own size.
        canvas.drawBitmap(input, null, srcBitmapWrapRect, paint);

        // The border stroke is drawn only when a colour is given. A colour parseColor rejects
        // throws to the caller.
        if ((elStyle != null) && (elStyle.getBorderWidth() > 0)){
            int strokeWidth = elStyle.getBorderWidth();
            Paint strokePaint = new Paint();
            strokePaint.setStrokeWidth(strokeWidth);
            if (!TextUtils.isEmpty(elStyle.getBorderColor())){
                int borderColor = Color.parseColor(elStyle.getBorderColor());
                strokePaint.setColor(borderColor);
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setAntiAlias(true);

                // Grows the rect by half the border so the stroke, centred on its line, fills the
                // margin: border 4 moves (4,4)-(104,84) to (2,2)-(106,86), and the stroke covers 0
                // to 4. Odd widths lose half a pixel to integer division.
                rectF.top = rectF.top - (borderSizePx / 2);
                rectF.left = rectF.left - (borderSizePx / 2);
                rectF.bottom = rectF.bottom + (borderSizePx / 2);
                rectF.right = rectF.right + (borderSizePx / 2);

                canvas.drawRoundRect(rectF, cornersRadius, cornersRadius, strokePaint);
            }
        }
        return output;
    }
}

package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * One element of a campaign screen, e.g. {"type": "btn", "style": {...}, "text": "OK",
 * "cta": "abbi://ok", "cta_id": 3}. Texts and the CTA read as "" when absent, the style as an
 * empty object, and rich text (a Quill delta {"ops": [...]}) as null.
 */
public class ComponentField {

    private final String type;
    private final String subType;
    private final JSONObject style;
    private final String text;
    private final JSONObject richText;
    private final String imageUrl;
    private final String cta;
    private long ctaId;
    private long promotionId;

    public ComponentField(JSONObject json) {
        this.type = json.optString("type");
        this.subType = json.optString("subtype");
        JSONObject styleJson = json.optJSONObject("style");
        this.style = styleJson != null ? styleJson : new JSONObject();
        this.text = json.optString("text");
        this.richText = json.optJSONObject("rich_text");
        this.imageUrl = json.optString("url");
        this.cta = json.optString("cta");
        this.ctaId = json.optLong("cta_id");
    }

    /**
     * Elements of type "group" become a GroupElement, or a CarouselElement for the "carousel"
     * sub-type; elements of type "input" become a FormComponent.
     */
    public static ComponentField fromJson(JSONObject json) {
        switch (json.optString("type")) {
            case "group":
                return "carousel".equals(json.optString("subtype")) ? new CarouselElement(json) : new GroupElement(json);
            case "input":
                return new FormComponent(json);
            default:
                return new ComponentField(json);
        }
    }

    /**
     * "img", "text", "btn", "rect", "checkbox-item", "radio-item", "group", "input", "url" or
     * "mask".
     */
    public String getType() {
        return type;
    }

    /**
     * The kind of a group ("list", "survey-item", "carousel", "list-header", "list-item") or of an
     * input ("text", "checkbox", "radio", "rate"); "" for other elements.
     */
    public String getSubType() {
        return subType;
    }

    public JSONObject getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    public JSONObject getRichText() {
        return richText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The link followed when the element is tapped, e.g. "abbi://close" or
     * "abbi://promotion/42".
     */
    public String getCta() {
        return cta;
    }

    public long getCtaId() {
        return ctaId;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }
}

package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A survey question (type "input"). Its sub-type picks the widget: "text" (free text with a
 * hint), "checkbox" or "radio" (its children are the choices) or "rate" (a scale from min to max
 * value). The value prefills the answer; it is reset when the campaign ends.
 */
public class FormComponent extends GroupElement implements TextValueField, IntValueField {

    private final String hint;
    private final boolean mandatory;
    private final String title;
    private final int maxValue;
    private final int minValue;
    private String value;

    public FormComponent(JSONObject json) {
        super(json);
        this.hint = json.optString("hint");
        this.mandatory = json.optBoolean("mandatory");
        this.title = json.optString("title");
        this.maxValue = json.optInt("max_value", 5);
        this.minValue = json.optInt("min_value", 1);
        this.value = json.optString("value");
    }

    public String getHint() {
        return hint;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public String getTitle() {
        return title;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void setValue(int value) {
        this.value = String.valueOf(value);
    }
}

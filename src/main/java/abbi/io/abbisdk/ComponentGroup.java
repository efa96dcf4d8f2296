package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One component of a screen, e.g. {"style": {...}, "fields": [...]}: the mask, the tooltip or the
 * promotion card, laid out from its style and filled with its fields.
 */
public class ComponentGroup {

    private final JSONObject style;
    private final List<ComponentField> fields = new ArrayList<>();

    public ComponentGroup(JSONObject json) {
        JSONObject styleJson = json.optJSONObject("style");
        this.style = styleJson != null ? styleJson : new JSONObject();
        JSONArray fieldsJson = json.optJSONArray("fields");
        if (fieldsJson != null) {
            for (int i = 0; i < fieldsJson.length(); i++) {
                JSONObject field = fieldsJson.optJSONObject(i);
                if (field != null) {
                    fields.add(ComponentField.fromJson(field));
                }
            }
        }
    }

    public JSONObject getStyle() {
        return style;
    }

    public List<ComponentField> getFields() {
        return fields;
    }

    /**
     * A group of several fields; as a tooltip it shows them all rather than a single text.
     */
    public boolean isTextGroup() {
        return fields.size() > 1;
    }
}

package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A container element (type "group") whose "children" are elements in their own right.
 */
public class GroupElement extends ComponentField {

    private final List<ComponentField> children = new ArrayList<>();

    public GroupElement(JSONObject json) {
        super(json);
        JSONArray childrenJson = json.optJSONArray("children");
        if (childrenJson != null) {
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject child = childrenJson.optJSONObject(i);
                if (child != null) {
                    children.add(ComponentField.fromJson(child));
                }
            }
        }
    }

    public List<ComponentField> getChildren() {
        return children;
    }
}

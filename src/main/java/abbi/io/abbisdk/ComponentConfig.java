package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * One entry of a screen's layout plan, e.g. {"type": "tooltip", "index": 1, "visible": true}: what
 * to draw from the component group at that index of the screen's components.
 */
public class ComponentConfig {

    public enum ComponentType {
        COMPONENT_TYPE_MASK,
        COMPONENT_TYPE_TOOLTIP,
        COMPONENT_TYPE_PROMOTION
    }

    private final ComponentType type;
    private final int index;
    private final boolean visible;

    public ComponentConfig(JSONObject json) {
        switch (json.optString("type")) {
            case "mask":
                type = ComponentType.COMPONENT_TYPE_MASK;
                break;
            case "tooltip":
                type = ComponentType.COMPONENT_TYPE_TOOLTIP;
                break;
            default:
                type = ComponentType.COMPONENT_TYPE_PROMOTION;
                break;
        }
        this.index = json.optInt("index");
        this.visible = json.optBoolean("visible", true);
    }

    public ComponentType getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public boolean isVisible() {
        return visible;
    }
}

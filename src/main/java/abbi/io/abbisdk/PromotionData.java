package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One screen: a whole campaign of any type but walkthrough, or one step of a walkthrough. It is
 * built from its "components" (groups of elements), the "component_configs" that lay them out,
 * its "style" and, for steps, the "step_type" and "settings" that say how it is found and
 * played.
 */
public class PromotionData extends WMPromotionObject implements LauncherStyle {

    private final List<ComponentGroup> components = new ArrayList<>();
    private final List<ComponentConfig> componentConfigs = new ArrayList<>();
    private final JSONObject style;
    private final int stepType;
    private final String screenName;
    private final String url;
    private final StepSettings settings;
    private final AnimationSettings animationSettings;
    private final JSONObject launcherSettings;
    private final boolean launcherStep;
    private final boolean automated;
    private boolean automationDisabled;
    private final long automationDelay;
    private final boolean strict;
    private final String targetKey;
    private final boolean advanceOnTargetTouch;
    private final boolean clickable;
    private final int state;
    final int[] tooltipPosition;
    final boolean fixedPosition;
    private WalkthroughPromotion walkthrough;

    public PromotionData(JSONObject json) {
        super(json);
        JSONArray componentsJson = json.optJSONArray("components");
        if (componentsJson != null) {
            for (int i = 0; i < componentsJson.length(); i++) {
                JSONObject group = componentsJson.optJSONObject(i);
                if (group != null) {
                    components.add(new ComponentGroup(group));
                }
            }
        }
        JSONArray configsJson = json.optJSONArray("component_configs");
        if (configsJson != null) {
            for (int i = 0; i < configsJson.length(); i++) {
                JSONObject config = configsJson.optJSONObject(i);
                if (config != null) {
                    componentConfigs.add(new ComponentConfig(config));
                }
            }
        }
        JSONObject styleJson = json.optJSONObject("style");
        this.style = styleJson != null ? styleJson : new JSONObject();
        this.stepType = json.optInt("step_type");
        this.screenName = json.optString("screen_name", null);
        this.url = json.optString("url");
        JSONObject settingsJson = json.optJSONObject("settings");
        this.settings = new StepSettings(this, settingsJson != null ? settingsJson : new JSONObject());
        JSONObject animation = json.optJSONObject("animation");
        this.animationSettings = animation != null ? new AnimationSettings(animation) : null;
        this.launcherSettings = json.optJSONObject("launcher");
        this.launcherStep = json.optBoolean("launcher_step");
        JSONObject automation = json.optJSONObject("automation");
        this.automated = automation != null;
        this.automationDisabled = automation != null && !automation.optBoolean("enabled", true);
        this.automationDelay = automation != null ? automation.optLong("delay") : 0;
        this.strict = json.optBoolean("strict");
        this.targetKey = json.optString("target_key");
        this.advanceOnTargetTouch = json.optBoolean("advance_on_target_touch");
        this.clickable = json.optBoolean("clickable", true);
        this.state = json.optInt("state");
        JSONArray position = json.optJSONArray("tooltip_position");
        this.tooltipPosition = position != null && position.length() == 2 ?
                new int[]{position.optInt(0), position.optInt(1)} : null;
        this.fixedPosition = json.optBoolean("fixed_position");
    }

    public List<ComponentGroup> getComponents() {
        return components;
    }

    public List<ComponentConfig> getComponentConfigs() {
        return componentConfigs;
    }

    /**
     * The fields of every component, in component order; groups are not opened.
     */
    public List<ComponentField> getWidgets() {
        List<ComponentField> widgets = new ArrayList<>();
        for (ComponentGroup group : components) {
            widgets.addAll(group.getFields());
        }
        return widgets;
    }

    public JSONObject getStyle() {
        return style;
    }

    /**
     * The style of the component the mask config points at, or null without a mask.
     */
    public JSONObject getMaskStyle() {
        for (ComponentConfig config : componentConfigs) {
            if (config.getType() == ComponentConfig.ComponentType.COMPONENT_TYPE_MASK
                    && config.getIndex() >= 0 && config.getIndex() < components.size()) {
                return components.get(config.getIndex()).getStyle();
            }
        }
        return null;
    }

    /**
     * A step laid out with a tooltip, rather than a full promotion card.
     */
    public boolean isTooltip() {
        for (ComponentConfig config : componentConfigs) {
            if (config.getType() == ComponentConfig.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0 spotlight and 1 balloon (both point at an element), 2 popup (shown on its screen), 3 wait.
     */
    public int getStepType() {
        return stepType;
    }

    public boolean isSpotlight() {
        return stepType == 0;
    }

    /**
     * The screen the step belongs to; null when it has none.
     */
    public String getScreenName() {
        return screenName;
    }

    /**
     * The link run when the back cover is tapped; "" for the default.
     */
    public String getUrl() {
        return url;
    }

    public StepSettings getSettings() {
        return settings;
    }

    /**
     * Null when the screen does not say; walkthroughs then use their default.
     */
    public AnimationSettings getAnimationSettings() {
        return animationSettings;
    }

    @Override
    public JSONObject getLauncherSettings() {
        return launcherSettings;
    }

    /**
     * A step shown on the launcher's own screen.
     */
    public boolean isLauncherStep() {
        return launcherStep;
    }

    /**
     * An automated step taps its target by itself after the automation delay, unless its
     * automation is switched off.
     */
    public boolean isAutomated() {
        return automated;
    }

    public boolean isAutomationDisabled() {
        return automationDisabled;
    }

    /**
     * Set by the operator's preview: an automated step that waits for the operator's tap.
     */
    public void setAutomationDisabled(boolean automationDisabled) {
        this.automationDisabled = automationDisabled;
    }

    /**
     * A step without a target element: nothing on the screen is searched for it.
     */
    public boolean isElementless() {
        return settings.getTargetElement() == null;
    }

    public long getAutomationDelay() {
        return automationDelay;
    }

    /**
     * A strict step looks for its target without scrolling to it.
     */
    public boolean isStrict() {
        return strict;
    }

    /**
     * The key under which a web target is captured.
     */
    public String getTargetKey() {
        return targetKey;
    }

    public boolean isAdvanceOnTargetTouch() {
        return advanceOnTargetTouch;
    }

    public boolean isClickable() {
        return clickable;
    }

    /**
     * The editor's state of the step: 0 in progress, 1 failed, 2 and 3 done.
     */
    public int getState() {
        return state;
    }

    public boolean isEmpty() {
        return components.isEmpty();
    }

    public boolean isVisited() {
        return getPromotionEventsData().getPlayCount() > 0;
    }

    public boolean isPlayable() {
        return !isEmpty() && !isVisited();
    }

    /**
     * The walkthrough this step belongs to; null for a campaign screen.
     */
    public WalkthroughPromotion getWalkthrough() {
        return walkthrough;
    }

    void setWalkthrough(WalkthroughPromotion walkthrough) {
        this.walkthrough = walkthrough;
    }

    public boolean isLastStep() {
        return walkthrough != null && walkthrough.getSteps().indexOf(this) == walkthrough.getStepCount() - 1;
    }

    /**
     * True while this step is the one its walkthrough is showing.
     */
    public boolean isWalkthroughActive() {
        return walkthrough != null && walkthrough.getPromotionData() == this;
    }
}

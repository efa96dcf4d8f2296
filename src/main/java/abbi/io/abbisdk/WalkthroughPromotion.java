package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A walkthrough: its "steps" are PromotionData screens played one at a time. Each step shares the
 * walkthrough's id. "steps_filter" holds the steps' conditions by key. Besides the JSON it holds
 * the playing state: the current step index and where the current step's element was found on
 * screen.
 */
public class WalkthroughPromotion extends WMPromotionObject {

    private final List<PromotionData> steps = new ArrayList<>();
    private final JSONObject json;
    private final JSONObject dataJson;
    private final AnimationSettings defaultAnimation;
    private final boolean stepMode;
    private final boolean active;
    private final int state;
    private int editCount;

    private int currentStepIndex;
    private ElementMetrics presenterContext;
    private ElementData element;
    private ViewGroup parentGroup;
    private ViewGroup scrollView;
    private int position;

    public WalkthroughPromotion(JSONObject json) {
        super(json);
        this.json = json;
        JSONArray stepsJson = json.optJSONArray("steps");
        if (stepsJson != null) {
            for (int i = 0; i < stepsJson.length(); i++) {
                JSONObject stepJson = stepsJson.optJSONObject(i);
                if (stepJson != null) {
                    PromotionData step = new PromotionData(stepJson);
                    step.setPromotionId(getPromotionId());
                    step.setWalkthrough(this);
                    steps.add(step);
                }
            }
        }
        this.dataJson = json.optJSONObject("steps_filter");
        JSONObject animation = json.optJSONObject("animation");
        this.defaultAnimation = animation != null ? new AnimationSettings(animation) : null;
        this.stepMode = json.optBoolean("step_mode");
        this.active = json.optBoolean("active");
        this.state = json.optInt("state");
    }

    /**
     * The id is passed on to the steps, which report under the walkthrough's id.
     */
    @Override
    public void setPromotionId(long promotionId) {
        super.setPromotionId(promotionId);
        for (PromotionData step : steps) {
            step.setPromotionId(promotionId);
        }
    }

    /**
     * An active walkthrough is live for the app's users, so power mode does not edit it.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * The walkthrough's state on the server; 0 is in progress.
     */
    public int getState() {
        return state;
    }

    /**
     * The operator's edits to the steps in this power-mode session.
     */
    public int getEditCount() {
        return editCount;
    }

    /**
     * The walkthrough as the server sent it, with the operator's edits: what a save sends back.
     */
    public JSONObject toJson() {
        return json;
    }

    /**
     * A copy with the element of one step captured again (insert false: the step at index gets
     * it) or with a new step at index that points at it (insert true), made from the step at
     * templateIndex. The copy counts one edit more; this walkthrough stays as it was.
     */
    public WalkthroughPromotion withStepElement(int templateIndex, int index, JSONObject element, boolean insert) throws JSONException {
        JSONObject edited = new JSONObject(json.toString());
        JSONArray oldSteps = edited.optJSONArray("steps");
        if (oldSteps == null) {
            oldSteps = new JSONArray();
        }
        JSONObject template = oldSteps.optJSONObject(templateIndex);
        JSONObject step = template != null ? new JSONObject(template.toString()) : new JSONObject();
        JSONObject settings = step.optJSONObject("settings");
        if (settings == null) {
            settings = new JSONObject();
        }
        settings.put("element", element);
        step.put("settings", settings);
        step.put("screen_name", element.optString("currentView", null));
        // A new step points at its element: a popup or wait step becomes a spotlight.
        if (insert && step.optInt("step_type") >= 2) {
            step.put("step_type", 0);
        }
        JSONArray newSteps = new JSONArray();
        for (int i = 0; i <= oldSteps.length(); i++) {
            if (i == index) {
                newSteps.put(step);
            }
            if (i < oldSteps.length() && (insert || i != index)) {
                newSteps.put(oldSteps.get(i));
            }
        }
        edited.put("steps", newSteps);
        WalkthroughPromotion copy = new WalkthroughPromotion(edited);
        copy.editCount = editCount + 1;
        return copy;
    }

    @Override
    public boolean isCampaignHasAutoSteps() {
        for (PromotionData step : steps) {
            if (step.isAutomated()) {
                return true;
            }
        }
        return false;
    }

    public List<PromotionData> getSteps() {
        return steps;
    }

    public int getStepCount() {
        return steps.size();
    }

    /**
     * Null for an index outside the steps.
     */
    public PromotionData getStep(int index) {
        return index >= 0 && index < steps.size() ? steps.get(index) : null;
    }

    public int getCurrentStepIndex() {
        return currentStepIndex;
    }

    public void setCurrentStepIndex(int currentStepIndex) {
        this.currentStepIndex = currentStepIndex;
    }

    /**
     * The step being played; null when there is none.
     */
    public PromotionData getPromotionData() {
        return getStep(currentStepIndex);
    }

    /**
     * True while the current step points at an element (spotlight or balloon) that was found.
     */
    @Override
    public boolean isCurrentStepWT() {
        PromotionData step = getPromotionData();
        return step != null && step.getStepType() < 2 && presenterContext != null;
    }

    /**
     * The conditions of the steps by key, or null without any.
     */
    public JSONObject getDataJson() {
        return dataJson;
    }

    /**
     * The animation for steps that set none; null when the walkthrough sets none either.
     */
    public AnimationSettings getDefaultAnimation() {
        return defaultAnimation;
    }

    /**
     * In step mode the target keeps its touches and each touch moves the walkthrough on.
     */
    public boolean isStepMode() {
        return stepMode;
    }

    public StepSettings.Target getStepTarget() {
        PromotionData step = getPromotionData();
        return step != null ? step.getSettings().getTarget() : null;
    }

    /**
     * The geometry of the current step's element on screen.
     */
    public ElementMetrics getPresenterContext() {
        return presenterContext;
    }

    public void setElementMetrics(ElementMetrics presenterContext) {
        this.presenterContext = presenterContext;
    }

    /**
     * The current step's element as it was found, with its web bounds when it is a web element.
     */
    public ElementData getElementTracking() {
        return element;
    }

    public void setElement(ElementData element) {
        this.element = element;
    }

    /**
     * The list the element was found in, if any, and the element's position in it.
     */
    public void setParentGroup(ViewGroup parentGroup) {
        this.parentGroup = parentGroup;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setScrollView(ViewGroup scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * The element's top-left corner on screen as {x, y}.
     */
    public int[] getTargetPosition() {
        return ComputeVisibility.compute(presenterContext.getView());
    }

    public boolean hasTooltipPosition() {
        PromotionData step = getPromotionData();
        return step != null && step.tooltipPosition != null;
    }

    /**
     * The tooltip's saved top-left corner as {x, y}; null when the step saved none.
     */
    public int[] getTooltipPosition() {
        PromotionData step = getPromotionData();
        return step != null ? step.tooltipPosition : null;
    }

    /**
     * A web element that stays fixed in the page rather than scrolling with it.
     */
    public boolean isFixedPosition() {
        PromotionData step = getPromotionData();
        return step != null && step.fixedPosition;
    }
}

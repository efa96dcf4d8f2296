package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The "settings" object of a walkthrough step: the element it points at, how the step reacts to
 * touches, input, focus and visibility, and the action that completes it. Flags read as false and
 * texts as "" when absent.
 */
public class StepSettings {

    private final PromotionData step;
    private final ElementWrapper path;
    private final Target target;
    private final RelevanceInfo relevanceInfo;
    private final String action;
    private final long ctaId;
    private final boolean interactive;
    private final boolean persistent;
    private final boolean submitOnEnter;
    private final boolean submitOnFocusLost;
    private final boolean inputEnabled;
    private final boolean requestFocus;
    private final boolean spotlightEnabled;
    private final boolean touchBlocked;
    private final boolean interceptEnabled;
    private final boolean hideOnVisibilityLoss;
    private final boolean hideOnBackground;
    private final boolean hideOnEvent;
    private final long timeoutMs;
    private final int maxTaps;

    /**
     * @param step the step these settings belong to
     * @param json the step's "settings" object
     */
    public StepSettings(PromotionData step, JSONObject json) {
        this.step = step;
        JSONObject element = json.optJSONObject("element");
        this.path = element != null ? new ElementWrapper(new ElementData(element), new FilterConfig(json.optJSONObject("match"))) : null;
        JSONObject targetJson = json.optJSONObject("target");
        this.target = new Target(targetJson != null ? targetJson : new JSONObject());
        JSONObject relevance = json.optJSONObject("relevance");
        this.relevanceInfo = relevance != null ? new RelevanceInfo(relevance) : null;
        this.action = json.optString("action", "abbi://wt/step");
        this.ctaId = json.optLong("cta_id");
        this.interactive = json.optBoolean("interactive");
        this.persistent = json.optBoolean("persistent");
        this.submitOnEnter = json.optBoolean("submit_on_enter");
        this.submitOnFocusLost = json.optBoolean("submit_on_focus_lost");
        this.inputEnabled = json.optBoolean("input_enabled");
        this.requestFocus = json.optBoolean("request_focus");
        this.spotlightEnabled = json.optBoolean("spotlight");
        this.touchBlocked = json.optBoolean("touch_blocked");
        this.interceptEnabled = json.optBoolean("intercept");
        this.hideOnVisibilityLoss = json.optBoolean("hide_on_visibility_loss");
        this.hideOnBackground = json.optBoolean("hide_on_background");
        this.hideOnEvent = json.optBoolean("hide_on_event");
        this.timeoutMs = json.optLong("timeout_ms", 500);
        this.maxTaps = json.optInt("max_taps", 1);
    }

    /**
     * Where the step's element sits in the launcher or the app, e.g. {"in_launcher": true,
     * "mode": 1}.
     */
    public static class Target {
        private final boolean inLauncher;
        private final int targetMode;

        Target(JSONObject json) {
            this.inLauncher = json.optBoolean("in_launcher");
            this.targetMode = json.optInt("mode");
        }

        public boolean isInLauncher() {
            return inLauncher;
        }

        /**
         * How a tooltip attaches to the target.
         */
        public int getTargetMode() {
            return targetMode;
        }
    }

    /**
     * When the step is relevant on its own, e.g. {"rule": {"key": "step_3"}}: the key names the
     * step's condition in the walkthrough's "steps_filter".
     */
    public class RelevanceInfo {
        private final Rule rule;

        RelevanceInfo(JSONObject json) {
            JSONObject ruleJson = json.optJSONObject("rule");
            this.rule = ruleJson != null ? new Rule(ruleJson.optString("key")) : null;
        }

        public Rule getRule() {
            return rule;
        }
    }

    public class Rule {
        private final String key;

        Rule(String key) {
            this.key = key;
        }

        /**
         * Evaluates the condition now; a step outside a walkthrough, an empty condition or a
         * failed evaluation does not match.
         */
        public boolean isMatched() {
            WalkthroughPromotion walkthrough = step.getWalkthrough();
            if (walkthrough == null || TextUtils.isEmpty(key)) {
                return false;
            }
            String evaluated = PromotionEvaluator.getInstance().evaluateStepExpression(walkthrough.getPromotionId(), key);
            return !TextUtils.isEmpty(evaluated) && ExpressionParser.parse(evaluated);
        }
    }

    /**
     * The recorded element the step points at, with its match settings; null for a step without
     * one.
     */
    public ElementWrapper getPath() {
        return path;
    }

    public ElementData getTargetElement() {
        return path != null ? path.getElementData() : null;
    }

    public Target getTarget() {
        return target;
    }

    public RelevanceInfo getRelevanceInfo() {
        return relevanceInfo;
    }

    /**
     * The link run when the step's target is used; by default the move to the next step.
     */
    public String getAction() {
        return action;
    }

    public long getCtaId() {
        return ctaId;
    }

    /**
     * The step whose tooltip a persistent step shows again.
     */
    public PromotionData getStepPromotion() {
        return step;
    }

    /**
     * The index of the step's tooltip among its components, or -1 without one.
     */
    public int getTooltipIndex() {
        for (ComponentConfig config : step.getComponentConfigs()) {
            if (config.getType() == ComponentConfig.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                return config.getIndex();
            }
        }
        return -1;
    }

    public boolean isInteractive() {
        return interactive;
    }

    /**
     * A persistent step comes back when its target reappears.
     */
    public boolean isPersistent() {
        return persistent;
    }

    public boolean isSubmitOnEnter() {
        return submitOnEnter;
    }

    public boolean isSubmitOnFocusLost() {
        return submitOnFocusLost;
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    public boolean shouldRequestFocus() {
        return requestFocus;
    }

    public boolean isSpotlightEnabled() {
        return spotlightEnabled;
    }

    public boolean isTouchBlocked() {
        return touchBlocked;
    }

    /**
     * Touches anywhere on screen are watched, not only those on the step's own view.
     */
    public boolean isInterceptEnabled() {
        return interceptEnabled;
    }

    public boolean isHideOnVisibilityLoss() {
        return hideOnVisibilityLoss;
    }

    public boolean isHideOnBackground() {
        return hideOnBackground;
    }

    public boolean isHideOnEvent() {
        return hideOnEvent;
    }

    /**
     * The longest gap between the taps of one gesture on the target.
     */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    public int getMaxTaps() {
        return maxTaps;
    }
}

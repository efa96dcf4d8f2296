/*
 * Evaluates promotion expressions of two kinds: step expressions read from a promotion's data
 * JSON, and filter expressions read from a context JSON that is loaded lazily from preferences. A
 * single shared instance holds the context provider, and setContextProvider can replace it. The
 * public evaluation methods are synchronized on that instance. In edit mode, simplifyExpression
 * first rewrites each recognised condition call to the literal true, and only then does
 * ExpressionEvaluator.evaluate run. Failures are logged and become null for step expressions or
 * false for filters.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PromotionEvaluator {

    private static volatile PromotionEvaluator instance = null;
    /**
     * Null until setContextProvider supplies a provider or getPromotionContext parses one from
     * preferences. Once set, it is reused for every later filter lookup.
     */
    private ConfigJson contextProvider;

    private PromotionEvaluator() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance, which is then kept.
     */
    public static synchronized PromotionEvaluator getInstance() {
        if (instance == null) {
            instance = new PromotionEvaluator();
        }
        return instance;
    }

    /**
     * Replaces condition calls with true so the rest of the expression can still be evaluated.
     * Each pass checks contains first, then counts matches in a snapshot of the string and calls
     * replaceFirst once per match. Every occurrence present at the start of the pass is therefore
     * replaced, left to right; for example "APP(k) != 'v' && X" becomes "true && X". A null
     * expression throws at the first contains call, and the catch returns it as null.
     */
    static String simplifyExpression(String expression) {
        // REMOVE APP PUBLIC EXPRESSION
        try {
            if (expression.contains("APP_PUBLIC")) {
                // A call is matched only in this form: a name without whitespace, then == or !=
                // with whitespace on both sides, then a single-quoted value. A call written
                // without spaces around the operator is left as it is.
                Pattern     pattern = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'");
                Matcher     matcher      = pattern.matcher(expression);
                while (matcher.find()) {
                    expression = expression.replaceFirst("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", "true");
                }
            }
        }
        catch (Exception err) {
          // Any exception ends the rewrite early and returns the text with whatever was replaced
          // so far. The next two blocks behave the same way.
          Logger.error(err.getMessage());
          return expression;
        }
        // REMOVE APP EXPRESSION
        try {
            if (expression.contains("APP")) {
                // APP\\( can't match inside APP_PUBLIC( because an underscore follows APP there,
                // so these two passes touch different calls.
                Pattern     pattern = Pattern.compile("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'");
                Matcher     matcher      = pattern.matcher(expression);
                while (matcher.find()) {
                    expression = expression.replaceFirst("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", "true");
                }
            }

            // REMOVE !VISITED_VIEW
            if (expression.contains("!VISITED_VIEW")) {
                // This pass must run before the VISITED_VIEW pass. Otherwise VISITED_VIEW(x)
                // inside !VISITED_VIEW(x) would turn into true, leaving !true and flipping the
                // result.
                Pattern pattern = Pattern.compile("!VISITED_VIEW\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression);
                while (matcher.find()) {
                    expression = expression.replaceFirst("!VISITED_VIEW\\((.*?)\\)", "true");
                }
            }

            // REMOVE VISITED_VIEW
            if (expression.contains("VISITED_VIEW")) {
                // The lazy group makes an argument end at the first closing parenthesis.
                // VISITED_VIEW(a(b)) therefore becomes "true)".
                Pattern pattern = Pattern.compile("VISITED_VIEW\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression);
                while (matcher.find()) {
                    expression = expression.replaceFirst("VISITED_VIEW\\((.*?)\\)", "true");
                }
            }
        } catch (Exception err) {
            Logger.error(err.getMessage());
            return expression;
        }

        // REMOVE ELEMENT_WAS_INTERACTED
        try {
            if (expression.contains("ELEMENT_WAS_INTERACTED")) {
                Pattern pattern = Pattern.compile("ELEMENT_WAS_INTERACTED\\((.*?)\\)");
                // Matching runs on the trimmed string while replaceFirst runs on the untrimmed
                // one. Trimming only drops outer whitespace, so both see the same number of calls.
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("ELEMENT_WAS_INTERACTED\\((.*?)\\)", "true");
                }
            }

            // REMOVE ELEMENT_WAS_NOT_INTERACTED
            if (expression.contains("ELEMENT_WAS_NOT_INTERACTED")) {
                // ELEMENT_WAS_INTERACTED\\( can't match ELEMENT_WAS_NOT_INTERACTED(, so the order
                // of these two passes doesn't change the result. The same holds for each
                // shown/not-shown and interacted/not-interacted pair below.
                Pattern pattern = Pattern.compile("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)", "true");
                }
            }

            // REMOVE ELEMENT_WAS_SHOWN
            if (expression.contains("ELEMENT_WAS_SHOWN")) {
                Pattern pattern = Pattern.compile("ELEMENT_WAS_SHOWN\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("ELEMENT_WAS_SHOWN\\((.*?)\\)", "true");
                }
            }

            // REMOVE ELEMENT_WAS_NOT_SHOWN
            if (expression.contains("ELEMENT_WAS_NOT_SHOWN")) {
                Pattern pattern = Pattern.compile("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)", "true");
                }
            }

            // REMOVE CAMPAIGN_WAS_SHOWN_IN_SESSION
            if (expression.contains("CAMPAIGN_WAS_SHOWN_IN_SESSION")) {
                Pattern pattern = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)", "true");
                }
            }

            // REMOVE CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION
            if (expression.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION")) {
                Pattern pattern = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)", "true");
                }
            }

            // REMOVE CAMPAIGN_WAS_INTERACTED_IN_SESSION
            if (expression.contains("CAMPAIGN_WAS_INTERACTED_IN_SESSION")) {
                Pattern pattern = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_SESSION\\((.*?)\\)", "true");
                }
            }

            // REMOVE CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION
            if (expression.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION")) {
                Pattern pattern = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION\\((.*?)\\)", "true");
                }
            }

            // REMOVE CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION
            if (expression.contains("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION")) {
                // CAMPAIGN_WAS_SHOWN_IN_SESSION( is not a substring of
                // CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION(, so the in-session passes and the
                // previous-session passes each touch only their own calls.
                Pattern pattern = Pattern.compile("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", "true");
                }
            }

            // REMOVE CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION
            if (expression.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION")) {
                Pattern pattern = Pattern.compile("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)", "true");
                }
            }

            // REMOVE CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION
            if (expression.contains("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION")) {
                Pattern pattern = Pattern.compile("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", "true");
                }
            }

            // REMOVE CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION
            if (expression.contains("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION")) {
                Pattern pattern = Pattern.compile("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION\\((.*?)\\)", "true");
                }
            }
        }
        catch (Exception err) {
            Logger.error(err.getMessage());
            return expression;
        }

        // REMOVE GOAL_COUNT
        try {
            if (expression.contains("GOAL_COUNT")) {
                // The count operand is greedy and stretches to the last digit anywhere after the
                // operator. "GOAL_COUNT(g) > 3 && Y" becomes "true && Y", but any text between the
                // count and a later digit is replaced along with it.
                Pattern pattern = Pattern.compile("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+(.*[0-9])");
                Matcher matcher      = pattern.matcher(expression.trim());
                while (matcher.find()) {
                    expression = expression.replaceFirst("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+(.*[0-9])", "true");
                }
            }
        }
        catch (Exception err) {
            // Unlike the earlier blocks, this one does not return from the catch. It falls through
            // to the return below, which gives the same partly rewritten text.
            Logger.error(err.getMessage());
        }

        return expression;
    }

    /**
     * Returns the promotion's entry from the cached provider, loading the provider on first use.
     */
    private JSONObject getPromotionContext(long promotionId) {
        JSONObject promotionContextJsonObject;
        try {
            if (contextProvider == null) {
                // The context JSON is read from preferences only while no provider is cached. If
                // parsing fails, contextProvider stays null, so the next call tries again.
                JSONObject contextJsonObject = new JSONObject(PreferencesManager.getInstance().getProviderValue("abbi.io.local_notifications.ctx"));
                contextProvider = new ConfigJson(contextJsonObject);
            }
            promotionContextJsonObject = contextProvider.getPromotionDataById(promotionId);
        } catch (Exception err) {
            Logger.error("getPromotionContextJsonObject() error: %s", err.getMessage());
            // A failure yields an empty object rather than null. The caller then finds no "filter"
            // object in it.
            promotionContextJsonObject = new JSONObject();
        }
        return promotionContextJsonObject;
    }

    /**
     * Replaces the cached provider and returns this instance so calls can be chained. Passing null
     * makes the next filter lookup reload the provider from preferences.
     */
    public synchronized PromotionEvaluator setContextProvider(ConfigJson configJson) {
        contextProvider = configJson;
        return this;
    }

    /**
     * Takes the promotion from the edit repository in edit mode and from PromotionManager
     * otherwise, then evaluates the expression stored under key in its data JSON. It returns null
     * when the promotion or its data is missing or anything throws, and "" when the key is absent
     * or empty.
     */
    public synchronized String evaluateStepExpression(long promotionId, String key) {
        String parsedExpression;
        try {
            Logger.debug(String.format("Eval promotion expression: %s", promotionId));
            WMPromotionObject promotion = null;
            if (EditModeManager.getInstance().isEditMode()) {
                promotion = EditPromotionRepository.getInstance().getPromotion(promotionId);
            } else {
                promotion = PromotionManager.getInstance().getPromotion(promotionId);
            }
            // The cast assumes a WalkthroughPromotion. Any other type throws here, and the catch
            // turns that into null.
            JSONObject promotionContextJsonObject = (promotion != null) ? ((WalkthroughPromotion) promotion).getDataJson() : null;

            if (promotion == null) {
                parsedExpression = null;
                Logger.error("failed to eval promotion: promoId is empty");
            } else {
                if (promotionContextJsonObject != null) {
                    String expression = promotionContextJsonObject.optString(key, null);
                    // optString returns null for a missing key, and TextUtils.isEmpty treats null
                    // as empty. Only in edit mode is the text simplified before evaluation.
                    parsedExpression = (TextUtils.isEmpty(expression) ? "" : ExpressionEvaluator.evaluate((EditModeManager.getInstance().isEditMode()) ? simplifyExpression(expression) : expression));
                } else {
                    Logger.error("failed to eval promotion: promoId is empty");
                    parsedExpression = null;
                }
            }
        } catch (Exception err) {
            parsedExpression = null;
            Logger.error("parsedStepExpression() error: %s", err.getMessage());
        }
        return parsedExpression;
    }

    /**
     * Returns whether the promotion's filter passes. If there is no expression the filter passes,
     * and if an error occurs it does not.
     */
    public synchronized boolean evaluatePromotionFilter(long promotionId) {
        boolean value;
        try {
            Logger.debug(String.format("Eval promotion expression: %s", promotionId));
            JSONObject promotionContextJsonObject = getPromotionContext(promotionId);
            if (promotionContextJsonObject != null) {
                JSONObject filterJsonObject = promotionContextJsonObject.optJSONObject("filter");
                // When the context has no "filter" object, filterJsonObject is null and this call
                // throws. The catch then returns false, as happens for the empty object that
                // getPromotionContext returns on failure.
                String expression = filterJsonObject.optString("expression", null);
                if (TextUtils.isEmpty(expression)) {
                    value = true;
                } else {
                    // The expression is first evaluated to a string, and ExpressionParser.parse
                    // then reduces that string to the boolean returned.
                    value = ExpressionParser.parse(ExpressionEvaluator.evaluate(expression));
                }
            } else {
                value = false;
                Logger.error("failed to eval promotion: promoId is empty");
            }
        } catch (Exception err) {
            Logger.error("evalPromotionFilter() error: %s", err.getMessage());
            value = false;
        }
        return value;
    }
}

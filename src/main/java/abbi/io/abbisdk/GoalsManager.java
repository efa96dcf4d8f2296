/*
 * Keeps a history of recorded goals, one JSON array per goal name, in a JSON object that is saved
 * as a string in preferences. Each record holds the trigger, a timestamp, the session id and
 * optional data, and is reported to analytics as it is added.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalsManager {
    private static GoalsManager instance;
    private static String goalsPrefsName = "GOALS_MANAGER";
    private static String goalsPrefsKey = "GOALS";

    private static String keyTimestamp = "timestamp";
    private static String keySessionId = "session_id";
    private static String keyData = "data";
    private static String keyTrigger = "trigger";

    private JSONObject goals;

    /**
     * Restores the saved history when the stored value is a string; any other stored value starts
     * an empty history, and parse errors are logged.
     */
    public GoalsManager() {
        Object obj = PreferencesManager.getInstance().getObject(GoalsManager.goalsPrefsName, GoalsManager.goalsPrefsKey);

        try {

            if (obj != null && obj instanceof String)
                this.goals = new JSONObject((String) obj);
            else
                this.goals = new JSONObject();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public static GoalsManager getInstance() {
        if (instance == null)
            instance = new GoalsManager();

        return instance;
    }

    private void save() {
        try {
            PreferencesManager.getInstance().putValue(GoalsManager.goalsPrefsName, GoalsManager.goalsPrefsKey, this.goals.toString());
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Returns the number of records under the name, or 0 when it was never recorded. Example: two
     * recordGoal calls for signup give 2.
     */
    public int getGoalCount(String goalName) {
        int ret = 0;

        try {
            JSONArray arr = goals.optJSONArray(goalName);
            if (arr != null) ret = arr.length();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return ret;
    }

    /**
     * Analytics is told first, then the record is appended and the whole object is saved. Null or
     * empty data is put as null, which org.json treats as removing the key, so such a record has
     * no data field.
     */
    public void recordGoal(String goalId, Map<String, Object> data, String trigger) {

        try {
            AnalyticsTracker.getInstance().trackGoal(goalId, data == null ? null : new JSONObject(data), trigger);
            JSONObject goal = new JSONObject();
            goal.put(keyTrigger, trigger);
            goal.put(keyTimestamp, System.currentTimeMillis());
            goal.put(keySessionId, UserData.getInstance().getSessionId());

            JSONObject jsonData = null;
            if (data != null && data.size() > 0) {
                jsonData = new JSONObject();

                for (String key : data.keySet()) {
                    jsonData.put(key, data.get(key));
                }
            }

            goal.put(keyData, jsonData);

            JSONArray goalArray = goals.optJSONArray(goalId);
            if (goalArray == null) goalArray = new JSONArray();
            goalArray.put(goal);
            goals.put(goalId, goalArray);

            save();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Clears the history and saves the empty object straight away.
     */
    public void reset() {
        this.goals = new JSONObject();
        save();
    }
}

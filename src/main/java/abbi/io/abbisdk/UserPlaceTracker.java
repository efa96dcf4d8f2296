/*
 * Guesses whether the user is at work or at home from how often the current SSID value has been
 * seen. Per-SSID counts are kept as one JSON string under "user_place" in the user's own
 * SharedPreferences file. resolvePlace loads that record and decides from the counts already
 * stored. It then increments the count for the current day key and saves, so every call both reads
 * and updates the history. getInstance lazily creates a single tracker for the current user key.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONObject;

public class UserPlaceTracker {
    private SharedPreferences prefs;
    private static volatile UserPlaceTracker instance;

    /**
     * The preferences file name includes the user id, so each user keeps a separate history.
     */
    public UserPlaceTracker(String userId) {
        Context context = AbbiSdkCore.getApp().getApplicationContext();
        prefs = context.getSharedPreferences("abbi.io.app." + userId, Context.MODE_PRIVATE);
    }

    /**
     * The tracker is bound to the user key present at first use; a later change of key does not
     * create a new one.
     */
    public static UserPlaceTracker getInstance() {
        if (instance == null) {
            instance = new UserPlaceTracker(UserData.getInstance().getKey());
        }

        return instance;
    }

    private void savePlace(JsonWrapper jo) {
        try {
            if (jo != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("user_place", jo.toString());
                editor.apply();
            }
        } catch(Exception ex) {
            Logger.debug("Failed to save place to file " + ex.getLocalizedMessage());
        }
    }

    private JsonWrapper loadPlace() {
        JsonWrapper jo = null;
        try {
            String content = prefs.getString("user_place", "");
            // If loading fails, the error is logged and null is returned. resolvePlace then skips
            // both the guess and the save.
            jo = new JsonWrapper(content);
        } catch (Exception e) {
            Logger.debug("Failed to load place(Class)" + e.getLocalizedMessage());
        }
        return jo;
    }

    public String resolvePlace() {
        String place = "N/A";
        try {
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // user place tracker
            JsonWrapper jo = loadPlace();
            if (jo != null) {
                String _ssid = UserData.getInstance().getSsid();
                String dayKey = ContentParser.getDayKey();
                JSONObject container = jo.getObject(_ssid);

                if (container != null) {
                    long count = container.optLong(dayKey, 0);
                    int lastDay = container.optInt("DAY", -1);

                    // A guess needs three things: a stored day, a current day of month different
                    // from the last call's, and more than two earlier hits for this day key. For
                    // example, count 3 with DAY 4 on the 5th gives WORK or HOME by
                    // ContentParser.isWorkHours, while the same counts on the 4th give N/A.
                    if (lastDay > 0 && lastDay != day && count > 2) {
                        if (ContentParser.isWorkHours()) {
                            place = "WORK";
                        } else {
                            place = "HOME";
                        }
                    } else {
                        place = "N/A";
                    }
                    // The count is incremented only after the decision, so the current call never
                    // counts toward its own result.
                    container.put(dayKey, count + 1);
                    container.put("DAY", day);
                } else {
                    // The first sighting of an SSID stores count 1 and returns N/A.
                    container = new JSONObject();
                    container.put(dayKey, 1);
                    container.put("DAY", day);
                }
                jo.putObject(_ssid, container);

                savePlace(jo);
            }
        } catch (Exception ex) {
            Logger.debug("===ERR getUserPlace " + ex.getLocalizedMessage());
        }

        return place;
    }
}

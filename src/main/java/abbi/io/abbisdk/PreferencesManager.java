/*
 * Persists SDK state in Android SharedPreferences. Per-campaign statuses and impression counts
 * live in two in-memory maps. They are loaded once when the singleton is built and rewritten whole
 * after every change, as the Base64 text of a Java-serialized HashMap. Other methods read, write
 * and clear keys of any named preferences file, and write variables through
 * MultiprocessPerferencesProvider. clearUserData and restoreUserData back up and restore the user
 * prefs file around a simulated new user. The one instance comes from getInstance, and while the
 * process runs its maps are what the promotion methods read; loadPromoStatuses replaces its map
 * from storage.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.providers.MultiprocessPerferencesProvider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PreferencesManager {
    @SuppressLint("StaticFieldLeak")
    private static PreferencesManager instance = null;
    private Context context = null;

    /**
     * Static, yet assigned in the constructor; it is the main file named by prefsName, holding the
     * serialized maps, the app-in-background flag and the simulated goal names.
     */
    private static SharedPreferences prefs = null;

    public static String appPackageName = "io.abbi.app";
    /**
     * Name of the main preferences file opened in the constructor.
     */
    public static String prefsName = "io.abbi.abbisdk";

    // The user prefs file read by UserData, its simulate-new-user backup, and the prefix of the
    // power-mode keys that simulation keeps.
    public static final String USER_PREFS = "WalkMeUser";
    private static final String USER_PREFS_BACKUP = USER_PREFS + ".backup";
    private static final String POWER_MODE_PREFIX = "POWER_MODE_";

    /**
     * Promotion id to its latest status; mirrors the ABBI_SDK_PROMOS key, which saveMap rewrites
     * whole after each change.
     */
    private HashMap<Long, PromoStatus> promoStatuses;

    /**
     * Promotion id to how many times it was shown; mirrors the ABBI_SDK_PROMOTIONS_IMPRESSION key
     * the same way.
     */
    private HashMap<Long, Integer> impressions;

    private PreferencesManager(Context context) {
        this.context = context;
        prefs = ABBI.getApp().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The maps are created empty before loading, so a missing or unreadable stored value
        // leaves them empty rather than null.
        this.promoStatuses = new HashMap<>();
        this.impressions = new HashMap<>();
        this.loadPromoStatuses();
        this.loadImpressions();
    }

    public static synchronized PreferencesManager getInstance() {
        // Synchronized, so concurrent first calls build only one instance and load the maps once.
        if (instance == null) {
            instance = new PreferencesManager(ABBI.getApp().getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns now plus one to five whole days, in epoch milliseconds: nextInt(5) gives 0 to 4 and
     * the +1 makes it 1 to 5, so a draw of 1 gives the current time two days later.
     */
    private Long randomExpiryDate() {
        Random rand = new Random();
        int randInt = rand.nextInt(5) + 1;
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.DAY_OF_MONTH, randInt);
        Date randomExpiryDate = calendar.getTime();
        return randomExpiryDate.getTime();
    }

    private void loadImpressions() {
        try {
            // The value is the Base64 text written by saveMap; the empty default means nothing was
            // saved yet, and the map stays as built.
            String mapString = prefs.getString("ABBI_SDK_PROMOTIONS_IMPRESSION", "");

            if (!mapString.isEmpty()) {
                ByteArrayInputStream baos = new ByteArrayInputStream(mapString.getBytes());

                Base64InputStream base64InputStream = new Base64InputStream(baos, Base64.DEFAULT);

                ObjectInputStream ois = new ObjectInputStream(base64InputStream);

                // Any decode or cast failure is caught below and only logged, keeping the previous
                // map.
                impressions = (HashMap<Long, Integer>) ois.readObject();
            }
        } catch (Exception e) {
            Logger.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    private void clearSeenTimestamps(){
        try {
            // A separate preferences file; every key in it is dropped.
            SharedPreferences sharedPreferences = context.getSharedPreferences("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", Context.MODE_PRIVATE);
            sharedPreferences.edit().clear().apply();

        } catch (Exception e) {
            Logger.error(String.format("Failed to remove remove SharedPreferencesPromotion Seen  : %s ",e.getMessage()));
        }
    }

    private void removeImpressions(){
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("ABBI_SDK_PROMOTIONS_IMPRESSION");
            editor.apply();
        } catch (Exception e) {
            Logger.error(String.format("Failed to remove remove SharedPreferencesPromotion imp  : %s ",e.getMessage()));
        }
    }

    /**
     * Returns the stored value with its own type (String, Integer, Boolean and so on), or null
     * when the key is absent or reading throws.
     */
    public Object getObject(String spName, String key) {
        Object value = null;
        try {
            SharedPreferences shared = context.getSharedPreferences(spName, Context.MODE_PRIVATE);

            if (shared.contains(key)) {
                value = shared.getAll().get(key);
            }
        } catch (Exception e) {
            Logger.error(String.format("Failed to get object : %s : %s , %s ", spName, key, e.getMessage()));
        }
        return value;
    }

    public String getProviderValue(String key) {
        String value = null;
        try {
            MultiprocessPerferencesProvider.PreferenceReader pref = MultiprocessPerferencesProvider.createReader(context.getApplicationContext());
            // Null when the key has no value or the provider read throws.
            value = pref.getString(key, null);
        } catch (Exception e) {
            Logger.error(String.format("Failed to get object : %s : %s" , key, e.getMessage()));
        }
        return value;
    }

    public void incrementImpressions(Long promotionId) {
        // An id with no count starts from the 0 of getImpressions, so its first call stores 1; the
        // whole map is then persisted.
        int impressionValue = this.getImpressions(promotionId) + 1;
        impressions.put(promotionId, impressionValue);
        saveMap(impressions, "ABBI_SDK_PROMOTIONS_IMPRESSION");
    }

    public void setPromoStatus(Long promotionId, String promoStatus) {
        PromoStatus status = new PromoStatus();
        status.setStatus(promoStatus);
        if (promoStatus.equals("abbi://maybe")) {
            status.setReminderTime(randomExpiryDate());
        }
        promoStatuses.put(promotionId, status);
        Logger.debug("Shared Preferences key updated promotionId: "+ promotionId + " promoStatus : "+ status);
        saveMap(promoStatuses, "ABBI_SDK_PROMOS");
    }


    // set Abbi variable
    public void setVariable(String key, Object value) {
        // A null key or value writes nothing; any other value is stored as its toString text.
        if (key == null || value == null) {
            return;
        }

        try {
            MultiprocessPerferencesProvider.PreferenceReader reader = MultiprocessPerferencesProvider.createReader(context.getApplicationContext());
            MultiprocessPerferencesProvider.PreferenceWriter writer = reader.edit();
            writer.put(key, value.toString());
            writer.apply();
        } catch (Exception e) {
            Logger.error("Can't set ABBI variable [key : " + key + ", value :" + value.toString() + "] , err "  + e.getLocalizedMessage());
        }
    }

    public void putValue(String spName, String key, Object object) {
        try {
            SharedPreferences shared = context.getSharedPreferences(spName, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = shared.edit();

            // Dispatches on the runtime class name. A type not listed, such as Double or a
            // TreeSet, hits default: nothing is written, though apply and the debug log still run.
            // A null object throws here and is only logged.
            switch (object.getClass().getSimpleName()) {
                case "String": {
                    editor.putString(key, (String) object);
                    break;
                }
                case "Integer": {
                    editor.putInt(key, (int) object);
                    break;
                }
                case "Boolean": {
                    editor.putBoolean(key, (boolean) object);
                    break;
                }
                case "Long": {
                    editor.putLong(key, (long) object);
                    break;
                }
                case "Float": {
                    editor.putFloat(key, (float) object);
                    break;
                }
                case "HashSet": {
                    // An empty set deletes the key instead of storing an empty set.
                    if (((HashSet) object).size() > 0) {
                        editor.putStringSet(key, (HashSet) object);
                    } else {
                        editor.remove(key);
                    }
                    break;
                }
                default:
                    break;
            }
            editor.apply();

            Logger.debug("Shared Preferences key updated : " + spName + " : " + key + " object : " + object.toString());

        } catch (Exception e) {
            Logger.error("something went wrong. spName: %s. key: %s. value: %s error: %s", spName, key, object, e.getMessage());
        }
    }

    /**
     * Java-serializes the map, Base64-encodes the bytes and stores the text under key in the main
     * file. If the map holds a value that can't be serialized, an IOException is logged and
     * nothing is written.
     */
    public void saveMap(HashMap map, String key) {
        SharedPreferences.Editor editor = prefs.edit();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeObject(map);

            byte[] bytes = baos.toByteArray();

            oos.close();
            baos.close();

            ByteArrayOutputStream baosBase = new ByteArrayOutputStream();

            Base64OutputStream base64OutputStream = new Base64OutputStream(baosBase, Base64.DEFAULT);

            base64OutputStream.write(bytes);

            // Closing the Base64 stream flushes its last bytes and padding, so toByteArray must
            // come after it.
            base64OutputStream.close();
            baosBase.close();

            String encoded = new String(baosBase.toByteArray());

            editor.putString(key, encoded);
            editor.apply();
            Logger.debug("Shared Preferences key updated : " + key + " object : " + map.toString());
        } catch (IOException e) {
            Logger.error("Failed to write data to shared preferences");
        }
    }

    public void setAppInBackground(boolean isInBackground) {
        SharedPreferences.Editor editor = prefs.edit();

        try {
            editor.putBoolean("APP_IN_BACKGROUND", isInBackground);
            editor.apply();
        } catch (Exception e) {
            Logger.error("Failed to write data to shared preferences");
        }
    }

    /**
     * Null when the key is absent. A key holding a non-String value throws a ClassCastException,
     * which is logged, so null is returned then too.
     */
    public String getString(String spName, String key) {
        String value = null;
        try {
            SharedPreferences shared = context.getSharedPreferences(spName, Context.MODE_PRIVATE);

            if (shared.contains(key)) {
                value = shared.getString(key, "");
            }
        } catch (Exception e) {
            Logger.error(String.format("Failed to get String : %s : %s , %s ", spName, key, e.getMessage()));
        }
        return value;
    }

    /**
     * Replaces promoStatuses with the stored map; when nothing is stored or decoding fails, the
     * current map is kept.
     */
    public void loadPromoStatuses() {
        try {
            String mapString = prefs.getString("ABBI_SDK_PROMOS", "");

            if (!mapString.isEmpty()) {
                ByteArrayInputStream baos = new ByteArrayInputStream(mapString.getBytes());

                Base64InputStream base64InputStream = new Base64InputStream(baos, Base64.DEFAULT);

                ObjectInputStream ois = new ObjectInputStream(base64InputStream);

                promoStatuses = (HashMap<Long, PromoStatus>) ois.readObject();
            }
        } catch (Exception e) {
            Logger.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    public void clearPreferences(String spName) {
        try{
            SharedPreferences shared = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            for(String key:shared.getAll().keySet()) {
                editor.remove(key);
            }
            // commit writes synchronously, so the file is empty once this returns.
            editor.commit();
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public boolean isReminderDue(Long promoID) {
        Long time = promoStatuses.get(promoID).getReminderTime();
        String status = promoStatuses.get(promoID).getStatus();
        Long now = new Date().getTime();
        return status.equals("abbi://maybe") && now >= time;
    }

    public String getPromoStatus(Long promoID) {
        return  promoStatuses.containsKey(promoID) ? promoStatuses.get(promoID).getStatus() : null;
    }

    /**
     * Returns null, not an empty map, when nothing is stored or decoding fails.
     */
    public HashMap<Long, String> getSimulateGoalNames() {
        HashMap<Long, String>  simulateNames = null;
        try {
            String mapString = prefs.getString("POWER_MODE_SIMULATE_GOALS_NAMES", "");

            if (!mapString.isEmpty()) {
                ByteArrayInputStream baos = new ByteArrayInputStream(mapString.getBytes());

                Base64InputStream base64InputStream = new Base64InputStream(baos, Base64.DEFAULT);

                ObjectInputStream ois = new ObjectInputStream(base64InputStream);

                simulateNames = (HashMap<Long, String>) ois.readObject();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return simulateNames;
    }

    /**
     * Null only when opening or reading the file throws.
     */
    public Map<String, ?> getAllPreferences(String spName) {
        Map<String, ?> preferences = null;
        try {
            SharedPreferences shared = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            if(shared !=null){
                 preferences = shared.getAll();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return preferences;
    }

    /**
     * Removes the key whatever type its value has.
     */
    public void removeString(String spName, String key) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            Logger.error(String.format("Failed to remove String : %s : %s , %s ", spName, key, e.getMessage()));
        }
    }

    public int getImpressions(Long promoID) {
        return impressions.containsKey(promoID) ? impressions.get(promoID) : 0;
    }

    /**
     * Forgets the stored impressions of the campaigns of the ids, so caps count them afresh.
     */
    public void resetImpressions(WMPromotionObject promotion, Set<Long> promotionIds) {
        // Removing through the key-set view deletes those entries from the map itself, and ids not
        // present are ignored. The whole map is then saved again.
        impressions.keySet().removeAll(promotionIds);
        saveMap(impressions, "ABBI_SDK_PROMOTIONS_IMPRESSION");
    }

    /**
     * Forgets the user's answers (dismissals, "maybe later") to the campaigns of the ids.
     */
    public void resetDismissals(WMPromotionObject promotion, Set<Long> promotionIds) {
        // Same key-set removal; a removed id then reads as having no status in getPromoStatus.
        promoStatuses.keySet().removeAll(promotionIds);
        saveMap(promoStatuses, "ABBI_SDK_PROMOS");
    }

    /**
     * Removes the statuses and impressions, in memory and persisted, and the seen timestamps.
     */
    public void clearPromoStatus() {
        try {
            // Clears memory first, then the stored values; removeImpressions uses its own editor
            // for the impressions key.
            promoStatuses.clear();
            impressions.clear();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("ABBI_SDK_PROMOS");
            editor.apply();
            this.clearSeenTimestamps();
            this.removeImpressions();
        } catch (Exception e) {
            Logger.error(String.format("Failed to remove SharedPreferencesPromotion Status  : %s ",e.getMessage()));
        }
    }

    /**
     * Starts a simulated new user: the user prefs file loses every key except the power-mode ones.
     * Those keys are first copied to the backup file, unless it already holds a backup.
     */
    public void clearUserData() {
        try {
            SharedPreferences user = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
            // Any key in the backup file counts as a backup, so a repeated call keeps the first
            // snapshot instead of overwriting it with already-cleared data.
            boolean backedUp = !context.getSharedPreferences(USER_PREFS_BACKUP, Context.MODE_PRIVATE).getAll().isEmpty();
            SharedPreferences.Editor editor = user.edit();
            // Removals only queue on the editor until commit, so the loop over the loaded entries
            // is unaffected by them. A user file with only power-mode keys writes no backup, so
            // the next call still counts as not backed up.
            for (Map.Entry<String, ?> entry : user.getAll().entrySet()) {
                if (!entry.getKey().startsWith(POWER_MODE_PREFIX)) {
                    if (!backedUp) {
                        // putValue applies each value on its own editor of the backup file; value
                        // types it doesn't list are not copied.
                        putValue(USER_PREFS_BACKUP, entry.getKey(), entry.getValue());
                    }
                    editor.remove(entry.getKey());
                }
            }
            // commit makes the removals durable before returning.
            editor.commit();
        } catch (Exception e) {
            Logger.error("Failed to clear user data: %s", e.getMessage());
        }
    }

    /**
     * Ends a simulated new user: the keys saved by clearUserData replace the non power-mode keys
     * and the backup is dropped. Without a backup nothing changes.
     */
    public void restoreUserData() {
        try {
            Map<String, ?> saved = context.getSharedPreferences(USER_PREFS_BACKUP, Context.MODE_PRIVATE).getAll();
            if (saved.isEmpty()) {
                return;
            }
            SharedPreferences user = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = user.edit();
            // Current non-power-mode keys are removed and committed before the saved ones are
            // written, so keys added during the simulation are dropped and the restored values are
            // not removed afterwards. Power-mode keys keep their current values.
            for (String key : user.getAll().keySet()) {
                if (!key.startsWith(POWER_MODE_PREFIX)) {
                    editor.remove(key);
                }
            }
            editor.commit();
            for (Map.Entry<String, ?> entry : saved.entrySet()) {
                putValue(USER_PREFS, entry.getKey(), entry.getValue());
            }
            // An exception before this line leaves the backup in place.
            clearPreferences(USER_PREFS_BACKUP);
        } catch (Exception e) {
            Logger.error("Failed to restore user data: %s", e.getMessage());
        }
    }

    public void clearSimulateGoalNames() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // After this, getSimulateGoalNames returns null.
            editor.remove("POWER_MODE_SIMULATE_GOALS_NAMES");
            editor.apply();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}

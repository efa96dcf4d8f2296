/*
 * Records which call-to-action links each promotion has fired, in two string sets saved through
 * PreferencesManager: one for the current session and one for earlier sessions. Keys have the form
 * "promoId,cta", and each trigger also adds "promoId,ANY" so callers can ask whether any CTA of a
 * promotion fired. rollOverSession moves current keys into the previous set, and endSession does
 * that and then empties both.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Saves which promo and CTA type has been triggered per session and if has already been triggered
 */
public class CtaTracker {

    private static String MANAGER_KEY = "CTA_MANAGER";
    private static String CURRENT_SESSION_KEY = "CTA_TRIGGERED_CURRENT_SESSION";
    private static String PREVIOUS_SESSION_KEY = "CTA_TRIGGERED_PREVIOUS_SESSION";
    /**
     * Created lazily by getInstance, so the stored sets are loaded only once, on first use.
     */
    private static CtaTracker instance = null;
    private Set<String> previousSessionTriggers;
    private Set<String> currentSessionTriggers;

    private CtaTracker() {
        try {
            // A stored value is used only if it is a HashSet; anything else, including nothing
            // stored, starts an empty set.
            Object triggered = PreferencesManager.getInstance().getObject(MANAGER_KEY, PREVIOUS_SESSION_KEY);
            previousSessionTriggers = (triggered == null || !(triggered instanceof HashSet)) ? new HashSet<String>() : (HashSet) triggered;

            triggered = PreferencesManager.getInstance().getObject(MANAGER_KEY, CURRENT_SESSION_KEY);
            currentSessionTriggers = (triggered == null || !(triggered instanceof HashSet)) ? new HashSet<String>() : (HashSet) triggered;
        }catch (Exception e){
            Logger.error(e.getMessage());
        }

    }

    public static CtaTracker getInstance() {
        if (instance == null) {
            instance = new CtaTracker();
        }
        return instance;
    }

    public ArrayList getPreviousCtaIds(long promoId) {
        ArrayList ctaListIds = new ArrayList<String>();
        for (String key : previousSessionTriggers) {
            if (key.startsWith(promoId + ",")) {
                String[] acts = key.split(",");
                if (acts.length > 1) {
                    // May be ANY, in which case we don't want it in the list.
                    String ctaId = acts [1];
                    if (!ctaId.equals("ANY")) {
                        ctaListIds.add(acts [1]);
                    }
                }
            }
        }
        return ctaListIds;
    }

    public void markCtaTriggered(long promoId, String cta) {
        try {
            String key = String.format("%d,%s", promoId, cta);
            String anyCtaKey = String.format("%d,%s", promoId, "ANY");

            // The exact key and the promotion's ANY key are both added, then the whole current set
            // is written back so it survives a restart.
            currentSessionTriggers.add(key);
            currentSessionTriggers.add(anyCtaKey);
            PreferencesManager.getInstance().putValue(MANAGER_KEY, CURRENT_SESSION_KEY, currentSessionTriggers);
        }catch (Exception e){
            Logger.error(e.getMessage());
        }

    }

    public boolean isCurrentSessionTriggered(String key) {
        return (currentSessionTriggers != null) && currentSessionTriggers.contains(key);
    }

    public void rollOverSession() {
            if (currentSessionTriggers != null) {
                // The previous set is merged into, not replaced, so it keeps keys from every
                // session rolled over since the last endSession.
                previousSessionTriggers.addAll(currentSessionTriggers);
                currentSessionTriggers.clear();
            }
            PreferencesManager.getInstance().putValue(MANAGER_KEY, CURRENT_SESSION_KEY, currentSessionTriggers);
            PreferencesManager.getInstance().putValue(MANAGER_KEY, PREVIOUS_SESSION_KEY, previousSessionTriggers);
    }

    public boolean isPreviousSessionTriggered(String key) {
        return (previousSessionTriggers != null) && previousSessionTriggers.contains(key);
    }

    public void endSession() {
        // Rolling over first leaves the current set empty; clearing the previous set then leaves
        // both empty in memory and in storage.
        rollOverSession();
        if (previousSessionTriggers != null) {
            previousSessionTriggers.clear();
        }
        PreferencesManager.getInstance().putValue(MANAGER_KEY, PREVIOUS_SESSION_KEY, previousSessionTriggers);
    }
}

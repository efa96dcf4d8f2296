package abbi.io.abbisdk;

import android.os.Bundle;

/**
 * Holds the operator modes. Edit (power) mode starts when the operator's campaign list has loaded
 * (START_POWER_USER_MODE) and lasts until stop. Within it, choosing a campaign to preview
 * (BUS_KEY_PROMOTION_CHOSEN with state 1) turns on preview, and choosing an audience to simulate
 * (state 2) turns it off. Simulate mode lasts while simulated campaign or goal ids are stored,
 * which survives the app restart that simulation needs.
 */
public class EditModeManager implements EventBus.EventListener {

    private static EditModeManager instance;

    private volatile boolean editMode = false;
    private volatile boolean previewMode = false;

    private EditModeManager() {
        EventBus.getInstance().register(this, "walkme.sdk.START_POWER_USER_MODE",
                "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN");
    }

    public static synchronized EditModeManager getInstance() {
        if (instance == null) {
            instance = new EditModeManager();
        }
        return instance;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isPreviewMode() {
        return editMode && previewMode;
    }

    public boolean isSimulateMode() {
        PreferencesManager prefs = PreferencesManager.getInstance();
        return prefs.getObject(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_PROMOTIONS") != null
                || prefs.getObject(PreferencesManager.USER_PREFS, "POWER_MODE_SIMULATE_GOALS_IDS") != null;
    }

    public void stop() {
        editMode = false;
        previewMode = false;
    }

    @Override
    public void onBroadcastEvent(String eventKey, Bundle data) {
        switch (eventKey) {
            case "walkme.sdk.START_POWER_USER_MODE":
                editMode = true;
                break;
            case "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN":
                if (data != null) {
                    previewMode = data.getInt("state") == 1;
                }
                break;
        }
    }
}

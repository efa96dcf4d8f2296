package abbi.io.abbisdk;

/**
 * Applies the app definition's actions that change how the SDK tracks. With
 * "track_activity_callback" the app reports its own screens, so activity changes no longer rename
 * the current view. The plugin actions (sf_vars, wd_vars) are UserVariableSync's.
 */
public class ActionsHandler {

    public ActionsHandler(AppDefinition appDefinition) {
        boolean appReportsScreens = appDefinition.hasTrackActivityCallback();
        AnalyticsTracker.getInstance().setViewTracking(!appReportsScreens);
        Logger.debug("Activity view tracking: %s", !appReportsScreens);
    }
}

package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A campaign that can be shown as a launcher, with the "launcher" settings its touch handling
 * reads.
 */
public interface LauncherStyle {

    /**
     * Null when the campaign has no launcher settings.
     */
    JSONObject getLauncherSettings();
}

/*
 * Builds a JSON snapshot of build and display facts from the application context and writes it to
 * the log at info level. Nothing is returned or stored, and any exception while gathering is
 * logged as an error instead of thrown.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONObject;

/**
 * Gathers the device facts that matter for laying out campaigns and writes them to the SDK log
 * when the app definition is loaded.
 */
public class DeviceInfo {
    private static DeviceInfo instance;

    private DeviceInfo() {
    }

    /**
     * Lazily creates the single shared instance; synchronized so concurrent first calls still get
     * one object.
     */
    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * The snapshot exists only in the log line; callers get nothing back, so every reader of these
     * facts must read the log.
     */
    public void collect() {
        try {
            Context context = ABBI.getApp().getApplicationContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            JSONObject info = new JSONObject();
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("api_level", Build.VERSION.SDK_INT);
            info.put("screen_width_px", metrics.widthPixels);
            info.put("screen_height_px", metrics.heightPixels);
            info.put("density", metrics.density);
            // Font scale comes from the configuration rather than the display metrics, so the
            // user's text-size setting is logged alongside the pixel density.
            info.put("font_scale", context.getResources().getConfiguration().fontScale);
            Logger.info("Device info: %s", info.toString());
        } catch (Exception e) {
            Logger.error("Failed to collect device info: %s", e.getMessage());
        }
    }
}

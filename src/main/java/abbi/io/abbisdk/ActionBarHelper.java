package abbi.io.abbisdk;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells whether an activity shows an action bar, framework or support.
 */
public final class ActionBarHelper {

    private ActionBarHelper() {
    }

    public static boolean hasActionBar(Activity activity) {
        if (activity == null) {
            return false;
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            return true;
        }
        try {
            // The support library may be absent from the host app, hence the Throwable.
            if (activity instanceof AppCompatActivity) {
                android.support.v7.app.ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
                return supportActionBar != null && supportActionBar.isShowing();
            }
        } catch (Throwable e) {
            Logger.debug("hasActionBar: no support action bar: %s", e.toString());
        }
        return false;
    }
}

package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by AppInspector for CONFIGURATION_CHANGED; passes each change on to the event bus.
 */
public class ConfigChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            EventBus.getInstance().post("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", null);
        }
    }
}

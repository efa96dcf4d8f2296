package abbi.io.abbisdk;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Reads the requested user fields from the app's managed configuration, where an enterprise
 * (Workday) deployment pushes them, as the core already reads wmSDKOrg there. Ready once the
 * configuration holds at least one requested field; a field "id" also sets the user id.
 */
public class WorkdayVariableFetcher extends RetryingFetcher {

    public WorkdayVariableFetcher(String[] fieldNames, FetchCallback callback) {
        super(fieldNames, callback);
    }

    private Bundle getRestrictions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        Context context = AbbiSdkCore.getApp().getApplicationContext();
        RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        return manager == null ? null : manager.getApplicationRestrictions();
    }

    @Override
    protected boolean isReady() {
        try {
            Bundle restrictions = getRestrictions();
            if (restrictions != null) {
                for (String name : fieldNames) {
                    if (restrictions.containsKey(name)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return false;
    }

    @Override
    protected void fetch() {
        try {
            Bundle restrictions = getRestrictions();
            JSONObject values = new JSONObject();
            for (String name : fieldNames) {
                Object value = restrictions.get(name);
                if (value != null) {
                    values.put(name, String.valueOf(value));
                }
            }
            if (restrictions.containsKey("id")) {
                values.put("id", String.valueOf(restrictions.get("id")));
            }
            if (values.length() > 0) {
                notifySuccess(values);
            } else {
                notifyFailure();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
            notifyFailure();
        }
    }
}

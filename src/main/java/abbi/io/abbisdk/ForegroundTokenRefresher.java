/*
 * Checks the stored edit-mode token each time the app reports coming to the foreground. The
 * constructor subscribes to the foreground event on the EventBus. The handler runs only when the
 * event's flag is true and edit mode is on. It then asks PromotionRepository whether the token is
 * still accepted, and on failure posts a token-expired event.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import org.json.JSONObject;

public class ForegroundTokenRefresher implements EventBus.EventListener {

    public ForegroundTokenRefresher() {
        EventBus.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
    }

    @Override
    public void onBroadcastEvent(String key, Bundle data) {
        // Only the foreground key is handled; any other key returns at once.
        if (!"walkme.sdk.IS_APP_FOREGROUND".equals(key)) return;
        try {
            //If has no flag for FG dont proceed
            if (!data.getBoolean("walkme.sdk.IS_APP_FOREGROUND") || !EditModeManager.getInstance().isEditMode()) return;

            //check if token is still valid
            JSONObject tokenJSON = LocalStorage.getInstance().getJson("POWER_MODE_TOKEN");
            refreshToken(tokenJSON.optString("token"));

        } catch (Exception e) {
            // Any exception is only logged, including the NullPointerException a null data bundle
            // would cause.
            Logger.error(e.getMessage());
        }
    }

    private void refreshToken(String token) {
            final PromotionRepository promotionRepository = new PromotionRepository();
            promotionRepository.checkWhoAmI(new PromotionRepository.WhoAmICallback() {
                @Override
                public void onSuccess() {
                    Logger.debug("Token is alive!");
                }

                @Override
                public void onFailure() {
                    EventBus.getInstance().post("BUS_KEY_TOKEN_EXPIRED", null);
                }
            }, token);
    }


}

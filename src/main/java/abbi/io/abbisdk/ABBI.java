package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Map;

/**
 * <pre>
 *     ABBI: May your happy moments be ABBI.
 * </pre>
 */
public class ABBI {



    /**
     * Starts up the SDK with a self hosted URL. Called only ONCE - to start SDK in App.
     */
    public static void start(String appKey, String appSecret, String selfHostedUrl, Application application) {
        // The self-hosted URL is stored before the core start runs, so the first app data request
        // already goes to that host.
        AbbiSdkCore.start(appKey,appSecret,selfHostedUrl,application);
    }


    public static void start(String appKey, String appSecret, Application application) {
        AbbiSdkCore.start( appKey, appSecret, application);
    }

    public static void start(String appKey, String appSecret, ABBIFlags flags, Application application) {
        // The flag is applied before start, so an environment it selects is in place when start
        // requests app data.
        AbbiSdkCore.applyFlag(flags.getValue());
        AbbiSdkCore.start( appKey, appSecret, application);


    }

    /**
     * Starts up the SDK. Call only ONCE - to start SDK in Activity.
     */
    public static void start(String appKey, String appSecret, Activity activity) {
        // The activity is recorded as current before the SDK starts from that activity's
        // application.
        AbbiSdkCore.start( appKey, appSecret, activity);

    }







    /**
     * Injects variable data into the user Entity
     * @param name - name of the attribute
     * @param value - value of the attribute
     */
    public static void setUserAttribute(String name, Object value) {
        AbbiSdkCore.setUserAttribute(name,value);

    }

    /**
     * Injects variable data objects into the user Entity
     */
    public static void setUserAttributes(Map<String, Object> variables) {
        AbbiSdkCore.setUserAttributes(variables);
    }

    /**
     * This sets the user id.
     */
    public static void setUserId(String userId) {
        AbbiSdkCore.setUserId(userId);
    }

    /**
     * Triggers a campaign. The command requires a campaign key. The SDK will scan its list of campaigns for one that matches the key and present it.
     */
    public static void trigger(String campaignKey) {
        AbbiSdkCore.trigger(campaignKey);
    }


    public static void trigger(String campaignKey, String deepLink) {
       AbbiSdkCore.trigger(campaignKey,deepLink);
    }


    public static void setCampaignInfoListener (WMCampaignInfoListener campaignInfoListener) {
        AbbiSdkCore.setCampaignInfoListener(campaignInfoListener);
    }

    public static void setPrivateUserAttribute(String name,Object value){
        AbbiSdkCore.setPrivateUserAttribute(name,value);
    }


    public static void setPrivateUserAttributes(Map<String, Object> variables){
       AbbiSdkCore.setPrivateUserAttributes(variables);


    }

    public static void clearPrivateUserAttributes(){
        AbbiSdkCore.clearPrivateUserAttributes();
    }

    /**
     * It is used by clients to log their own goals.
     */
    public static void sendGoal(String goal, Map result) {
        // Goals sent through this public entry point are always tagged with the flow "API".
        AbbiSdkCore.sendGoal( goal,  result, "API");
    }

    public static synchronized void setApp(Context ctx) {
        // getApp falls back to looking the application up by reflection, so this assignment only
        // takes effect when no application is known and that lookup fails as well.
        if (AbbiSdkCore.getApp() == null) {
            AbbiSdkCore.setApp(ctx);
        }
    }

    /**
     * Retrieves the current instance of the application
     */
    public static synchronized Application getApp() {
        return AbbiSdkCore.getApp();
    }

    /**
     * Restarts the SDK.
     */
    public static void restart() {
        AbbiSdkCore.restart();

    }

    /**
     * Applies an environment or debug flag.
     */
    public static void setFlag(int flag) {
        AbbiSdkCore.applyFlag(flag);
    }







    /**
     * Receives the campaign info each time a campaign is dismissed; set through
     * setCampaignInfoListener.
     */
    public interface WMCampaignInfoListener {
        void onCampaignDismissed(WMCampaignInfo campaignInfo);
    }

}

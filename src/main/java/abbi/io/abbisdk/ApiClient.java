/*
 * Holds the SDK's server addresses as static state shared by every ApiClient instance and forwards
 * requests through an HttpClient. The address fields start at production values. setEnvironment,
 * applyServerConfig and setSelfHostedUrl each overwrite some of them, so the getters return
 * whatever the most recent of those calls left. send, get and postJson wrap the caller's callback
 * and pass results straight through. sendLogs and integrate build multipart uploads of a file
 * instead.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ApiClient {
    private HttpClient httpClient = new HttpClient();

    /**
     * Only a label. It is reported by getEnvironment and set by setEnvironment or
     * setSelfHostedUrl; the URL fields are changed separately.
     */
    private static String environment = "PRODUCTION";

    private static String statsUrl = "https://stats.orbit.example/api/";
    private static String apiUrl = "https://rtapi.orbit.example/api/";
    private static String appUrl = "https://dtapi.orbit.example/api/";
    private static String assetsUrl = "https://assets.orbit.example/sdk/";

    /**
     * Tracks the environment's asset host; setSelfHostedUrl leaves it alone, so it still gives the
     * non-self-hosted assets location.
     */
    private static String defaultAssetsUrl = "https://assets.orbit.example/sdk/";
    /**
     * Null until setSelfHostedUrl runs; nothing here resets it, so isSelfHosted stays true from
     * then on.
     */
    private static String selfHostedUrl = null;

    /**
     * The match is case-sensitive. Only "DR", "STAGING" and "QA" rewrite the hosts, with the
     * lowercased name as a subdomain prefix; for example "QA" puts "qa." before each host. Any
     * other value changes only the label and keeps the current URLs.
     */
    public static void setEnvironment(String env)
    {
        environment = env;
        Log.d("ORBITSDK","*** WORKING WITH "+env+" !! ***");

        switch (env)
        {
            case "DR":
            case "STAGING":
            case "QA":
                statsUrl = "https://ENV.stats.orbit.example/api/".replace("ENV",environment.toLowerCase());
                apiUrl = "https://ENV.rtapi.orbit.example/api/".replace("ENV",environment.toLowerCase());
                appUrl = "https://ENV.dtapi.orbit.example/api/".replace("ENV",environment.toLowerCase());
                assetsUrl = "https://ENV.assets.orbit.example/sdk/".replace("ENV",environment.toLowerCase());
                defaultAssetsUrl = "https://ENV.assets.orbit.example/sdk/".replace("ENV",environment.toLowerCase());
                break;
            default: break;
        }
    }

    /**
     * optString yields an empty string for a missing key, so absent or empty entries keep the
     * current URL. A given value such as a host root becomes that root plus "/api/", so it should
     * carry no trailing slash. Asset URLs are not touched here.
     */
    public static void applyServerConfig(org.json.JSONObject configData) {
        String statsServer = configData.optString("stats_server");
        if (!TextUtils.isEmpty(statsServer)) {
            statsUrl = statsServer + "/api/";
        }
        String apiServer = configData.optString("api_server");
        if (!TextUtils.isEmpty(apiServer)) {
            apiUrl = apiServer + "/api/";
        }
        String appServer = configData.optString("app_server");
        if (!TextUtils.isEmpty(appServer)) {
            appUrl = appServer + "/api/";
        }
    }

    public static String getAssetsUrl() {
        return assetsUrl;
    }
    
    /**
     * For an input "h" or "h/", the API base becomes "h/api/" and the assets base "h/sdk/".
     * getApiUrl then prefers this base over apiUrl.
     */
    public static void setSelfHostedUrl(String url) {
        environment = "SELF-HOSTED";
        if (!url.endsWith("/")) {
            url += "/";
        }
        selfHostedUrl = url + "api/";
        assetsUrl = url + "sdk/";
        Logger.debug("Started with SELF-HOSTED url: " + selfHostedUrl + " and Assets url: " + assetsUrl);
    }

    public static String getDefaultAssetsUrl() {
        return defaultAssetsUrl;
    }

    public static String getEnvironment()
    {
        return environment;
    }

    public String getStatsUrl() {
        return statsUrl;
    }

    /**
     * Shorthand that sends without the default-host option.
     */
    public void send(Object data, String url, final DataCallback callback)
    {
        send(data,url,false,callback);
    }

    /**
     * If the URL is malformed or httpClient.send throws, the error is only logged and the callback
     * is never invoked, so callers must not rely on always getting a reply.
     */
    public void send(final Object data, String url, final boolean useDefaultHost, final DataCallback callback) {

        try {

            URL link = new URL(url);
            httpClient.send(link,data,useDefaultHost,new DataCallback() {
                @Override
                public void onFailure(JSONObject result) {

                  callback.onFailure(result);
                }

                @Override
                public void onSuccess(JSONObject result, Map<String, List<String>> headers) {
                    callback.onSuccess(result,headers);
                }
            });
        } catch (final Exception e) {

            Logger.error(e);
            Logger.error("==ERR Failed do post http"+e.getLocalizedMessage());
        }
    }


    /**
     * Sends with null data, leaving HttpClient to decide how a body-less request is made.
     */
    public void send(String url,final DataCallback callback)
    {
       send(null,url,false,callback);
    }

    /**
     * Uploads on a new thread so the caller is not blocked. The file is deleted in the finally
     * block whether or not the upload succeeds, so callers must not reuse it.
     */
    public void sendLogs(final String url, final File file){


        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    Logger.debug("=== ORBIT SEND LOGS "+url);

                    MultipartUploader multipart = new MultipartUploader(url, "UTF-8");
                    multipart.addFile("userfile",file,"logs.txt");
                    multipart.send();

                    // The success toast is posted to the main looper because Toast must be shown
                    // from the UI thread, not this worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AbbiSdkCore.getApp(), "Logs file was sent successfully", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
                catch (Exception e) {
                    Logger.error("Failed to upload log file: "+ e.getLocalizedMessage());
                }
                finally {
                    file.delete();
                }

            }
        });
        t.start();


    }

    /**
     * Same wrapping as send: a bad URL or synchronous exception is logged and the callback is
     * skipped.
     */
    public void get(final JSONObject data, String url, final DataCallback callback) {

        try {
            URL link  = new URL(url);
          httpClient.get(link,data,new DataCallback() {
              @Override
              public void onFailure(JSONObject result) {

                  callback.onFailure(result);
              }

              @Override
              public void onSuccess(JSONObject result, Map<String, List<String>> headers) {
                  callback.onSuccess(result,headers);
              }
          });
        } catch (final Exception e) {
            Logger.error(e);
            Logger.error("==ERR Failed do get http"+e.getLocalizedMessage());
        }
    }

    /**
     * Same pattern as get, but the second failure message is logged at debug level rather than
     * error.
     */
    public void postJson(final JSONObject data, String url,  final DataCallback callback) {

        try {
            URL link = new URL(url);
            httpClient.post(link, data, new DataCallback() {
                @Override
                public void onFailure(JSONObject result) {

                    callback.onFailure(result);
                }

                @Override
                public void onSuccess(JSONObject result, Map<String, List<String>> headers) {
                    callback.onSuccess(result,headers);
                }
            });
        } catch (final Exception e) {
            Logger.error(e );
            Logger.debug("==ERR Failed do post http"+e.getLocalizedMessage());
        }
    }


    /**
     * Runs on the calling thread and returns true unless the upload throws with a message other
     * than "400".
     */
    public boolean integrate(String url) {
        Application app = ABBI.getApp();
            try {
                JSONObject fontsJson = new JSONObject();
                fontsJson.put("app", FontCache.getInstance().getFontNames());
                // The font list is Base64-encoded without line breaks and then URL-encoded, since
                // Base64 can contain '+', '/' and '='. The "&" join assumes url already has a
                // query string.
                String fonts = Base64.encodeToString(fontsJson.toString().getBytes("UTF-8"), Base64.NO_WRAP);
                url += "&fonts="+URLEncoder.encode(fonts, "UTF-8");
            } catch (Exception e) {
                // A failure while building the fonts parameter is only logged; the upload still
                // proceeds with the URL as it stood.
                Logger.error("Err doIntegrateSDK :" + e.getLocalizedMessage());
            }
        Drawable drawable = app.getPackageManager().getApplicationIcon(app.getApplicationInfo());
        Bitmap bitmap = ViewUtils.drawableToBitmap(drawable);
        boolean success = true;

       FileOutputStream fos = null;
       OutputStream out = null;
        try {

            Logger.debug("=== ORBIT App Integrating START");
            Logger.debug("=== ORBIT UPLOAD ICON "+url);
            // The icon goes to a temporary file in the app cache directory. If drawableToBitmap
            // returns null, nothing is written and an empty file is uploaded.
            File iconFile = File.createTempFile("icon.jpg",null, app.getApplicationContext().getCacheDir());
            fos = new FileOutputStream(iconFile);
            out = new BufferedOutputStream(fos);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            }

            MultipartUploader multipart = new MultipartUploader(url, "UTF-8");
            multipart.addFile("userfile", iconFile,"screenshot.png");
            multipart.send();

            Logger.debug("=== ORBIT App Integrating Done");



        } catch (Exception e) {
            Logger.error("Failed to integrate: " + e.getLocalizedMessage());
            // a 400 status still counts as integrated; any other failure, such as a network
            // error, does not
            success = "400".equals(e.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Logger.error("Failed to close OutPutStream or FileOutputStream: " + e.getLocalizedMessage());
            }
            // a close failure is only logged and does not change the result
            return success;
        }
    }
    
    public String getAppUrl() {
        return appUrl;
    }
    
    /**
     * Prefers the self-hosted base once one is set; getDefaultApiUrl bypasses that choice.
     */
    public String getApiUrl() {
        return (isSelfHosted()) ? selfHostedUrl : apiUrl;
    }
    
    public String getDefaultApiUrl() {
        return apiUrl;
    }
    
    public boolean isSelfHosted() {
        return (selfHostedUrl != null);
    }
}

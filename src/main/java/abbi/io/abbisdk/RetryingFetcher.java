/*
 * Base for fetchers that wait until a data source is ready. tryFetch calls fetch at once if
 * isReady holds; otherwise it reposts itself on the main looper one second later. Subclasses
 * report through notifySuccess or notifyFailure, which forward to the callback.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public abstract class RetryingFetcher {
    private int maxRetries = 120;
    private int attempts = 0;
    protected FetchCallback callback;
    protected String[] fieldNames;

    public RetryingFetcher(String[] fieldNames, FetchCallback callback) {
        this.fieldNames = fieldNames;
        this.callback = callback;
    }

    public void tryFetch() {
        if (isReady()) {
            fetch();
        } else if (attempts < maxRetries) {
            attempts++;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryFetch();
                }
            }, 1000);
        }
    }

    protected void notifySuccess(JSONObject response) {
        // A null response is dropped, so no callback method runs for it.
        if (callback != null && response != null) {
            callback.onSuccess(response);
        }
    }

    protected void notifyFailure() {
        if (callback != null) {
            callback.onFailure();
        }
    }

    protected abstract boolean isReady();

    protected abstract void fetch();
}

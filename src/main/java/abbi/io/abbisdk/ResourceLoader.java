package abbi.io.abbisdk;

import android.app.Application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Warms the asset cache with the app definition's "resources": each entry names an asset URL, or
 * an array of them. The assets are fetched off the main thread into BitmapAssetCache (from disk
 * when already stored, else from the network), so campaigns find them cached.
 */
public final class ResourceLoader {

    private ResourceLoader() {
    }

    public static void load(Application application, JSONObject resources) throws JSONException {
        final List<String> urls = new ArrayList<>();
        Iterator<String> keys = resources.keys();
        while (keys.hasNext()) {
            Object value = resources.get(keys.next());
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    addUrl(urls, array.get(i));
                }
            } else {
                addUrl(urls, value);
            }
        }
        if (urls.isEmpty()) {
            return;
        }
        Logger.debug("Loading %s resources for %s", urls.size(), application.getPackageName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    if (BitmapAssetCache.getInstance().getAsset(url) == null) {
                        Logger.error("Failed to load resource %s", url);
                    }
                }
            }
        }, "ResourceLoader").start();
    }

    private static void addUrl(List<String> urls, Object value) {
        if (value instanceof String) {
            String url = (String) value;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                urls.add(url);
            }
        }
    }
}

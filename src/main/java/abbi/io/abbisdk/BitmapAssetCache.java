/*
 * Keeps bitmaps keyed by their URL in one shared instance. It is backed by files on disk and by a
 * JSON object in preferences that maps each URL to the time it was last stored. getAsset looks in
 * memory first, then on disk, then downloads, and passes each hit from disk or network to
 * storeAsset. storeAsset refreshes the timestamp and writes a file only for downloaded images.
 * init loads disk files younger than two weeks into memory and deletes older ones.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class BitmapAssetCache {
    private static volatile BitmapAssetCache instance = null;
    /**
     * Preference key for the URL-to-timestamp JSON, derived once from the package name when the
     * instance is created.
     */
    private String cacheKey=PreferencesManager.appPackageName+".assets.cache";
    private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    /**
     * Set on the first memory miss of this instance, so the HappyMomentManager notice is sent at
     * most once.
     */
    private boolean initDone = false;
    public static synchronized BitmapAssetCache getInstance() {
        if (instance == null) instance = new BitmapAssetCache();
        return instance;
    }
    /**
     * Waits on get() for the download task's result. Downloads are serialised on the class lock,
     * and any failure gives null.
     */
    public static synchronized Bitmap downloadBitmap(String url) {
        Logger.debug("called with url: %s", url);
        Bitmap bitmap = null;
        try {
            bitmap = new BitmapDownloadTask().execute(url).get();
        } catch (Exception e) {
            Logger.error("Failed getting bitmap. url: %s\nmessage: %s.\nstacktrace: %s", url, e.getMessage(), e.getStackTrace());
        }
        return bitmap;
    }
    private void loadAssetsFromDisk(){
        Logger.info("initAssetsCache");

        try {

            // If nothing is stored yet, building the JSON fails and the outer catch loads nothing.
            JSONObject assets = new JSONObject(PreferencesManager.getInstance().getProviderValue(cacheKey));
            Logger.info("initAssetsCache - assets found " + assets.toString());
            Iterator<String> keysItr = assets.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                // Each entry has its own try, so one unreadable file does not stop the others.
                try {
                    String fileName=getFileName(key);
                    Bitmap bitmap =DiskStorage.loadBitmap(ABBI.getApp(), fileName);
                    if (bitmap!=null){
                        long cacheTime = assets.optLong(key,0);
                        // 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, which still fits in an int.
                        // An entry stored at time T is kept while now is below T + 1,209,600,000.
                        // A missing timestamp reads as 0, so that file is deleted.
                        long createdTime = cacheTime + 14 * 24 * 60 * 60 * 1000; //2 weeks
                        if (createdTime > System.currentTimeMillis()) {
                            Logger.info("Asset Found in disk :" + fileName);
                            bitmaps.put(key, bitmap);
                        }
                        else DiskStorage.deleteBitmap(ABBI.getApp(),fileName);
                    }
                } catch (Exception e) {
                    Logger.error("===ERR Failed to load asset from disk :" + key + ", err " + e.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            Logger.error("===== ERR initAssetsCache  , err " + e.getLocalizedMessage());
        }
    }
    /**
     * The hex SHA-256 of the whole URL, so each URL has its own disk file, also URLs that end in
     * the same segment ("a/logo.png" and "b/logo.png"). If hashing fails, the catch keeps the
     * whole key.
     */
    private String getFileName(String key){
        String fileName=key;
        try {
            fileName = IdGenerator.encode(key);
        }catch (Exception e){
        }
        return fileName;
    }
    public void init(){
        loadAssetsFromDisk();
    }

    /**
     * Memory is updated first, so the bitmap is served even if the disk or preference write then
     * fails.
     */
    public void storeAsset(String url, Bitmap bitmap, boolean saveToDisk) {
        try {
            bitmaps.put(url, bitmap);
            JSONObject assets;
            try {
                String cache = PreferencesManager.getInstance().getProviderValue(cacheKey);
                if (cache!=null)
                    assets = new JSONObject(cache.toString());
                else
                    assets = new JSONObject();
            } catch (Exception e){
                Logger.info("storeAsset - no shared-p --> new"+e.getLocalizedMessage());
                assets = new JSONObject();
            }
            assets.put(url, System.currentTimeMillis());
            // getAsset passes true only for downloads, so a bitmap read from disk just gets a
            // fresh timestamp and is not written again.
            if (saveToDisk){
                String fileName=getFileName(url);
                DiskStorage.saveBitmap(ABBI.getApp(),bitmap,fileName);
            }
            PreferencesManager.getInstance().setVariable(cacheKey, assets.toString());
        } catch (Exception e) {
            Logger.error("===ERR Failed storeAsset :" + e.getLocalizedMessage());
        }

    }
    /**
     * Checks memory only; a bitmap that is only on disk counts as absent.
     */
    public synchronized boolean contains(String key) {
        if (bitmaps.containsKey(key)) return true;
        return false;
    }
    /**
     * Returns null when memory, disk and download all fail. A hit from disk or network is put into
     * memory through storeAsset, so later calls for the same key stop at the map.
     */
    public synchronized Bitmap getAsset(String key) {
        Bitmap resultBitmap = null;
        String fileName = getFileName(key);
        try {
            resultBitmap = bitmaps.get(key);
            if (resultBitmap != null) Logger.info("Asset Found in cache :" + fileName);
            else {
                if (!initDone){
                    initDone=true;
                    HappyMomentManager.getInstance().onAssetFetch(2L);
                }
                resultBitmap = DiskStorage.loadBitmap(ABBI.getApp(), fileName);
                boolean fromNetwork = false;
                if (resultBitmap != null)
                    Logger.info("Asset Found in disk :" + fileName);
                else {
                    Logger.info("Fetch Asset from URI :" + fileName);
                    resultBitmap = downloadBitmap(key);
                    fromNetwork = true;
                }
                if (resultBitmap != null)
                    storeAsset(key, resultBitmap, fromNetwork);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return resultBitmap;
    }
}

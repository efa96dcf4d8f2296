/*
 * Maps font names to JSON entries holding an asset path, and turns a name into a Typeface.
 * initForUser picks a preference key that includes the app version and loads the map. The map
 * comes from that key when a value is stored; otherwise it comes from a recursive scan of the
 * app's assets for .otf and .ttf files, and the result is saved under the key. getFontNames calls
 * initForUser itself when no map is loaded yet. getTypeface only reads the map, so it finds
 * nothing before the map is loaded.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FontCache {
    private static volatile FontCache instance = null;
    private String cacheKey=PreferencesManager.appPackageName+".fonts.cache";
    /**
     * Null until loaded. It is replaced on each load and read without further locking.
     */
    private JSONObject fontsMap=null;

    private void storeFonts(JSONObject mFontsMap) {
        try {
            fontsMap = mFontsMap;
            PreferencesManager.getInstance().setVariable(cacheKey, mFontsMap.toString());
        } catch (Exception e) {
            Logger.error("===ERR Failed storeFonts :" + e.toString());
        }
    }

    /**
     * Walks the asset tree depth-first and adds each font file it finds to mFontsMap in place.
     * pathSet stops a path from being visited twice, and the empty root path is allowed only at
     * depth 0. Listing a file gives no children, so the recursion ends there. Any failed child or
     * exception returns false and stops the scan, but entries added so far stay in the map.
     */
    private boolean scanFontAssets(Context context,JSONObject mFontsMap, String currentPath, Set<String> suffixSet, Set<String> pathSet, int nestingCount) {
        try {
            if (!pathSet.contains(currentPath) && (!"".equals(currentPath) || nestingCount <= 0)) {
                pathSet.add(currentPath);
                String[] paths = context.getAssets().list(currentPath);
                if (paths.length > 0) {
                    String suffixPath = "".equals(currentPath) ? "" : (currentPath + "/");
                    for (String path2 : paths) {
                        String fullPath = suffixPath + path2;
                        if ("".equals(fullPath)) {
                            return false;
                        }
                        if (!this.scanFontAssets(context, mFontsMap, fullPath, suffixSet, pathSet, nestingCount + 1)) {
                            return false;
                        }
                        // Only the text after the first dot is checked. "fonts/Roboto.ttf" gives
                        // name "Roboto" with that full path, while "a.b.ttf" yields "b" and is
                        // skipped. Names without a dot, like directories, are ignored.
                        String[] segments = path2.split("\\.");
                        if (segments.length > 1) {
                            if (suffixSet.contains(segments[1])) {
                                JSONObject font = new JSONObject();
                                font.put("name", segments[0]);
                                font.put("path", fullPath);
                                font.put("type", "resource");
                                // Keyed by name, so a later file with the same base name in
                                // another folder replaces the earlier one.
                                mFontsMap.put(font.optString("name"), font);
                            } else {
                                Logger.debug("not ttf file", 3);
                            }
                        }
                    }
                }
                return true;
            } else {
                Logger.debug("stackoverflow validation failed " + currentPath, 3);
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized FontCache getInstance() {
        if (instance == null) instance = new FontCache();
        return instance;
    }

    private void loadFontsCache() {
        // An empty map counts as not loaded, so a later call tries again.
        boolean isProceed = !(fontsMap != null && fontsMap.length() > 0);
        if (!isProceed){
            Logger.debug("initFontsCache already done");
            return;
        }
        try {
            Logger.debug("initFontsCache");
            Set<String> fileSuffixSet = new HashSet<String>();
            fileSuffixSet.add("otf");
            fileSuffixSet.add("ttf");
            String mFontsMapStr = PreferencesManager.getInstance().getProviderValue(cacheKey);
            // Once a scan result is saved, even "{}", it is a non-empty string and is reused
            // without scanning again.
            if (mFontsMapStr != null && !"".equals(mFontsMapStr)) {
                storeFonts(new JSONObject(mFontsMapStr));
                Logger.debug("Fonts cache was Found");
            } else {
                try {
                    JSONObject mFontsMap = new JSONObject();
                    HashSet<String> pathSet = new HashSet<String>();
                    // The scan's return value is ignored, so a partial map from an aborted scan is
                    // still stored.
                    this.scanFontAssets(ABBI.getApp().getApplicationContext(), mFontsMap, "", fileSuffixSet, pathSet, 0);
                    Logger.debug(mFontsMap.toString());
                    storeFonts(mFontsMap);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        } catch (Exception e) {
            Logger.debug("===== ERR initFontsCache  , err " + e.toString());
        }
    }

    /**
     * Tries the stored path as a file first and then as an asset. It returns null for an unknown
     * name or when both attempts fail.
     */
    public Typeface getTypeface(Context context, String fontName){
        String path=null;
        Typeface typeface=null;
        try{

            if (fontsMap==null||fontsMap.opt(fontName)==null) {
                Logger.debug("mFontsMap not in cache ");
            } else {
                path = ((JSONObject) fontsMap.opt(fontName)).optString("path");
                try {
                    typeface = Typeface.createFromFile(path);
                } catch (Exception ex) {
                    typeface = null;
                }

                if (typeface == null) {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                }
            }

        } catch (Exception e){
            Logger.debug("Err getFontTypeFace :"+e.toString());
        }
        return typeface;
    }
    public void initForUser(){
        // The app version is appended, so each app version keeps its own font map. The suffix
        // replaces the one of an earlier call.
        cacheKey=PreferencesManager.appPackageName+".fonts.cache_"+UserData.getInstance().getAppVersion();
        // If a non-empty map is already loaded, loadFontsCache returns at once, so the new key
        // only matters for a later reload.
        loadFontsCache();
    }
    public synchronized JSONArray getFontNames(){
        JSONArray result=new JSONArray();

        try {
            // If loading leaves the map null, keys() throws and the catch returns an empty array.
            if (fontsMap==null) {
                Logger.debug("mFontsMap not in cache");
                initForUser();
            }
            Iterator<String> keysItr = fontsMap.keys();
            while(keysItr.hasNext()) {
                String fontName = keysItr.next();
                result.put(fontName);
            }
        } catch (Exception e) {
            Logger.debug("===ERR Failed getFontsNames :" + e.toString());
        }
        return result;
    }
}

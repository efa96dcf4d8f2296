package pelnerel.v1.app.lps.pelnerel;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

import abbi.io.abbisdk.PromotionView;

/** Test helpers for campaigns: the campaign shown on an activity, and edits of the campaign list. */
final class CampaignScreen {
    private CampaignScreen() {
    }

    /** The view with this text inside the campaign on the activity, if it shows on the screen; else null. */
    static TextView shown(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text, false);
    }

    private static TextView find(View view, String text, boolean inCampaign) {
        inCampaign |= view instanceof PromotionView;
        if (inCampaign && view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, inCampaign);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first view of the class inside the campaign on the activity that shows on the screen; else null. */
    static <T extends View> T shownOf(Activity activity, Class<T> type) {
        return findOf(activity.getWindow().getDecorView(), type, false);
    }

    private static <T extends View> T findOf(View view, Class<T> type, boolean inCampaign) {
        inCampaign |= view instanceof PromotionView;
        if (inCampaign && type.isInstance(view) && view.isShown() && view.getGlobalVisibleRect(new Rect()))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findOf(((ViewGroup) view).getChildAt(i), type, inCampaign);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Puts the fields of entry into the campaign list entry of the campaign id. */
    static void editCampaign(Path dataFolder, long id, JSONObject entry) throws Exception {
        Path file = dataFolder.resolve("promotions.json");
        JSONObject list = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JSONArray campaigns = list.getJSONArray("*");
        for (int i = 0; i < campaigns.length(); i++)
            if (campaigns.getJSONObject(i).getLong("_id") == id)
                for (java.util.Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    campaigns.getJSONObject(i).put(key, entry.get(key));
                }
        Files.write(file, list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sets the filter expression of the campaign id ("false": shown only when triggered). */
    static void setFilter(Path dataFolder, long id, String expression) throws Exception {
        Path file = dataFolder.resolve("promotions.json");
        JSONObject list = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        list.getJSONObject("__ctx__").getJSONObject("promotions").getJSONObject(String.valueOf(id))
                .getJSONObject("filter").put("expression", expression);
        Files.write(file, list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds campaign id to the list (fields of entry, an always-passing filter; with no entry, only
     * its content, for a linked campaign) with the content of campaign 1001 whose texts "Welcome"
     * and "Close" become title and button, the button's link cta.
     */
    static void addCampaign(Path dataFolder, long id, JSONObject entry, String title, String button, String cta)
            throws Exception {
        Path file = dataFolder.resolve("promotions.json");
        JSONObject list = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        if (entry != null) {
            list.getJSONArray("*").put(new JSONObject(entry.toString()).put("_id", id));
            list.getJSONObject("__ctx__").getJSONObject("promotions").put(String.valueOf(id),
                    new JSONObject().put("filter", new JSONObject().put("expression", "")));
            Files.write(file, list.toString().getBytes(StandardCharsets.UTF_8));
        }
        String content = new String(Files.readAllBytes(dataFolder.resolve("promotions/1001.json")), StandardCharsets.UTF_8)
                .replace("\"Welcome\"", JSONObject.quote(title)).replace("\"Close\"", JSONObject.quote(button))
                .replace("\"abbi://close\"", JSONObject.quote(cta));
        Files.write(dataFolder.resolve("promotions/" + id + ".json"), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the campaign id's content: the sample's card with these fields (a JSON array) in its
     * one component, the card's style keys replaced by the entries of style.
     */
    static void setFields(Path dataFolder, long id, JSONObject style, String fields) throws Exception {
        JSONObject file = new JSONObject(new String(Files.readAllBytes(dataFolder.resolve("promotions/1001.json")), StandardCharsets.UTF_8));
        JSONObject content = file.getJSONObject("content");
        for (java.util.Iterator<String> keys = style.keys(); keys.hasNext(); ) {
            String key = keys.next();
            content.getJSONObject("style").put(key, style.get(key));
        }
        content.getJSONArray("components").getJSONObject(0).put("fields", new JSONArray(fields));
        Files.write(dataFolder.resolve("promotions/" + id + ".json"), file.toString().getBytes(StandardCharsets.UTF_8));
    }
}

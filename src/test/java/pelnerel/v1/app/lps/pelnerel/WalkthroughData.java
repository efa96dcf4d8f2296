package pelnerel.v1.app.lps.pelnerel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: walkthrough campaigns (type 1) written into a data folder, with steps that point at
 * the demo app's views as stubs/data/sdk/README.md describes them.
 */
final class WalkthroughData {
    static final long ID = 3001;

    private WalkthroughData() {
    }

    /** The element recorded as the view with this id name on the activity. */
    static JSONObject byId(Class<?> activity, String idName) throws Exception {
        return new JSONObject().put("activity", activity.getCanonicalName())
                .put("path", new JSONArray().put(new JSONObject().put("idName", idName)));
    }

    /** The element recorded as the child at index of the screen's layout, in the content frame. */
    static JSONObject byPosition(Class<?> activity, int index) throws Exception {
        return new JSONObject().put("activity", activity.getCanonicalName()).put("path", new JSONArray()
                .put(new JSONObject().put("className", "android.widget.Button"))
                .put(new JSONObject().put("className", "android.widget.LinearLayout").put("childIndex", index))
                .put(new JSONObject().put("idName", "content").put("childIndex", 0)));
    }

    /**
     * A step of the type on the screen of the activity, pointing at element (null for none), with a
     * tooltip that shows text and a button for each label and link pair.
     */
    static JSONObject step(int type, Class<?> screen, JSONObject element, String text, String... buttons) throws Exception {
        JSONArray fields = new JSONArray().put(new JSONObject().put("type", "text").put("text", text)
                .put("style", style("90%", "32", "top").put("font-size", "16px").put("color", "#000000")));
        for (int i = 0; i < buttons.length; i += 2)
            fields.put(new JSONObject().put("type", "btn").put("text", buttons[i]).put("cta", buttons[i + 1])
                    .put("cta_id", i / 2 + 1).put("style", style(buttons.length > 2 ? "45%" : "90%", "36", "bottom")
                            .put("hAlign", i == 0 ? "left" : "right").put("font-size", "14px")
                            .put("color", "#FFFFFF").put("background-color", "#3366CC")));
        JSONObject settings = new JSONObject();
        if (element != null)
            settings.put("element", element);
        return new JSONObject().put("step_type", type).put("screen_name", screen.getSimpleName()).put("settings", settings)
                .put("style", style("220", "100", "top").put("background-color", "#FFFFFF"))
                .put("component_configs", new JSONArray().put(new JSONObject().put("type", "mask").put("index", 0))
                        .put(new JSONObject().put("type", "tooltip").put("index", 1)))
                .put("components", new JSONArray().put(new JSONObject().put("style", new JSONObject()).put("fields", new JSONArray()))
                        .put(new JSONObject().put("style", new JSONObject()).put("fields", fields)));
    }

    private static JSONObject style(String width, String height, String vAlign) throws Exception {
        return new JSONObject().put("width", width).put("height", height).put("hAlign", "center").put("vAlign", vAlign);
    }

    /**
     * Adds the walkthrough ID with the steps and the list entry's fields (key, trigger, actions) to
     * the campaign list; the sample campaign 1001 then shows only when linked or triggered.
     */
    static void write(Path data, JSONObject entry, JSONObject... steps) throws Exception {
        Path file = data.resolve("promotions.json");
        JSONObject list = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        list.getJSONObject("__ctx__").getJSONObject("promotions").put(String.valueOf(ID),
                new JSONObject().put("filter", new JSONObject().put("expression", "")));
        JSONObject campaign = new JSONObject().put("_id", ID).put("name", "Tour").put("type", 1).put("trigger", 0)
                .put("cap", -1).put("priority", 1).put("enabled", true);
        for (java.util.Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
            String key = keys.next();
            campaign.put(key, entry.get(key));
        }
        list.getJSONArray("*").put(campaign);
        Files.write(file, list.toString().getBytes(StandardCharsets.UTF_8));
        CampaignScreen.setFilter(data, 1001, "false");
        Files.write(data.resolve("promotions/" + ID + ".json"), new JSONObject()
                .put("content", new JSONObject().put("type", 1).put("steps", new JSONArray(java.util.Arrays.asList(steps))))
                .toString(2).getBytes(StandardCharsets.UTF_8));
    }
}

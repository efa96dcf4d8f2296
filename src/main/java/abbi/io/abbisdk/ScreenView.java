package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A screen configured on the server, known by its id and the screen name it matches, with the
 * server's data string for it.
 */
public class ScreenView {
    private String id;
    private String name;
    private String data;

    /**
     * Reads [{"id": ..., "name": ..., "data": ...}, ...]. Entries that are not objects are
     * skipped; a null array gives an empty list. The list may be changed by the caller.
     */
    public static List<ScreenView> fromJsonArray(JSONArray array) {
        List<ScreenView> views = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    ScreenView view = new ScreenView();
                    view.setId(item.optString("id"));
                    view.setName(item.optString("name"));
                    view.setData(item.optString("data"));
                    views.add(view);
                }
            }
        }
        return views;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getScreenName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(String data) {
        this.data = data;
    }
}

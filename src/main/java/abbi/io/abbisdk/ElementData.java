package abbi.io.abbisdk;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The identity of an app element: the leaf-first path of nodes that leads to its view, the list
 * it sits in, its text and screen. A web element also carries its ElementBounds. When the element
 * is found on screen, the ViewFinder that found it is attached.
 */
public class ElementData {
    private String activityName;
    private String fragmentName;
    private List<PathNode> path = new ArrayList<>();
    private int listIndex = -1;
    private int itemPosition = -1;
    private String text;
    private boolean onDialog;
    private String currentView;
    private ElementBounds bounds;
    private ViewFinder viewFinder;

    public ElementData() {
    }

    /**
     * Reads the form written by toJson.
     */
    public ElementData(JSONObject json) {
        activityName = json.optString("activity", null);
        fragmentName = json.optString("fragment", null);
        listIndex = json.optInt("listIndex", -1);
        itemPosition = json.optInt("itemPosition", -1);
        text = json.optString("text", null);
        onDialog = json.optBoolean("onDialog", false);
        currentView = json.optString("currentView", null);
        JSONArray nodes = json.optJSONArray("path");
        if (nodes != null) {
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i);
                if (node != null) {
                    path.add(new PathNode(node));
                }
            }
        }
        JSONObject webElement = json.optJSONObject("webElement");
        if (webElement != null) {
            bounds = new ElementBounds(webElement);
        }
    }

    public ElementData(Activity activity, Fragment fragment, List<PathNode> path, int listIndex, int itemPosition,
                       String text, boolean onDialog) {
        this.activityName = activity != null ? activity.getClass().getCanonicalName() : null;
        // The binary name, so that Class.forName finds nested fragment classes again.
        this.fragmentName = fragment != null ? fragment.getClass().getName() : null;
        this.path = new ArrayList<>(path);
        this.listIndex = listIndex;
        this.itemPosition = itemPosition;
        this.text = text;
        this.onDialog = onDialog;
    }

    public List<PathNode> getPath() {
        return path;
    }

    public int getListIndex() {
        return listIndex;
    }

    public int getItemPosition() {
        return itemPosition;
    }

    public String getText() {
        return text;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getFragmentName() {
        return fragmentName;
    }

    /**
     * The screen (view name) the element was recorded on; null when not known.
     */
    public String getScreenName() {
        return currentView;
    }

    public void setCurrentView(String currentView) {
        this.currentView = currentView;
    }

    public boolean isInList() {
        return listIndex >= 0;
    }

    public boolean isOnDialog() {
        return onDialog;
    }

    /**
     * A web element is identified by its bounds' selector instead of a view path.
     */
    public boolean isWebElement() {
        return bounds != null;
    }

    /**
     * A web element that also has the native path of its WebView.
     */
    public boolean isHybrid() {
        return bounds != null && !path.isEmpty();
    }

    public ElementBounds getBounds() {
        return bounds;
    }

    public boolean hasBounds() {
        return bounds != null;
    }

    public void setBounds(ElementBounds bounds) {
        this.bounds = bounds;
    }

    public ViewFinder getViewFinder() {
        return viewFinder;
    }

    public void setViewFinder(ViewFinder viewFinder) {
        this.viewFinder = viewFinder;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("activity", activityName);
        json.put("fragment", fragmentName);
        JSONArray nodes = new JSONArray();
        for (PathNode node : path) {
            nodes.put(node.toJson());
        }
        json.put("path", nodes);
        json.put("listIndex", listIndex);
        json.put("itemPosition", itemPosition);
        json.put("text", text);
        json.put("onDialog", onDialog);
        json.put("currentView", currentView);
        if (bounds != null) {
            json.put("webElement", bounds.toJson());
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException ex) {
            return "ElementData{path=" + path.size() + " nodes, activity=" + activityName + "}";
        }
    }
}

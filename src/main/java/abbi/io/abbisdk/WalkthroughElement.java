/*
 * Captures a description of one view or web element for a walkthrough step: its path info from
 * ViewPathBuilder, the analytics view it was seen on, an action ("input" for EditText, "click"
 * otherwise, or the caller's for web elements), a label, a JSON position snapshot and a readable
 * screen title. toJson flattens these into one artifact object whose id is derived from the
 * element JSON.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughElement {
    private ElementData element;
    private String label;
    private final String viewId;
    private String screenTitle = "";
    private final String action;
    private String position;
    private String webDescription;

    public WalkthroughElement(final View view, final Activity currentActivity) throws JSONException {
        ViewPathBuilder viewPathBuilder = new ViewPathBuilder(view, currentActivity, true);
        this.element = viewPathBuilder.getViewInfo();
        // viewId is assigned before resolveScreenTitle, which falls back to it when no action bar
        // title exists.
        this.viewId = AnalyticsTracker.getInstance().getCurrentView();
        if (view instanceof EditText) {
            this.action = "input";
        } else {
            this.action = "click";
        }
        this.label = ViewUtils.getText(view);
        computePosition(view, currentActivity);
        resolveScreenTitle(currentActivity);
    }

    public WalkthroughElement(final WebView view, final Activity currentActivity, final ElementBounds element, String action, String label) throws JSONException {
        ViewPathBuilder viewPathBuilder = new ViewPathBuilder(view, currentActivity, true);
        this.element = viewPathBuilder.getViewInfo();
        // For web elements the captured bounds overwrite those the path builder recorded, and
        // their description is kept for toJson.
        this.webDescription = element.getDescription();
        this.element.setBounds(element);
        this.viewId = AnalyticsTracker.getInstance().getCurrentView();
        this.action = action;
        this.label = label;
        computePosition(view, currentActivity);
        resolveScreenTitle(currentActivity);
    }

    /**
     * Inserts a space at each lowercase-to-uppercase boundary: "MainSettings" becomes "Main
     * Settings", while "URLViewer" stays unchanged because no lowercase letter there precedes an
     * uppercase one.
     */
    private String splitCamelCase(String s) {
        return s.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
    }

    private void resolveScreenTitle(Activity activity) {
        try {
            String title = "";
            try {
                if (activity instanceof AppCompatActivity) {
                    android.support.v7.app.ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
                    if (ab != null && ab.getTitle() != null) {
                        title = ab.getTitle().toString();
                    }
                } else {
                    // A null title on the framework action bar throws here; the inner catch
                    // absorbs it, leaving the empty title and so the name-based fallback.
                    android.app.ActionBar ab = activity.getActionBar();
                    if (ab != null) {
                        title = ab.getTitle().toString();
                    }
                }
            } catch (Throwable error) {
                Logger.debug(error.toString());
            }
            if (title.isEmpty()) {
                // Example: viewId "MainSettingsActivity" becomes "MainSettings", then "Main
                // Settings"; a null viewId throws into the outer catch and screenTitle stays
                // empty.
                title = viewId.replace("Activity", "").replace("Fragment", "");
                title = splitCamelCase(title);
                screenTitle = title;
            } else {
                screenTitle = title;
            }
        } catch (Exception exception) {
            Logger.debug(exception.toString());
        }
    }

    private void computePosition(View view, Activity activity) throws JSONException {
        // Stored as a JSON string of screen and element size plus x and y, as measured by
        // ElementMetrics at construction.
        ElementMetrics elementMetrics = new ElementMetrics(activity, view);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("screenWidth", elementMetrics.getScreenWidth());
        jsonObject.put("screenHeight", elementMetrics.getScreenHeight());
        jsonObject.put("elementWidth", elementMetrics.getElementWidth());
        jsonObject.put("elementHeight", elementMetrics.getElementHeight());
        jsonObject.put("x", elementMetrics.getX());
        jsonObject.put("y", elementMetrics.getY());
        this.position = jsonObject.toString();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = this.element.toJson();
        // A null webDescription removes the key, so native elements carry no
        // web_element_description.
        json.put("web_element_description", webDescription);
        String artifactData = json.toString();
        // The id is derived from the element JSON before the label fallback runs, so the label
        // never affects it.
        String artifactId = Sanitizer.createId(artifactData);
        boolean customLabelExists = (label != null && !label.equals(""));
        // Without a custom label, the first path entry with a non-empty idName becomes the label,
        // so entries with idName "" then "btn_ok" give "btn_ok", and with none the label ends as
        // "". A missing or empty path leaves the label unchanged, and the field keeps any value
        // set here for later calls.
        if (!customLabelExists) {
            JSONArray pathArray = json.optJSONArray("path");
            if (pathArray != null && pathArray.length() > 0) {
                for (int i = 0; i < pathArray.length(); i++) {
                    String idValue = pathArray.getJSONObject(i).optString("idName");
                    if (idValue != null && !idValue.isEmpty()) {
                        label = idValue;
                        break;
                    }
                    label = "";
                }
            }
        }

        JSONObject object = new JSONObject();
        object.put("artifact_data", artifactData);
        object.put("artifact_id", artifactId);
        // A null label removes the key rather than storing null.
        object.put("artifact_label", label);
        object.put("view_id", viewId);
        object.put("view_name", screenTitle);
        object.put("action", action);
        object.put("position", position);
        object.put("type", "element");
        object.put("is_hybrid", this.element.isHybrid());

        return object;
    }

    public ElementData getElement() {
        return element;
    }

    public String getAction() {
        return action;
    }

    public String getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "WalkthroughElement{" +
                "mElementJson=" + element +
                ", mElementLabel='" + label + '\'' +
                ", mCurrentScreen='" + viewId + '\'' +
                ", mAction='" + action + '\'' +
                ", mPosition='" + position + '\'' +
                '}';
    }
}

package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One view of a recorded element path. A node is identifiable when its view has a resource id
 * with a name; such a node can be found again directly by that name. Every node above the leaf
 * also keeps the index of the child below it, so the path can be walked down from an ancestor.
 */
public class PathNode {
    private String idName;
    private final String className;
    private final int childIndex;
    private int listType;
    private boolean onDialog;

    /**
     * The leaf of a path; it has no child, so its child index is -1.
     */
    public PathNode(View view) {
        this(view, -1);
    }

    public PathNode(ViewGroup parent, int childIndex) {
        this((View) parent, childIndex);
    }

    private PathNode(View view, int childIndex) {
        this.className = view.getClass().getName();
        this.childIndex = childIndex;
        if (view.getId() != View.NO_ID) {
            try {
                idName = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ex) {
                // Generated ids have no name, so the node is not identifiable.
                idName = null;
            }
        }
    }

    PathNode(JSONObject json) {
        this.idName = json.optString("idName", null);
        this.className = json.optString("className", "");
        this.childIndex = json.optInt("childIndex", -1);
        this.listType = json.optInt("listType", 0);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("idName", idName == null ? "" : idName);
        json.put("className", className);
        json.put("childIndex", childIndex);
        json.put("listType", listType);
        return json;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public int getListType() {
        return listType;
    }

    public boolean isList() {
        return listType != 0;
    }

    public boolean isIdentifiable() {
        return idName != null && !idName.isEmpty();
    }

    public String getClassName() {
        return className;
    }

    public int getChildIndex() {
        return childIndex;
    }

    /**
     * A node on a dialog is searched in every window of the app, topmost first, instead of only
     * in the activity's window.
     */
    public void setOnDialog(boolean onDialog) {
        this.onDialog = onDialog;
    }

    /**
     * Searches inside the fragment's view when there is one, otherwise like findView(Activity).
     */
    public View findView(Activity activity, Fragment fragment) {
        if (fragment != null && fragment.getView() != null) {
            return findIn(fragment.getView(), fragment.getView().getContext());
        }
        return findView(activity);
    }

    public View findView(Activity activity) {
        if (activity == null) {
            return null;
        }
        for (View root : getRoots(activity)) {
            View view = findIn(root, activity);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * An identifiable node is looked up by its id name under root. Any other node only matches a
     * root of its own class, which is how a path that runs up to the window root is anchored.
     */
    private View findIn(View root, Context context) {
        if (isIdentifiable()) {
            // The name is kept without its package: the app's id comes first, then the
            // framework's (an app may also have an id named like android:id/content).
            int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
            View view = id == 0 ? null : root.findViewById(id);
            if (view == null) {
                id = context.getResources().getIdentifier(idName, "id", "android");
                view = id == 0 ? null : root.findViewById(id);
            }
            return view;
        }
        return root.getClass().getName().equals(className) ? root : null;
    }

    /**
     * The window roots of the app, topmost last in the framework's list, so they are returned in
     * reverse. Without dialog lookup, or when the window list can't be read, only the activity's
     * decor view is used.
     */
    @SuppressWarnings("unchecked")
    private List<View> getRoots(Activity activity) {
        List<View> roots = new ArrayList<>();
        if (onDialog) {
            try {
                Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
                Method getInstance = globalClass.getMethod("getInstance");
                Field viewsField = globalClass.getDeclaredField("mViews");
                viewsField.setAccessible(true);
                List<View> windows = (List<View>) viewsField.get(getInstance.invoke(null));
                for (int i = windows.size() - 1; i >= 0; i--) {
                    roots.add(windows.get(i));
                }
            } catch (Exception ex) {
                Logger.error("PathNode: couldn't read window list. error: %s", ex.getMessage());
            }
        }
        View decorView = activity.getWindow().getDecorView();
        if (!roots.contains(decorView)) {
            roots.add(decorView);
        }
        return roots;
    }
}

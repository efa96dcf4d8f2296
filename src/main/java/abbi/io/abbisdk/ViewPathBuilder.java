/*
 * Builds a recorded path from a touched view: PathNode 0 is the view itself, and each later node
 * is an ancestor holding the child index of the node below it. inspectParentView climbs the
 * ancestors recursively and stops at the first AdapterView, RecyclerView or bottom navigation
 * parent, returning an item position, or -1 when none applies. trimPath or lastListIndex then
 * finds the list node and cuts the path after an identifiable ancestor. findActivityFragment picks
 * the fragment holding the path's top node, and everything is packed into the ElementData that
 * ViewFinder later walks back down.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ViewPathBuilder extends SupportClassCache {
    private final ElementData viewInfo;
    private List<PathNode> pathNodes;

    public ViewPathBuilder(View view, Activity activity, boolean addDepth) {
        this.pathNodes = new ArrayList<>();
        PathNode pathNode = new PathNode(view);
        pathNodes.add(pathNode);
        int itemPosition = inspectParentView(view);
        // With addDepth the path is trimmed according to whether the target itself is
        // identifiable; otherwise only the cut above the last list applies.
        int listIndex = addDepth ? trimPath(pathNode, itemPosition) : lastListIndex();
        Fragment fragment = findActivityFragment(activity);
        // create the label:
        String text = ViewUtils.getText(view);
        final boolean onDialog = view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) !=
                null ? (boolean) view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) : false;
        viewInfo = new ElementData(activity, fragment, pathNodes, listIndex, itemPosition, text, onDialog);
    }

    /**
     * For a list node, a known position is used when the list is identifiable. An unidentifiable
     * list instead passes the climb on above it and returns the position found there. An
     * identifiable list with position -1, or any node that is not a list, gives -1.
     */
    private int resolveIndex(int position, PathNode node, ViewGroup parent) {
        if (node.isList()) {
            if (position != -1 && node.isIdentifiable()) {
                return position;
            }
            if (!node.isIdentifiable()) {
                return inspectParentView(parent);
            }
        }
        return -1;
    }

    /**
     * An identifiable target with no position is reduced to a path of that node alone. An
     * unidentifiable target with no position is cut after its first identifiable ancestor. When a
     * position exists in either case, the cut and the returned index come from lastListIndex.
     */
    private int trimPath(PathNode pathNode, int position) {
        boolean found = (position != -1);
        if (pathNode.isIdentifiable()) {
            if (!found) {
                pathNodes.clear();
                pathNodes.add(pathNode);
            } else {
                return lastListIndex();
            }
        } else if (!found) {
            for (int item = 1; item < pathNodes.size(); item++) {
                if (pathNodes.get(item).isIdentifiable()) {
                    pathNodes = pathNodes.subList(0, item + 1);
                    break;
                }
            }
            return -1;
        } else {
            return lastListIndex();
        }
        return -1;
    }

    private int inspectParentView(View view) {
        ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup)) {
            return -1;
        }
        ViewGroup parentElement = (ViewGroup) parent;
        int viewIndex = parentElement.indexOfChild(view);

        PathNode pathNode = new PathNode(parentElement, viewIndex);
        pathNodes.add(pathNode);

        int position;

        if (parentElement instanceof AdapterView) {
            AdapterView adapter = (AdapterView) parentElement;
            pathNode.setListType(10);
            position = resolveIndex(adapter.getPositionForView(view), pathNode, parentElement);
            return position;
        }
        // Reads the layout position of the child through reflection; if that fails, the error is
        // logged and the climb continues above this parent.
        if  (getRecyclerViewClass().isAssignableFrom(parentElement.getClass())) {
            try {
                pathNode.setListType(20);
                position = getChildLayoutPosition(view, parentElement);

                Logger.debug("inspectParentView() position of view inside recycler-adapter: %s", position);
                position = resolveIndex(position, pathNode, parentElement);
                return position;
            } catch (Exception ex) {
                Logger.error("inspectParentView() reflection error: " + ex.getMessage());
            }

        } else if (getBottomNavClass().isAssignableFrom(parentElement.getClass())) {
            pathNode.setListType(30);
            // Drops the target node when the node above it is a BaselineLayout but the target is
            // not, so the path starts at that BaselineLayout. The returned position is the child
            // index within the navigation view, not passed through resolveIndex.
            if (!pathNodes.get(0).getClassName().equals("android.support.design.internal.BaselineLayout") &&
                    pathNodes.get(1).getClassName().equals("android.support.design.internal.BaselineLayout")) {
                pathNodes.remove(0);
            }

            return parentElement.indexOfChild(view);
        }

        return inspectParentView(parentElement);
    }

    private int getChildLayoutPosition(View item, ViewGroup parent) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        Method getAdapterPosition = parent.getClass().getMethod("getChildLayoutPosition", View.class);
        return (int) getAdapterPosition.invoke(parent, item);
    }

    /**
     * Returns the first fragment with a view inside which the path's top node can be found, or
     * null.
     */
    private Fragment findActivityFragment(Activity activity) {
        Fragment fragment = null;
        if (activity instanceof FragmentActivity) {
            List<Fragment> children = ((FragmentActivity) activity).
                    getSupportFragmentManager().getFragments();
            if (children != null && children.size() > 0) {
                // fetch the last path node:
                PathNode targetChild = pathNodes.get(pathNodes.size() - 1);
                for (int i = 0; i < children.size(); i++) {
                    Fragment child = children.get(i);
                    if (child != null && child.getView() != null) {
                        View targetView = targetChild.findView(activity, child);
                        if (targetView != null) {
                            fragment = child;
                            break;
                        }
                    }
                }
            }

        }
        return fragment;
    }


    /**
     * Records the index of each list node from index 1 upward. At the first identifiable node
     * above a recorded list, it cuts the path after that node and stops. For example, with [leaf,
     * list, frame, idView, other], it returns 1 and keeps nodes 0 through 3; with no list it
     * returns -1 and leaves the path whole.
     */
    private int lastListIndex() {
        // slice path at the last index of a list
        int lastListIndex = -1;
        for (int i = 1; i < pathNodes.size(); i++) {
            PathNode pathNode = pathNodes.get(i);
            if (pathNode.isList()) {
                lastListIndex = i;
            } else if (lastListIndex != -1) {
                if (pathNode.isIdentifiable()) {
                    pathNodes = pathNodes.subList(0, i + 1);
                    break;
                }
            }
        }
        return lastListIndex;
    }

    public ElementData getViewInfo() {
        return viewInfo;
    }
}

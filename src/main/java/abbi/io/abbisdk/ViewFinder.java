/*
 * Searches a live activity, once and inside the constructor, for the view described by an
 * ElementWrapper's recorded path, then grades how visible that view is. calcFindView first checks
 * that the activity and fragment match the record. It then either walks the path from its top node
 * down to the leaf, or finds the recorded list and the item at its recorded position, and finally
 * applies the text-pattern filter. calcViewState returns 0 for a view that is on screen, 1 for one
 * that is found but not visible (starting a scroll when allowed), and 2 for one that is missing or
 * errored. Scrolls are posted with runOnUiThread and coordinated through the scrolling flag;
 * callers read the results through the getters.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ViewFinder extends SupportClassCache {
    /**
     * Held weakly so the finder does not keep the activity alive; calcFindView returns null once
     * the reference is cleared.
     */
    private final WeakReference<Activity> activityRef;
    private ElementWrapper wrapper;

    /**
     * Set only by the constructor; every getter and visibility check works from this single search
     * result.
     */
    private View foundView;
    /**
     * Last container that scrollToView targeted; stays null if no scroll was attempted.
     */
    private ViewGroup scrollParent;
    /**
     * Fragment that owns the element, from findFragment; it is passed to PathNode.findView to
     * narrow the lookup.
     */
    private Fragment fragment;
    private ViewGroup listGroup;
    /**
     * 0 visible, 1 found but not visible, 2 not found; getViewState can override it with 2.
     */
    private int viewState;
    /**
     * Copied from the list path node in getItemAtPosition: 10 means an AdapterView and 20 means a
     * RecyclerView.
     */
    private int listType;

    /**
     * Set before a scroll is queued and cleared inside the posted runnable, so a second search
     * does not queue an overlapping scroll while one is pending.
     */
    private boolean scrolling;
    private boolean allowScroll;
    /**
     * Shares the Point built in scrollToView, holding the target's summed offset inside the scroll
     * container.
     */
    private Point scrollOffset;

    public ViewFinder(Activity activity, ElementWrapper wrapper, boolean allowScroll, boolean scrollIfNeeded) {
        this.activityRef = new WeakReference<>(activity);
        this.scrolling = false;

        this.wrapper = wrapper;
        this.allowScroll = allowScroll;

        Logger.info("JsonToView() starting search for: %s", this.wrapper.getElementData().toString());
        try {
            foundView = calcFindView();
            // Without scrollIfNeeded there is no visibility check and no scrolling: a found view
            // is reported as 0 and a missing one as 2.
            viewState = scrollIfNeeded ? calcViewState() : (foundView != null ? 0 : 2);
        } catch (Exception ex) {
            Logger.error("JsonToView() error: %s", ex.getMessage());
        }
    }

    /**
     * Uses reflection because the RecyclerView class is only known by name.
     * findViewHolderForAdapterPosition returns a holder only for an item that is laid out, so a
     * position that is off screen yields null here and a smooth scroll is requested instead.
     */
    @Nullable private View findRecyclerItem(final ViewGroup listGroup, final int position) {
        try {
            Method getChild = listGroup.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
            getChild.setAccessible(true);
            Object holder = getChild.invoke(listGroup, position);
            View foundView = null;
            if (holder != null) {
                // getField finds only public fields, which suits the public itemView field of a
                // view holder.
                Field field = holder.getClass().getField("itemView");
                if (field != null) {
                    foundView = (View) field.get(holder);
                }
            }
            // Unless the filter ignores text, a non-empty recorded text must match. If the view at
            // the position does not match, the whole list is searched for a view with that text,
            // so an item whose position changed can still be found. The positional view is kept if
            // no view with that text exists.
            if ((wrapper.getSettings() == null || wrapper.getSettings().getFilter() == null
                    || !wrapper.getSettings().getFilter().ignoresText())
                    && !TextUtils.isEmpty(wrapper.getElementData().getText())) {
                if (!ViewUtils.matchesText(foundView, wrapper.getElementData().getText())) {
                    View alternative = ViewUtils.findViewByText(wrapper.getElementData().getText(), listGroup);
                    if (alternative != null) {
                        foundView = alternative;
                    }
                }
            }
            if (foundView != null) {
                return foundView;
            } else if (allowScroll) {
                // Called directly on the current thread rather than posted; the method still
                // returns null for this search.
                smoothScrollRecycler(listGroup, position);
            }
        } catch (Exception ex) {
            Logger.error("Error while trying to access RecyclerView via Reflection. error: %s", ex.getMessage());
        }
        return null;
    }

    /**
     * Applies the same text fallback as findRecyclerItem, but reads the child at the position
     * through ViewUtils instead of reflection.
     */
    @Nullable private View findAdapterItem(final AdapterView adapter, final int position) {
        View view = ViewUtils.getChildAtPosition(position, adapter);
        if ((wrapper.getSettings() == null || wrapper.getSettings().getFilter() == null
                || !wrapper.getSettings().getFilter().ignoresText())) {
            if (!TextUtils.isEmpty(wrapper.getElementData().getText())) {
                if (!ViewUtils.matchesText(view, wrapper.getElementData().getText())) {
                    View alternative = ViewUtils.findViewByText(wrapper.getElementData().getText(), adapter);
                    if (alternative != null) {
                        view = alternative;
                    }
                }
            }
        }
        if (view != null)
            return view;
        // When no child exists at the position but it is the selected position, the adapter's
        // selected view is used.
        if (adapter.getSelectedItemPosition() == position) {
            return adapter.getSelectedView();
        } else if (!scrolling && allowScroll) {
            scrolling = true;
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An AbsListView gets an animated scroll, while any other AdapterView jumps
                    // straight to the position through setSelection.
                    if (adapter instanceof AbsListView) {
                        ((AbsListView) adapter).smoothScrollToPosition(position);
                    } else {
                        adapter.setSelection(position);
                    }
                    // Cleared as soon as the scroll call returns, even though an animated scroll
                    // may still be running.
                    scrolling = false;
                }
            });
        }
        return null;
    }

    /**
     * Checks only the direct children of the layout and returns the first AppBarLayout among them,
     * or null.
     */
    private Object findAppBarChild(ViewGroup layout) {
        if (getAppBarLayoutClass() == null || layout == null) {
            return null;
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (getAppBarLayoutClass().isInstance(child)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Reaches the AppBarLayout's behavior through its layout params by reflection. It then invokes
     * onNestedPreScroll on the UI thread with a vertical delta of 1000 and a horizontal delta of
     * 0, as if nested content were being scrolled, with a fresh int[2] for the consumed amounts.
     * The view argument may be null: scrollToFind passes null. Any reflection failure, either here
     * or inside the runnable, is only logged at debug level.
     */
    private void collapseAppBar(final View view, final Object appBarLayoutChild, final Object coordinatorChild) {
        try {
            if (getAppBarLayoutClass() != null
                    && appBarLayoutChild != null && coordinatorChild != null
                    && getAppBarLayoutClass().isInstance(appBarLayoutChild)) {
                final int velocity = 1000;
                final int dx = 0;
                Method getLayoutParams = appBarLayoutChild.getClass().getMethod("getLayoutParams");
                getLayoutParams.setAccessible(true);
                Object params = getLayoutParams.invoke(appBarLayoutChild);
                if (params != null) {
                    Method getBehavior = params.getClass().getMethod("getBehavior");
                    getBehavior.setAccessible(true);
                    Object behavior = getBehavior.invoke(params);
                    if (behavior != null) {
                        final Method onNestedPreScroll = behavior.getClass().getMethod("onNestedPreScroll",
                                coordinatorChild.getClass(), View.class, View.class, int.class, int.class, int[].class);
                        onNestedPreScroll.setAccessible(true);
                        activityRef.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onNestedPreScroll.invoke(behavior, coordinatorChild, appBarLayoutChild, view, dx, velocity, new int[2]);
                                } catch (Exception ex) {
                                    Logger.debug("handleAppBarLayoutCollapseUsingReflection Exception: " + ex);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            Logger.debug("handleAppBarLayoutCollapseUsingReflection Exception: " + ex);
        }
    }

    /**
     * Computes the offset synchronously on the caller's thread and only posts the scroll itself.
     * The scroll is vertical only; for example, a target at top 40 inside a child at top 300 of
     * the ScrollView gives offset.y 340 and scrollTo(0, 340). Containers of any other type are
     * left unscrolled, but the scrolling flag is still cleared.
     */
    private void scrollToView(final ViewGroup scrollableView, final View view) {
        scrollParent = scrollableView;
        final Point offset = new Point();
        accumulateOffset(scrollableView, view.getParent(), view, offset);
        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scrollableView instanceof ScrollView) {
                    scrollableView.scrollTo(0, offset.y);
                } else if (scrollableView instanceof NestedScrollView) {
                    scrollableView.scrollTo(0, offset.y);
                }
                scrolling = false;
            }
        });
    }

    /**
     * Recursively sums the left and top of the target and of each ancestor below findTo. findTo
     * must be an ancestor of targetView; otherwise the walk reaches a parent that is not a
     * ViewGroup, and the cast, or the equals call on null, throws.
     */
    private void accumulateOffset(ViewGroup findTo, ViewParent parent, View targetView, Point offset) {
        ViewGroup parentGroup = (ViewGroup) parent;
        offset.x += targetView.getLeft();
        offset.y += targetView.getTop();
        if (parentGroup.equals(findTo)) {
            scrollOffset = offset;
        } else {
            accumulateOffset(findTo, parentGroup.getParent(), parentGroup, offset);
        }
    }

    /**
     * A null view never matches, and a missing filter or an empty pattern accepts any view.
     * matches() requires the whole text to fit the pattern: for example, "Item \\d+" accepts "Item
     * 3" but rejects "Item 3 sold". The pattern is compiled again on every call.
     */
    private boolean matchesFilter(View view) {
        if (view == null)
            return false;
        if (wrapper.getSettings() == null || wrapper.getSettings().getFilter() == null) { // filter has not been set.
            return true;
        }
        FilterConfig.PatternConfig filter = wrapper.getSettings().getFilter();
        if (!TextUtils.isEmpty(filter.getPattern())) {
            String text = ViewUtils.getText(view);
            Pattern pattern = Pattern.compile(filter.getPattern());
            return pattern.matcher(text).matches();
        }
        return true;
    }

    private View getItemView(ViewGroup listGroup) {
        final View itemView = getItemAtPosition(listGroup);
        if (itemView == null) {
            Logger.w("Couldn't find item at position %s inside of list. data: %s", wrapper.getElementData().getItemPosition(), wrapper.getElementData().toString());
            return null;
        }
        // The raw list item is passed together with the element data to ContentParser.resolveView,
        // and its result becomes the found view.
        return ContentParser.resolveView(itemView, wrapper.getElementData());
    }

    /**
     * Reflection failures are thrown to findRecyclerItem, which catches them and logs them.
     */
    private void smoothScrollRecycler(final ViewGroup listGroup, final int position) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        final Method scrollToPos = listGroup.getClass().getMethod("smoothScrollToPosition",int.class );
        scrollToPos.setAccessible(true);
        scrollToPos.invoke(listGroup, position);
    }

    /**
     * Collects the views inside the target's on-screen rectangle and treats the target as topmost
     * when the last collected view has the same id. Because the check compares ids, not instances,
     * two views sharing an id also count as a match. It returns false when the activity is gone or
     * nothing is collected.
     */
    private boolean isLastVisible(View view) {
        Rect globalRect = new Rect();
        view.getGlobalVisibleRect(globalRect);
        ArrayList<View> viewsOnScreen = activityRef.get() != null ?
                VisibleViews.findViewsInRect(ViewUtils.getRootView(activityRef.get()), globalRect) : null;
        if (viewsOnScreen != null && viewsOnScreen.size() > 0){
            View lastOnScreen = viewsOnScreen.get(viewsOnScreen.size() - 1);
            return lastOnScreen.getId() == view.getId();
        }
        return false;
    }

    private View getItemAtPosition(ViewGroup listGroup) {
        PathNode listNode = wrapper.getElementData().getPath().get(wrapper.getElementData().getListIndex());
        listType = listNode.getListType();

        View itemView = null;
        final int position = wrapper.getElementData().getItemPosition();
        // Any other type, such as 30 set by ViewPathBuilder for a bottom navigation parent, is
        // only logged, and no item is returned.
        switch (listType) {
            case 10:
                itemView = findAdapterItem((AdapterView) listGroup, position);
                break;
            case 20:
                itemView = findRecyclerItem(listGroup, position);
                break;
            default:
                Logger.error("getItemAtPosition: not handled listType received: " + listType);
        }
        return itemView;
    }

    /**
     * Walks up to the nearest CoordinatorLayout ancestor and, if it has an AppBarLayout child,
     * collapses it first. The scroll to foundView runs whether or not a coordinator was found.
     */
    private void scrollIntoCoordinator(final View foundScroll) {
        Class coordinatorClass = getCoordinatorLayoutClass();
        if (coordinatorClass != null) {
            ViewParent coordinatorParent = foundScroll.getParent();
            boolean found = false;
            while (coordinatorParent != null && !found) {
                if (!coordinatorClass.isInstance(coordinatorParent)) {
                    coordinatorParent = coordinatorParent.getParent() != null ? coordinatorParent.getParent() : null;
                } else {
                    found = true;
                }
            }
            Object appBarLayoutChild = (coordinatorParent != null) ? findAppBarChild((ViewGroup) coordinatorParent) : null;
            if (appBarLayoutChild != null) {
                collapseAppBar(foundScroll, appBarLayoutChild, coordinatorParent);
            }
            scrollToView((ViewGroup) foundScroll, foundView);
        }
    }

    /**
     * The checks run in order: a missing view gives 2, a zero width or height gives 1, and a view
     * that is not shown gives 1. Only after these does the on-screen test run. Any exception ends
     * in 2.
     */
    private int calcViewState() {
        try {
            if (foundView == null) {
                Logger.debug("calcViewState() view instance wasn't found. data: %s",
                        wrapper.getElementData().toString());
                return 2;
            } else if (foundView.getWidth() <= 0 || foundView.getHeight() <= 0) {
                Logger.debug("calcViewState() view instance was found, but view has no size. data: %s",
                        wrapper.getElementData().toString());
                return 1;
            } else if (!foundView.isShown()) {
                Logger.debug("calcViewState() view instance was found, but view isn't shown. data: %s",
                        wrapper.getElementData().toString());
                return 1;
            }
            Rect offset = new Rect();
            ViewUtils.getRootView(activityRef.get()).getHitRect(offset);
            // A view counts as visible only if part of it is on screen and it is also the topmost
            // view at its rectangle; dialog elements skip the topmost test. Otherwise the state is
            // 1, with a scroll attempt if allowed.
            if (!foundView.getGlobalVisibleRect(offset) ||
                    !(wrapper.getElementData().isOnDialog() || isLastVisible(foundView))) {
                if (allowScroll) {
                    try {
                        scrollToFind();
                    } catch (Exception ex) {
                        Logger.error("Crashed while tyring to scroll. error: %s", ex.getMessage());
                    }
                }
                return 1;
            }
            Logger.debug("calcViewState() view instance was found, view is visible in screen. data: %s",
                    wrapper.getElementData().toString());
            return 0;
        } catch (Exception ex) {
            Logger.error("calcViewState() null pointer exception for %s. data: %s", ex.getMessage(),
                    wrapper.getElementData().toString());
        }
        return 2;
    }

    /**
     * Walks every ancestor up to the root, so each ScrollView and NestedScrollView in the chain
     * gets its own scroll. CoordinatorLayouts met before the first scroll container only get their
     * app bar collapsed. It throws when no scroll container exists; calcViewState catches that and
     * logs it.
     */
    private void scrollToFind() throws Exception {
        if (scrolling)
            return;
        scrolling = true;
        ViewParent parent = foundView.getParent();
        Class coordinatorClass = getCoordinatorLayoutClass();
        int countScroll = 0;
        boolean foundScroll = false;
        while (parent != null) {
            if (parent instanceof ScrollView) {
                // scroll vertical
                scrollToView(((ScrollView) parent), foundView);
                foundScroll = true;
                countScroll++;
            }
            if (parent instanceof NestedScrollView) {
                scrollIntoCoordinator((View) parent);
                countScroll++;
                foundScroll = true;
            }
            // When the support library is missing, coordinatorClass is the Void placeholder, so
            // this test is false and nothing is collapsed.
            if (!foundScroll && coordinatorClass.isInstance(parent)) {
                final Object appBarLayoutChild = findAppBarChild((ViewGroup) parent);
                collapseAppBar(null, appBarLayoutChild, parent);
            }
            parent = parent.getParent();
        }
        if (!foundScroll) {
            throw new IllegalAccessException("Can't try to scroll when has not parent with scroll.");
        }
        Logger.debug("Found " + countScroll + " scrollable views in this screen.");
    }

    private View calcFindView() {
        if (activityRef.get() == null) {
            Logger.debug("calcFindView() stopped. activity reference returned null. data: %s",
                    wrapper.getElementData().toString());
            return null;
        }
        if (wrapper.getElementData().getPath() == null || wrapper.getElementData().getPath().isEmpty()) {
            Logger.debug("calcFindView() stopped. wrapper is empty or null. data: %s",
                    wrapper.getElementData().toString());
            return null;
        }
        fragment = findFragment();
        final boolean fragmentFound = fragment != null;
        final boolean isActivityPage = wrapper.getSettings() != null && wrapper.getSettings().ignoresScreen();
        // The element is accepted when its fragment was found, when the settings ignore the
        // screen, or when the activity's canonical name equals the recorded activity name.
        if (!fragmentFound && !isActivityPage && !activityRef.get().getClass().getCanonicalName().equals(wrapper.getElementData().getActivityName())) {
            Logger.w("calcFindView() View had no fragment/activity. data: %s", wrapper.getElementData().toString());
            return null;
        }
        View currentView = wrapper.getElementData().isInList() ?
                findViewOfList() : findViewInFragment();
        return matchesFilter(currentView) ? currentView : null;
    }

    /**
     * Loads the recorded fragment class by name and returns the first fragment of the activity's
     * support fragment manager that is an instance of it, subclasses included. It returns null for
     * a missing name, an activity that is not a FragmentActivity, an unknown class or no match.
     */
    private Fragment findFragment() {
        if (wrapper.getElementData().getFragmentName() == null || wrapper.getElementData().getFragmentName().isEmpty() ||
                !(activityRef.get() instanceof FragmentActivity)) {
            return null;
        }
        final Class fragmentCompatClass;
        try {
            fragmentCompatClass = Class.forName(wrapper.getElementData().getFragmentName());
        } catch (ClassNotFoundException ex) {
            Logger.error("calcFindView() failed to find fragment named %s. error: %s",
                    wrapper.getElementData().getFragmentName(), ex.getMessage());
            return null;
        }
        // find the fragment instance:
        List<android.support.v4.app.Fragment> fragments = ((FragmentActivity) activityRef.get()).
                getSupportFragmentManager().getFragments();
        android.support.v4.app.Fragment foundFragment = null;
        if (fragments != null && !fragments.isEmpty()) {
            // iterate through the fragments to find our fragment:
            for (android.support.v4.app.Fragment item : fragments) {
                if (fragmentCompatClass.isInstance(item)) {
                    foundFragment = item;
                    break;
                }
            }
        }
        return foundFragment;
    }

    /**
     * Index 0 of the path is the target view and the last index is its topmost recorded ancestor.
     * Each node above index 0 holds the child index of the node just below it. The walk finds the
     * top node, then descends one child per step. For example, with path [leaf, LinearLayout with
     * child index 2, FrameLayout with child index 0], it finds the FrameLayout, takes its child 0
     * (the LinearLayout), and then that child's child 2 (the leaf).
     */
    private View findViewInFragment() {
        int index = wrapper.getElementData().getPath().size() - 1;
        PathNode pathItem = wrapper.getElementData().getPath().get(index);
        pathItem.setOnDialog(wrapper.getElementData().isOnDialog());
        View view = pathItem.findView(activityRef.get(), fragment);
        if (index == 0) {
            return view;
        }

        while (index > 0) {
            pathItem = wrapper.getElementData().getPath().get(index);
            // If an intermediate view is not a ViewGroup, the descent stops and that view is
            // returned as it is.
            if (!(view instanceof ViewGroup)) {
                break;
            }
            view = ((ViewGroup) view).getChildAt(pathItem.getChildIndex());
            index--;
        }
        return view;
    }

    private View findViewOfList() {
        listGroup = findListGroup();
        if (listGroup == null) {
            Logger.debug("findViewOfList() couldn't find list instance. data: %s",
                    wrapper.getElementData().toString());
            return null;
        }
        Logger.debug("findViewOfList() found list. diving in.");
        return getItemView(listGroup);
    }

    /**
     * An identifiable list node is looked up directly. Otherwise the walk starts from the top of
     * the path: identifiable nodes are looked up by PathNode.findView, and unidentifiable ones are
     * reached through the child index stored in the node above. After the loop, view is the node
     * at listIndex + 1, and its child at that node's child index is the list. For example, with
     * listIndex 1 and a path of size 3, index 2 is resolved, and the list is child getChildIndex()
     * of that view.
     */
    private ViewGroup findListGroup() {
        PathNode listNode = wrapper.getElementData().getPath().get(wrapper.getElementData().getListIndex());
        // if we have it for sure - check:
        if (listNode.isIdentifiable()) {
            listNode.setOnDialog(wrapper.getElementData().isOnDialog());
            View listView = listNode.findView(activityRef.get(), fragment);
            if (listView instanceof ViewGroup) {
                return (ViewGroup) listView;
            }
        }
        // otherwise walk down the path to the list
        int index = wrapper.getElementData().getPath().size() - 1;
        PathNode pathItem = null;
        View view = null;
        while (index > wrapper.getElementData().getListIndex()) {
            pathItem = wrapper.getElementData().getPath().get(index);
            if (pathItem.isIdentifiable()) {
                pathItem.setOnDialog(wrapper.getElementData().isOnDialog());
                view = pathItem.findView(activityRef.get());
            } else if (view != null) {
                view = ((ViewGroup) view).getChildAt(wrapper.getElementData().getPath().get(index + 1).getChildIndex());
            }
            index--;
        }
        return view != null ? (ViewGroup) ((ViewGroup) view).getChildAt(pathItem.getChildIndex()) : null;
    }

    public final View getView() {
        return foundView;
    }

    public ViewGroup getParentGroup() {
        return listGroup;
    }

    public ViewGroup getScrollView() {
        return scrollParent;
    }
    public int getListType() {
        return listType;
    }
    public ElementData getElement() {
        return wrapper.getElementData();
    }

    /**
     * Rechecks the found view with VisibilityChecker on each call; the stored state is used only
     * while that check passes.
     */
    public int getViewState() {
        if (!VisibilityChecker.isValid(foundView)) {
            return 2;
        } else return viewState;
    }

}

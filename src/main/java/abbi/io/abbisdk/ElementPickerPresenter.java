/*
 * Builds the element picker list for power-mode editing and opens the promotions screen with it.
 * The constructor first marks which saved screen views match the view AnalyticsTracker reports as
 * current and stores them in EditPromotionRepository. It then sorts each saved element into the
 * current screen or another screen. Some of that sorting finishes later in ElementCaptureManager
 * callbacks, so the shared pendingCount field counts the items still outstanding. Whichever path
 * brings the count to zero builds the titled list, stores it and starts WMPromotionsActivity. Once
 * started and active, the presenter reacts to close, view-element and recapture-screen bus
 * messages by switching to the matching action.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ElementPickerPresenter extends BaseEventController implements ScreenController {

    /**
     * Number of elements not yet sorted. processElements sets it to the list size, and every path
     * of classifyElement, including both capture callbacks, lowers it once per item, so the call
     * that brings it to zero shows the lists.
     */
    private int pendingCount;

    public ElementPickerPresenter(PresenterContext context, final List<SavedElement> elements,
                                  final List<ScreenView> screenViews) {
        super(context);

        // Screens are marked before elements are processed. An exception from either step is
        // logged, and the presenter is still constructed but opens no list.
        try {
            // Find already selected screenViews
            markSelected(ElementWrapper.fromScreenViews(screenViews));

            // Create element list
            processElements(ElementWrapper.fromElements(elements));
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Selects each wrapper whose name equals the current view, then stores the whole list,
     * selected or not, in EditPromotionRepository. A null list leaves the repository untouched.
     */
    private void markSelected(List<ElementWrapper> screenViewWrappers) {
        if (screenViewWrappers != null) {
            String currentScreen = AnalyticsTracker.getInstance().getCurrentView();
            for (int i = 0; i < screenViewWrappers.size(); i++) {

                // When no current view is reported, equals with null is false, so nothing is
                // selected.
                if (screenViewWrappers.get(i).getName().equals(currentScreen)) {
                    screenViewWrappers.get(i).setSelected(true);
                }
            }
            EditPromotionRepository.getInstance().setScreens(screenViewWrappers);
        }
    }

    /**
     * Sorts one item by comparing its descriptor's screen name with currentView. An item with
     * stored bounds is checked by ElementCaptureManager and added in its callback, so it may
     * arrive after this method returns. An item without bounds is checked at once with a
     * ViewFinder. An item is set visible only when its check reports 0; otherwise it is still
     * added, just not set visible.
     */
    private synchronized void classifyElement(final ElementListItem item, final List<ElementListItem> currentElements,
                                              final List<ElementListItem> nonCurrentElements,
                                              final String currentView, final List<ElementListItem> allElements) {
        try {
            // A null currentView throws here, and the catch below then files the item under other
            // screens.
            if (currentView.equals(item.getElement().getDescriptor().getScreenName())) {
                ElementBounds elementBounds = item.getElement().getDescriptor().getBounds();
                if (elementBounds != null) {
                    // The listener counts the item and adds it to the current-screen list on both
                    // success and failure, so every captured item is counted once the manager
                    // calls back.
                    ElementCaptureManager.getInstance().capture(item.getElement().getId(), elementBounds, false,
                            new ElementCaptureManager.CaptureListener() {
                                @Override
                                public void onCaptured(ElementBounds elementBounds) {
                                    // A null result or a nonzero status still puts the item in the
                                    // current-screen list, only without setting it visible.
                                    if (elementBounds != null && elementBounds.getStatus() == 0) {
                                        item.setVisible(true);
                                    }
                                    pendingCount--;
                                    currentElements.add(item);
                                    if (pendingCount == 0) {
                                        showElementLists(allElements, currentElements, nonCurrentElements);
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    pendingCount--;
                                    currentElements.add(item);
                                    if (pendingCount == 0) {
                                        showElementLists(allElements, currentElements, nonCurrentElements);
                                    }
                                }
                            });

                } else {
                    // Without bounds, the view is searched at once in the current activity, and a
                    // view state of 0 sets the item visible.
                    ViewFinder viewFinder = new ViewFinder(AppInspector.getInstance().getCurrentActivity(),
                            item.getElement(), false, true);
                    if (viewFinder.getViewState() == 0) {
                        item.setVisible(true);
                    }
                    pendingCount--;
                    currentElements.add(item);
                    if (pendingCount == 0) {
                        showElementLists(allElements, currentElements, nonCurrentElements);
                    }
                }
            } else {
                pendingCount--;
                nonCurrentElements.add(item);
                if (pendingCount == 0) {
                    showElementLists(allElements, currentElements, nonCurrentElements);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
            // An element that fails to classify still counts, among the other screens' elements,
            // so the list is shown once the rest are done.
            pendingCount--;
            nonCurrentElements.add(item);
            if (pendingCount == 0) {
                showElementLists(allElements, currentElements, nonCurrentElements);
            }
        }
    }

    /**
     * Refills allElements in place in this order: a header, the current-screen items, a second
     * header, then the other-screen items. Both headers carry a null element and the id "-1". With
     * two current and three other items, the list ends with 7 entries. Within each section, items
     * follow the order in which sorting finished, so captured items follow callback order rather
     * than input order.
     */
    private void showElementLists(List<ElementListItem> allElements, List<ElementListItem> currentElements,
                                  List<ElementListItem> nonCurrentElements) {
        allElements.clear();
        ElementListItem currentTitle = new ElementListItem(null);
        currentTitle.setId("-1");
        currentTitle.setTitle("Current screen elements");
        allElements.add(currentTitle);
        allElements.addAll(currentElements);
        ElementListItem nonCurrentTitle = new ElementListItem(null);
        nonCurrentTitle.setId("-1");
        nonCurrentTitle.setTitle("Other screen elements");
        allElements.add(nonCurrentTitle);
        allElements.addAll(nonCurrentElements);
        // hand the list to the repository
        EditPromotionRepository.getInstance().setElements(allElements);
        // open the promotions screen
        openPromotionsActivity();
    }

    /**
     * Sets pendingCount to the full size before sorting any item, so items that finish
     * synchronously cannot bring it to zero early. An empty list skips sorting and shows just the
     * two headers at once, and a null list does nothing.
     */
    private void processElements(final List<ElementListItem> allElements) {
        if (allElements != null) {
            try {
                String currentView = AnalyticsTracker.getInstance().getCurrentView();
                // classify elements by screen state
                final List<ElementListItem> currentElements = new LinkedList<>();
                final List<ElementListItem> nonCurrentElements = new LinkedList<>();
                // The size is read once because showElementLists clears and refills this same list
                // when the last item is counted.
                final int totalItems = allElements.size();
                pendingCount = allElements.size();
                if (pendingCount != 0) {
                    for (int i = 0; i < totalItems; i++) {
                        final ElementListItem item = allElements.get(i);
                        classifyElement(item, currentElements, nonCurrentElements, currentView, allElements);
                    }
                } else {
                    showElementLists(allElements, currentElements, nonCurrentElements);
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }

    /**
     * Starts WMPromotionsActivity from the activity AppInspector reports as current, with
     * activity_state set to 5 as an extra.
     */
    private void openPromotionsActivity() {
        Context activity = AppInspector.getInstance().getCurrentActivity();
        Intent launchIntent = new Intent(activity, WMPromotionsActivity.class);
        launchIntent.putExtra("activity_state", 5);
        activity.startActivity(launchIntent);
    }

    /**
     * Only while the base controller reports active does it register as the screen host's
     * controller and highlight the bubble.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (isActive()) {
            context.getScreenHost().setScreenController(this);
            setBubbleState(BubbleStates.createHighlighted());
        }
    }

    /**
     * The base class sees every message first. Each of the three handled keys then sends a
     * pm_action tracking event and switches to a new action. A failed tracking event is logged and
     * the switch still happens, and unknown messages are ignored. The bundle is read only for the
     * element and recapture keys, so a null bundle there ends in the outer catch.
     */
    @Override
    public void onBroadcastEvent(String message, Bundle bundle) {
        super.onBroadcastEvent(message, bundle);

        try {
            String elementId;
            switch (message) {

                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    try {
                        JSONObject data = new JSONObject();
                        data.put("action", "close_captured_items");
                        PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", context, data);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                    switchTo(new ClosePromotionAction(context));
                    break;

                case "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN":
                    try {
                        JSONObject data = new JSONObject();
                        data.put("action", "view_element");
                        PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", context, data);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                    elementId = bundle.getString("element");
                    switchTo(new ViewElementAction(context, elementId));
                    break;
                case "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN":
                    try {
                        JSONObject data = new JSONObject();
                        data.put("action", "recapture_screen");
                        PowerModeTracker.getInstance().sendPowerModeEvent("pm_action", context, data);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                    String screen = bundle.getString("screen");
                    // Passes the screen name from the bundle, with 4 and null for the other
                    // arguments.
                    switchTo(new SaveEditsAction(context, screen, null, 4, null));
                    break;

            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}

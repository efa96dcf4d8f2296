package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AnalyticsTracker
 * <p>
 * Tracks the current view the user is in, the user path, clicks etc.
 */

public class AnalyticsTracker implements EventBus.EventListener, WMJsBridgeInterface.BridgeListener {

    /**
     * Created lazily by getInstance and kept for the life of the process; reset re-initializes it
     * in place instead of replacing it.
     */
    private static AnalyticsTracker instance = null;
    public ApiClient apiClient;
    private ViewSource currentView;
    private String previousView;
    private String viewBeforeChange;
    private int viewCount;
    private boolean trackingEnabled = true;
    private ArrayList<PathEntry> viewPath;
    private ArrayList<PathEntry> actionPath;
    private HashMap<String, Integer> viewCounts;
    private EventQueue eventQueue;
    private int retryCount;

    /**
     * Private C'tor because of singleton pattern
     */
    private AnalyticsTracker() {
        // initialize also subscribes this instance to the event bus and creates the event queue,
        // so the first getInstance call has those side effects.
        initialize();
    }

    /**
     * Gets a singleton instance of the class.
     *
     * @return Single instance of AnalyticsTracker class
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    @Override
    public void onBroadcastEvent(String eventKey, Bundle bundle) {
        // DATA_FETCHED starts draining the queued events. JS_BRIDGE_LOADED registers this tracker
        // as a bridge listener so web view names reach onViewChanged. Other keys are ignored.
        switch (eventKey) {
            case "walkme.sdk.DATA_FETCHED":
                sendQueuedEvents();
                break;
            case "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED":
                ElementCaptureManager.getInstance().addBridgeListener(this);
                break;
        }
    }

    /**
     * This method will build a local views path of the current user
     * on the following format: "viewName1:previewTime|ViewN:previewTime"
     *
     * @return the joined path
     */
    private String encodePath(ArrayList<PathEntry> activitiesList) {
        // Each entry becomes "name:duration|" and the final '|' is trimmed, e.g.
        // [("Home",3),("Cart",12)] gives "Home:3|Cart:12". An empty list gives "".
        final String SEPARATOR = ":";
        StringBuilder pathBuilder = new StringBuilder();
        try {
            // Build view path
            for (int i = 0; i < activitiesList.size(); i++) {
                PathEntry currentViewDuration = activitiesList.get(i);
                pathBuilder.append(currentViewDuration.getName()).append(SEPARATOR).append(currentViewDuration.getDuration()).append('|');
            }
            // A non-empty list always yields at least ":<duration>|", so this only skips the empty
            // case.
            if (pathBuilder.length() > 1) {
                pathBuilder.setLength(pathBuilder.length() - 1);
            }
        } catch (Exception ex) {
            // On failure, whatever was built so far is returned, possibly still ending in '|'.
            Logger.error("Failed to getCodedUserPath" + ex.getLocalizedMessage());
        }
        return pathBuilder.toString();
    }

    /**
     * Add recent action path
     *
     * @param elementType
     * @param clickedLabel
     */

    private void addActionToPath(ElementType elementType, String clickedLabel) {
        try {
            // Null or empty labels are not recorded in the action path.
            if (clickedLabel == null || clickedLabel.isEmpty()) {
                return;
            }

            // The time stored with the action is the session duration at the moment of the click,
            // truncated to int.
            int buttonClickTime = (int) UserData.getInstance().getSessionDuration();
            String buttonName = createInteractionLabel(elementType, clickedLabel);
            PathEntry currentViewDurationTime = new PathEntry(buttonName, buttonClickTime);
            actionPath.add(currentViewDurationTime);
            // Keeps only the 20 most recent actions, dropping the oldest first.
            if (actionPath.size() > 20) {
                actionPath.remove(0);
            }
        } catch (Exception ex) {
            Logger.debug("===ERR addActionToPath " + ex.getLocalizedMessage());
        }
    }

    private void sendEventQueue(final JSONArray array) {
        // On success the sent events are cleared and the next pending batch is requested, so
        // draining continues until getPendingEvents returns null.
        apiClient.send(array, apiClient.getStatsUrl() + "events", new DataCallback() {
            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                eventQueue.clearSent();
                retryCount = 0;
                sendQueuedEvents();
            }

            @Override
            public void onFailure(JSONObject response) {
                // The same batch is resent at most 5 times in a row, and only when a response
                // object came back. retryCount is reset only by a success, so after five failures
                // later failures are not retried until a batch goes through.
                if (response != null && retryCount < 5) {
                    retryCount++;
                    AnalyticsTracker.this.sendEventQueue(array);
                }
            }
        });
    }

    private String createInteractionLabel(final ElementType elementType, final String clickedLabel) {
        StringBuilder sb = new StringBuilder();
        try {
            // The label is "<view><marker><label>", e.g. view "Home", BUTTON and "Buy" give
            // "Home@b@Buy" when Sanitizer leaves both names unchanged. On failure the partial
            // string is returned.
            sb.append(Sanitizer.sanitize(currentView.getName())).append(elementType.getMarkedLabel()).append(Sanitizer.sanitize(clickedLabel));
        } catch (Exception ex) {
            Logger.error("==ERR Failed to createInteractionLabel " + ex.getLocalizedMessage());
        }
        return sb.toString();
    }

    /**
     * Sends an event to abbi server.
     *
     * @param type       Event type
     * @param attributes Additional attributes as a JsonObject
     */
    private void sendEvent(final EventType type, JSONObject attributes) {
        // Skip if tracking is disabled or this event type is excluded
        if (!trackingEnabled || (AppInspector.getInstance().getConfig() != null
                && AppInspector.getInstance().getConfig().getIgnoredEvents().contains(type.getValue()))) {
            // Skipped events are neither sent nor queued. The "users" post below is skipped with
            // them.
            return;
        }

        // The base user payload is filled first, so every field put below overwrites a base field
        // with the same key.
        final JSONObject payload = UserData.getInstance().buildUserPayload();

        try {
            // Mode precedence is preview, then simulate, then power mode, then "player".
            if (EditModeManager.getInstance().isPreviewMode()) {
                payload.put("mode", "pm_preview");
            } else if (EditModeManager.getInstance().isSimulateMode()) {
                payload.put("mode", "pm_simulate");
            } else if (EditModeManager.getInstance().isEditMode()) {
                payload.put("mode", "pm");
            } else payload.put("mode", "player");

            payload.put("type", type.getValue());
            payload.put("to_view", currentView.getName());
            payload.put("from_view", previousView);
            payload.put("views_cnt", viewCount);
            payload.put("path", encodePath(viewPath));
            payload.put("action_path", encodePath(actionPath));
            payload.put("session_id", UserData.getInstance().getSessionId());
            // Single quotes are stripped here. sendErrorLog sends the quoted form unchanged.
            payload.put("pdr", UserData.getInstance().getUserPdrQuoted().replace("\'", ""));
            payload.put("ssid", UserData.getInstance().getSsid());
            payload.put("timezone", UserData.getInstance().getTimezone());
            payload.put("network", UserData.getInstance().getNetwork());
            payload.put("goals", PermissionUtil.join(UserData.getInstance().getAppDefinitionObject()
                    .getGoals(), 20, "|"));
            // This is the time since the current view was entered, measured against the value
            // updateTimeInView stored.
            payload.put("view_duration", getViewDuration());
            payload.put("offline", "0");

            // Caller attributes are copied last, so they override any field above with the same
            // key, such as "type" or "mode".
            if (attributes != null) {
                @SuppressWarnings("unchecked")
                Iterator<String> keys = attributes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    payload.put(key, attributes.opt(key));
                }
            }
        } catch (Exception ex) {
            // A payload that failed part way through building is still posted below.
            Logger.error(ex.toString());
        }

        // The event post and the "users" post below are sent independently; either can fail alone.
        apiClient.send(payload, apiClient.getStatsUrl() + "events", new DataCallback() {

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.info("\"%s\" event was sent to server", type.getValue());

                // A background event flushes the queue whether its own send succeeds or fails.
                if (type == EventType.APP_ENTERED_BG) {
                    eventQueue.flush();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.error("Couldn't send \"%s\" event to server", type.getValue());
                if (payload != null) {
                    // A failed event is queued and sent later as part of a batch from
                    // sendQueuedEvents.
                    eventQueue.add(payload);

                    if (type == EventType.APP_ENTERED_BG) {
                        eventQueue.flush();
                    }
                }
            }
        });

        try {
            // The "users" post reuses the event payload with the user attributes attached. It is
            // skipped when "users" is in the disabled events.
            final JSONObject userPayload = UserData.getInstance().getUserAttributes().attachAttributes(payload);

            if (userPayload != null && (AppInspector.getInstance().getConfig() == null
                    || !AppInspector.getInstance().getConfig().getIgnoredEvents().contains("users"))) {
                apiClient.send(userPayload, apiClient.getStatsUrl() + "users", new DataCallback() {

                    @Override
                    public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                        Logger.info("\"users\" event was sent to server (atts: %s)", UserData.getInstance().getUserAttributes().getAttributes());
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Logger.error("sendViewTransition FAILED");
                        eventQueue.add(userPayload);
                    }
                });
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }

    }

    /**
     * Increments the number of times a datasource [activity / fragment] was visited.
     *
     * @param viewName the name of the activity / fragment
     */
    private void incrementViewCount(String viewName) {
        Integer numberOfVisits = viewCounts.get(viewName);

        // A missing or non-positive count restarts at 1.
        if (numberOfVisits == null || numberOfVisits < 1) {
            viewCounts.put(viewName, 1);
        } else viewCounts.put(viewName, numberOfVisits + 1);
    }

    /**
     * Initialize the view path and view source object
     */
    private void initialize() {
        // Also run by reset. The paths, counts and current view are replaced, but an existing
        // event queue is kept so queued events survive a reset.
        apiClient = new ApiClient();
        viewPath = new ArrayList<>();
        actionPath = new ArrayList<>();
        viewCounts = new HashMap<>();

        currentView = new ViewSource();
        // The initial view is counted as a visit, which isViewVisited relies on.
        incrementViewCount(currentView.getName());

        previousView = "";
        viewCount = 0;
        retryCount = 0;

        subscribeToEventBus();

        if (eventQueue == null) {
            createEventQueue();
        }
    }

    /**
     * Create and configure the event queue
     */
    private void createEventQueue() {
        // Queue limits are read once, when the queue is created.
        int offlineDays = AppInspector.getInstance().getOfflineDays();
        int offlineFiles = AppInspector.getInstance().getOfflineFiles();
        int offlineRecords = AppInspector.getInstance().getOfflineRecords();

        eventQueue = new EventQueue(offlineDays, offlineFiles, offlineRecords);
    }

    /**
     * Subscribe to events
     */
    private void subscribeToEventBus() {
        EventBus.getInstance().register(
                this,
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");
    }

    /**
     * Send the events queued
     */
    private void sendQueuedEvents() {
        // Send any queued events to abbi server
        JSONArray eventArray = eventQueue.getPendingEvents();
        // Null means nothing is pending.
        if (eventArray != null) {
            sendEventQueue(eventArray);
        }
    }

    /**
     * Sends the view path of the user to the server
     */
    private synchronized void sendViewTransitionData() {
        try {
            // Callers must set viewBeforeChange before calling this. Nothing happens unless the
            // view name actually changed, so re-entering the same view is not counted.
            if (!viewBeforeChange.equals(currentView.getName())) {
                // Save previous view to be used as 'from' view
                previousView = viewBeforeChange;

                HappyMomentManager.getInstance().clear();

                // Updates preview time in view
                updatePreviewTime();

                addViewToPath();

                incrementViewCount(currentView.getName());

                // Sent before updateTimeInView so that view_duration reports the time spent in the
                // view being left.
                sendEvent(EventType.VIEW_TRANSITION, null);

                // Restarts the view clock for the new view.
                updateTimeInView();
                PromotionManager.getInstance().updateDynamicPromotions();
            }
        } catch (Exception ex) {
            Logger.error("===ERR sendViewTransitionDataToServer " + ex.getMessage());
        }
    }

    /**
     * Add view to user path
     */
    private void addViewToPath() {
        try {
            // Null or empty view names are not added to the path.
            if (currentView != null && !currentView.getName().isEmpty()) {
                PathEntry currentViewDurationTime = new PathEntry(Sanitizer.sanitize(currentView.getName()), 0);
                viewPath.add(currentViewDurationTime);
                viewCount++;
                // The path is capped at the 20 most recent views, and viewCount is decremented
                // along with each evicted entry.
                if (viewPath.size() > 20) {
                    viewPath.remove(0);
                    viewCount--;
                }
            }
        } catch (Exception ex) {
            Logger.error("===ERR addViewToPath " + ex.getLocalizedMessage());
        }
    }

    /**
     * Updates the time spent in the last view of the user path
     */
    private int updatePreviewTime() {
        int totalTimeInView = 0;
        try {
            int currentViewIndex = viewPath.size() - 1;
            // With an empty path there is no entry to update, and 0 is returned.
            if (currentViewIndex == -1) {
                return 0;
            }
            totalTimeInView = getViewDuration();

            PathEntry lastView = viewPath.get(currentViewIndex);
            lastView.setDuration(totalTimeInView);
        } catch (Exception ex) {
            Logger.error("===ERR updatePreviewTime " + ex.getLocalizedMessage());
            totalTimeInView = 0;
        }
        return totalTimeInView;
    }

    /**
     * Update the time spent in current view
     */
    private void updateTimeInView() {
        try {
            // The session time at entry is stored through setViewEntryTime; getViewDuration subtracts
            // it. E.g. entering at 120 and reading at 150 gives a view duration of 30.
            int elapsedTime = (int) UserData.getInstance().getSessionDuration();
            UserData.getInstance().setViewEntryTime(elapsedTime);
        } catch (Exception ex) {
            Logger.error("===ERR updateTimeInView " + ex.getLocalizedMessage());
        }
    }

    /**
     * Send view transition data to server
     */
    public void sendListViewTransition(int clickPosition) {
        try {
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            // The old name must be captured before setListPosition changes the view, otherwise no
            // transition would be detected.
            viewBeforeChange = currentView.getName();
            currentView.setListPosition(clickPosition, activity);

            sendViewTransitionData();
        } catch (Exception ex) {
            Logger.error("===ERR sendListOrRecyclerViewTransition" + ex.getMessage());
        }
    }

    /**
     * Get the promotion defined by passed promotionId against Abbi's server
     *
     * @param promotionId Id of promotion to retrieve
     * @param callback    Look at {@link DataCallback} to understand the returned data
     */
    public void getPromotionById(long promotionId, final DataCallback callback) {
        apiClient.get(UserData.getInstance().buildUserPayload(), apiClient.getApiUrl()
                + "promotions/" + promotionId, new DataCallback() {

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.debug("getPromotions Success");
                try {
                    // The promotion body arrives as Base64-encoded UTF-8 JSON. optString returns
                    // "" for a missing key, so a missing content field fails at JSON parsing and
                    // is reported through onFailure.
                    String encodedContent = response.optString("content");
                    if (encodedContent != null) {
                        byte[] data = Base64.decode(encodedContent.getBytes(), Base64.DEFAULT);
                        String decodedContent = new String(data, "UTF-8");
                        JSONObject promotionContent = new JSONObject(decodedContent);

                        // steps_filter and elements come from the response envelope and are copied
                        // into the decoded promotion.
                        JSONObject stepsFilter = response.optJSONObject("steps_filter");
                        if (stepsFilter != null) {
                            promotionContent.put("steps_filter", stepsFilter);
                        }
                        JSONObject elements = response.optJSONObject("elements");
                        if (elements != null) {
                            promotionContent.put("elements", elements);
                        }

                        callback.onSuccess(promotionContent, headers);
                    }
                } catch (Exception ex) {
                    Logger.error(ex.getMessage());
                    callback.onFailure(response);
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.error("getPromotions FAILED");
                callback.onFailure(response);
            }
        });
    }

    /**
     * Get the promotions defined for the current user against  Abbi's server
     * @param callback Look at {@link DataCallback} to understand the returned data
     */
    public void getPromotions(final DataCallback callback) {
        JSONObject payload = UserData.getInstance().buildUserPayload();
        String url = apiClient.getApiUrl() + "promotions";

        // Self-hosted setups use a separate promotions endpoint.
        if (apiClient.isSelfHosted()) {
            url = apiClient.getApiUrl() + "promotionsSelfHosted";
        }

        Logger.debug("getPromotions Event-manager");

        apiClient.get(payload, url, new DataCallback() {

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.info("getPromotions Success Event-manager");
                callback.onSuccess(response, headers);
            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.error("getPromotions FAILED Event-manager");
                callback.onFailure(response);
            }
        });

    }

    public void trackInteraction(final ElementType type, final String label, final String locLabel) {
        // The action is added to the path even when sendEvent later skips the event.
        addActionToPath(type, label);
        try {
            JSONObject payload = new JSONObject();
            payload.put("element", type);
            payload.put("label", createInteractionLabel(type, label));
            payload.put("loc_label", locLabel);

            sendEvent(EventType.INTERACTION, payload);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public void reportEvent(final EventType eventName, final JSONObject payload) {
        sendEvent(eventName, payload);
    }

    /**
     * Send activity transition data to server
     */
    public synchronized void trackActivityView(Activity newView) {
        try {
            // The old name is captured before setActivity replaces it, so sendViewTransitionData
            // can detect the change.
            viewBeforeChange = currentView.getName();
            currentView.setActivity(newView);

            TrackingService.getInstance().setCurrentView(currentView.getName());

            sendViewTransitionData();
        } catch (Exception ex) {
            Logger.error("===ERR sendViewTransition" + ex.getMessage());
        }
    }

    /**
     * Enables or disables view tracking
     */
    public void setViewTracking(Boolean trackViews) {
        currentView.setTrackViews(trackViews);
    }

    /**
     * Report a goal achievement event to the abbi events sever
     * @param goalId     string identifying the goal e.g . "achieved champion"
     * @param attributes Goal achievement related data, may be null
     * @param trigger    what triggered the goal, may be null
     */
    public void trackGoal(String goalId, JSONObject attributes, String trigger) {
        try {
            // Simulate mode also announces the goal on the event bus, in addition to sending the
            // goal event.
            if (EditModeManager.getInstance().isSimulateMode()) {
                Bundle eventBundle = new Bundle();
                eventBundle.putString("goalName", goalId);
                EventBus.getInstance().post("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", eventBundle);
            }

            // A null argument becomes an empty object, so "__attributes__" is always sent.
            if (attributes == null) {
                attributes = new JSONObject();
            }

            // construct the goal message
            JSONObject goalDetails = new JSONObject();
            goalDetails.put("__attributes__", attributes);
            goalDetails.put("goal_id", goalId);

            if (trigger != null) {
                goalDetails.put("trigger", trigger);
            }

            // copy all attributes from {@link JSONObject goalDetails} to {@link JSONObject payload},
            // but if the key is `__attributes__` then copy it as a JSON object
            JSONObject payload = UserData.getInstance().buildUserPayload();
            Iterator<String> keys = goalDetails.keys();
            String key;
            while (keys.hasNext()) {
                key = keys.next();
                if (key.equals("__attributes__")) {
                    JSONObject goalAttributes = goalDetails.optJSONObject("__attributes__");
                    payload.put("__attributes__", goalAttributes);
                } else {
                    // Values other than the attributes object are sent as strings, with "-1" as
                    // the fallback.
                    payload.put(key, goalDetails.optString(key, "-1"));
                }
            }
            sendEvent(EventType.GOAL, payload);

            // Add goal completion to the list
            List<String> list = UserData.getInstance().getAppDefinitionObject().getGoals();
            list.add(goalId);
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Send error logs to server
     *
     * @param thread
     * @param ex
     */
    public void sendErrorLog(Thread thread, Throwable ex) {
        // Error logs ignore trackingEnabled and the disabled events list, and a failed send is
        // only logged, never queued.
        final JSONObject errorLogPayload = UserData.getInstance().buildUserPayload();

        try {
            errorLogPayload.put("thread", thread);
            errorLogPayload.put("log_type", "Error");
            errorLogPayload.put("msg_type", ex.getClass().getName());
            errorLogPayload.put("msg_name", ex.getMessage());
            errorLogPayload.put("pdr", UserData.getInstance().getUserPdrQuoted());
            errorLogPayload.put("ssid", UserData.getInstance().getSsid());
            errorLogPayload.put("timezone", UserData.getInstance().getTimezone());
            errorLogPayload.put("network", UserData.getInstance().getNetwork());
            errorLogPayload.put("view_duration", getViewDuration());

            StringBuilder stackString = new StringBuilder();
            // At most the first 20 stack frames are kept, each followed by "-->", e.g. "a-->b-->".
            for (int i = 0; i < 20 && i < ex.getStackTrace().length; i++) {
                stackString.append(ex.getStackTrace()[i]).append("-->");
            }
            errorLogPayload.put("msg_content", stackString.toString());

            errorLogPayload.put("cur_view", currentView.getName());
            errorLogPayload.put("prev_view", previousView);
            errorLogPayload.put("path", encodePath(viewPath));
            errorLogPayload.put("action_path", encodePath(actionPath));
        } catch (Exception e) {
            Logger.error(e);
            Logger.error("==ERR Failed to send error log " + ex.getLocalizedMessage());
        }

        apiClient.send(errorLogPayload, apiClient.getStatsUrl() + "logs", new DataCallback() {

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.info("sendErrorLog Success");
            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.error("sendErrorLog FAILED");
            }
        });

    }

    @Override
    public void onViewChanged(String viewName) {
        // Null names are ignored. Other names are normalized before they are compared or stored.
        if (viewName != null) {
            viewBeforeChange = currentView.getName();
            currentView.setName(PermissionUtil.normalizeViewName(viewName));

            TrackingService.getInstance().setCurrentView(currentView.getName());

            sendViewTransitionData();
        }
    }

    @Override
    public void onViewEvent(String value) {
        // not used
    }

    @Override
    public void onElementsReceived(HashMap<String, WMJsBridgeInterface.JsElement> elements) {
        // not used
    }

    @Override
    public void onViewClosed() {
        // No event is sent here. The next transition compares against the cleared name.
        previousView = currentView.getName();
        currentView.setName(null);
    }

    /**
     * Re-initializes the tracker and adds the current view to the user path
     */
    public void reset() {
        initialize();
        // The fresh current view starts the new path.
        addViewToPath();
    }

    /**
     * Send tab transition data to server
     */
    public void sendTabbedViewTransition(int tabPosition) {
        try {
            Activity activity = AppInspector.getInstance().getCurrentActivity();
            viewBeforeChange = currentView.getName();
            currentView.setTabPosition(tabPosition, activity);

            sendViewTransitionData();
        } catch (Exception ex) {
            Logger.error("===ERR sendTabbedViewTransition" + ex.getMessage());
        }
    }

    /**
     * Call abbi server to indicate that a session has started
     */
    public void startSession() {
        // Only the counter is reset; the view and action paths carry over into the new session.
        viewCount = 0;
        sendEvent(EventType.SESSION_STARTED, null);
    }

    /**
     * Notify abbi server when app is entering background mode
     */
    public void onAppBackground() {
        sendEvent(EventType.APP_ENTERED_BG, null);
    }

    /**
     * Notify abbi server when app is entering foreground mode
     */
    public void onAppForeground() {
        sendEvent(EventType.APP_ENTERED_FG, null);
    }

    /**
     * Gets the current view / source path.
     *
     * @return In the format of  PREV_SRC_NAME|CUR_SRC_NAME
     */
    public String getCurrentViewPath() {
        String viewsPath = "";
        try {
            // Both names must be non-empty, e.g. "Home|Cart"; otherwise "" is returned.
            if (!currentView.getName().isEmpty() && !previousView.isEmpty()) {
                viewsPath = previousView + '|' + currentView.getName();
            }
        } catch (Exception ex) {
            Logger.error("Failed to getCurrentViewsPathCRC32" + ex.getLocalizedMessage());
        }
        return viewsPath;
    }

    /**
     * Gets the time spent in the current view.
     *
     * @return session duration minus the session time at which the current view was entered.
     */
    public int getViewDuration() {
        return (int) UserData.getInstance().getSessionDuration() - UserData.getInstance().getViewEntryTime();
    }

    /**
     * Checks whether or not an promotion as be seen during current session.
     *
     * @param promoId promotion id to check
     * @return true if seen, false if not
     */
    public boolean isPromoSeen(long promoId) {
        long currentSessionStartTime = UserData.getInstance().getSessionStartTime();
        Long promoSeenTimeStamp = (Long) PreferencesManager.getInstance().getObject("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promoId));
        // The stored value must be a Long. The comparison is strict, so a timestamp equal to the
        // session start counts as neither seen nor outdated, and a missing one makes both checks
        // false.
        return promoSeenTimeStamp != null
                && promoSeenTimeStamp > currentSessionStartTime;
    }

    /**
     * Checks whether or not a promotion has been seen during previous sessions.
     *
     * @param promoId promotion id to check
     * @return true if seen in previous sessions, false if not
     */
    public boolean isPromoOutdated(long promoId) {
        long currentSessionStartTime = UserData.getInstance().getSessionStartTime();
        Long promoSeenTimeStamp = (Long) PreferencesManager.getInstance().getObject("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promoId));
        return promoSeenTimeStamp != null
                && promoSeenTimeStamp < currentSessionStartTime;
    }

    /**
     * Checks if an activity / fragment was visited during the current session.
     *
     * @param viewName a unique identifier for the activity / fragment
     * @return true if visited, false if not
     */
    public boolean isViewVisited(String viewName) {
        if (!TextUtils.isEmpty(viewName)) {
            // Check if user is staying in the same view
            boolean isInCurrentView = viewName.equals(currentView.getName());

            if (viewCounts.get(viewName) != null) {
                // Check how many times user visited this viewSource object
                Integer viewHitCount = viewCounts.get(viewName);
                if (viewHitCount != null) {
                    // The count includes the current visit, so the current view only counts as
                    // visited if it was entered before. E.g. a first visit to "Home" has a count
                    // of 1 and returns false.
                    if (isInCurrentView) {
                        return viewHitCount > 1;
                    } else {
                        return viewHitCount >= 1;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks whether or not the given a view is the view the user is currently staying in.
     *
     * @param viewName a unique identifier for the activity / fragment
     * @return true if in view, false if not
     */
    public boolean isInView(String viewName) {
        boolean isInCurrentView = false;

        if (!TextUtils.isEmpty(viewName)) {
            isInCurrentView = viewName.equals(currentView.getName());
            Logger.debug(" Eval : isInView() mCurrentView [ " + currentView.getName() + "] viewClassName [" + viewName + "] ==> isInCurrentView [" + isInCurrentView + "]");
        }

        return isInCurrentView;
    }

    /**
     * Checks whether an interaction is in the recent action path, by its whole label, e.g.
     * "Home@b@Buy", or by the element's label alone, e.g. "Buy".
     *
     * @param label interaction or element label
     * @return true if found, false if not
     */
    public boolean isInteracted(String label) {
        if (!TextUtils.isEmpty(label)) {
            String elementLabel = "@" + Sanitizer.sanitize(label);
            for (PathEntry action : actionPath) {
                if (action.getName().equals(label) || action.getName().endsWith(elementLabel)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the server whether the SDK is enabled for the app
     *
     * @param callback callback to invoke when response is received
     */
    public void fetchAppConfig(final DataCallback callback) {
        final JSONObject payload = UserData.getInstance().buildUserPayload();
        try {
            // A cached server location is applied before the request, so the "apps" call goes to
            // the stored location.
            String cachedResponse = PreferencesManager.getInstance().getString("APP_URL_REDIRECT_GDPR", "env");
            if (!TextUtils.isEmpty(cachedResponse)) {
                ApiClient.applyServerConfig(new JSONObject(cachedResponse));
            }
        } catch (Exception ex) {
            Logger.error(ex.getLocalizedMessage());
        }

        apiClient.get(payload, apiClient.getApiUrl() + "apps", new DataCallback() {

            @Override
            public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                Logger.debug("getIsSDKEnabled Success");

                String errorCode = response.optString("err");
                if (errorCode != null) {
                    // Only these two codes are logged; the callback receives the response either
                    // way.
                    if (errorCode.equals("200814")) {
                        Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                        Logger.error("ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                    } else if (errorCode.equals("090218")) {
                        Log.e(ABBI.class.getName(), "ABBI_SDK | Error | Application key not found");
                        Logger.error("ABBI_SDK | Error | Application key not found");
                    }
                }
                callback.onSuccess(response, headers);
            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.error("getIsSDKEnabled FAILED");
                try {
                    if (response == null) {
                        callback.onFailure(response);
                    } else if (response.optJSONObject("locations") != null) {
                        final JSONObject serverLocations = response.optJSONObject("locations");
                        if (serverLocations != null) {
                            PreferencesManager.getInstance().putValue("APP_URL_REDIRECT_GDPR", "env", serverLocations.toString());
                            ApiClient.applyServerConfig(serverLocations);
                        }
                        fetchAppConfig(callback);
                    } else {
                        callback.onFailure(response);
                    }
                } catch (Exception ex) {
                    Logger.error("getIsSDKEnabled FAILED " + ex.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * @return ApiClient that holds all calls and transactions of ABBI server
     */
    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * @return The name of the current view
     */
    public String getCurrentView() {
        return currentView.getName();
    }

    /**
     * <p>Publish an event
     * <p>You can add any event type to the predefined events ( {@link EventType} )
     *
     * @param type       Event type
     * @param attributes {@link JSONObject} of additional attributes
     */
    public void reportEventByType(final EventType type, JSONObject attributes) {
        sendEvent(type, attributes);
    }

    public void trackEvent(final EventType type, JSONObject attributes) {
        sendEvent(type, attributes);
    }

    /**
     * Will enable or disable transaction tracking
     * @param enabled false disable tracking
     */
    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    //<editor-fold desc="Internal Sub Classes">
    public enum EventType {
        // Session
        SESSION_STARTED("session_started"),
        APP_ENTERED_FG("app_entered_fg"),
        APP_ENTERED_BG("app_entered_bg"),
        // promotion related events
        PROMO_IMP("promo_imp"),
        PROMO_CLK("promo_clk"),
        STEP_IMP("step_imp"),
        STEP_CLK("step_clk"),
        INTERACTION("interaction"),
        GOAL("goal"),
        VIEW_TRANSITION("view_transition"),
        MONITORING_VIEW("monitoring_view"),
        MONITORING_ELEMENT("monitoring_element");

        private final String value;

        EventType(String val) {
            value = val;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ElementType {
        BUTTON("b"), IMAGE("i"), TEXT("t"), WEBVIEW("W"), VIEW("v");

        private final String label;

        ElementType(String label) {
            this.label = label;
        }

        public static ElementType fromView(View view) {
            // Button extends TextView, so it has to be tested inside the TextView branch. Any
            // unmatched view becomes VIEW.
            return view instanceof TextView ?
                    (view instanceof Button ? BUTTON : TEXT)
                    : view instanceof ImageView ? IMAGE
                    : view instanceof WebView ? WEBVIEW
                    : VIEW;
        }

        public String getMarkedLabel() {
            // The label is wrapped in '@', e.g. BUTTON gives "@b@". This forms the separator
            // inside interaction labels.
            return "@" + label + "@";
        }
    }

    //</editor-fold>
}

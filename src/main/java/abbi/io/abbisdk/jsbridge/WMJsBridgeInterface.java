package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ElementBounds;

import java.util.HashMap;

/**
 * The listener types through which web content inside WebViews is reported: page-level changes
 * (BridgeListener) and the events of one tracked web element (BridgeEventListener).
 */
public interface WMJsBridgeInterface {

    /**
     * Page-level reports: the page shown changed or closed, a page event, and the elements being
     * tracked with their latest capture.
     */
    interface BridgeListener {
        void onViewChanged(String viewName);

        void onViewEvent(String value);

        void onElementsReceived(HashMap<String, JsElement> elements);

        void onViewClosed();
    }

    /**
     * Events of one tracked element. Started: tracking began. Updated: it moved. Changed: its
     * value changed. Idle: its value stopped changing. Ended: it lost the input focus. Finished:
     * a capture round ended; event type ElementBounds.EVENT_REMOVED means it is gone.
     */
    interface BridgeEventListener {
        void onEventStarted(ElementBounds bounds);

        void onEventEnded(ElementBounds bounds);

        void onEventIdle(ElementBounds bounds);

        void onEventFinished(ElementBounds bounds);

        void onEventUpdated(ElementBounds bounds);

        /**
         * Listeners that do not follow value changes ignore them.
         */
        default void onEventChanged(ElementBounds bounds) {
        }
    }

    /**
     * An element-event listener that re-subscribes itself to its target while it stays on screen.
     */
    interface Callback extends BridgeEventListener {
    }

    /**
     * A tracked element as last captured.
     */
    class JsElement {
        private final ElementBounds bounds;

        public JsElement(ElementBounds bounds) {
            this.bounds = bounds;
        }
    }
}

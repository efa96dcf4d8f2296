package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Walks up from a picked view one step per index. Native views climb through parent views; web
 * content climbs through targets from WebElementCapturer, cached in targets so revisited steps are
 * replayed.
 */
public class ViewTargeter {
	public interface ViewListener {
		void onView(final View view, final RectF bounds, final boolean append);
		void onClose();
	}

	public interface TargetCallback {
		void onTarget(final ElementBounds target, boolean withinLimit);
		void onEnd();
	}

	private WeakReference<View> viewRef;
	private ElementData currentData;
	/**
	 * Steps above the picked view; 0 is the view itself.
	 */
	private int index;
	// Step index at which the top of the hierarchy was reached; -1 while not reached
	private int limitIndex = -1;
	private ViewListener listener;
	private List<ElementBounds> targets;

	public ViewTargeter(final ViewListener listener) {
		this.listener = listener;
		this.targets = new ArrayList<>();
	}

	/**
	 * Web mode only. A cached step is replayed at once. A step beyond the cache is requested
	 * asynchronously, so the listener hears later, or gets onClose when there is none. Returns the
	 * WebView, not the element.
	 */
	private View getStepView(final boolean notifyListener) {
		if (viewRef.get() == null) {
			return null;
		}

		if (index < targets.size()) {
			ElementBounds target = targets.get(index);
			// A cached step is outside the limit once index reaches limitIndex.
			setCurrentTarget(target, limitIndex == -1 || index < limitIndex);

			RectF rect = target.getBounds();

			if (notifyListener) {
				listener.onView(null, rect, true);
			}
		} else {
			WebElementCapturer.getInstance().findNextTarget(new TargetCallback() {
				@Override
				public void onEnd() {
					listener.onClose();
				}

				@Override
				public void onTarget(ElementBounds target, boolean withinLimit) {
					if (target != null) {
						setCurrentTarget(target, withinLimit);

						// Cached so that coming back to this index replays it without asking
						// again.
						targets.add(target);
						final RectF rect = target.getBounds();

						if (notifyListener) {
							listener.onView(null, rect, true);
						}
					}
				}
			});
		}

		return viewRef.get();
	}

	/**
	 * Climbs index parents from the picked view. A WebView or a collected view is returned
	 * unchanged, since web steps go through getStepView. Returns null when the chain ends before
	 * index steps.
	 */
	private View getAncestorView(final boolean notifyListener) {
		View view = viewRef.get();

		if (view == null || view instanceof WebView) {
			if (notifyListener) {
				listener.onView(view, null, true);
			}

			return view;
		}

		try {
			for (int i = 0; i < index; i++) {
				if (view == null || view.getParent() == null) {
					return null;
				}

				view = (View) view.getParent();
			}
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}

		// A view whose parent is not a View is the top, so this index becomes the limit.
		boolean isChild = view.getParent() != null && view.getParent() instanceof View;

		if (!isChild) {
			limitIndex = index;
		}

		if (notifyListener) {
			listener.onView(view, null, true);
		}

		return view;
	}

	/**
	 * Replaces currentData with data for a web target; the activity name is set only while an activity
	 * is tracked. withinLimit false pins limitIndex to the current index.
	 */
	public void setCurrentTarget(ElementBounds target, boolean withinLimit) {
		Activity activity = AppInspector.getInstance().getCurrentActivity();

		currentData = new ElementData();
		currentData.setBounds(target);
		if (activity != null) {
			currentData.setActivityName(activity.getClass().getCanonicalName());
		}

		currentData.setCurrentView(AnalyticsTracker.getInstance().getCurrentView());

		if (!withinLimit) {
			limitIndex = index;
		}
	}

	/**
	 * Restarts at index 0, with the top of the new view's hierarchy not yet reached. Screen
	 * coordinates become WebView-local: a tap at (300, 500) on a WebView at (0, 200) is sent as
	 * (300, 300).
	 */
	public void start(View view, int x, int y, boolean append) {
		viewRef = new WeakReference<>(view);
		index = 0;
		limitIndex = -1;

		if (view instanceof WebView) {
			int[] locations = new int[2];
			view.getLocationOnScreen(locations);

			WebElementCapturer.getInstance().captureAt(x - locations[0], y - locations[1], view, new WebElementCapturer.CaptureListener() {
				@Override
				public void onClose() {
					listener.onClose();
				}

				@Override
				public void onCapture(final ElementBounds target) {
					if (target != null) {
						setCurrentTarget(target, true);

						// Without append the cache is emptied first and then holds this capture as
						// step 0, so coming back to it replays it.
						if (append) {
							targets.add(target);
						} else {
							targets.clear();
							targets.add(target);
						}

						final RectF rect = target.getBounds();

						listener.onView(null, rect, append);
					}
				}
			});
		} else {
			boolean isChild = view.getParent() != null && view.getParent() instanceof View;
			if (!isChild) {
				limitIndex = index;
			}

			listener.onView(view, null, append);
		}
	}

	/**
	 * Builds currentData for the current step. Returns false when the view is gone, a WebView has
	 * nothing captured yet, the walk ran out, or building the path throws. For web content the
	 * currentData from setCurrentTarget is kept.
	 */
	public boolean prepareCapture() {
		if (viewRef.get() == null) {
			return false;
		}

		if (viewRef.get() instanceof WebView && currentData == null) {
			return false;
		}

		View view = getAncestorView(false);

		if (view == null) {
			return false;
		}

		if (!(view instanceof WebView)) {
			try {
				Activity activity = AppInspector.getInstance().getCurrentActivity();
				JSONObject object = new ViewPathBuilder(view, activity, true).getViewInfo().toJson();

				currentData = new ElementData(object);
				currentData.setActivityName(activity.getClass().getCanonicalName());
				currentData.setCurrentView(AnalyticsTracker.getInstance().getCurrentView());
			} catch (Exception e) {
				Logger.error(e.toString());

				return false;
			}
		}

		return true;
	}

	public View getCurrentView() {
		return getAncestorView(false);
	}

	public ElementData getCurrentData() {
		return currentData;
	}

	public void next() {
		index++;

		if (currentData != null && currentData.isWebElement()) {
			getStepView(true);
		} else {
			getAncestorView(true);
		}
	}

	public void previous() {
		index--;

		if (currentData != null && currentData.isWebElement()) {
			getStepView(true);
		} else {
			getAncestorView(true);
		}
	}

	public int getIndex() {
		return index;
	}

	public boolean isWithinLimit() {
		// With limitIndex 3, indexes 0 to 2 are within the limit.
		return limitIndex == -1 || index < limitIndex;
	}

	/**
	 * Keeps the listener; start must run again before other calls, as viewRef is cleared.
	 */
	public void reset() {
		viewRef = null;
		currentData = null;
		index = 0;
		limitIndex = -1;
		targets.clear();
	}
}

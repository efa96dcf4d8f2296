package abbi.io.abbisdk;

import android.app.Activity;

/**
 * The screen the user is on. Its name is the activity's simple class name, narrowed by a list
 * item or tab position ("MainActivity_item_3", "MainActivity_tab_1"), or a name set directly
 * (web views). The name is never null: a cleared name is "".
 */
public class ViewSource {

    private String activityName = "";
    private String name = "";
    private boolean trackViews = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = (name == null) ? "" : name;
    }

    /**
     * While view tracking is off, activity changes leave the name as it is.
     */
    public void setActivity(Activity activity) {
        if (trackViews && activity != null) {
            activityName = activity.getClass().getSimpleName();
            name = activityName;
        }
    }

    public void setListPosition(int position, Activity activity) {
        name = baseName(activity) + "_item_" + position;
    }

    public void setTabPosition(int position, Activity activity) {
        name = baseName(activity) + "_tab_" + position;
    }

    /**
     * A null value leaves view tracking on.
     */
    public void setTrackViews(Boolean trackViews) {
        this.trackViews = !Boolean.FALSE.equals(trackViews);
    }

    private String baseName(Activity activity) {
        if (activity != null) {
            activityName = activity.getClass().getSimpleName();
        }
        return activityName;
    }
}

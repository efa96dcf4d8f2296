package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.widget.RelativeLayout;

/**
 * The size is fixed once at construction, the screen's width and the height of the area campaigns
 * are shown in (ViewUtils.adjustHeight), and not updated afterwards.
 */
public class FullScreenLayout extends RelativeLayout {


    public FullScreenLayout(Activity context) {
        super(context);

        fitToScreen(context);
    }

    private void fitToScreen(Activity context) {

        Point metrics = ViewUtils.getScreenSize();
        LayoutParams params = new LayoutParams(metrics.x, ViewUtils.adjustHeight(metrics.y));
        setLayoutParams(params);
    }
}

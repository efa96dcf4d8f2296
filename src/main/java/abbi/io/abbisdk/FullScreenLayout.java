package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.widget.RelativeLayout;

/**
 * The size is fixed once at construction from ViewUtils.getScreenSize and not updated afterwards.
 */
public class FullScreenLayout extends RelativeLayout {


    public FullScreenLayout(Activity context) {
        super(context);

        fitToScreen(context);
    }

    private void fitToScreen(Activity context) {

        Point metrics = ViewUtils.getScreenSize();
        LayoutParams params = new LayoutParams(metrics.x, metrics.y);
        setLayoutParams(params);
    }
}

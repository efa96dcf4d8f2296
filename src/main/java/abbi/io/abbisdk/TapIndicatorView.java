package abbi.io.abbisdk;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A ripple drawn at the point an automated step is about to tap: a circle that grows and fades
 * out over 600 ms.
 */
public class TapIndicatorView extends View {

    private static final long TAP_DURATION_MS = 600;
    private static final int MAX_RADIUS_DP = 32;
    private static final int TAP_COLOR = Color.argb(160, 128, 128, 128);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float maxRadius;
    private int centerX;
    private int centerY;
    private float progress = 0f;

    public TapIndicatorView(Activity activity, int centerX, int centerY) {
        super(activity);
        this.centerX = centerX;
        this.centerY = centerY;
        this.maxRadius = MAX_RADIUS_DP * activity.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TAP_COLOR);
        // The indicator only shows the tap; the simulated click must reach the views below.
        setClickable(false);
        setFocusable(false);
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
        invalidate();
    }

    public void animateTap() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(TAP_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle starts at a third of its size and fades out as it reaches full size.
        float radius = maxRadius * (1f + 2f * progress) / 3f;
        paint.setAlpha((int) (Color.alpha(TAP_COLOR) * (1f - progress)));
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}

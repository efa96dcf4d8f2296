package abbi.io.abbisdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The back cover of a walkthrough step: a mask over the screen with a see-through hole over the
 * step's target.
 */
public class BackgroundView extends ElementBackground {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float holeRadius;

    /**
     * A cover in the default mask colour with square hole corners.
     */
    public BackgroundView(ElementMetrics target) {
        this(target, null);
    }

    /**
     * The hole starts over the target view's visible rect. The style, when given, sets the mask's
     * main colour and opacity and the hole's border radius; a colour that does not parse keeps
     * the default mask colour.
     */
    public BackgroundView(ElementMetrics target, ElementStyle style) {
        super(target.getView().getContext());
        int color = Constants.DEFAULT_MASK_COLOR;
        float radius = 0;
        if (style != null) {
            if (style.getWidth() != null) {
                try {
                    color = ViewUtils.withAlpha(Color.parseColor(style.getWidth()), style.getOpacity());
                } catch (IllegalArgumentException ex) {
                    Logger.error("BackgroundView: bad mask colour %s", style.getWidth());
                }
            }
            radius = style.getBorderRadius();
        }
        this.holeRadius = radius;
        paint.setColor(color);
        path.setFillType(Path.FillType.EVEN_ODD);
        Rect visible = new Rect();
        if (target.getView().getGlobalVisibleRect(visible)) {
            highlight = new RectF(visible);
        }
    }

    /**
     * The hole is given in screen pixels, so it is shifted by this view's own place on screen.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (highlight != null) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            RectF hole = new RectF(highlight);
            hole.offset(-location[0], -location[1]);
            path.addRoundRect(hole, holeRadius, holeRadius, Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
    }
}

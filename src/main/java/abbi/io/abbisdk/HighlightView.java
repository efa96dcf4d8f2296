package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * A mask over an area of width x height with a see-through hole at the target's rect, so the
 * target stands out.
 */
public class HighlightView extends View {
    private static final long FADE_DURATION = 300L;

    private final Rect rect;
    private final int width;
    private final int height;
    private final float holeRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * With styled set, the mask takes the style's main colour and opacity and the hole its
     * border radius; otherwise, or when the colour does not parse, the default mask colour and
     * square corners are used.
     */
    public HighlightView(Context context, Rect rect, int width, int height, ElementStyle style, boolean styled) {
        super(context);
        this.rect = new Rect(rect);
        this.width = width;
        this.height = height;
        int color = Constants.DEFAULT_MASK_COLOR;
        float radius = 0;
        if (styled && style != null) {
            if (style.getWidth() != null) {
                try {
                    color = ViewUtils.withAlpha(Color.parseColor(style.getWidth()), style.getOpacity());
                } catch (IllegalArgumentException ex) {
                    Logger.error("HighlightView: bad mask colour %s", style.getWidth());
                }
            }
            radius = style.getBorderRadius();
        }
        this.holeRadius = radius;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        path.setFillType(Path.FillType.EVEN_ODD);
    }

    /**
     * The target's rect, relative to this view.
     */
    public Rect getRect() {
        return rect;
    }

    public void animateIn() {
        setAlpha(0f);
        animate().alpha(1f).setDuration(FADE_DURATION).start();
    }

    public void animateOut() {
        animate().alpha(0f).setDuration(FADE_DURATION).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        path.addRect(0, 0, width, height, Path.Direction.CW);
        path.addRoundRect(new RectF(rect), holeRadius, holeRadius, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}

/*
 * Draws a rounded light gray box that fills the bounds, with a square glyph centred on it. The
 * glyph is a small circle over a closed mountain outline, drawn in a darker gray.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for an image that is not loaded yet: a light gray rounded box with a sun-and-mountain
 * picture glyph in its centre.
 */
public class PlaceholderDrawable extends Drawable {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Computed once from 4 through ViewUtils.dpToPx, so it stays the same when the bounds change.
     */
    private final float cornerRadius;

    public PlaceholderDrawable(Context context) {
        cornerRadius = ViewUtils.dpToPx(context, 4);
        backgroundPaint.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
        glyphPaint.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRoundRect(new RectF(bounds), cornerRadius, cornerRadius, backgroundPaint);

        // The glyph takes the middle third of the shorter side.
        float unit = Math.min(bounds.width(), bounds.height()) / 3f;
        // The glyph's square is centred on the bounds. For example, 90x60 bounds give unit 20, so
        // the square reaches 10 px from the centre each way and the circle sits at (left+15,
        // top+5) with radius 3.
        float left = bounds.exactCenterX() - unit / 2f;
        float top = bounds.exactCenterY() - unit / 2f;
        canvas.drawCircle(left + unit * 0.75f, top + unit * 0.25f, unit * 0.15f, glyphPaint);
        Path mountain = new Path();
        // Bottom-left, a peak, a dip, a lower peak, bottom-right; close() joins the outline along
        // the bottom edge.
        mountain.moveTo(left, top + unit);
        mountain.lineTo(left + unit * 0.4f, top + unit * 0.35f);
        mountain.lineTo(left + unit * 0.65f, top + unit * 0.7f);
        mountain.lineTo(left + unit * 0.8f, top + unit * 0.5f);
        mountain.lineTo(left + unit, top + unit);
        mountain.close();
        canvas.drawPath(mountain, glyphPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Both paints get the alpha, so the box and the glyph fade together.
        backgroundPaint.setAlpha(alpha);
        glyphPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        glyphPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners leave pixels undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}

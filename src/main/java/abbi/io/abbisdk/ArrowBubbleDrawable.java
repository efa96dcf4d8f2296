/*
 * Draws a speech-bubble shape: a rounded rectangle shrunk by an inset from the drawable bounds,
 * with an optional triangular arrow whose tip reaches out to the bounds edge. setArrow records the
 * arrow side, inset and anchor, and onBoundsChange or setArrow rebuilds one cached Path through
 * updatePath and buildPath. draw only fills that path. The arrow position is clamped so its base
 * stays clear of the rounded corners, and no arrow is drawn when the anchor lies outside the body
 * along the edge. getOutline gives a plain inset round rect with no arrow.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;

class ArrowBubbleDrawable extends android.graphics.drawable.Drawable {
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final RectF rect;
    private final Path path;
    /**
     * Corner radius, used both for the path corners and for the outline.
     */
    private final float radius;
    /**
     * Divisor from inset to arrow half-width; see setArrow.
     */
    private final float arrowRatio;
    /**
     * Scratch point that buildPath refills on each rebuild; it holds the arrow tip as offsets
     * added to the body's left and top.
     */
    private final android.graphics.Point arrowPosition = new android.graphics.Point();
    private final android.graphics.Rect outlineRect = new android.graphics.Rect();
    private TooltipManager.ArrowSide arrowSide;
    @Nullable
    private android.graphics.Point anchor;
    /**
     * Gap between the bounds and the bubble body on every side; the arrow tip sits on the bounds
     * edge, so this is also the arrow's height. It stays 0 until setArrow is called.
     */
    private int inset = 0;
    private int arrowSize = 0;

    public ArrowBubbleDrawable(Context context, TooltipManager.PopoverStyle style) {
        radius = style.radius;
        int fillColor = style.fillColor;
        arrowRatio = 1.4f;
        rect = new RectF();

        // A transparent fill gets no paint at all, so draw paints nothing and setAlpha has no fill
        // paint to change.
        if (fillColor != Color.TRANSPARENT) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(fillColor);
            fillPaint.setStyle(Paint.Style.FILL);
        } else {
            fillPaint = null;
        }

        strokePaint = null;
        path = new Path();
    }

    /**
     * Pulls the point inside left..right and top..bottom, one axis at a time, so a point past a
     * corner is moved to that corner.
     */
    private static void clampPoint(int left, int top, int right, int bottom, Point point) {
        if (point.y < top) {
            point.y = top;
        } else if (point.y > bottom) {
            point.y = bottom;
        }

        if (point.x < left) {
            point.x = left;
        }

        if (point.x > right) {
            point.x = right;
        }
    }

    /**
     * Returns false when the anchor lies outside the body along the arrow's edge, and then
     * buildPath draws no arrow. Otherwise it moves the arrow so its base stays between the corner
     * curves. Example for a LEFT or RIGHT arrow with top 20, bottom 200, radius 10 and arrowSize
     * 14: bottomWithRadius is 190, and an anchor y of 170 gives 170 + 20 + 14 = 204 > 190. The y
     * becomes 190 - 14 - 20 = 156, so the tip lands at top + 156 = 176 and the base ends at 190.
     */
    private static boolean clampArrow(int left, int top, int right, int bottom, float bottomWithRadius, float rightWithRadius, float topWithRadius, float leftWithRadius, android.graphics.Point arrowPosition, android.graphics.Point anchor, TooltipManager.ArrowSide arrowSide, int arrowSize) {
        arrowPosition.set(anchor.x, anchor.y);
        if (arrowSide == TooltipManager.ArrowSide.RIGHT || arrowSide == TooltipManager.ArrowSide.LEFT) {
            if (arrowPosition.y < top || arrowPosition.y > bottom) {
                return false;
            }

            if (arrowPosition.y + top + arrowSize > bottomWithRadius) {
                arrowPosition.y = (int) ((bottomWithRadius - arrowSize) - top);
            } else if (arrowPosition.y + top - arrowSize < topWithRadius) {
                arrowPosition.y = (int) ((arrowSize + topWithRadius) - top);
            }
        } else {
            if (arrowPosition.x < left || arrowPosition.x > right) {
                return false;
            }

            if (arrowPosition.x + left + arrowSize > rightWithRadius) {
                arrowPosition.x = (int) ((rightWithRadius - arrowSize) - left);
            } else if (arrowPosition.x + left - arrowSize < leftWithRadius) {
                arrowPosition.x = (int) ((arrowSize + leftWithRadius) - left);
            }
        }

        return true;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Rebuilds only when the side, the inset or the anchor changed; Point equality compares
     * coordinates. With empty bounds the path is built later by onBoundsChange.
     */
    public void setArrow(TooltipManager.ArrowSide side, int inset, @Nullable android.graphics.Point anchor) {
        if (side != this.arrowSide || inset != this.inset || !SdkUtils.equalsNullSafe(this.anchor, anchor)) {
            this.arrowSide = side;
            this.inset = inset;
            // Half-width of the arrow base, truncated. Example: inset 20 gives 20 / 1.4 = 14.28,
            // which becomes 14.
            arrowSize = (int) (inset / arrowRatio);
            if (anchor != null) {
                // The anchor is stored as a new Point, so the caller can reuse its own Point
                // afterwards.
                this.anchor = new android.graphics.Point(anchor);
            } else {
                this.anchor = null;
            }

            if (!this.getBounds().isEmpty()) {
                this.updatePath(this.getBounds());
                this.invalidateSelf();
            }
        }
    }

    /**
     * Needs the inset and the arrow fields set first, since the body edges and the points where
     * the corners begin come from them.
     */
    void updatePath(Rect bounds) {
        int left = bounds.left + inset;
        int top = bounds.top + inset;
        int right = bounds.right - inset;
        int bottom = bounds.bottom - inset;
        float bottomWithRadius = bottom - radius;
        float rightWithRadius = right - radius;
        float topWithRadius = top + radius;
        float leftWithRadius = left + radius;
        // With no anchor or no side, the shape is just a rounded rectangle.
        if (anchor != null && arrowSide != null) {
            buildPath(bounds, left, top, right, bottom, bottomWithRadius, rightWithRadius, topWithRadius, leftWithRadius);
        } else {
            rect.set(left, top, right, bottom);
            path.reset();
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        }
    }

    /**
     * Traces the outline clockwise from the top-left corner. Each edge may insert three points:
     * two on the body edge, arrowSize either side of the arrow position, and the tip on the
     * matching bounds edge. Corners are quadratic curves with the corner point as control.
     */
    private void buildPath(Rect bounds, int left, int top, int right, int bottom, float bottomWithRadius, float rightWithRadius, float topWithRadius, float leftWithRadius) {
        boolean clamped = clampArrow(left, top, right, bottom, bottomWithRadius, rightWithRadius, topWithRadius, leftWithRadius, arrowPosition, anchor, arrowSide, arrowSize);
        // Also clamps the axis that clampArrow left untouched, which can reach past the body on
        // the other axis.
        clampPoint(left, top, right, bottom, arrowPosition);
        path.reset();
        path.moveTo(left + radius, top);
        // ArrowSide.BOTTOM places the arrow on the top edge. In the same way LEFT uses the right
        // edge, TOP the bottom edge and RIGHT the left edge.
        if (clamped && arrowSide == TooltipManager.ArrowSide.BOTTOM) {
            path.lineTo(left + arrowPosition.x - arrowSize, top);
            path.lineTo(left + arrowPosition.x, bounds.top);
            path.lineTo(left + arrowPosition.x + arrowSize, top);
        }

        path.lineTo(right - radius, top);
        path.quadTo(right, top, right, top + radius);
        if (clamped && arrowSide == TooltipManager.ArrowSide.LEFT) {
            path.lineTo(right, top + arrowPosition.y - arrowSize);
            path.lineTo(bounds.right, top + arrowPosition.y);
            path.lineTo(right, top + arrowPosition.y + arrowSize);
        }

        path.lineTo(right, bottom - radius);
        path.quadTo(right, bottom, right - radius, bottom);
        if (clamped && arrowSide == TooltipManager.ArrowSide.TOP) {
            path.lineTo(left + arrowPosition.x + arrowSize, bottom);
            path.lineTo(left + arrowPosition.x, bounds.bottom);
            path.lineTo(left + arrowPosition.x - arrowSize, bottom);
        }

        path.lineTo(left + radius, bottom);
        path.quadTo(left, bottom, left, bottom - radius);
        if (clamped && arrowSide == TooltipManager.ArrowSide.RIGHT) {
            path.lineTo(left, top + arrowPosition.y + arrowSize);
            path.lineTo(bounds.left, top + arrowPosition.y);
            path.lineTo(left, top + arrowPosition.y - arrowSize);
        }

        path.lineTo(left, top + radius);
        path.quadTo(left, top, left + radius, top);
    }

    /**
     * Fills the shared path only; nothing is drawn before the path has been built.
     */
    public void draw(Canvas canvas) {
        if (fillPaint != null) {
            canvas.drawPath(path, fillPaint);
        }

        if (strokePaint != null) {
            canvas.drawPath(path, strokePaint);
        }

    }

    public void setAlpha(int alpha) {
        if (fillPaint != null) {
            fillPaint.setAlpha(alpha);
        }
        if (strokePaint != null) {
            strokePaint.setAlpha(alpha);
        }
    }

    /**
     * A transparent fill has no paint and counts as fully transparent.
     */
    public int getAlpha() {
        // (no comment: existing)
        return fillPaint != null ? fillPaint.getAlpha() : 0;
    }

    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Always reported as translucent, whatever the fill alpha.
     */
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The outline leaves out the arrow. Any alpha below 255, including the 0 that getAlpha reports
     * with no fill, sets the outline alpha to 0, so a partly transparent bubble casts no shadow.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void getOutline(Outline outline) {
        this.copyBounds(outlineRect);
        outlineRect.inset(inset, inset);
        outline.setRoundRect(outlineRect, this.getRadius());
        if (this.getAlpha() < 255) {
            outline.setAlpha(0.0F);
        }
    }

    /**
     * This is where the path gets built when setArrow was called before the bounds were known.
     */
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.updatePath(bounds);
    }

}

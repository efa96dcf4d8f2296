/*
 * Draws a horizontal bar of steps straight onto a Canvas: a bar across the screen, one cell per
 * step, separators, the total count, a marker with an arrow over the current step, and a toggle
 * button with its icon at the right end. setData stores the steps and calls refresh, which
 * computes the cell width, decides overflow, lays out cellRects and then either animates the
 * marker from lastStep to currentStep or places it at once. onDraw paints the layers in a fixed
 * order, so later ones cover earlier ones. The paints are shared and recolored during each draw,
 * and cellStartX, currentStepX and overflowOffset are written by the animator and put back by
 * reset.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ProgressTracker extends View {
    /**
     * Sizes are converted from dp to pixels once when the class loads; every coordinate below is
     * in pixels.
     */
    private static final int CELL_SPACING = ViewUtils.dpToPx(12);
    private static final int STEP_WIDTH = ViewUtils.dpToPx(34);
    private static final int BAR_HEIGHT = ViewUtils.dpToPx(20);
    private static final int SEPARATOR_HEIGHT = ViewUtils.dpToPx(10);
    private static final int ARROW_HEIGHT = ViewUtils.dpToPx(7);
    private static final int CURVE_HEIGHT = ViewUtils.dpToPx(16);
    private static final int TEXT_SIZE = ViewUtils.dpToPx(15);
    private static final int BUTTON_WIDTH = ViewUtils.dpToPx(50);
    private static final int ICON_SIZE_WHEN_EXPANDED = ViewUtils.dpToPx(16);
    private static final int ICON_SIZE_WHEN_COLLAPSED = ViewUtils.dpToPx(14);
    /**
     * Half-transparent black used by applyShadow for every shadow.
     */
    private static final String SHADOW_COLOR = "#80000000";
    /**
     * One value used three ways: stroke width in px, part of the indicator radius (1 + 4 = 5dp) in
     * drawCells, and the offset in the divisor stepCount - 1 in animateStep.
     */
    private static final int STEP_SIZE = 1;
    /**
     * Duration of the marker slide in milliseconds.
     */
    private static final int ANIM_DURATION = 500;
    
    // START: animation fields
    private float cellStartX = 0;
    /**
     * Left edge of the current-step marker; reset sets -1 until refresh or the animator places it.
     */
    private float currentStepX;
    /**
     * How far the laid-out row runs past the right screen edge in overflow; -1 means not yet
     * measured, so computeCellRects sets it once per reset.
     */
    private float overflowOffset;
    // END: animation fields
    
    private float cellWidth;               // single step width
    private ArrayList<RectF> cellRects;     // all steps areas
    /**
     * State of each step, copied from the steps while the rects are built, so index i matches
     * cellRects index i.
     */
    private ArrayList<Integer> cellStates;
    private Paint cellPaint, textPaint, numberPaint;
    private Paint arrowPaint, separatorPaint;
    private Paint currentPaint, activePaint;
    /**
     * Step the marker was last placed on; -1 after reset makes the next refresh take currentStep
     * and place the marker without animating.
     */
    private int lastStep;
    private int stepCount;                 // total number of steps
    private int currentStep;                // current step index
    private int topY;
    private List<PromotionData> steps;
    private boolean overflow;              // true when the cells don't fit the available width
    private boolean hidden;                // true when the current step number is hidden
    private Bitmap largeIcon;
    private Bitmap smallIcon;
    private int inset = 0;
    /**
     * expanded and insetActive are switched together with inset in toggleExpanded: an inset of 0
     * goes with expanded and no inset cap.
     */
    private Boolean expanded = true;
    private Boolean insetActive = false;
    private float separatorTop;
    /**
     * Taken from the event's search count; any value above 0 switches the colors to the per-state
     * scheme in setCellColor and setCurrentStepColor.
     */
    private int variant;

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    public ProgressTracker(Context context) {
        super(context);
        init(context);
    }

    /**
     * Paints must exist before reset and before the first draw; the two toggle icons come from the
     * shared bitmap cache and may be null, which drawCloseButton skips.
     */
    private void init(Context c) {
        initPaints();
        smallIcon = BitmapAssetCache.getInstance().getAsset(Assets.TOGGLE_ICON_SMALL);
        largeIcon = BitmapAssetCache.getInstance().getAsset(Assets.TOGGLE_ICON_LARGE);

        topY = 0;
        // Short separators start 5dp below the bar's top so they sit inside it.
        separatorTop = topY + ViewUtils.dpToPx(5);
        reset();
    }

    /**
     * Paints the full bar between the insets, e.g. from 0 to the screen width when expanded, in
     * the secondary color when variant is above 0. It reuses cellPaint and leaves its shadow on,
     * so drawCells recolors that paint per cell.
     */
    private void drawTopBar(Canvas canvas) {

        Paint paint = cellPaint;
        if (variant > 0) paint.setColor(Color.parseColor(DefaultValues.SECONDARY_COLOR));
        else paint.setColor(Color.parseColor(DefaultValues.PRIMARY_COLOR));
        applyShadow(paint, 1.0f, 0, 0);

        RectF cellRect = new RectF(
                inset,
                topY,
                getScreenWidth() - inset,
                topY + BAR_HEIGHT
        );

        canvas.drawRect(cellRect, paint);
    }

    /** Draw the arrow underneath the current step */
    private void drawArrow(Canvas canvas, float cellStartX, float cellEndX) {
        // A triangle under the marker: from its bottom-left corner down to a tip ARROW_HEIGHT
        // below the bar at the marker's centre, and back up to its bottom-right corner.
        Path arrowPath = new Path();
        arrowPath.setFillType(Path.FillType.EVEN_ODD);

        float x0 = cellStartX;
        float x1 = cellStartX + STEP_WIDTH / 2;
        float x2 = cellEndX;

        float y0 = topY + BAR_HEIGHT;
        float y1 = y0 + ARROW_HEIGHT;

        arrowPath.moveTo(x0, y0);   // start - left bottom of the current step
        arrowPath.lineTo(x1, y1);   // bottom spike of the arrow
        arrowPath.lineTo(x2, y0);       // right bottom of the current step
        arrowPath.lineTo(x0, y0);

        arrowPath.close();

        Paint paint = currentPaint;
        // Swaps the marker's 5px shadow for a 2px one shifted 2px down, and this stays on
        // currentPaint for later draws.
        applyShadow(paint, 2f, 0, 2);
        canvas.drawPath(arrowPath, paint);
    }

    /**
     * Draws a tab hanging under the toggle button: a cubic curve from the button's left to its
     * right edge at the bar's bottom, pulled downward toward the point CURVE_HEIGHT below the
     * button centre.
     */
    private void drawDockedButton(Canvas canvas, float cellStartX, float cellEndX, Paint paint) {
        try {
            Path arrowPath = new Path();
            arrowPath.setFillType(Path.FillType.EVEN_ODD);

            float x0 = cellStartX;
            float x1 = cellStartX + BUTTON_WIDTH / 2;
            float x2 = cellEndX;

            float y0 = topY + BAR_HEIGHT;
            float y1 = y0 + CURVE_HEIGHT;

            arrowPath.moveTo(x0, y0);
            arrowPath.cubicTo(x0, y0, x1, y1, x2, y0);
            arrowPath.lineTo(x0, y0);

            arrowPath.close();
            applyShadow(paint, 2f, 0, 2);
            canvas.drawPath(arrowPath, paint);
        } catch (Exception e) {
            Logger.debug("drawDockedButton failed " +e.getMessage());
        }
    }

    /**
     * Draws the toggle button as a BUTTON_WIDTH rect at the right end of the bar, then its icon.
     * Expanded uses the large icon 18dp in from the button's left and BAR_HEIGHT / 3 from the top,
     * plus the curved tab; collapsed uses the small icon 22dp in and BAR_HEIGHT / 5 from the top
     * with no tab. Any exception is logged and the rest is skipped.
     */
    private void drawCloseButton(Canvas canvas, Paint paint) {
        try {
            RectF cellRect = new RectF(
                    getScreenWidth() - inset - BUTTON_WIDTH,
                    topY,
                    getScreenWidth() - inset,
                    topY + BAR_HEIGHT
            );


            canvas.drawRect(cellRect, paint);
            Bitmap icon = null;
            RectF iconRect = null;
            float iconLeft = getScreenWidth() - inset - BUTTON_WIDTH + ViewUtils.dpToPx(18);

            if (expanded) {
                float iconTop = BAR_HEIGHT / 3;
                iconRect = new RectF(iconLeft, iconTop, iconLeft + ICON_SIZE_WHEN_EXPANDED, iconTop + ICON_SIZE_WHEN_EXPANDED);
                drawDockedButton(canvas, getScreenWidth() - inset - BUTTON_WIDTH, getScreenWidth() - inset , paint);
                icon = largeIcon;
            }
            else {
                iconLeft = getScreenWidth() - inset - BUTTON_WIDTH + ViewUtils.dpToPx(22);
                float iconTop = BAR_HEIGHT / 5;
                iconRect = new RectF(iconLeft, iconTop, iconLeft + ICON_SIZE_WHEN_COLLAPSED, iconTop + ICON_SIZE_WHEN_COLLAPSED);
                icon = smallIcon;
            }

            // The icon is null when the bitmap cache had none; the button is then drawn without
            // it.
            if (icon != null)
                canvas.drawBitmap(icon, null, iconRect, paint);

        } catch (Exception e) {
            Logger.debug("Failed creating close circle. message: %s. ", e.getMessage());
        }
    }

    /**
     * Draws a 50px rounded bar centred on x, from x - 25 to x + 25, so the bar's square edge at x
     * is covered by a rounded cap.
     */
    private void drawEndBar(Canvas canvas, Paint paint, float x) {
        int width = 50;
        int leftMargin = -25;


        RectF cellRect = new RectF(
                x + leftMargin,
                topY,
                x + width + leftMargin,
                topY + BAR_HEIGHT
        );

        float radiusX = 90;
        float radiusY = 90;
        canvas.drawRoundRect(cellRect, radiusX, radiusY, paint);

    }

    /** Apply shadow underneath the object on the canvas */
    private void applyShadow(Paint paint, float shadowRadius, float dx, float dy) {
        // Besides the shadow, every call switches the whole view to a hardware layer with this
        // paint.
        paint.setShadowLayer(shadowRadius, dx, dy, Color.parseColor(SHADOW_COLOR));
        setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    /** Check if both this step and the previous one are empty */
    private boolean hasGap(int i) {
        // Only used by computeCellRects, which starts such a cell 1px further right.
        return i > 0 && steps.get(i - 1).isEmpty() && steps.get(i).isEmpty();
    }

    /** Draw each step cell */
    private void drawCells(Canvas canvas) {
        // For each step, picks the cell color from its state, uses activePaint for the current
        // cell and draws a visited dot or a play triangle on the other cells. After the loop the
        // toggle's end cap and button take cellPaint's last color passed through adjustColor with
        // 0.9, so they follow the color of the last cell drawn.
        try {
            int indicatorRadius = ViewUtils.dpToPx(STEP_SIZE + 4);
            numberPaint.setColor(Color.parseColor(DefaultValues.VISITED_COLOR));

            for (int i = 0; i < stepCount; i++) {

                // When there is no state for i, the cell keeps the color the paint had from the
                // previous cell.
                if (i < cellStates.size()) {
                    setCellColor(cellStates.get(i));
                }

                    RectF cell = cellRects.get(i);


                    // Only non-current cells lose their shadow, including the one drawTopBar left
                    // on cellPaint.
                    Paint paint = cellPaint;
                    // The dot radius is 5dp but never wider than the cell, e.g. 15px when
                    // dpToPx(5) is 15, unless the cell is narrower.
                    float radius = indicatorRadius < cell.width() ? indicatorRadius : cell.width();

                    // Use the active paint for the current step cell
                    if (i == currentStep) {
                        paint = activePaint;
                    } else paint.clearShadowLayer();

                    // In collapsed mode the first cell gets a rounded cap on its left edge, drawn
                    // before the cell so the cell covers its right half.
                    if (insetActive && i == 0) {
                        drawEndBar(canvas, paint, cell.left);
                    }

                    canvas.drawRect(cell, paint);         // background


                    // Visited steps show a dot in the visited color; the current step shows its
                    // number instead, drawn later by drawCurrentStep.
                    if (i != currentStep && steps.get(i).isVisited())
                        canvas.drawCircle(cell.centerX(), cell.centerY(), radius, numberPaint);

                    if (i != currentStep && steps.get(i).isPlayable()) {
                        Path arrowPath = new Path();
                        arrowPath.setFillType(Path.FillType.EVEN_ODD);

                        // Right-pointing triangle: left side at centre - r/2, tip at centre + r,
                        // height 2r. With r = 15, 15 / 2 is 7 in integer math, so the shape is
                        // 22px wide and 30px tall.
                        arrowPath.moveTo(cell.centerX() - indicatorRadius / 2, cell.centerY() - indicatorRadius);
                        arrowPath.lineTo(cell.centerX() + indicatorRadius, cell.centerY());
                        arrowPath.lineTo(cell.centerX() - indicatorRadius / 2, cell.centerY() + indicatorRadius);

                        arrowPath.lineTo(cell.centerX() - indicatorRadius / 2, cell.centerY() - indicatorRadius);

                        arrowPath.close();
                        canvas.drawPath(arrowPath, arrowPaint);
                    }
            }

            // A copy, so recoloring it leaves cellPaint as it is.
            Paint toggleBackgroundPaint = new Paint(cellPaint);

            toggleBackgroundPaint.setColor(ViewUtils.adjustColor(cellPaint.getColor(), 0.9f));

            // The end cap sits on the bar's right end and the button is drawn over it.
            drawEndBar(canvas, toggleBackgroundPaint, getScreenWidth() - inset);
            drawCloseButton(canvas, toggleBackgroundPaint);
        } catch (Exception e) {
            Logger.debug("Draw progress tracker cells error: " + e.getLocalizedMessage());
        }
    }

    /** Determines if a separator is drawn before the cell */
    private boolean needsSeparator(int i) {
        // Any exception, e.g. steps shorter than cellRects, is logged and counts as no separator.
        try {
            // Don't draw separators for the first cell, next to empty cells and next to the current step
            return i != 0 && i != currentStep && i != currentStep + 1 &&
                    !steps.get(i).isEmpty() && !steps.get(i - 1).isEmpty();
        } catch (Exception e) {
            Logger.debug("Draw progress tracker separator error: " + e.getLocalizedMessage());
        }
        return false;
    }

    /** Draw external lines between step cells */
    private void drawSeparators(Canvas canvas) {
        try {
            // Adds a short separator at the left edge of each cell that needsSeparator accepts,
            // and a full-height line at the right edge of the last cell.
            for (int i = 0; i < cellRects.size(); i++) {

                if (needsSeparator(i)) {
                    float x = cellRects.get(i).left;
                    canvas.drawLine(x, separatorTop, x, separatorTop + SEPARATOR_HEIGHT, separatorPaint);
                }

                if (i == cellRects.size() - 1) {
                    float x = cellRects.get(i).right;
                    canvas.drawLine(x, topY, x, topY + BAR_HEIGHT, separatorPaint);
                }
            }
        } catch (Exception e) {
            Logger.debug("Draw progress tracker separator error: " + e.getLocalizedMessage());
        }
    }

    /** Draw active step cell */
    private void drawCurrentStep(Canvas canvas) {

        // currentPaint may still hold the overlay color from drawTotalNumber, so it is set again
        // here before the marker is drawn.
        setCurrentStepColor(currentPaint);
        canvas.drawRect(currentStepX, topY, currentStepX + STEP_WIDTH, topY + BAR_HEIGHT, currentPaint);
        drawArrow(canvas, currentStepX, currentStepX + STEP_WIDTH);
        if (!hidden) {
            drawCurrentNumber(canvas);
        }
    }

    /**
     * Rebuilds the layout from the stored data; the order matters because updateOverflow reads
     * cellWidth and computeCellRects reads overflow.
     */
    private void refresh() {

        try {
            // Any refresh shows the current number again.
            hidden = false;
            // Integer division: with a 1080px screen, a 150px button, no inset and 7 steps, 930 /
            // 7 gives 132 and the remainder is dropped. With 0 steps the division throws and the
            // catch only logs it.
            cellWidth = (getScreenWidth() - BUTTON_WIDTH - inset * 2) / (stepCount);

            updateOverflow();
            computeCellRects();

            if (lastStep == -1) lastStep= currentStep;

            // A step change slides the marker; otherwise it is placed at once and colored for its
            // step.
            if (lastStep != currentStep) {
                animateStep();
                lastStep = currentStep;
            } else {

                setCurrentStepColor(activePaint);

                updateCurrentX();
            }
        } catch (Exception e) {
             Logger.debug("Could not update progress tracker view: " + e.getLocalizedMessage());
        }
    }

    /** Draw the number of the current step */
    private void drawCurrentNumber(Canvas canvas) {
        // Shown 1-based: index 0 is drawn as 1.
        String text = Integer.toString(currentStep  + 1) ;
        RectF cell = cellRects.get(currentStep);

        // Centred on the marker, not on the cell, so the number moves with the slide.
        float centerX = currentStepX + STEP_WIDTH / 2;
        float centerY = textY(cell);

        // Visited steps draw the number with numberPaint, whose color is chosen here; others use
        // the text color.
        if (steps.get(currentStep).isVisited()) {
            if (variant> 0 && currentStep < cellStates.size())
                numberPaint.setColor(Color.parseColor(DefaultValues.VISITED_COLOR));
            else
                numberPaint.setColor(Color.parseColor(DefaultValues.CURRENT_STEP_COLOR));

            canvas.drawText(text, centerX, centerY, numberPaint);
        }
        else
            canvas.drawText(text, centerX, centerY, textPaint);
    }

    /** Assign the right X coordinate to the current step rect */
    private void updateCurrentX() {
        // Centres the marker on its cell, except on the first cell when cells are narrower than
        // the marker: with an 80px cell and a 102px marker the centre rule gives 40 - 51 = -11, so
        // the marker is pinned at 0.
        if (currentStep == 0 && cellWidth < STEP_WIDTH) {
            currentStepX = 0;
        } else
            currentStepX = cellRects.get(currentStep).centerX() - STEP_WIDTH / 2;
    }

    /** Draw the step count on the last cell */
    private void drawTotalNumber(Canvas canvas) {
        // The count goes on the last cell, or in overflow on an overlay at the row's right end,
        // because in overflow the text may not fit a cell.
        String text = Integer.toString(stepCount);
        RectF cell;
        float centerX;
        float centerY;

        if (overflow) {
            cell = drawEndOverlay(canvas);
        } else {
            cell = cellRects.get(cellRects.size() - 1);
        }

        centerX = cell.centerX();
        centerY = textY(cell);
        canvas.drawText(text, centerX, centerY, textPaint);
    }

    /** Draw final step cell to hide the last step mark */
    private RectF drawEndOverlay(Canvas canvas) {

        // Recolors the shared currentPaint; drawCurrentStep sets it again before using it.
        Paint paint = currentPaint;

        if (variant > 0)
            paint.setColor(Color.parseColor(DefaultValues.CURRENT_PROGRESS_COLOR));
        else
            paint.setColor(Color.parseColor(DefaultValues.CURRENT_STEP_COLOR));

        // The overlay ends where the toggle button starts, so it covers the row's last cell and
        // leaves the button uncovered.
        int endX = getScreenWidth() - inset - BUTTON_WIDTH;
        float startX = endX - STEP_WIDTH;

        RectF cell = new RectF(startX, topY, endX, topY + BAR_HEIGHT);
        canvas.drawRect(cell, paint);
        return cell;
    }

    /** Y coordinate of text for the cell rect */
    private int textY(RectF cellRect) {
        // Baseline that centres the text vertically: ascent is negative, so subtracting half of
        // descent + ascent moves the baseline down from the centre.
        return (int) (cellRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2);
    }

    /** Determine if cells should be rearranged for the available screen width */
    private void updateOverflow() {
        // Overflow holds when the steps at CELL_SPACING apart plus one marker exceed the screen,
        // or the total count is wider than a cell less 2px. E.g. 20 steps with 36px spacing and a
        // 102px marker need 19 * 36 + 102 = 786px, which fits a 1080px screen, yet "20" may still
        // be too wide for a 46px cell.
        overflow = false;
        try {
            int j = stepCount - 1;
            float bounds = j * CELL_SPACING + STEP_WIDTH;
            if (bounds > getScreenWidth()) overflow = true;
            String totalCountText = Integer.toString(stepCount);
            float textWidth = textPaint.measureText(totalCountText);
            if (textWidth > cellWidth -  2) overflow = true;
        } catch (Exception e) {
            Logger.debug("Could not get progress tracker overlay data: " +
                    e.getLocalizedMessage());
            overflow = false;
        }
    }

    /**
     * Returns 0 when the size can't be read, and the width math then uses 0 as it is.
     */
    private int getScreenWidth() {
        int result = 0;
        try {
            result = ViewUtils.getScreenSize().x;
        } catch (Exception e) {
                Logger.debug("Could not get screen width: " +
                        e.getLocalizedMessage());
        }
        return result;
    }

    /** Generate data for each step cell */
    private void computeCellRects() {
        // Lays out the cells left to right from the cellStartX field, each starting where the last
        // ended. In overflow the current cell gets the marker's full STEP_WIDTH while the others
        // keep cellWidth. An empty cell after an empty one starts 1px later, and each state is
        // recorded alongside its rect.
        try {
            int screenWidth = getScreenWidth();
            cellRects = new ArrayList<>();
            cellStates = new ArrayList<>();
            // Local copy so the loop can advance it without moving the field the animator drives.
            float cellStartX = this.cellStartX;

            for (int i = 0; i < stepCount; i++) {
                float cellEndX = 0f;
                if (overflow && i == currentStep)
                    cellEndX = cellStartX + STEP_WIDTH;
                else
                    cellEndX = cellStartX + cellWidth;

                // Cells that would run past the screen are cut at its edge.
                if (cellEndX > screenWidth) cellEndX = screenWidth;

                if (hasGap(i)) cellStartX++;
                RectF cellRect = new RectF(cellStartX, topY, cellEndX, topY + BAR_HEIGHT);
                cellRects.add(cellRect);
                cellStates.add(steps.get(i).getState());
                cellStartX = cellEndX;
            }

            // The row's end minus the screen width, measured once from the first overflowing
            // layout after reset.
            if (overflow && overflowOffset == -1)
                overflowOffset = cellStartX - getScreenWidth();
        } catch (Exception e) {
            Logger.debug("Could not update progress tracker cells data: " +
                    e.getLocalizedMessage());
        }
    }

    /** Animate the transition from one step to the other  */
    private void animateStep() {
        try {
            // In overflow, each step moved forward scrolls the row left by overflowOffset /
            // (stepCount - 1), and each step moved back scrolls it right as much. For example,
            // 300px over 7 steps is 50px per step, so the whole overflow is used up by the last
            // step.
            float rowShift = overflow ? -overflowOffset / (stepCount - STEP_SIZE) * (currentStep - lastStep) : 0;
            // The property names are only keys read back in the update listener. ValueAnimator
            // calls no setters, so the names must match getAnimatedValue. The marker's target is
            // the current cell where the slide leaves it.
            PropertyValuesHolder stepXHolder = PropertyValuesHolder.ofFloat("currentStepStartX", currentStepX, cellRects.get(currentStep).centerX() - STEP_WIDTH / 2 + rowShift);
            PropertyValuesHolder cellXHolder = PropertyValuesHolder.ofFloat("cellStartX", cellStartX, cellStartX + rowShift);
            ValueAnimator slide = new ValueAnimator();
            
            // Only in overflow does the row itself slide; otherwise just the marker moves.
            if (overflow) {
                slide.setValues(stepXHolder, cellXHolder);
            } else {
                slide.setValues(stepXHolder);
            }

            slide.setDuration(ANIM_DURATION);

            slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // In overflow each frame moves the row start and lays out all cells again from
                    // it, so the cells scroll with the marker.
                    if (overflow) {
                        cellStartX = (float) animation.getAnimatedValue("cellStartX");
                        computeCellRects();
                    }

                    // The marker's frame value is read on every frame; invalidate then redraws
                    // with it.
                    currentStepX = (float) animation.getAnimatedValue("currentStepStartX");
                    invalidate();
                }
            });

            slide.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    // The final color is set once the slide ends, after the start listener may
                    // have given activePaint the cell color.
                    setCurrentStepColor(activePaint);
                    invalidate();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    // activePaint is what drawCells uses for the current cell, so during the slide
                    // a state-0 current cell is drawn in cellPaint's current color.
                    if (currentStep < cellStates.size() && cellStates.get(currentStep) == 0)
                        activePaint.setColor(cellPaint.getColor());

                }
            });

            slide.start();
        } catch (Exception e) {
             Logger.debug("Could not init progress tracker animations: " +
                    e.getLocalizedMessage());
        }
    }

    private void initPaints() {
        initCellPaint();
        initCurrentPaint();
        initActivePaint();
        initSeparatorPaint();
        initTextPaints();
    }

    /** Paint for the step cells */
    private void initCellPaint() {
        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setAntiAlias(true);
        cellPaint.setStrokeWidth(STEP_SIZE);
    }

    /** Paint for the current step marker */
    private void initCurrentPaint() {
        currentPaint = new Paint();
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setAntiAlias(true);
        currentPaint.setStrokeWidth(STEP_SIZE);
        currentPaint.setColor(Color.parseColor(DefaultValues.CURRENT_STEP_COLOR));
        // This 5px shadow lasts until drawArrow replaces it with a 2px one.
        applyShadow(currentPaint, 5f, 0, 0);
    }

    /** Paint for the current step cell */
    private void initActivePaint() {
        activePaint = new Paint();
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setAntiAlias(true);
        activePaint.setStrokeWidth(STEP_SIZE);
        // activePaint fills the current cell in drawCells; refresh and the animator recolor it for
        // each step.
        activePaint.setColor(Color.parseColor(DefaultValues.CURRENT_STEP_COLOR));
    }

    /** Paint for cell separators */
    private void initSeparatorPaint() {
        separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor(DefaultValues.TEXT_COLOR));
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(STEP_SIZE);
    }

    private void initTextPaints() {
        // Number paint
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor(DefaultValues.TEXT_COLOR));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // numberPaint is also the visited-dot paint in drawCells, which sets its color there
        // before use.
        numberPaint = new Paint();
        numberPaint.setColor(Color.parseColor(DefaultValues.CURRENT_STEP_COLOR));
        numberPaint.setStyle(Paint.Style.FILL);
        numberPaint.setTextSize(TEXT_SIZE);
        numberPaint.setTextAlign(Paint.Align.CENTER);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.parseColor(DefaultValues.ARROW_COLOR));
        arrowPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * With variant above 0, state 0 maps to the secondary color, 1 to the error color and 2 or 3
     * to the success color; any other state leaves the paint's previous color. With variant 0
     * every cell is primary.
     */
    private void setCellColor(int cellState) {
        if (variant > 0) {
            switch (cellState) {
                case 0:
                    cellPaint.setColor(Color.parseColor(DefaultValues.SECONDARY_COLOR));
                    break;
                case 1:
                    cellPaint.setColor(Color.parseColor(DefaultValues.ERROR_COLOR));
                    break;
                case 2:
                case 3:
                    cellPaint.setColor(Color.parseColor(DefaultValues.SUCCESS_COLOR));
                    break;
                default:
                    break;
            }

        } else {
            cellPaint.setColor(Color.parseColor(DefaultValues.PRIMARY_COLOR));
        }
    }

    /**
     * Same state mapping for the marker, except state 0 uses the current-progress color. Without a
     * variant, or with no state for currentStep, the step's visited flag chooses between the
     * visited and current-step colors.
     */
    private void setCurrentStepColor(Paint paint) {
        if (variant> 0 && currentStep < cellStates.size()) {
            switch (cellStates.get(currentStep)) {
                case 0:
                    paint.setColor(Color.parseColor(DefaultValues.CURRENT_PROGRESS_COLOR));
                    break;
                case 1:
                    paint.setColor(Color.parseColor(DefaultValues.ERROR_COLOR));
                    break;
                case 2:
                case 3:
                    paint.setColor(Color.parseColor(DefaultValues.SUCCESS_COLOR));
                    break;
                default:
                    break;
            }

        } else if (steps.get(currentStep).isVisited()) {
            paint.setColor(Color.parseColor(DefaultValues.VISITED_COLOR));
        } else
            paint.setColor(Color.parseColor(DefaultValues.CURRENT_STEP_COLOR));
    }

    /**
     * Switches between no inset and a 20dp inset on both sides; the row start moves to the new
     * inset and refresh lays the cells out again in the new width.
     */
    public void toggleExpanded() {
        if (inset == 0) {
            inset = ViewUtils.dpToPx(20);
            expanded = false;
            insetActive = true;
        } else {
            inset = 0;
            expanded = true;
            insetActive = false;
        }

        cellStartX = inset;

        refresh();
        invalidate();
    }

    /**
     * stepCount, currentStep and steps must agree: refresh and the draws index steps and cellRects
     * by currentStep and by every i below stepCount.
     */
    public void setData(StepEditEvent stepEvent) {
        try {
            stepCount = stepEvent.getTotal();
            currentStep = stepEvent.getCurrentStep();
            steps = stepEvent.getSteps();
            variant = stepEvent.getSearchCount();
            refresh();
            // An animated step change redraws on its own; new states or counts need a redraw too.
            invalidate();
        } catch (Exception e) {
             Logger.debug("Could not update progress tracker data: " +
                    e.getLocalizedMessage());
        }
    }

    /**
     * Puts the animation fields back so the next refresh measures overflow again and places the
     * marker without animating; the step data itself is kept.
     */
    public void reset() {
        cellStartX = inset;
        currentStepX = -1;
        overflowOffset = -1;
        lastStep = -1;
        overflow = false;
    }

    /** Toggle the visibility of the current step number */
    public void toggleHidden() {
         // Flips the flag; the next refresh sets it back to false.
         hidden = !hidden;
        invalidate();
    }

    /**
     * Clears the flag, so drawCurrentStep draws the number on the next draw.
     */
    public void hide() {
        hidden = false;
        invalidate();
    }

    /**
     * These four bounds are the toggle button's area: from the button's left edge to the bar's
     * right end, and from the top down to the bar's bottom, or to the bottom of the curved tab
     * when expanded.
     */
    public int getEndX () {
        return getScreenWidth() - inset;
    }
    public int getEndY () {
        int y = expanded ? topY + BAR_HEIGHT + CURVE_HEIGHT : topY + BAR_HEIGHT;
        return y;
    }
    public int getStartX () {
        return getScreenWidth() - inset - BUTTON_WIDTH;
    }
    public int getStartY () {
        return topY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn with no steps; the draws below would index empty lists.
        if (stepCount <= 0) return;
        // Bar, cells, separators, count, marker: each layer covers the ones before it.
        drawTopBar(canvas);
        drawCells(canvas);
        drawSeparators(canvas);
        drawTotalNumber(canvas);
        drawCurrentStep(canvas);
    }
}

package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Tooltip engine: a bubble (ArrowBubbleDrawable) holding a text or a content view, placed on one
 * side of a target with its arrow pointing at the target's centre. The target is an anchor view,
 * or a rectangle in the coordinates of the view the tooltip is shown in.
 */
public class TooltipManager {

    private static final String TAG = "TooltipManager";

    /**
     * Turns on the tooltip engine's logging (SdkUtils.log).
     */
    public static boolean debugEnabled = false;

    /**
     * The tooltip is placed each time it is laid out.
     */
    public static final int TARGET_MODE_FIXED = 0;
    /**
     * The tooltip also follows its anchor view when the anchor moves between layouts.
     */
    public static final int TARGET_MODE_FOLLOW = 1;

    /**
     * Where the tooltip sits relative to its target; the arrow is on the opposite edge.
     */
    public enum ArrowSide {
        TOP, BOTTOM, LEFT, RIGHT
    }

    public interface TooltipListener {
        void onTooltipShown(TooltipView tooltip);

        void onTooltipHidden(TooltipView tooltip);

        /**
         * The tooltip could not be shown: it has no target.
         */
        void onTooltipFailed(TooltipView tooltip);

        /**
         * The user closed the tooltip, by a tap on it (containsTap) or outside it.
         */
        void onTooltipClosed(TooltipView tooltip, boolean fromUser, boolean containsTap);
    }

    public interface PopoverListener {
        /**
         * The anchor view was attached to a window again and the tooltip placed against it.
         */
        void onAnchorAttached(View anchor);

        /**
         * A tooltip holding a content view was closed; cancel is true when the tap that closed it
         * fell outside the tooltip.
         */
        void onSurveyFinished(boolean cancel);
    }

    /**
     * Which inner paddings the bubble gets around its text or content.
     */
    public static class TooltipPadding {
        private boolean horizontal = true;
        private boolean vertical = true;

        public TooltipPadding configure(boolean horizontal, boolean vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
            return this;
        }
    }

    /**
     * Builder of a tooltip's look and behaviour. Sizes are in pixels except the font size (sp).
     */
    public static class PopoverStyle {
        private final int id;
        private View content;
        private boolean fitContent;
        private View anchor;
        private ArrowSide side = ArrowSide.TOP;
        private Integer maxWidth;
        private Rect targetRect;
        private TooltipPadding padding = new TooltipPadding();
        private long gap;
        private boolean overlay;
        private WalkthroughPromotion walkthrough;
        private CharSequence text;
        private Typeface typeface;
        /**
         * Corner radius of the bubble, read by ArrowBubbleDrawable.
         */
        int radius;
        /**
         * Fill colour of the bubble, read by ArrowBubbleDrawable.
         */
        int fillColor = Color.WHITE;
        private double fontSize;
        private String textColor;
        private long fadeDuration = 300;
        private Long hideDuration;
        private long showDelay;
        private boolean dismissible;
        private boolean animated = true;
        private boolean arrowEnabled = true;
        private int targetMode = TARGET_MODE_FIXED;
        private TooltipListener listener;
        private PopoverListener popoverListener;

        /**
         * The id is given to the tooltip view.
         */
        public PopoverStyle(int id) {
            this.id = id;
        }

        /**
         * A view to show instead of a text. With fitContent, its own layout size is dropped and it
         * wraps its content inside the bubble.
         */
        public PopoverStyle setContainer(View content, boolean fitContent) {
            this.content = content;
            this.fitContent = fitContent;
            return this;
        }

        /**
         * The anchor view may be null when a target rectangle is given. A null or non-positive
         * maxWidth leaves the width to the parent.
         */
        public PopoverStyle setTarget(View anchor, ArrowSide side, Integer maxWidth) {
            this.anchor = anchor;
            if (side != null) {
                this.side = side;
            }
            this.maxWidth = maxWidth;
            return this;
        }

        public PopoverStyle setTargetRect(Rect targetRect) {
            this.targetRect = targetRect != null ? new Rect(targetRect) : null;
            return this;
        }

        /**
         * gap is the distance between the target and the arrow tip.
         */
        public PopoverStyle setPadding(TooltipPadding padding, long gap) {
            if (padding != null) {
                this.padding = padding;
            }
            this.gap = gap;
            return this;
        }

        /**
         * With an overlay, a tap anywhere outside the tooltip closes it and is not passed on.
         */
        public PopoverStyle setOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        /**
         * The walkthrough's default animation is used when show() is given none.
         */
        public PopoverStyle setWalkthrough(WalkthroughPromotion walkthrough) {
            this.walkthrough = walkthrough;
            return this;
        }

        public PopoverStyle setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public PopoverStyle setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public PopoverStyle setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        /**
         * 0 keeps the default text size.
         */
        public PopoverStyle setFontSize(double fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        /**
         * The text colour; an ElementStyle keeps it as its border colour.
         */
        public PopoverStyle setTextColor(String textColor) {
            this.textColor = textColor;
            return this;
        }

        /**
         * The fill colour, opacity included; an ElementStyle keeps it as its corner radius. Null
         * keeps white.
         */
        public PopoverStyle setFillColor(Integer fillColor) {
            if (fillColor != null) {
                this.fillColor = fillColor;
            }
            return this;
        }

        public PopoverStyle setFadeDuration(long fadeDuration) {
            this.fadeDuration = fadeDuration;
            return this;
        }

        /**
         * A tap on the tooltip itself (outside any clickable content) closes it.
         */
        public PopoverStyle setDismissible(boolean dismissible) {
            this.dismissible = dismissible;
            return this;
        }

        /**
         * Without animation the tooltip appears and disappears at once.
         */
        public PopoverStyle setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public PopoverStyle setArrowEnabled(boolean arrowEnabled) {
            this.arrowEnabled = arrowEnabled;
            return this;
        }

        /**
         * Fade-out time; the fade-in time is used while this is not set.
         */
        public PopoverStyle setHideDuration(long hideDuration) {
            this.hideDuration = hideDuration;
            return this;
        }

        public PopoverStyle setShowDelay(long showDelay) {
            this.showDelay = showDelay;
            return this;
        }

        public PopoverStyle setTargetMode(int targetMode) {
            this.targetMode = targetMode;
            return this;
        }

        public PopoverStyle setListener(TooltipListener listener) {
            this.listener = listener;
            return this;
        }

        public PopoverStyle setPopoverListener(PopoverListener popoverListener) {
            this.popoverListener = popoverListener;
            return this;
        }

        public PopoverStyle build() {
            return this;
        }
    }

    public static TooltipView create(Activity activity, PopoverStyle style) {
        return new TooltipView(activity, style);
    }

    /**
     * The bubble view. It is added to the view given to show() and moves itself into place each
     * time it is laid out, so its translation stays free for show and hide animations.
     */
    public static class TooltipView extends FrameLayout {

        private final PopoverStyle style;
        private final ArrowBubbleDrawable bubble;
        private final int arrowInset;
        private final int screenMargin;
        private ViewGroup host;
        private View overlay;
        private Rect bounds;
        private Rect lastTarget;
        private AnimationSettings animationSettings;
        private boolean revealPending = false;
        private boolean closing = false;

        private final OnLayoutChangeListener layoutListener = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (revealPending) {
                    revealPending = false;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reveal();
                        }
                    }, style.showDelay);
                }
            }
        };

        private final ViewTreeObserver.OnPreDrawListener followListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Rect target = resolveTarget();
                if (target != null && !target.equals(lastTarget)) {
                    requestLayout();
                }
                return true;
            }
        };

        private final OnAttachStateChangeListener anchorWatcher = new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View anchor) {
                requestLayout();
                if (style.popoverListener != null) {
                    style.popoverListener.onAnchorAttached(anchor);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View anchor) {
                hide();
            }
        };

        TooltipView(Activity activity, PopoverStyle style) {
            super(activity);
            this.style = style;
            this.arrowInset = dp(activity, 10);
            this.screenMargin = dp(activity, 8);
            setId(style.id);
            bubble = new ArrowBubbleDrawable(activity, style);
            setBackground(bubble);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setElevation(dp(activity, 4));
            }
            int horizontal = arrowInset + (style.padding.horizontal ? dp(activity, 12) : 0);
            int vertical = arrowInset + (style.padding.vertical ? dp(activity, 8) : 0);
            setPadding(horizontal, vertical, horizontal, vertical);

            if (style.content != null) {
                if (style.content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) style.content.getParent()).removeView(style.content);
                }
                if (style.fitContent) {
                    style.content.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
                addView(style.content);
            } else {
                addView(createText(activity, style), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }

            if (style.dismissible) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close(true);
                    }
                });
            }
        }

        private static TextView createText(Context context, PopoverStyle style) {
            TextView textView = new TextView(context);
            textView.setText(style.text);
            if (style.typeface != null) {
                textView.setTypeface(style.typeface);
            }
            if (style.fontSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) style.fontSize);
            }
            int textColor = Color.DKGRAY;
            try {
                if (style.textColor != null) {
                    textColor = Color.parseColor(style.textColor.trim());
                }
            } catch (IllegalArgumentException e) {
                SdkUtils.log(TAG, Log.WARN, "bad text colour %s", style.textColor);
            }
            textView.setTextColor(textColor);
            return textView;
        }

        private static int dp(Context context, int value) {
            return (int) (value * context.getResources().getDisplayMetrics().density);
        }

        /**
         * Limits the bubble to the style's maximum width and to its host less a margin on each
         * side.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int available = MeasureSpec.getSize(widthMeasureSpec);
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int limit = available - 2 * screenMargin;
                if (style.maxWidth != null && style.maxWidth > 0) {
                    limit = Math.min(limit, style.maxWidth);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(limit, 0), MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Adds the tooltip to the host and shows it once it is measured and placed. Without a
         * target, nothing is added and the listener hears of the failure.
         */
        public void show(ViewGroup host, AnimationSettings settings) {
            if (settings == null && style.walkthrough != null) {
                settings = style.walkthrough.getDefaultAnimation();
            }
            this.animationSettings = settings;
            if (host == null || (style.anchor == null && style.targetRect == null && bounds == null)) {
                SdkUtils.log(TAG, Log.ERROR, "tooltip %d has no host or no target", style.id);
                if (style.listener != null) {
                    style.listener.onTooltipFailed(this);
                }
                return;
            }
            if (getParent() != host) {
                if (getParent() instanceof ViewGroup) {
                    clear();
                }
                this.host = host;
                if (style.overlay) {
                    addOverlay(host);
                }
                setVisibility(INVISIBLE);
                addOnLayoutChangeListener(layoutListener);
                host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                watchAnchor(true);
            }
            closing = false;
            revealPending = true;
            requestLayout();
        }

        /**
         * Shows a hidden tooltip again where it was shown before; a cleared one stays gone.
         */
        public void show() {
            if (host != null && getParent() == host && getVisibility() != VISIBLE) {
                requestLayout();
                reveal();
            }
        }

        public void hide() {
            hide(null);
        }

        /**
         * Removes the tooltip (and its overlay) from its host and stops watching the anchor.
         */
        public void clear() {
            revealPending = false;
            removeOnLayoutChangeListener(layoutListener);
            watchAnchor(false);
            if (overlay != null && overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            overlay = null;
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
            host = null;
        }

        /**
         * Hides the tooltip, then clears it.
         */
        public void dismiss() {
            hide(new Runnable() {
                @Override
                public void run() {
                    clear();
                }
            });
        }

        /**
         * Points the tooltip at a new target rectangle, in its host's coordinates.
         */
        public void setBounds(Rect rect) {
            bounds = rect != null ? new Rect(rect) : null;
            requestLayout();
        }

        private void close(boolean containsTap) {
            if (closing) {
                return;
            }
            closing = true;
            dismiss();
            if (style.listener != null) {
                style.listener.onTooltipClosed(this, true, containsTap);
            }
            if (style.content != null && style.popoverListener != null) {
                style.popoverListener.onSurveyFinished(!containsTap);
            }
        }

        private void addOverlay(ViewGroup host) {
            overlay = new View(getContext());
            overlay.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        close(false);
                    }
                    return true;
                }
            });
            host.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        private void watchAnchor(boolean watch) {
            View anchor = style.anchor;
            if (anchor == null) {
                return;
            }
            anchor.removeOnAttachStateChangeListener(anchorWatcher);
            anchor.getViewTreeObserver().removeOnPreDrawListener(followListener);
            if (watch) {
                anchor.addOnAttachStateChangeListener(anchorWatcher);
                if (style.targetMode == TARGET_MODE_FOLLOW) {
                    anchor.getViewTreeObserver().addOnPreDrawListener(followListener);
                }
            }
        }

        /**
         * Bounds set through setBounds win; then a window-attached anchor view; then the style's
         * target rectangle. The result is in the host's coordinates.
         */
        private Rect resolveTarget() {
            if (bounds != null) {
                return bounds;
            }
            View anchor = style.anchor;
            if (anchor != null && anchor.getWindowToken() != null && host != null) {
                int[] anchorLocation = new int[2];
                int[] hostLocation = new int[2];
                anchor.getLocationInWindow(anchorLocation);
                host.getLocationInWindow(hostLocation);
                int left = anchorLocation[0] - hostLocation[0];
                int top = anchorLocation[1] - hostLocation[1];
                return new Rect(left, top, left + anchor.getWidth(), top + anchor.getHeight());
            }
            return style.targetRect;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            place();
        }

        /**
         * Wherever the host laid it, the bubble moves to its side of the target, to the other
         * side when only that one has room, kept inside the host. The arrow points at the
         * target's centre.
         */
        private void place() {
            Rect target = resolveTarget();
            if (host == null || getParent() != host || target == null) {
                return;
            }
            lastTarget = new Rect(target);
            int width = getWidth();
            int height = getHeight();
            int hostWidth = host.getWidth();
            int hostHeight = host.getHeight();
            int gap = (int) style.gap;
            ArrowSide side = style.side;
            switch (side) {
                case TOP:
                    if (target.top - gap - height < 0 && target.bottom + gap + height <= hostHeight) {
                        side = ArrowSide.BOTTOM;
                    }
                    break;
                case BOTTOM:
                    if (target.bottom + gap + height > hostHeight && target.top - gap - height >= 0) {
                        side = ArrowSide.TOP;
                    }
                    break;
                case LEFT:
                    if (target.left - gap - width < 0 && target.right + gap + width <= hostWidth) {
                        side = ArrowSide.RIGHT;
                    }
                    break;
                case RIGHT:
                    if (target.right + gap + width > hostWidth && target.left - gap - width >= 0) {
                        side = ArrowSide.LEFT;
                    }
                    break;
            }

            float x;
            float y;
            switch (side) {
                case TOP:
                    x = target.centerX() - width / 2f;
                    y = target.top - gap - height;
                    break;
                case BOTTOM:
                    x = target.centerX() - width / 2f;
                    y = target.bottom + gap;
                    break;
                case LEFT:
                    x = target.left - gap - width;
                    y = target.centerY() - height / 2f;
                    break;
                default:
                    x = target.right + gap;
                    y = target.centerY() - height / 2f;
                    break;
            }
            x = Math.max(0, Math.min(x, hostWidth - width));
            y = Math.max(0, Math.min(y, hostHeight - height));

            Rect placed = new Rect((int) x, (int) y, (int) x + width, (int) y + height);
            if (!SdkUtils.containsInset(new Rect(0, 0, hostWidth, hostHeight), placed, 0)) {
                SdkUtils.log(TAG, Log.WARN, "tooltip %d does not fit its host", style.id);
            }

            // The drawable takes the arrow point relative to its body, which is inset on all sides.
            Point arrowPoint = style.arrowEnabled
                    ? new Point(target.centerX() - (int) x - arrowInset, target.centerY() - (int) y - arrowInset)
                    : null;
            bubble.setArrow(side, arrowInset, arrowPoint);
            offsetLeftAndRight((int) x - getLeft());
            offsetTopAndBottom((int) y - getTop());
        }

        private void reveal() {
            setVisibility(VISIBLE);
            ObjectAnimator animator = null;
            if (animationSettings != null) {
                animator = Animations.createAnimator(this, animationSettings, true);
            } else if (style.animated) {
                animator = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f).setDuration(style.fadeDuration);
            }
            if (animator != null) {
                animator.start();
            } else {
                setAlpha(1f);
            }
            SdkUtils.log(TAG, Log.DEBUG, "tooltip %d shown", style.id);
            if (style.listener != null) {
                style.listener.onTooltipShown(this);
            }
        }

        private void hide(final Runnable then) {
            revealPending = false;
            final Runnable done = new Runnable() {
                @Override
                public void run() {
                    setVisibility(INVISIBLE);
                    setAlpha(1f);
                    if (style.listener != null) {
                        style.listener.onTooltipHidden(TooltipView.this);
                    }
                    if (then != null) {
                        then.run();
                    }
                }
            };
            if (style.animated && getVisibility() == VISIBLE && getParent() != null) {
                long duration = style.hideDuration != null ? style.hideDuration : style.fadeDuration;
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ALPHA, getAlpha(), 0f).setDuration(duration);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        done.run();
                    }
                });
                animator.start();
            } else {
                done.run();
            }
        }
    }
}

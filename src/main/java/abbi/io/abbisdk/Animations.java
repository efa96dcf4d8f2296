package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Builds the show and hide animators for promotion views from their AnimationSettings.
 */
public class Animations {

    /**
     * False for a "none" type or a zero duration, where views simply appear and disappear.
     */
    public static boolean shouldAnimate(AnimationSettings settings) {
        return settings != null && !AnimationSettings.TYPE_NONE.equals(settings.getType()) && settings.getDuration() > 0;
    }

    /**
     * A "slide" moves the view in from, or out to, the bottom by its height; a "scale" grows it
     * from, or shrinks it to, nothing; any other type fades it. When shouldAnimate is false the
     * animator runs with no duration. Null without a view or settings.
     */
    public static ObjectAnimator createAnimator(View view, AnimationSettings settings, boolean show) {
        if (view == null || settings == null) {
            return null;
        }
        float from = show ? 0f : 1f;
        float to = show ? 1f : 0f;
        ObjectAnimator animator;
        if ("slide".equals(settings.getType())) {
            float height = view.getHeight() > 0 ? view.getHeight() : ViewUtils.getScreenSize().y;
            animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, (1f - from) * height, (1f - to) * height);
        } else if ("scale".equals(settings.getType())) {
            animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to));
        } else {
            animator = ObjectAnimator.ofFloat(view, View.ALPHA, from, to);
        }
        animator.setDuration(shouldAnimate(settings) ? settings.getDuration() : 0);
        return animator;
    }
}

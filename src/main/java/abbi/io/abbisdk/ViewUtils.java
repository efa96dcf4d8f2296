package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static view helpers: unit and colour conversion, screen and window geometry, view texts and
 * overlays added on top of the app's windows.
 */
public class ViewUtils {

    /**
     * Uses the system density, so it works before any context exists (static initialisers).
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, double dp) {
        return (int) Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Style font sizes are laid out in fixed-size boxes, so the user's font scale, which
     * setTextSize(COMPLEX_UNIT_SP, ...) applies, is divided out beforehand.
     */
    public static float scaleTextSize(double size) {
        return (float) (size / Resources.getSystem().getConfiguration().fontScale);
    }

    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * The colour with its alpha replaced by alpha (0..1).
     */
    public static int withAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Null for an empty or unparsable colour string.
     */
    public static Integer parseColorOrNull(String color, float alpha) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        try {
            return withAlpha(Color.parseColor(color.trim()), alpha);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Multiplies the red, green and blue channels by factor (below 1 darkens), keeping alpha.
     */
    public static int adjustColor(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    public static Point getScreenSize() {
        WindowManager wm = (WindowManager) ABBI.getApp().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * The height of the area campaigns are shown in, the current activity's content view (below
     * the status bar and any action bar); before it is laid out, the screen height less the status
     * bar, unless the current activity hides the status bar.
     */
    public static int adjustHeight(int height) {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        View content = activity == null ? null : activity.findViewById(android.R.id.content);
        if (content != null && content.getHeight() > 0) {
            return content.getHeight();
        }
        if (activity != null && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            return height;
        }
        return height - getStatusBarHeight(ABBI.getApp());
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True while the current activity shares the screen (multi-window or picture-in-picture), where
     * the operator bubble takes its small layout.
     */
    public static boolean isMinimized() {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static float getDistance(float x, float y, MotionEvent event) {
        return (float) Math.hypot(event.getX() - x, event.getY() - y);
    }

    /**
     * True when downTime (System.currentTimeMillis) is within the long-press timeout.
     */
    public static boolean isRecentTap(long downTime) {
        return System.currentTimeMillis() - downTime <= ViewConfiguration.getLongPressTimeout();
    }

    public static Rect getVisibleRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The text a view shows: a TextView's text, else its content description, else the first
     * text found among its children. Never null.
     */
    public static String getText(View view) {
        if (view == null) {
            return "";
        }
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            return ((TextView) view).getText().toString();
        }
        if (!TextUtils.isEmpty(view.getContentDescription())) {
            return view.getContentDescription().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = getText(group.getChildAt(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    public static boolean matchesText(View view, String text) {
        return view != null && getText(view).equals(text);
    }

    /**
     * The first direct child of group whose text equals text, or null.
     */
    public static View findViewByText(String text, ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (matchesText(group.getChildAt(i), text)) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The child showing the adapter position, or null when it is not laid out.
     */
    public static View getChildAtPosition(int position, AdapterView adapterView) {
        return adapterView.getChildAt(position - adapterView.getFirstVisiblePosition());
    }

    public static Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The app's action bar container (AppCompat or framework id), or null.
     */
    public static ViewGroup findActionBarView(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Resources res = activity.getResources();
        for (String pkg : new String[]{activity.getPackageName(), "android"}) {
            int id = res.getIdentifier("action_bar", "id", pkg);
            if (id != 0 && decor.findViewById(id) instanceof ViewGroup) {
                return (ViewGroup) decor.findViewById(id);
            }
        }
        return null;
    }

    /**
     * The listener set through setOnEditorActionListener, which TextView keeps without a getter:
     * mEditor.mInputContentType.onEditorActionListener. Null when none is set or unreadable.
     */
    public static TextView.OnEditorActionListener getEditorActionListener(EditText editText) {
        try {
            Object editor = readField(TextView.class, editText, "mEditor");
            if (editor == null) {
                return null;
            }
            Object inputContentType = readField(editor.getClass(), editor, "mInputContentType");
            if (inputContentType == null) {
                return null;
            }
            return (TextView.OnEditorActionListener) readField(inputContentType.getClass(), inputContentType, "onEditorActionListener");
        } catch (Exception e) {
            Logger.error("Failed reading the editor listener: " + e.getMessage());
            return null;
        }
    }

    private static Object readField(Class<?> cls, Object target, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * The root of the activity's window (its decor view), or null without an activity.
     */
    public static ViewGroup getRootView(Activity activity) {
        return activity != null ? (ViewGroup) activity.getWindow().getDecorView() : null;
    }

    /**
     * The root views of all the app's windows, bottom to top, read from WindowManagerGlobal.
     */
    private static List<View> getWindowRoots() {
        List<View> roots = new ArrayList<>();
        try {
            Object windowManager = ABBI.getApp().getSystemService(Context.WINDOW_SERVICE);
            Field globalField = windowManager.getClass().getDeclaredField("mGlobal");
            globalField.setAccessible(true);
            Object global = globalField.get(windowManager);
            Field viewsField = global.getClass().getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Object views = viewsField.get(global);
            if (views instanceof View[]) {
                roots.addAll(Arrays.asList((View[]) views));
            } else if (views instanceof List) {
                for (Object view : (List<?>) views) {
                    roots.add((View) view);
                }
            }
        } catch (Exception e) {
            Logger.error("Failed reading the window roots: " + e.getMessage());
        }
        return roots;
    }

    /**
     * The root of the topmost shown window (a dialog or popup when one is open), falling back to
     * the current activity's decor view.
     */
    public static View getWindowRootView() {
        List<View> roots = getWindowRoots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i) != null && roots.get(i).isShown()) {
                return roots.get(i);
            }
        }
        return getRootView(AppInspector.getInstance().getCurrentActivity());
    }

    /**
     * True when the topmost window is not the current activity's own (a dialog or popup is open).
     */
    public static boolean isWindowOverlay() {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        View top = getWindowRootView();
        return activity != null && top != null && top != activity.getWindow().getDecorView();
    }

    /**
     * The root view of the window that holds view.
     */
    public static View getWindowView(View view) {
        return view.getRootView();
    }

    /**
     * The view of the launcher fragment in the current activity, or null when none is attached.
     */
    public static View getLauncherRootView() {
        Activity activity = AppInspector.getInstance().getCurrentActivity();
        if (activity == null) {
            return null;
        }
        Fragment launcher = activity.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_LAUNCHER);
        return launcher != null ? launcher.getView() : null;
    }

    public static boolean isLauncherShown() {
        View launcher = getLauncherRootView();
        return launcher != null && launcher.isShown();
    }

    /**
     * The launcher root when view lies inside the launcher, otherwise the root of view's window.
     */
    public static View getLauncherContainer(View view) {
        View launcher = getLauncherRootView();
        if (launcher != null) {
            ViewParent parent = view.getParent();
            while (parent instanceof View) {
                if (parent == launcher) {
                    return launcher;
                }
                parent = parent.getParent();
            }
        }
        return view.getRootView();
    }

    /**
     * Adds overlay over the whole activity: over the decor view (status bar area included, so
     * screen coordinates apply) when fullWindow, otherwise over the content view.
     */
    public static void addOverlay(Activity activity, View overlay, boolean fullWindow) {
        ViewGroup parent = fullWindow ? getRootView(activity) : (ViewGroup) activity.findViewById(android.R.id.content);
        removeFromParent(overlay);
        parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts the back cover behind the layout's other children, spread over the whole layout. A
     * back cover already in the layout stays where it is; null adds nothing.
     */
    public static void applyBackground(ViewGroup layout, ElementBackground background) {
        if (background == null || background.getParent() == layout) {
            return;
        }
        removeFromParent(background);
        layout.addView(background, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}

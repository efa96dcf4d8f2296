package abbi.io.abbisdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers that read server content: campaign text, style dimensions, filter expressions and
 * recorded element paths, plus small device and calendar checks.
 */
public final class ContentParser {
    // NAME(argument) calls in a filter expression, e.g. APP_PUBLIC(plan) or GOAL_COUNT(12).
    private static final Pattern EXPRESSION_CALL = Pattern.compile("[A-Z_]+\\(([^()]*)\\)");

    private ContentParser() {
    }

    /**
     * Base64 (NO_WRAP) of the UTF-8 text, as carried after "abbi://safestart/".
     */
    public static String encode(String text) {
        try {
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Campaign content as the server sends it: Base64 of UTF-8 JSON.
     */
    public static JSONObject parse(String content) throws JSONException {
        try {
            return new JSONObject(new String(Base64.decode(content, Base64.DEFAULT), "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The weekday in English short form, e.g. "Mon".
     */
    public static String getDayKey() {
        return new SimpleDateFormat("EEE", Locale.US).format(new Date());
    }

    /**
     * Monday to Friday, 9:00 to 17:59 local time.
     */
    public static boolean isWorkHours() {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY && hour >= 9 && hour < 18;
    }

    /**
     * The argument of every NAME(argument) call in the expression, in order and with duplicates:
     * the attribute, view, element, campaign and goal keys the filter reads.
     */
    public static List<String> parseExpressionKeys(String expression) {
        List<String> keys = new ArrayList<>();
        if (expression == null) {
            return keys;
        }
        Matcher matcher = EXPRESSION_CALL.matcher(expression);
        while (matcher.find()) {
            keys.add(matcher.group(1).trim());
        }
        return keys;
    }

    /**
     * A style dimension in pixels: "N%" is N percent of reference, "Npx" or a plain "N" is N.
     * A null or empty value is 0. Anything else, such as "auto", throws NumberFormatException.
     */
    public static int parseDimension(String name, String value, int reference) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        String text = value.trim().toLowerCase(Locale.US);
        try {
            if (text.endsWith("%")) {
                return Math.round(Float.parseFloat(text.substring(0, text.length() - 1).trim()) * reference / 100f);
            }
            if (text.endsWith("px")) {
                text = text.substring(0, text.length() - 2).trim();
            }
            return Math.round(Float.parseFloat(text));
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Bad " + name + " value: " + value);
        }
    }

    /**
     * Walks down from a list item to the recorded element. The path is leaf first, node
     * listIndex - 1 is the item, and each node holds the child index of the node before it.
     * Stops early at a view that is not a group.
     */
    public static View resolveView(View itemView, ElementData data) {
        View view = itemView;
        for (int index = data.getListIndex() - 1; index > 0 && view instanceof ViewGroup; index--) {
            PathNode node = data.getPath().get(index);
            view = ((ViewGroup) view).getChildAt(node.getChildIndex());
        }
        return view;
    }
}

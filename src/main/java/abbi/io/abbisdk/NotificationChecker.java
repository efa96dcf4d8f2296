/*
 * Tells whether the app may post notifications. It looks up AppOpsManager's checkOpNoThrow method
 * and its OP_POST_NOTIFICATION constant by name through reflection, then checks the op for the
 * app's uid and package. Any exception or error is logged and the result is false.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationChecker {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean isNotificationEnabled(Context context) {
        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
        Class appOpsClass = null;
        int value;
        try {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            // The field is static, so the argument to get is ignored.
            value = (int) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; every other mode returns false.
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException e) {
            Logger.error("ClassNotFoundException : " + e.getLocalizedMessage());
        } catch (NoSuchMethodException e) {
            Logger.error("NoSuchMethodException : " + e.getLocalizedMessage());
        } catch (NoSuchFieldException e) {
            Logger.error("NoSuchFieldException : " + e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            Logger.error("InvocationTargetException : " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Logger.error("IllegalAccessException : " + e.getLocalizedMessage());
        } catch (Exception e) {
            Logger.error("Exception : " + e.getLocalizedMessage());
        }catch (Error e) {
            Logger.error("Error : " + e.getLocalizedMessage());
        }
        return false;

    }
}

/*
 * Whether this app's process is in the foreground.
 */
package com.obbetia.ApartmentLock.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Scans the running processes for one whose name equals this package and whose importance is
 * foreground.
 */
public class AppUtils {
    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // The system may return null, for example when none are reported; that counts as not in
        // the foreground.
        if (processes == null) return false;
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process named exactly after the package matches, so a separate process such
            // as "package:remote" is never counted.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}

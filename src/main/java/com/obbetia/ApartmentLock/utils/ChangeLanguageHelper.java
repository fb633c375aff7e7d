/*
 * Applies the language index of Configure (0 and 1 simplified Chinese, 2 English, 3 traditional
 * Chinese) to the application resources and to every activity as it is created.
 */
package com.obbetia.ApartmentLock.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.obbetia.ApartmentLock.base.Configure;

import java.util.Locale;

/**
 * init must run before changeLanguage, since that method uses sContext. Each language change
 * rewrites the application's resource configuration. Each activity created afterwards gets the
 * same locale through the lifecycle callback, while activities that already exist keep their
 * resources until they are recreated.
 */
public class ChangeLanguageHelper {
    private static Context sContext;

    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so the static field does not
        // hold an activity.
        sContext = context.getApplicationContext();
        apply(sContext);
        if (sContext instanceof Application) {
            ((Application) sContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                // Activity resources carry their own configuration, so each new activity is set to
                // the chosen locale before it inflates text.
                @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { apply(activity); }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            });
        }
    }

    public static void changeLanguage(int index) {
        // The index is saved first, and apply then reads it back from Configure.
        Configure.setAppLanguage(index);
        apply(sContext);
    }

    private static void apply(Context context) {
        Locale locale;
        // Any index other than 2 or 3, including 0, 1 and unknown values, falls back to simplified
        // Chinese.
        switch (Configure.getAppLanguage()) {
            case 2: locale = Locale.ENGLISH; break;
            case 3: locale = Locale.TRADITIONAL_CHINESE; break;
            default: locale = Locale.SIMPLIFIED_CHINESE; break;
        }
        Resources res = context.getResources();
        // Works on a copy of the current configuration; only the locale changes, and the whole
        // copy is written back.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}

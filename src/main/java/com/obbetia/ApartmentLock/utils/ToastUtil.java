/*
 * Short toasts on the application context.
 */
package com.obbetia.ApartmentLock.utils;

import android.widget.Toast;

import com.obbetia.ApartmentLock.base.App;

/**
 * Each overload shows a short toast through App.getContext(), so it can be called without an
 * Activity at hand.
 */
public class ToastUtil {
    public static void show(int resId) {
        Toast.makeText(App.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(String msg) {
        Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}

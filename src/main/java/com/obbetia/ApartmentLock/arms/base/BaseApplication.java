/*
 * Empty Application subclass that adds nothing to the platform class.
 */
package com.obbetia.ApartmentLock.arms.base;

import android.app.Application;

public class BaseApplication extends Application {
}

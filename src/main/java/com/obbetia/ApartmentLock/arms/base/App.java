/*
 * Contract for an application object that exposes a non-null AppComponent.
 */
package com.obbetia.ApartmentLock.arms.base;

import android.support.annotation.NonNull;

import com.obbetia.ApartmentLock.arms.di.AppComponent;

public  interface App {
    @NonNull
    AppComponent getAppComponent();
}

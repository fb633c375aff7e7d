/*
 * Empty marker interface returned by App.getAppComponent.
 */
package com.obbetia.ApartmentLock.arms.di;

public interface AppComponent {}

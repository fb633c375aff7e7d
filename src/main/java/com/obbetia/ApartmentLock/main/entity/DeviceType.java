/*
 * Display name of a device type code: 108 lock, 119 electric meter, 121 water meter.
 */
package com.obbetia.ApartmentLock.main.entity;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.App;

public class DeviceType {
    public static CharSequence getName(int deviceType) {
        switch (deviceType) {
            case 108: return App.getContext().getText(R.string.device_lock);
            case 119: return App.getContext().getText(R.string.device_electric);
            case 121: return App.getContext().getText(R.string.device_water);
            default: return String.valueOf(deviceType);
        }
    }
}

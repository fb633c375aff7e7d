package com.obbetia.ApartmentLock.ble;

/** Scan-result list adapter; only declared as a field type by DeviceLockActivity. */
public class DeviceListAdapter {
}

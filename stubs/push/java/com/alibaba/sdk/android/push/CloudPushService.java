/*
 * Stand-in for the cloud push service (the real SDK is served on no reachable registry).
 * It delivers no pushes; it only gives the app the device id that login sends.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    String getDeviceId();
}

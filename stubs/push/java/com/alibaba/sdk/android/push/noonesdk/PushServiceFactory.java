/*
 * Stand-in for the cloud push service factory: registration always succeeds and the device id
 * is made once per install and kept in the app's preferences.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
    private static CloudPushService service;

    public static void init(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        service = new CloudPushService() {
            @Override
            public void register(Context ctx, CommonCallback callback) {
                callback.onSuccess("success");
            }

            @Override
            public String getDeviceId() {
                String id = prefs.getString("deviceId", null);
                if (id == null) {
                    id = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("deviceId", id).apply();
                }
                return id;
            }
        };
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }
}

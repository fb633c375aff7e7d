/*
 * Application subclass that does process-wide setup once at startup and keeps shared state.
 * onCreate stores a static context, initializes PreferenceUtils and ChangeLanguageHelper, starts
 * cloud push registration, then initializes Bugly. The push device ID arrives later through an
 * asynchronous callback. The activity list is created on first use; BaseActivity adds to it and
 * removes from it at destroy.
 */
package com.obbetia.ApartmentLock.base;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.obbetia.ApartmentLock.utils.ChangeLanguageHelper;
import com.obbetia.ApartmentLock.utils.PreferenceUtils;
import com.tencent.bugly.Bugly;

import java.util.LinkedList;

/** 应用上下文，及其他常用信息全局
 */
public class App extends Application {
    /**
     * Assigned in onCreate, so getContext throws a RuntimeException if it is called earlier.
     */
    static Context sContext;
    public LinkedList<BaseActivity> mActivityList;

    /**
     * Stays null until push registration succeeds, and a failed registration leaves it null.
     */
    public static String deviceID;//推送相关的
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override public void onCreate() {
        super.onCreate();
        sContext = this;
        PreferenceUtils.init(this);
        ChangeLanguageHelper.init(this);

        initCloudChannel(this);//阿里云推送
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }


    /** 全局上下文 */
    public static Context getContext() {
        if(sContext == null)
            throw new RuntimeException();
        return sContext;
    }

    /** 初始化云推送通道
     * @param applicationContext
     */
    private void initCloudChannel(Context applicationContext) {
        // The factory must be initialized before getCloudPushService is called on the next line.
        PushServiceFactory.init(applicationContext);
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("AppMonitorDelegate", "init cloudchannel success");
                Log.d("AppMonitorDelegate", "deviceID =" + pushService.getDeviceId());
                // Runs on the callback, so code that reads deviceID right after onCreate may still
                // see null.
                deviceID = pushService.getDeviceId();
            }
            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d("AppMonitorDelegate", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }


    /**
     * 返回 Activity 集合，首次调用时创建
     *
     * @return 已加入的 {@link BaseActivity} 集合
     */
    public  LinkedList<BaseActivity> getActivityList() {
        // The list is created lazily here, while BaseActivity guards its adds with a lock on
        // BaseActivity.class.
        if (mActivityList == null) {
            mActivityList = new LinkedList<>();
        }
        return mActivityList;
    }
}

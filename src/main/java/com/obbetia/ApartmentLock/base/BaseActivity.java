/*
 * Abstract base for the app's screens, shared setup in onCreate. Each activity rebuilds
 * ApiManager's base URLs from the "data" preferences, optionally joins App's activity list,
 * installs the base layout, registers with EventBus and the WeChat API, then prompts for Bluetooth
 * and location. Subclasses then call the three-argument setContentView, which adds an optional
 * toolbar and their layout into root_layout, then runs initViews and initDatas. BaseMsgEvent posts
 * reach handleMsgEvent on the main thread. When the app leaves the foreground, onStop shuts down
 * the lock service chosen by the static lockChannel.
 */
package com.obbetia.ApartmentLock.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.http.ApiManager;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.main.room.NBOperaServer;
import com.obbetia.ApartmentLock.main.room.OperaServer;
import com.obbetia.ApartmentLock.utils.AppUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

 public abstract class BaseActivity extends FragmentActivity {
     private static final String TAG = BaseActivity.class.getSimpleName();
     /**
      * Intent extra key: when it is true, the activity is left out of App's activity list.
      */
     public static final String IS_NOT_ADD_ACTIVITY_LIST = "is_add_activity_list";

     private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
     /**
      * Static, so every activity shares one instance, and each onCreate replaces it.
      */
     public static IWXAPI iwxapi;

     protected LinearLayout rootLayout;
     protected boolean hasTitle;
     /**
      * Chooses what onStop shuts down: 2 means OperaServer and 3 means NBOperaServer; any other
      * value shuts down nothing.
      */
     public static int lockChannel = 2;

     private SharedPreferences pref;

     @Override
     protected void onCreate(@Nullable Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         // Defaults to false, so an activity is added to the list unless the extra is set.
         boolean isNotAdd = getIntent().getBooleanExtra(IS_NOT_ADD_ACTIVITY_LIST, false);


         pref = getSharedPreferences("data", MODE_PRIVATE);
         // All three keys must be present; if any one is missing, both URL fields fall back to the
         // built-in default.
         if (pref.getString("host",null) == null || pref.getString("ip",null) == null
                || pref.getString("port",null) == null) {
             //默认服务器地址
             ApiManager.BASE_URL = "https://api.example:443";
             ApiManager.BASE_URLhead = "https://api.example:443";
         } else {
             ApiManager.BASE_URL = pref.getString("host",null)  + "://" + pref.getString("ip",null) + ":" + pref.getString("port", null);
             ApiManager.BASE_URLhead = pref.getString("host",null)  + "://" + pref.getString("ip",null) + ":" + pref.getString("port", null);
             Log.e(TAG, "初始化URL =" + ApiManager.BASE_URL);
         }


         // The shared LinkedList is not thread-safe, so adds and removes are made under the class
         // lock.
         synchronized (BaseActivity.class) {
             if(!isNotAdd) {
                 ((App) getApplication()).getActivityList().add(this);
             }
         }
         // Installs the base layout that holds root_layout; the three-argument setContentView
         // depends on this having run first.
         super.setContentView(R.layout.activity_base_layout);

         // Paired with the unregister call in onDestroy; without it, Event would never receive
         // BaseMsgEvent posts.
         EventBus.getDefault().register(this);
         //在微信申请的appid
         iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

         iwxapi.registerApp("YOUR_WECHAT_APP_ID");

         // The Bluetooth enable prompt is started before the location permission request.
         initBLE();

         checkVersion();


     }

     @Override
     protected void onResume() {
         super.onResume();

     }



     /**
      * Must be called after onCreate; title is a string resource id and is used only when hasTitle
      * is true.
      */
     public void setContentView(@LayoutRes int layoutResID, boolean hasTitle, int title) {
         this.hasTitle = hasTitle;

         View v = View.inflate(this, layoutResID, null);
         // If root_layout is not found, nothing is added and the init hooks never run.
         rootLayout = (LinearLayout) findViewById(R.id.root_layout);
         if(rootLayout != null) {
             initTitle(rootLayout, title);
             // The toolbar was added first, so the content comes after it in the LinearLayout.
             rootLayout.addView(v, new ViewGroup.LayoutParams(
                     ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

             // The hooks run only after the views are attached, so findViewById in initViews can
             // find them.
             doAfterInitLayout();
         }
     }

     protected void doAfterInitLayout() {
         initViews();
         initDatas();

     }

     private void initTitle(LinearLayout v, int title) {
         if(hasTitle) {
             View toolbarll = View.inflate(this, R.layout.activity_base_toolbar, null);
             v.addView(toolbarll, new ViewGroup.LayoutParams(
                     ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
             ((TextView)toolbarll.findViewById(R.id.title)).setText(title);
             // The back button just finishes this activity.
             toolbarll.findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener(){

                 @Override
                 public void onClick(View v) {
                     finish();
                 }
             });
         }
     }

     /**
      * Does nothing without the toolbar; tx is a string resource id placed in the toolbar's
      * tx_right view.
      */
     protected void setRightTx(View.OnClickListener listener, int tx) {
         if(hasTitle) {
             ((TextView) findViewById(R.id.tx_right)).setText(tx);
             findViewById(R.id.tx_right).setOnClickListener(listener);
         }
     }

     protected abstract void initViews();
     protected abstract void initDatas();

     @Override
     public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
         super.onActivityResult(requestCode, resultCode, data);

     }

     /**
      * MAIN mode delivers the event on the UI thread whatever thread posted it, so handleMsgEvent
      * may touch views.
      */
     @Subscribe(threadMode= ThreadMode.MAIN)
     public void Event(BaseMsgEvent baseMsgEvent) {
         handleMsgEvent(baseMsgEvent);
     }

     protected abstract void handleMsgEvent(BaseMsgEvent msgEvent);


     @Override
     protected void onDestroy() {
         super.onDestroy();
         synchronized (BaseActivity.class) {
             ((App) getApplication()).getActivityList().remove(this);
         }
         // The check means unregister only runs for an activity that is still registered.
         if (EventBus.getDefault().isRegistered(this))
             EventBus.getDefault().unregister(this);
     }

     /**
      * 自Android 6.0开始需要打开位置权限才可以搜索到Ble设备
      */
     public void checkVersion() {
         // Below API 23 nothing is requested, because the permission is granted at install time.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
             // The rationale toast only adds an explanation; the request is made whether or not it
             // is shown.
             if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                 Toast.makeText(this, "自Android 6.0开始需要打开位置权限才可以搜索到Ble设备", Toast.LENGTH_LONG).show();
             }
             ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                     REQUEST_CODE_ACCESS_COARSE_LOCATION);
         }
     }


     int REQUEST_ENABLE_BT = 1;

     public BluetoothAdapter mBluetoothAdapter;
     public BluetoothManager mBluetoothManager;

     @TargetApi(Build.VERSION_CODES.LOLLIPOP)
     @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
     private void initBLE(){
         // Without the BLE feature only a toast is shown, and mBluetoothManager and
         // mBluetoothAdapter stay null.
         if (!getPackageManager().
                 hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
             Toast.makeText(this, "不支持BLE", Toast.LENGTH_LONG).show();
         }else {
             mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
             mBluetoothAdapter = mBluetoothManager.getAdapter();
             // A missing or disabled adapter opens the system enable dialog; its result goes to
             // onActivityResult, which only calls super.
             if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                 Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                 startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
             }
         }
     }

     @Override
     protected void onStop() {
         super.onStop();
         Log.e("TAG", "baseactivity调用stop = " +AppUtils.isAppOnForeground(this));

         // Cleanup runs only when AppUtils reports the app is no longer in the foreground, not
         // when moving between its own screens.
         if (!AppUtils.isAppOnForeground(this)) {
             if (lockChannel == 2) {
                 //关闭BLE连接
                 OperaServer operaServer = new OperaServer();
                 operaServer.closeble(getApplicationContext());
                 Intent intent = new Intent(this, OperaServer.class);
                 stopService(intent);
             } else if (lockChannel == 3) {
                 NBOperaServer operaServer = new NBOperaServer();
                 operaServer.closeble(getApplicationContext());
                 Intent intent = new Intent(this, NBOperaServer.class);
                 stopService(intent);
             }
         }

     }
 }

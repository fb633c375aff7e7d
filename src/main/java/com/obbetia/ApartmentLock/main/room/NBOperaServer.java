/*
 * Runs the phone side of a Bluetooth LE lock protocol as an Android Service. It binds
 * BluetoothService, finds the read and write characteristics, and exchanges hex-encoded frames
 * with the lock. Each command is built in num1, followed by the util.checkXor result in num7 and
 * the terminator "55" in num8, and is then written to target_chara; long commands go out in two
 * writes 30 ms apart. Replies arrive as ACTION_DATA_AVAILABLE broadcasts, and displayData
 * dispatches them by command byte, chaining time sync, three alarm queries, unlock-record paging
 * and password sync. EventBus events from the app trigger password edits, unlocking and the
 * pairing retry loop.
 */
package com.obbetia.ApartmentLock.main.room;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.ble.BluetoothService;
import com.obbetia.ApartmentLock.ble.util;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.BlePwd;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.DeviceLog;
import com.obbetia.ApartmentLock.main.entity.Password;
import com.obbetia.ApartmentLock.main.entity.SyncPassword;
import com.obbetia.ApartmentLock.main.entity.deletepwd;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *  蓝牙操作逻辑类
 */
public class NBOperaServer extends Service {

    /**
     * Used as the log tag. Constant.DEVICE_LOG plus this tag is the event type that marks a log
     * upload reply as belonging to this class, and the same tag is handed to RoomModel.
     */
    private static String FRAGMENT_TAG = NBOperaServer.class.getSimpleName();
    /**
     * Static so the static senders (synctime, opendoor and the alarm queries) can write without an
     * instance. It is set in onServiceConnected and set back to null by onServiceDisconnected,
     * onDestroy and closeble.
     */
    public static BluetoothService mBluetoothLeService;// 蓝牙服务

    private static boolean iskeep = false;
    /**
     * Set once runBleServer has called bindService. onDestroy and closeble unbind only while it is
     * true and then clear it, so running both teardowns does not unbind twice.
     */
    public static boolean isrunbleserver = false;//判断蓝牙服务是否在运行

    public static String UUID_SERVICE = "69400001-b5a3-f393-e0a9-e50e24dcca99";//服务UUID
    /**
     * Both characteristic UUIDs are compared with UUID.toString(), which always yields lowercase
     * hex, so these constants must stay lowercase for displayGattServices to find the
     * characteristics.
     */
    public static String UUID_READ = "00001002-0000-1000-8000-00805f9b34fb";//读特征UUID
    public static String UUID_WRITE = "00001001-0000-1000-8000-00805f9b34fb";//写特征UUID

    /**
     * num1, num7 and num8 are shared scratch fields that every sender overwrites. Each sender
     * concatenates them as num1 + num7 + num8 to form the frame it writes.
     */
    public static String num1 = "";//指令内容
    public static String num7 = "";//校验位
    public static String num8 = "";//结束符
    /**
     * Becomes true when a record-paging reply carries ff, and false while records are still
     * arriving.
     */
    public static boolean syncopenlogfinish = false;//判断同步开门记录是否已经完成
    /**
     * If true when record paging ends, this service posts OPENDOOR itself. The alarm queries,
     * syncpwd and opendoor all reset it to false.
     */
    public static boolean isopenonclick = false;//判断开锁按钮是否已经点击
    public static boolean issynctime = false;//判断时间是否已经同步
    /**
     * Id of the last device of type 108 in MainActivity.currentRoom, captured by synctime and
     * stamped on every unlock record synced from the lock.
     */
    public static long deviceid = 0;//当前蓝牙门锁的deviceid

    /**
     * Write characteristic found by displayGattServices. Every sender writes through it, so it
     * must be non-null before any command goes out. Both disconnect paths set it back to null.
     */
    public static BluetoothGattCharacteristic target_chara = null;//发送消息的地址

    /**
     * Notifications on this characteristic deliver the lock's replies; derun enables them 100 ms
     * after discovery.
     */
    public static BluetoothGattCharacteristic read_chara = null;//接收消息开启消息通知地址

    /**
     * Becomes true only on a successful time-sync reply, not on GATT connect. sendalarm and the
     * open-lock log both require it.
     */
    public static boolean mConnected = false;
    public static String status = "disconnected";
    public static String Mac;//mac地址
    private RoomModel roomModel;//同步数据方法

    //创建所有的服务连接
    private static final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Called after bindService completes. It takes the service from its LocalBinder,
        // initialises it and connects to Mac, which runBleServer stores before binding. A failed
        // initialize is only logged, and connect is still called.
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(FRAGMENT_TAG, "Unable to initialize Bluetooth");
            }
            Log.e(FRAGMENT_TAG, " initialize Bluetooth");
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(Mac);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the static reference makes runBleServer bind again on its next call instead
            // of calling connect on a service that is gone.
            Log.e(FRAGMENT_TAG, " Disconnected initialize Bluetooth");
            mBluetoothLeService = null;
        }
    };

    /**
     * Pending server diff consumed by runnablefornum; its additions and updations lists shrink as
     * each item is sent.
     */
    SyncPassword syncPassword;
    private boolean isregister = false;
    /**
     * Value 1 keeps runnablefornum rescheduling itself. It becomes 2 once all three lists are
     * empty, and the /sync/pwdsuccess handler sets it back to 1 when a new non-empty diff arrives.
     */
    private int forfinish = 1;//判断同步密码循环是否完成

    //按照添加、更新、删除的顺序逐条发送同步密码
    private Handler handlerfornum = new Handler();
    /**
     * Sends one step per run, 100 ms apart: the first addition, else the first update, else every
     * deletion in one command, else it posts syncpwdfinish. For example, two additions, one update
     * and three deletions run at 60, 160, 260 and 360 ms, and the loop finishes at 460 ms. One
     * step per tick keeps each split command's second part, sent 30 ms later, from being
     * overwritten.
     */
    private Runnable runnablefornum = new Runnable() {
        @Override
        public void run() {
            // Type 1 is sent as a timed password with magtype 0103, and type 2 as a periodic one
            // built by util.zhouqimima with flag 1. An addition of any other type is still removed
            // below without anything being sent.
            if (syncPassword.getAdditions().size() > 0) {//添加
                if (syncPassword.getAdditions().get(0).getType() == 1) {
                    managetimecode("0103", syncPassword.getAdditions().get(0).getPassword(), syncPassword.getAdditions().get(0).getStartTime(), syncPassword.getAdditions().get(0).getEndTime(),String.valueOf(syncPassword.getAdditions().get(0).getDeviceUserId()));//设置时效密码
                    Log.e(FRAGMENT_TAG, "开始添加时效数据");
                } else if (syncPassword.getAdditions().get(0).getType() == 2) {
                    managetimecode2(util.zhouqimima(syncPassword.getAdditions().get(0),1));//设置周期密码
                    Log.e(FRAGMENT_TAG, "开始添加周期数据");
                }
                // Each run reads index 0 again, so removing the sent item is what moves the queue
                // forward.
                syncPassword.getAdditions().remove(0);//发送后将该条密码移除
            } else if (syncPassword.getUpdations().size() > 0) {//更新
                // Updates use magtype 0403 for type 1, util.zhouqimima with flag 2 for type 2, and
                // managetimecode3 with 0401 for type 4. Other types are dropped unsent.
                if (syncPassword.getUpdations().get(0).getType() == 1) {
                    managetimecode("0403", syncPassword.getUpdations().get(0).getPassword(), syncPassword.getUpdations().get(0).getStartTime(), syncPassword.getUpdations().get(0).getEndTime(),String.valueOf(syncPassword.getUpdations().get(0).getDeviceUserId()));//设置时效密码
                    Log.e(FRAGMENT_TAG, "开始更新时效数据");
                } else if (syncPassword.getUpdations().get(0).getType() == 2) {
                    managetimecode2(util.zhouqimima(syncPassword.getUpdations().get(0),2));//设置周期密码
                    Log.e(FRAGMENT_TAG, "开始更新周期数据");
                } else if (syncPassword.getUpdations().get(0).getType() == 4 ) {
                    managetimecode3("0401",syncPassword.getUpdations().get(0).getPassword(),String.valueOf(syncPassword.getUpdations().get(0).getDeviceUserId()));//设置管理员密码
                    Log.e(FRAGMENT_TAG, "开始更新管理员数据");
                }
                syncPassword.getUpdations().remove(0);//发送后将该条密码移除
            } else if (syncPassword.getDeletions().size() > 0) {//删除
                // All deletions are packed into one command and the list is then cleared, so
                // deletions take a single tick whatever their count. Each getDeviceUserId must
                // parse as an integer.
                List<Integer> userids = new ArrayList<>();
                for (Password pwd : syncPassword.getDeletions()) {
                    userids.add(Integer.valueOf(pwd.getDeviceUserId()));
                }
                deletemanagetimecode(userids);
                syncPassword.getDeletions().clear();//发送后将删除列表清空
            } else {
                BaseMsgEvent baseMsgEvent = new BaseMsgEvent("syncpwdfinish");
                EventBus.getDefault().post(baseMsgEvent);//传递数据通知修改同步标志位
                // Removing the callback alone would not stop the loop; forfinish = 2 is what
                // prevents the repost check below from scheduling another run.
                handlerfornum.removeCallbacks(runnablefornum);
                Log.e(FRAGMENT_TAG, "更新密码数据完成");
                forfinish = 2;
            }
            if (forfinish == 1) {
                handlerfornum.postDelayed(runnablefornum, 100);
            }
        }
    };

    /**
     * Password from the latest addpwd or delpwd event. The reply with command byte 89 reads it to
     * update the server and then sets it to null.
     */
    private BlePwd blePwd = null;
    /**
     * Tells the next reply with command byte 89 which operation it answers: add, delete, deletes
     * (batch) or mag when idle.
     */
    private String pwdmag = "mag";
    /**
     * Batch from the last delpwds event; after a successful reply its ids are joined and passed to
     * roomModel.deletepwds.
     */
    deletepwd list;

    /**
     * Shared by the open-lock handler, sendalarm and record paging. The first two add, save and
     * clear at once; paging accumulates records until the ff reply.
     */
    List<DeviceLog> deviceLogs = new ArrayList<>();//存储同步的开门记录，触发存入后清空

    @Override
    public void onCreate() {
        super.onCreate();
        // initbledata resets static flags that outlive any instance of this service. isregister is
        // set only after the receiver is registered, so teardown unregisters it exactly once.
        EventBus.getDefault().register(this);
        initbledata();
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        isregister = true;
        roomModel = new RoomModel(FRAGMENT_TAG);
    }

    int up = 0;

    /**
     * 获取EventBus传递的数据
     *
     * @param baseMsgEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(BaseMsgEvent baseMsgEvent) {
        // Events are delivered on the main thread (ThreadMode.MAIN). That is also the thread the
        // handlers created with this service post to, so the state fields are not touched
        // concurrently.
        if (baseMsgEvent.getMessageType().equals(Constant.DEVICE_LOG + FRAGMENT_TAG)) {
            Log.e(FRAGMENT_TAG, "同步发送成功");
        }
        if (baseMsgEvent.getMessageType().equals("/device/logerror")) {
            Log.e(FRAGMENT_TAG, "同步发送失败");
        }
        // getDeviceId is read directly on the event data, so addpwd must carry a BlePwd. When the
        // device id is null nothing is sent, though blePwd still holds the object.
        if (baseMsgEvent.getMessageType().equals("addpwd")) {
            blePwd = (BlePwd) baseMsgEvent.getData();
            if (blePwd.getDeviceId() != null) {
                pwdmag = "add";
                managetimecode("0103", blePwd.getPassword(), blePwd.getStartTime(), blePwd.getEndTime(),String.valueOf(blePwd.getDeviceUserId()));//设置时效密码
            }
            Log.e(FRAGMENT_TAG, "接受到添加密码");
        }
        if (baseMsgEvent.getMessageType().equals("delpwd")) {
            // pwdmag = delete makes the next 89 reply call roomModel.deletepwd with this
            // password's pwdId. The user id is converted to a String and back to an Integer, so it
            // must be numeric.
            blePwd = (BlePwd) baseMsgEvent.getData();
            if (blePwd != null) {
                pwdmag = "delete";
                List<Integer> userids = new ArrayList<>();
                userids.add(Integer.valueOf(String.valueOf(blePwd.getDeviceUserId())));
                deletemanagetimecode(userids);
            }
            Log.e(FRAGMENT_TAG, "接受到删除密码");
        }
        if (baseMsgEvent.getMessageType().equals("delpwds")) {
            // Every deletion's user id goes into one command. pwdmag = deletes makes a successful
            // 89 reply pass the comma-joined ids to roomModel.deletepwds.
            list = (deletepwd) baseMsgEvent.getData();
            if (list != null) {
                pwdmag = "deletes";
                List<Integer> userids = new ArrayList<>();
                for (int a=0;a<list.getDeletions().size();a++) {
                    userids.add(Integer.valueOf(String.valueOf(list.getDeletions().get(a).getDeviceUserId())));
                    }
                deletemanagetimecode(userids);
            }
            Log.e(FRAGMENT_TAG, "接受到批量删除密码");
        }
        if (baseMsgEvent.getMessageType().equals("OPENDOOR")) {
            Log.e(FRAGMENT_TAG, "接受到NB开锁密码");
            String[] mainpwd = (String[]) baseMsgEvent.getData();
            // Only the last array element is used as the password, and only when
            // BaseActivity.lockChannel is 3. opendoor writes straight to target_chara, so the link
            // and the characteristics must already exist.
            if (mainpwd!=null&&mainpwd.length>0&&BaseActivity.lockChannel==3) {
                Log.e(FRAGMENT_TAG, "NB开锁密码");
                opendoor(mainpwd[mainpwd.length-1]);
            }
        }
        // Same handling as the GATT disconnected broadcast. It clears target_chara, tells the app
        // through BLECONNECTERROR with false, and shows a toast.
        if (baseMsgEvent.getMessageType().equals("STATE_DISCONNECTED")) {//连接断开
            Log.e(FRAGMENT_TAG, "连接失败");
            mConnected = false;
            target_chara = null;
            BaseMsgEvent baseMsgEvent1 = new BaseMsgEvent("BLECONNECTERROR");
            baseMsgEvent1.setData(mConnected);
            EventBus.getDefault().post(baseMsgEvent1);
            status = "已断开设备";
            Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.ble_disconnect), Toast.LENGTH_SHORT).show();
        }
        if (baseMsgEvent.getMessageType().equals("/sync/pwdsuccess")) {//获取到服务器密码，逐条同步到门锁
            syncPassword = (SyncPassword) baseMsgEvent.getData();//接受到数据
            // An empty diff reports syncpwdfinish at once. Otherwise the loop is armed with
            // forfinish = 1 and starts after 60 ms, with 100 ms between later steps.
            if (syncPassword.getAdditions().size() == 0 && syncPassword.getUpdations().size() == 0 && syncPassword.getDeletions().size() == 0) {
                BaseMsgEvent baseMsgEvent1 = new BaseMsgEvent("syncpwdfinish");
                EventBus.getDefault().post(baseMsgEvent1);//传递数据通知修改同步标志位
            } else {
                forfinish = 1;
                handlerfornum.postDelayed(runnablefornum, 60);
            }
            Log.e(FRAGMENT_TAG, "添加密码数量" + syncPassword.getAdditions().size());
        }
        if (baseMsgEvent.getMessageType().equals("NBConnectStart")) {
            // Starts the pairing retry loop one second later; timerunnable makes up to three
            // time-sync attempts.
            timehandler.postDelayed(timerunnable, 1 * 1000);//循环进行配对
            Log.e(FRAGMENT_TAG, "循环完成后配对");
        }
    }

    @Override
    public void onDestroy() {
        // Each step is guarded by its flag, so running onDestroy after closeble, which clears the
        // same flags, repeats nothing. Setting the static service to null makes the next
        // runBleServer call bind again.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        iskeep = false;
        if (isregister) {
            unregisterReceiver(mGattUpdateReceiver);
            isregister = false;
        }
        if (isrunbleserver) {
            getApplicationContext().unbindService(mServiceConnection);
            isrunbleserver = false;
        }
        mBluetoothLeService = null;
    }

    /**
     * Same teardown as onDestroy, but it unbinds with the caller's context; closeconnect only
     * logs. Setting mConnected to false stops sendalarm and open-lock logging until the next
     * successful time sync.
     */
    public void closeble(Context context) {
        if (target_chara != null && mBluetoothLeService != null && mConnected) {
            closeconnect();
        }
        iskeep = false;
        if (isregister) {
            unregisterReceiver(mGattUpdateReceiver);
            isregister = false;
            Log.e(FRAGMENT_TAG, "解绑广播");
        }
        if (isrunbleserver) {
            context.unbindService(mServiceConnection);
            isrunbleserver = false;
            Log.e(FRAGMENT_TAG, "解绑服务");
        }
        up = 0;
        mConnected = false;
        mBluetoothLeService = null;
        Log.e(FRAGMENT_TAG, "调用蓝牙解绑");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means this service hands out no binder; it only needs to run.
        return null;
    }

    /**
     * @param activity
     * @param mac      蓝牙mac地址
     */
    public static void runBleServer(Context activity, String mac) {
        // Mac is stored before binding because onServiceConnected reads it later. The service is
        // bound when none is held or util.ServerIsRun reports BluetoothService not running;
        // otherwise the existing service connects directly to the new address.
        iskeep = true;
        Mac = mac;
        if (mBluetoothLeService == null || !util.ServerIsRun(activity, "com.obbetia.ApartmentLock.ble.BluetoothService")) {
            Intent gattServiceIntent = new Intent(activity, BluetoothService.class);
            activity.bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            isrunbleserver = true;
        } else {
            mBluetoothLeService.connect(mac);
        }
    }

    /**
     * 初始化蓝牙设备相关的信息
     */
    public void initbledata() {
        // Resets the static flags so state left from a previous instance or lock does not carry
        // over.
        syncopenlogfinish = false;
        isopenonclick = false;
        issynctime = false;
        mConnected = false;
        status = "disconnected";
        deviceid = 0;
    }

    /**
     * 注册接收消息广播
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Handles the four actions from makeGattUpdateIntentFilter. On connect it resets sendnum
        // and cycle so a fresh pairing loop gets its three attempts; time sync itself is started
        // by the NBConnectStart event, not here.
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.e(FRAGMENT_TAG, "Gatt连接成功");
                gattconnect = true;
                sendnum = 0;
                cycle = false;
                myhandler.postDelayed(myrun, 1000);
            } else if ("com.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                target_chara = null;
                BaseMsgEvent baseMsgEvent = new BaseMsgEvent("BLECONNECTERROR");
                baseMsgEvent.setData(mConnected);
                EventBus.getDefault().post(baseMsgEvent);
                status = "已断开设备";
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.ble_disconnect), Toast.LENGTH_SHORT).show();
                Log.e(FRAGMENT_TAG, "BroadcastReceiver :device disconnected");
            } else if ("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                //在该方法中判断是否有服务
                Log.e(FRAGMENT_TAG, "发现GATT服务器");
                gattfind = true;
                // Requires mBluetoothLeService to still be set; discovery is where read_chara and
                // target_chara get assigned.
                displayGattServices(mBluetoothLeService.getSupportedGattServices());//如果发现服务就发送消息
                Log.e(FRAGMENT_TAG, "BroadcastReceiver device SERVICES_DISCOVERED");
            } else if ("com.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {//消息回调
                // EXTRA_DATA carries the reply as a hex string. displayData parses it only when
                // the com.bluetooth.call extra equals changed.
                displayData(intent.getExtras().getString("com.bluetooth.le.EXTRA_DATA"), intent.getExtras().getString("com.bluetooth.call"));
                Log.e(FRAGMENT_TAG, "BroadcastReceiver onData:" + intent.getStringExtra("com.bluetooth.le.EXTRA_DATA"));
            }
        }
    };
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Only these four actions reach mGattUpdateReceiver; a new action from BluetoothService
        // must be added here as well.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private boolean gattfind = false;
    private boolean gattconnect = false;
    int a = 0;


    /**
     * 遍历GATT服务和特征，找到读写特征
     *
     * @param gattServices A GATT Service
     */
    //为了方便判断是否开始同步，将找到配对的uuid放在了这个方法中判断
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // Scans every characteristic of every service, matching by characteristic UUID alone, so a
        // match in any service counts and a later match replaces an earlier one. It returns early
        // on a null list, leaving both characteristics unset.
        if (gattServices == null) return;
        String uuid = null;
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        ArrayList<BluetoothGattCharacteristic> charas = null;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        // 循环罗列可用的gattservice.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            // get service uuid
            uuid = gattService.getUuid().toString();
            gattServiceData.add(currentServiceData);
            Log.e(FRAGMENT_TAG, "循环所有服务 uuid =" + uuid);
            System.out.println("Service uuid:" + uuid);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            charas = new ArrayList<BluetoothGattCharacteristic>();
            // 通过服务循环特性值.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                Log.e(FRAGMENT_TAG, "当前服务所有特性值 uuid =" + uuid);
                if (gattCharacteristic.getUuid().toString().equals(UUID_READ)) {
                    read_chara = gattCharacteristic;
                    // Posted rather than called, so notifications are enabled after this scan has
                    // finished and after the descriptor requests below have been issued.
                    dehandler.postDelayed(derun, 100);//延时开启读通知
                }
                Log.e(FRAGMENT_TAG, "---初始化 gattCharacteristic.getUuid().toString()" + gattCharacteristic.getUuid().toString());
                Log.e(FRAGMENT_TAG, "---初始化 UUID_WRITE" + UUID_WRITE);
                if (gattCharacteristic.getUuid().toString().equals(UUID_WRITE)) {
                    // From here on every command writes through this characteristic; it is also
                    // written once right away with whatever value it already holds.
                    target_chara = gattCharacteristic;
                    Log.e(FRAGMENT_TAG, "---初始化 target_chara");
                    mBluetoothLeService.writeCharacteristic(gattCharacteristic);
                }

                List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                Log.e(FRAGMENT_TAG, "---循环所有特征描述descriptor size :" + descriptors.size());
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    Log.e(FRAGMENT_TAG, "---循环所有特征描述descriptor UUID:" + descriptor.getUuid());
                    // Every descriptor of every characteristic is passed to the service, not just
                    // those of the two matched characteristics.
                    mBluetoothLeService.getCharacteristicDescriptor(descriptor);
                }
                gattCharacteristicGroupData.add(currentCharaData);
            }
            // 按顺序mGattCharacteristics.
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }


    /**
     * Number of time-sync attempts made by timerunnable; a GATT connect resets it to 0.
     */
    private int sendnum = 0;//记录发送次数
    private Handler timehandler = new Handler();
    private Runnable timerunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing once cycle is true, which a time-sync reply sets. Otherwise it sends up
            // to three frames one second apart: starting from sendnum 0 it sends at 1 s, 2 s and 3
            // s, and at 4 s, with sendnum now 3, it posts BLECONNECTERROR and stops rescheduling.
            if (cycle == false) {
                if (sendnum < 3) {
                    sendnum = sendnum + 1;
                    Log.e(FRAGMENT_TAG, "循环发送时间配对");
                    check();
                    timehandler.postDelayed(timerunnable, 1 * 1000);
                } else {
                    mConnected = false;
                    BaseMsgEvent baseMsgEvent = new BaseMsgEvent("BLECONNECTERROR");
                    baseMsgEvent.setData(mConnected);
                    EventBus.getDefault().post(baseMsgEvent);//通知app配对失败
                    Toast.makeText(getApplicationContext(), "同步失败，请关闭蓝牙重连", Toast.LENGTH_SHORT).show();

                }
            }
        }
    };


    private Handler dehandler = new Handler();
    private Runnable derun = new Runnable() {
        @Override
        public void run() {
            // Runs 100 ms after discovery, so read_chara and mBluetoothLeService must still be set
            // then.
            mBluetoothLeService.setCharacteristicNotification(read_chara, true);// 开启读特征通知
        }
    };

    private Handler myhandler = new Handler();
    Runnable myrun = new Runnable() {
        @Override
        public void run() {
        }
    };

    private Handler handler = new Handler();
    /**
     * Sends the second part of a split command 30 ms after the first write, through sendnum.
     */
    private Runnable runnable = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            sendnum();//发送指令第二段
        }
    };

    /**
     * 发送时间同步信息
     */
    public void check() {
        // Guards synctime, which writes through both static references without its own check. When
        // either is missing, this only toasts and logs, and timerunnable still counts the attempt.
        if (target_chara != null && mBluetoothLeService != null) {
            Log.e(FRAGMENT_TAG, "开始同步时间配对");
            synctime();
        } else {
            if (target_chara == null) {
                Log.e(FRAGMENT_TAG, "target_chara == null");
            }
            if (mBluetoothLeService == null) {
                Log.e(FRAGMENT_TAG, "mBluetoothLeService == null");
            }
            Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.ble_connect_error), Toast.LENGTH_SHORT).show();
            Log.e(FRAGMENT_TAG, "连接失败，请重新连接！");
        }
    }

    /**
     * 数据接收回调处理
     *
     * @param
     */
    private void displayData(String rev_string, String call) {
        Log.e(FRAGMENT_TAG, "接受到数据 = " + rev_string);
        Log.e(FRAGMENT_TAG, "接受到数据 = " + call);
        // Chars 4–5 of the reply sit at the same offset as the command code in the sent frames,
        // and chars 16–17 hold the status, so a reply under 18 chars is ignored. For example, 85
        // at chars 4–5 with 00 at 16–17 marks the lock connected and starts the alarm queries.
        if (call.equals("changed")) {
            String tt;
            String qq;
            if (rev_string.length() >= 18) {
                qq = rev_string.substring(16, 18);
                tt = rev_string.substring(4, 6);
                if (tt.equals("85")) {//同步时间回复
                    if (qq.equals("00")) {//回复00成功，回复其他失败
                        // mConnected becomes true only here, after the lock accepts the time.
                        mConnected = true;
                        BaseMsgEvent baseMsgEvent = new BaseMsgEvent("BLECONNECT");
                        baseMsgEvent.setData(mConnected);
                        EventBus.getDefault().post(baseMsgEvent);
                        Log.e(FRAGMENT_TAG, "同步时间成功 qq=" + qq);
                        SyncAlarmIllegal();// 依次同步各类报警记录
                    } else {
                        Log.e(FRAGMENT_TAG, "同步时间失败--" + qq);
                        mConnected = false;
                        BaseMsgEvent baseMsgEvent = new BaseMsgEvent("BLECONNECTERROR");
                        baseMsgEvent.setData(mConnected);
                        EventBus.getDefault().post(baseMsgEvent);
                    }
                    // Either outcome ends the retry loop; a failed sync is reported but not
                    // retried.
                    cycle = true;
                    timehandler.removeCallbacks(timerunnable);// 收到回复后停止循环配对
                } else if (tt.equals("20")) {//非法操作报警回复
                    // The alarm replies form a chain. Each one, alarm or not, sends the next
                    // query: 20, then 22, then 30, then unlock-record paging. A lost reply stalls
                    // the chain.
                    if (qq.equals("00")) {//回复00表示没有报警
                        Log.e(FRAGMENT_TAG, "非法操作报警无");
                    } else {
                        Log.e(FRAGMENT_TAG, "非法操作报警存在--" + qq);
                        // The timestamp is taken as 8 hex chars starting at the status offset, and
                        // sendalarm turns it into decimal seconds. Here the alarm is stored with
                        // code 51.
                        String utc = rev_string.substring(16, 24);//截取时间戳
                        Log.e(FRAGMENT_TAG, "虚关报警记录上报存在 utc--" + utc);//
                        sendalarm(utc, "51");
                    }
                    SyncAlarmDemolition();
                } else if (tt.equals("22")) {//强拆报警回复
                    if (qq.equals("00")) {//回复00表示没有报警
                        Log.e(FRAGMENT_TAG, "强拆报警无");
                    } else {
                        Log.e(FRAGMENT_TAG, "强拆报警存在--" + qq);
                        // Stored with alarm code 4, then the virtual-barrier query follows.
                        String utc = rev_string.substring(16, 24);//截取时间戳
                        Log.e(FRAGMENT_TAG, "虚关报警记录上报存在 utc--" + utc);//
                        sendalarm(utc, "4");
                    }
                    SyncAlarmVirtualBarrier();
                } else if (tt.equals("30")) {//虚关报警回复
                    if (qq.equals("00")) {//回复00表示没有报警
                        Log.e(FRAGMENT_TAG, "虚关报警记录上报无");
                    } else {
                        Log.e(FRAGMENT_TAG, "虚关报警记录上报存在--" + qq);
                        // Stored with alarm code 7. Unlock-record paging follows whether or not an
                        // alarm was present.
                        String utc = rev_string.substring(16, 24);//截取时间戳
                        Log.e(FRAGMENT_TAG, "虚关报警记录上报存在 utc--" + utc);//
                        sendalarm(utc, "7");
                    }
                    syncunlockrecord1();
                } else if (tt.equals("60")) {//蓝牙开锁回复

                    // On success, a log with pattern 8, operation 2 and user 1 is saved for each
                    // device of type 108 in the current room, timestamped with the current time,
                    // but only while mConnected is true. BLEOPEN is posted either way.
                    if (qq.equals("00")) {
                        Log.e(FRAGMENT_TAG, "蓝牙开锁成功");
                        Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.ble_open_lock_success), Toast.LENGTH_SHORT).show();
                        if (mConnected && MainActivity.currentRoom != null && MainActivity.currentRoom.getDevices() != null) {
                            for (Device device : MainActivity.currentRoom.getDevices())
                                if (device.getDeviceType() == 108) {
                                    DeviceLog deviceLog = new DeviceLog();
                                    deviceLog.setDeviceId(String.valueOf(device.getId()));
                                    deviceLog.setPattern("8");
                                    deviceLog.setOperation("2");
                                    deviceLog.setDeviceUserId("1");
                                    SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = new Date(System.currentTimeMillis());

                                    try {
                                        // The current time is formatted, converted to UTC seconds,
                                        // rendered as hex and parsed back, so openTime is stored
                                        // as a decimal string. A ParseException leaves openTime
                                        // unset, and the log is still saved.
                                        String startTime = util.integerToHexString((int) util.convertToUTCSeconds(bartDateFormat.format(date)));
                                        deviceLog.setOpenTime(String.valueOf(Long.parseLong(startTime, 16)));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    deviceLogs.add(deviceLog);
                                    roomModel.saveopenlog(deviceLogs);//保存开门记录
                                    Log.e(FRAGMENT_TAG, "蓝牙开锁成功 deviceLogs.size=" + deviceLogs.size());
                                    deviceLogs.clear();//数据保存完成后将数据清空
                                }
                        }
                        BaseMsgEvent baseMsgEvent = new BaseMsgEvent("BLEOPEN");//通知app开锁成功
                        EventBus.getDefault().post(baseMsgEvent);
                    } else {
                        BaseMsgEvent baseMsgEvent = new BaseMsgEvent("BLEOPENerror");//通知app开锁失败
                        EventBus.getDefault().post(baseMsgEvent);
                        Log.e(FRAGMENT_TAG, "蓝牙开锁失败--" + qq);
                        toastcode(qq);
                    }
                }
                else if (tt.equals("80")) {//同步开锁记录回复
                    // ff in the status ends paging. Pending records are saved in one call, a
                    // queued open request is replayed as OPENDOOR with DeviceLockActivity.blepwds,
                    // and password sync starts. Only lowercase ff matches.
                    if (qq.equals("ff")) {//回复ff表示记录已同步完
                        Log.e(FRAGMENT_TAG, "同步开锁记录完成");
                        syncopenlogfinish = true;
                        if (isopenonclick) {
                            BaseMsgEvent baseMsgEvent = new BaseMsgEvent("OPENDOOR");//通知开锁
                            baseMsgEvent.setData(DeviceLockActivity.blepwds);
                            EventBus.getDefault().post(baseMsgEvent);
                            isopenonclick = false;
                        }
                        if (deviceLogs.size() > 0) {
                            roomModel.saveopenlog(deviceLogs);//保存开门记录
                            deviceLogs.clear();
                        }
                        syncpwd();// 同步密码
                    } else {
                        Log.e(FRAGMENT_TAG, "同步开锁记录开始");
                        syncopenlogfinish = false;
                        // Any other status means a record follows: user id at chars 16–19, method
                        // at 20–21, battery level at 22–23 and time at 24–31. The reply must
                        // therefore be at least 32 chars.
                        String qq1 = rev_string.substring(16, 20);//用户id
                        String qq2 = rev_string.substring(20, 22);//开锁方式
                        String qq3 = rev_string.substring(22, 24);//电量等级
                        String qq4 = rev_string.substring(24, 32);//时间戳
                        Log.e(FRAGMENT_TAG, "qq1=" + qq1 + "qq2 =" + qq2 + "qq3 =" + qq3 + "qq4 =" + qq4);
                        DeviceLog deviceLog = new DeviceLog();
                        deviceLog.setDeviceId(String.valueOf(deviceid));
                        // Method codes 01, 02 and 03 become patterns 0, 3 and 2; any other code
                        // leaves the pattern unset.
                        if (qq2.equals("01")) {
                            deviceLog.setPattern("0");
                        } else if (qq2.equals("02")) {
                            deviceLog.setPattern("3");
                        } else if (qq2.equals("03")) {
                            deviceLog.setPattern("2");
                        }
                        deviceLog.setOperation("2");
                        // Levels 01 to 04 map to 100, 75, 50 and 25; any other level leaves the
                        // battery capacity unset.
                        if (qq3.equals("01")) {
                            deviceLog.setBatteryCapacity("100");
                        } else if (qq3.equals("02")) {
                            deviceLog.setBatteryCapacity("75");
                        } else if (qq3.equals("03")) {
                            deviceLog.setBatteryCapacity("50");
                        } else if (qq3.equals("04")) {
                            deviceLog.setBatteryCapacity("25");
                        }
                        // The first two chars of the converted id are kept as they are, and the
                        // rest is read as hex and written in decimal, padded to two digits. For
                        // example, 0105 gives 01 + 05 = 0105, 010C gives 01 + 12 = 0112, and 01FF
                        // gives 01255.
                        String user = util.qufang2(qq1);//用户id字节序需要转换
                        String user1 = user.substring(0, 2);
                        String user2 = user.substring(2, user.length());
                        String user3 = String.valueOf(Integer.parseInt(user2, 16));
                        if (user3.length() == 1) {
                            user3 = "0" + user3;
                        }

                        deviceLog.setDeviceUserId(user1 + user3);//用户id
                        // Time is util.qufang(qq4) parsed as base 16 and stored as a decimal
                        // string.
                        deviceLog.setOpenTime(String.valueOf(Long.parseLong(util.qufang(qq4), 16)));//时间戳
                        Log.e(FRAGMENT_TAG, "deviceLog utc qq4=" + qq4);//
                        Log.e(FRAGMENT_TAG, "deviceLog utc=" + util.qufang(qq4));//
                        Log.e(FRAGMENT_TAG, "deviceLog utc qq1=" + qq1);//
                        Log.e(FRAGMENT_TAG, "deviceLog utc=" + util.qufang2(qq1));//
                        Log.e(FRAGMENT_TAG, "deviceLog 1=" + deviceLog.getDeviceId());//
                        Log.e(FRAGMENT_TAG, "deviceLog 2=" + deviceLog.getDeviceUserId());//
                        Log.e(FRAGMENT_TAG, "deviceLog 3=" + deviceLog.getOpenTime());//
                        Log.e(FRAGMENT_TAG, "deviceLog 4=" + deviceLog.getOperation());//
                        Log.e(FRAGMENT_TAG, "deviceLog 5=" + deviceLog.getPattern());//
                        deviceLogs.add(deviceLog);

                        // Requests the next record 100 ms later. syncunlockrecord then sends the
                        // ff-ended query 100 ms after that, so each record costs two writes and
                        // about 200 ms.
                        synchandler.postDelayed(syncrun, 100);//延时请求下一条记录
                    }
                } else if (tt.equals("25")) {//同步密码回复
                    Log.e(FRAGMENT_TAG, "接受到同步密码");
                    // Reads two 8-hex-char fields at chars 16–23 and 24–31, so the reply needs at
                    // least 32 chars. util turns them into active (pwd1) and inactive (pwd2) slot
                    // lists.
                    String pwdnum = rev_string.substring(16, 24);
                    String usernum = rev_string.substring(24, 32);

                    // pwd1为有效密码使用的插槽，pwd2为无效密码使用的插槽
                    List<Integer> pwd1 = util.getActiveUserIds(util.hexStringToByte(pwdnum), util.hexStringToByte(usernum));
                    List<Integer> pwd2 = util.getInactiveUserIds(util.hexStringToByte(pwdnum), util.hexStringToByte(usernum));
                    if (MainActivity.currentRoom != null && MainActivity.currentRoom.getDevices() != null) {
                        for (Device device : MainActivity.currentRoom.getDevices())
                            if (device.getDeviceType() == 108) {
                                // The slot lists go to the server once per device of type 108.
                                // getId must parse as a long.
                                roomModel.syncpwd(Long.parseLong(device.getId()), pwd1, pwd2);
                            }
                    }
                } else if (tt.equals("50")) {//管理员密码回复
                    // Admin password replies are only logged; no state changes.
                    if (qq.equals("00")) {//回复00成功，回复其他失败
                        Log.e(FRAGMENT_TAG, "管理管理员密码成功");
                    } else {
                        Log.e(FRAGMENT_TAG, "管理管理员密码失败 --" + qq);
                    }
                    Log.e(FRAGMENT_TAG, "管理管理员密码");
                } else if (tt.equals("89")) {//管理时效密码回复
                    // Success for a single add or delete updates the server from blePwd and
                    // returns pwdmag to idle. When blePwd is null and pwdmag is mag, as for
                    // acknowledgements of runnablefornum's commands, nothing but clearing blePwd
                    // happens.
                    if (qq.equals("00")) {
                        Log.e(FRAGMENT_TAG, "管理时效密码成功");
                        if (blePwd != null) {//确保添加密码的数据是我们的
                            if (pwdmag.equals("delete")) {//判断是添加还是删除
                                if (blePwd.getPwdId() != null) {//删除有pwdid,添加没有pwdid
                                    roomModel.deletepwd(blePwd.getPwdId());
                                }
                            } else if (pwdmag.equals("add")) {
                                roomModel.savepassword(blePwd.getDeviceId(), blePwd.getDeviceUserId(), blePwd.getUsername(), 1, blePwd.getPassword(), blePwd.getStartTime(), blePwd.getEndTime(), 1, 1, MainActivity.getCurrentUser().getId());
                            }
                            pwdmag = "mag";
                        }
                        // Ids are joined with commas and no trailing comma; for example, ids 3, 7
                        // and 9 become "3,7,9".
                        if (pwdmag.equals("deletes")) {//批量删除
                            if (list != null) {
                                StringBuilder ad = new StringBuilder();
                                for (int a = 0; a < list.getDeletions().size(); a++) {
                                    if (a == list.getDeletions().size() - 1) {
                                        ad.append(list.getDeletions().get(a).getId());
                                    } else {
                                        ad.append(list.getDeletions().get(a).getId() + ",");
                                    }
                                }
                                roomModel.deletepwds(String.valueOf(ad));
                            }
                            pwdmag = "mag";
                        }
                        blePwd = null;
                    } else if (qq.equals("04")) {//没有该条密码
                        Log.e(FRAGMENT_TAG, "密码不存在直接删除密码");
                        if (blePwd != null) {//确保添加密码的数据是我们的
                            if (pwdmag.equals("delete")) {//判断是添加还是删除
                                if (blePwd.getPwdId() != null) {//删除有pwdid,添加没有pwdid
                                    roomModel.deletepwd(blePwd.getPwdId());
                                }
                            } else if (pwdmag.equals("add")) {
                                roomModel.savepassword(blePwd.getDeviceId(), blePwd.getDeviceUserId(), blePwd.getUsername(), 1, blePwd.getPassword(), blePwd.getStartTime(), blePwd.getEndTime(), 1, 1, MainActivity.getCurrentUser().getId());
                            }
                            pwdmag = "mag";
                        }
                        if (pwdmag.equals("deletes")) {//批量删除
                            if (list != null) {
                                BaseMsgEvent baseMsgEvent = new BaseMsgEvent("ble/delete/pwdserror");
                                EventBus.getDefault().post(baseMsgEvent);
                            }
                            pwdmag = "mag";
                        }
                        blePwd = null;
                    } else {
                        // Any other status is shown through toastcode and reported as addpwderror.
                        // blePwd is cleared but pwdmag keeps its value, so it still decides how
                        // the next 89 reply is handled.
                        Log.e(FRAGMENT_TAG, "管理时效密码失败 --" + qq);
                        toastcode(qq);
                        BaseMsgEvent baseMsgEvent = new BaseMsgEvent("addpwderror");
                        EventBus.getDefault().post(baseMsgEvent);
                        blePwd = null;
                    }
                } else if (tt.equals("52")) {//管理周期密码回复
                    // Periodic password replies are only logged.
                    if (qq.equals("00")) {//回复00成功，回复其他失败
                        Log.e(FRAGMENT_TAG, "管理周期密码成功");
                    } else {
                        Log.e(FRAGMENT_TAG, "管理周期密码失败 --" + qq);
                    }
                } else if (tt.equals("5A") || tt.equals("5a")) {//密码重置回复
                    // Both cases of the hex letter are accepted for this command byte.
                    if (qq.equals("00")) {//回复00成功，回复其他失败
                        Log.e(FRAGMENT_TAG, "密码重置成功");
                    } else {
                        Log.e(FRAGMENT_TAG, "密码重置失败 --" + qq);
                    }
                }
            }
        }
    }

    private void toastcode(String qq) {
        // Status codes 01–09, 0a and 0b map to string resources with the raw code appended.
        // Uppercase 0A or 0B and any other code show no toast.
        switch (qq) {
            case "01":
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.code_01)+",errorcode = "+qq, Toast.LENGTH_SHORT).show();
                break;

            case "02":
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.code_02)+",errorcode = "+qq, Toast.LENGTH_SHORT).show();
                break;

            case "03":
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.code_03)+",errorcode = "+qq, Toast.LENGTH_SHORT).show();
                break;

            case "04":
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.code_04)+",errorcode = "+qq, Toast.LENGTH_SHORT).show();
                break;

            case "05":
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.code_05)+",errorcode = "+qq, Toast.LENGTH_SHORT).show();
                break;

            case "06":
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.code_06)+",errorcode = "+qq, Toast.LENGTH_SHORT).show();
                break;

            case "07":
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.code_07)+",errorcode = "+qq, Toast.LENGTH_SHORT).show();
                break;

            case "08":
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.code_08)+",errorcode = "+qq, Toast.LENGTH_SHORT).show();
                break;

            case "09":
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.code_09)+",errorcode = "+qq, Toast.LENGTH_SHORT).show();
                break;

            case "0a":
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.code_0a)+",errorcode = "+qq, Toast.LENGTH_SHORT).show();
                break;

            case "0b":
                Toast.makeText(getApplicationContext(), "" + getResources().getText(R.string.code_0b)+",errorcode = "+qq, Toast.LENGTH_SHORT).show();
                break;
        }
    }


    /**
     * 断开蓝牙连接
     */
    public static void closeconnect() {
        // Only logs; nothing is sent to the lock.
        Log.e(FRAGMENT_TAG, "断开连接已经发送消息");
    }

    /**
     * Becomes true when a time-sync reply arrives, which stops timerunnable; a GATT connect resets
     * it.
     */
    private boolean cycle = false;

    /**
     * 同步时间
     */
    public static void synctime() {

        // If several devices of type 108 exist, the last one wins.
        if (MainActivity.currentRoom != null && MainActivity.currentRoom.getDevices() != null) {
            for (Device device : MainActivity.currentRoom.getDevices())
                if (device.getDeviceType() == 108) {
                    deviceid = Long.parseLong(device.getId());
                }
        }

        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added to send January as 1. The year goes through
        // util.qufang2 after ToHexStrings; the other parts use ToHexStrings alone.
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int mi = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        Log.e(FRAGMENT_TAG, "现在时刻是" + y + "年" + m + "月" + d + "日" + h + "时" + mi + "分" + s + "秒");
        num1 = "AA0A850000000100" + util.qufang2(util.ToHexStrings(String.valueOf(y))) + util.ToHexStrings(String.valueOf(m)) +
                util.ToHexStrings(String.valueOf(d)) + util.ToHexStrings(String.valueOf(h)) + util.ToHexStrings(String.valueOf(mi)) + util.ToHexStrings(String.valueOf(s)) + "000000";//同步时间指令
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        // check verifies target_chara and the service before calling this; other callers must
        // ensure the same.
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        Log.e(FRAGMENT_TAG, "已经发送同步时间消息");
    }

    /**
     * Tail of the last split command, everything after its first 40 hex chars. There is one slot,
     * so a second split command issued within 30 ms replaces the tail before sendnum sends it.
     */
    private String num12;

    /**
     * 删除时效密码，指令分两段发送
     */
    public void deletemanagetimecode(List<Integer> userids) {
        // User ids are packed by util.putUserIds and followed by fixed zero padding. The first 40
        // hex chars, 20 bytes, go out now, and the rest 30 ms later.
        num1 = "AA1689000000010002" + util.bytesToHexString(util.putUserIds(userids)) + "0000000000000000000000000000000000";//删除管理时效密码指令
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        Log.e(FRAGMENT_TAG, "userids = " + userids);
        Log.e(FRAGMENT_TAG, "util.bytesToHexString(util.putUserIds(userids)) = " + util.bytesToHexString(util.putUserIds(userids)));
        String num5 = num.substring(0, 40);
        String num11 = num.substring(40, num.length());
        num12 = num11;
        Log.e(FRAGMENT_TAG, "num5 =" + num5);
        Log.e(FRAGMENT_TAG, "num11 =" + num11);

        target_chara.setValue(util.hexStringToByte(num5));
        Log.e(FRAGMENT_TAG, "num5 target_chara=" + util.bytesToHexString(target_chara.getValue()));
        mBluetoothLeService.writeCharacteristic(target_chara);
        handler.postDelayed(runnable, 30);
        Log.e(FRAGMENT_TAG, "已经发送管理删除时效密码消息 1");
    }

    /**
     * 管理周期密码
     */
    public void managetimecode2(String mag) {
        // mag is the payload prebuilt by util.zhouqimima; the frame is split and sent like the
        // other password commands.
        num1 = "AA16890000000100" + mag;
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        String num5 = num.substring(0, 40);
        String num11 = num.substring(40, num.length());
        num12 = num11;
        Log.e(FRAGMENT_TAG, "num5 =" + num5);
        Log.e(FRAGMENT_TAG, "num11 =" + num11);

        target_chara.setValue(util.hexStringToByte(num5));
        Log.e(FRAGMENT_TAG, "num5 target_chara=" + util.bytesToHexString(target_chara.getValue()));
        mBluetoothLeService.writeCharacteristic(target_chara);
        handler.postDelayed(runnable, 1 * 30);
        Log.e(FRAGMENT_TAG, "已经发送管理周期密码消息");
    }


    /**
     * 管理时效密码
     *
     * @param magtype     操作类型
     * @param newpassword 密码输入
     * @param startTimes  开始时间
     * @param endTimes    结束时间
     * @param userid      deviceUserId
     */
    public void managetimecode(String magtype, String newpassword, String startTimes, String endTimes, String userid) {
        // A ParseException leaves startTime or endTime null, and the frame below is still built
        // from them.
        String startTime = null;
        String endTime = null;
        try {
            startTime = util.integerToHexString((int) util.convertToUTCSeconds(startTimes));
            endTime = util.integerToHexString((int) util.convertToUTCSeconds(endTimes));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The frame holds the magtype, util.NBuserid(userid), the password through util.pwdxor,
        // and then the start and end times, each through util.qufang.
        num1 = "AA16890000000100" + magtype + util.NBuserid(userid) + "000100" + util.pwdxor(newpassword) + "B9BA" + util.qufang(startTime) + util.qufang(endTime);//操作密码指令
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "userid = " + userid);
        Log.e(FRAGMENT_TAG, "util.NBuserid(userid) = " + util.NBuserid(userid));
        Log.e(FRAGMENT_TAG, "num = " + num);
        String num5 = num.substring(0, 40);
        String num11 = num.substring(40, num.length());
        num12 = num11;
        Log.e(FRAGMENT_TAG, "num5 =" + num5);
        Log.e(FRAGMENT_TAG, "num11 =" + num11);

        target_chara.setValue(util.hexStringToByte(num5));
        Log.e(FRAGMENT_TAG, "num5 target_chara=" + util.bytesToHexString(target_chara.getValue()));
        mBluetoothLeService.writeCharacteristic(target_chara);
        handler.postDelayed(runnable, 30);
        Log.e(FRAGMENT_TAG, "已经发送管理时效密码消息 1");
    }

    /**
     * 更新管理员密码
     *
     * @param magtype     操作类型
     * @param newpassword 新密码
     * @param userid      管理员密码id
     */
    public void managetimecode3(String magtype, String newpassword, String userid) {
        // Same layout as managetimecode, with zeros in place of the two time fields.
        num1 = "AA16890000000100" + magtype + util.NBuserid(userid) + "000100" + util.pwdxor(newpassword) + "B9BA0000000000000000";//操作密码指令
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "userid = " + userid);
        Log.e(FRAGMENT_TAG, "util.NBuserid(userid) = " + util.NBuserid(userid));
        Log.e(FRAGMENT_TAG, "num = " + num);
        String num5 = num.substring(0, 40);
        String num11 = num.substring(40, num.length());
        num12 = num11;
        Log.e(FRAGMENT_TAG, "num5 =" + num5);
        Log.e(FRAGMENT_TAG, "num11 =" + num11);

        target_chara.setValue(util.hexStringToByte(num5));
        Log.e(FRAGMENT_TAG, "num5 target_chara=" + util.bytesToHexString(target_chara.getValue()));
        mBluetoothLeService.writeCharacteristic(target_chara);
        handler.postDelayed(runnable, 30);
        Log.e(FRAGMENT_TAG, "已经发送管理时效密码消息 1");
    }

    /**
     * 发送分段指令的第二段
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendnum() {
        // Sends num12 as left by the most recent split command; the 30 ms post makes sure this
        // follows that command's first write.
        target_chara.setValue(util.hexStringToByte(num12));
        mBluetoothLeService.writeCharacteristic(target_chara);
        Log.e(FRAGMENT_TAG, "已经发送管理时效密码消息 2");
    }

    private Handler synchandler = new Handler();
    /**
     * Sends the record query without the ff ending; it is posted 100 ms after each record reply.
     */
    private Runnable syncrun = new Runnable() {
        @Override
        public void run() {
            syncunlockrecord();
        }
    };
    private Handler synchandler2 = new Handler();
    /**
     * Runs the ff-ended record query; it is posted 100 ms after syncunlockrecord.
     */
    private Runnable syncrun2 = new Runnable() {
        @Override
        public void run() {
            syncunlockrecord1();
        }
    };

    /**
     * 同步开锁记录
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void syncunlockrecord1() {
        // Record query ending in FF. The reply with command byte 80 carries either one record or
        // ff for done.
        num1 = "AA01800000000100FF";//ff方式
        num7 = util.checkXor(num1);
        num8 = "55";
        String num6 = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num6);
        target_chara.setValue(util.hexStringToByte(num6));
        mBluetoothLeService.writeCharacteristic(target_chara);
        Log.e(FRAGMENT_TAG, "已经发送同步开锁记录消息");
    }

    /**
     * 同步开锁记录
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void syncunlockrecord() {
        // Query ending in 0100, sent after each record. It schedules syncunlockrecord1 100 ms
        // later, which brings the next reply with command byte 80.
        num1 = "AA0180000000010100";//01方式
        num7 = util.checkXor(num1);
        num8 = "55";
        String num6 = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num6);
        target_chara.setValue(util.hexStringToByte(num6));
        mBluetoothLeService.writeCharacteristic(target_chara);
        Log.e(FRAGMENT_TAG, "已经发送同步开锁记录消息2");
        synchandler2.postDelayed(syncrun2, 100);
    }

    /**
     * 同步非法报警记录
     */

    public static void SyncAlarmIllegal() {
        // First of three alarm queries, sent after a successful time sync; its reply (command byte
        // 20) triggers SyncAlarmDemolition.
        num1 = "AA0120000000010000";
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        isopenonclick = false;
        Log.e(FRAGMENT_TAG, "已经发送同步非法报警消息");
    }

    public static void SyncAlarmDemolition() {
        // Second alarm query; its reply (command byte 22) triggers SyncAlarmVirtualBarrier.
        num1 = "AA0122000000010000";
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        isopenonclick = false;
        Log.e(FRAGMENT_TAG, "已经发送强拆报警消息");
    }

    public static void SyncAlarmVirtualBarrier() {
        // Last alarm query; its reply (command byte 30) starts unlock-record paging.
        num1 = "AA0130000000010000";
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        isopenonclick = false;
        Log.e(FRAGMENT_TAG, "已经发送虚关报警消息");
    }

    /**
     * 添加报警记录
     *
     * @param utc   时间戳
     * @param style 报警类型
     */
    private void sendalarm(String utc, String style) {
        // Saves one alarm log per device of type 108, only while mConnected is true. The time is
        // util.qufang(utc) parsed as hex and stored in decimal, and style is the alarm code 51, 4
        // or 7 passed in by displayData.
        if (mConnected && MainActivity.currentRoom != null && MainActivity.currentRoom.getDevices() != null) {
            for (Device device : MainActivity.currentRoom.getDevices())
                if (device.getDeviceType() == 108) {
                    DeviceLog deviceLog = new DeviceLog();
                    deviceLog.setDeviceId(String.valueOf(device.getId()));
                    deviceLog.setOpenTime(String.valueOf(Long.parseLong(util.qufang(utc), 16)));
                    deviceLog.setAlarmCode(style);
                    deviceLogs.add(deviceLog);
                    roomModel.saveopenlog(deviceLogs);//保存报警记录
                    Log.e(FRAGMENT_TAG, "蓝牙开锁成功 deviceLogs.size=" + deviceLogs.size());
                    deviceLogs.clear();//数据保存完成后将数据清空
                }
        }
    }

    /**
     * 同步密码
     */
    private void syncpwd() {
        // Its reply (command byte 25) reports slot usage, which is sent to the server. A later
        // /sync/pwdsuccess event carrying the diff then drives runnablefornum.
        num1 = "AA0125000000010000";
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        isopenonclick = false;
        Log.e(FRAGMENT_TAG, "已经发送同步密码消息");
    }

    /**
     * 开锁
     */
    public static void opendoor(String adminpassword) {
        // The password goes through util.pwdxor, followed by four zero bytes; the reply with
        // command byte 60 reports the result.
        num1 = "AA0A600000000100" + util.pwdxor(adminpassword) + "00000000";//开锁指令
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        isopenonclick = false;
        Log.e(FRAGMENT_TAG, "已经发送开锁消息");
    }

}

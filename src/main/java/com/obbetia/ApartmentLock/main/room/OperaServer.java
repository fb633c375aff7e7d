/*
 * Runs an Android service that drives a Bluetooth LE lock over GATT. It binds BluetoothService,
 * receives its GATT broadcasts, finds the write and notify characteristics by UUID, and exchanges
 * hex-string frames with the lock. Each outgoing frame is the body in num1, plus an XOR check
 * value from util.checkXor in num7, plus the tail "55", written to target_chara. Replies are
 * parsed in displayData by the command at characters 4-6 and the result at 16-18. One Handler
 * runnable either finishes a three-part password frame (issend), continues record sync (isSync),
 * or sends a heartbeat; EventBus messages start commands, and results leave as events and
 * RoomModel calls.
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
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.ble.BluetoothService;
import com.obbetia.ApartmentLock.ble.util;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.BlePwd;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.DeviceLog;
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
 * Most state is static, so the static builders (runBleServer, sendcheck, opendoor, closeconnect,
 * synctime) can be called without an instance. They read and overwrite the same num1, num7 and
 * num8 as the instance methods.
 */
public class OperaServer extends Service {


    /**
     * Used as the log tag and passed to RoomModel. Event matches a message type of
     * Constant.DEVICE_LOG plus this tag.
     */
    private static String FRAGMENT_TAG = OperaServer.class.getSimpleName();
    /**
     * Set true by runBleServer as soon as bindService is called, before the connection arrives.
     * onDestroy and closeble unbind only while it is true, then reset it.
     */
    public static boolean isrunbleserver = false;
    /**
     * Assigned in onServiceConnected and cleared on service disconnect, onDestroy and closeble.
     * The command builders dereference it without a check, so callers must ensure it is non-null.
     */
    public static BluetoothService mBluetoothLeService;//蓝牙连接服务
    /**
     * Binding is asynchronous, so runBleServer stores the address here for onServiceConnected to
     * connect to later.
     */
    public static String Mac;
    /**
     * These are compared with BluetoothGattCharacteristic UUID strings from
     * java.util.UUID.toString, which are lowercase, so the constants must stay lowercase to match.
     */
    public static String UUID_SERVICE = "69400001-b5a3-f393-e0a9-e50e24dcca99";
    public static String UUID_READ = "69400003-b5a3-f393-e0a9-e50e24dcca99";
    public static String UUID_WRITE = "69400002-b5a3-f393-e0a9-e50e24dcca99";
    /**
     * Only the body of the last built frame; every builder overwrites it and derives num7 from it.
     * Two builders running back to back therefore share one buffer.
     */
    public static String num1 = "";//发送给硬件的数据
    public static String num7 = "";//发送给硬件的校验码
    /**
     * Heartbeat keep-alive flag: runBleServer sets it, onDestroy and closeble clear it. The
     * runnable reschedules a heartbeat every 5 s only while it is true.
     */
    private static boolean iskeep = false;
    public static String num8 = "";//发送给硬件的尾部标记
    /**
     * Set true on the 80/"00" reply (all records read), false when a single record arrives.
     */
    public static boolean syncopenlogfinish = false;//是否同步开门记录完成
    /**
     * When true at the end of record sync, the OPENDOOR event is reposted with
     * DeviceLockActivity.blepwds. opendoor clears it after sending.
     */
    public static boolean isopenonclick = false;//是否点击的时候没配对完成
    /**
     * Set true only after the time sync that ends record sync. The unlock reply branch calls
     * synctime while it is still false, and that call leaves it unchanged.
     */
    public static boolean issynctime = false;//点击时间不同步
    /**
     * Filled by sendcheck from the room's type-108 device and written into every log collected
     * during record sync.
     */
    public static long deviceid = 0;//设备id

    // 向硬件传递数据的通道
    public static BluetoothGattCharacteristic target_chara = null;
    // 读取硬件传递数据的通道
    public static BluetoothGattCharacteristic read_chara = null;
    /**
     * Becomes true only on a successful pairing reply (10) or heartbeat reply (20). onDestroy and
     * closeble send closeconnect only while it is true, and unlock logs are saved only while it is
     * true.
     */
    public static boolean mConnected = false;
    public static String status = "disconnected";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so nothing can bind to this service; it communicates only through
        // EventBus and its static members.
        return null;
    }




    /**
     * Static flags outlive any single instance, so initbledata resets them before the receiver can
     * deliver new GATT events.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first so that EventBus commands such as ConnectStart and OPENDOOR reach this
        // instance as soon as it exists.
        EventBus.getDefault().register(this);
        initbledata();
        //蓝牙控制
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Records the registration so onDestroy and closeble unregister only once; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        isregister = true;
        // Used by displayData to save unlock logs and to apply password additions or deletions
        // after the lock confirms them.
        roomModel = new RoomModel(FRAGMENT_TAG);
    }

    private RoomModel roomModel;
    private boolean isregister = false;
    /**
     * Index into the password array that opendoor is currently trying. It is reset to 0 on each
     * OPENDOOR event and after a successful unlock, and advanced on each failed unlock reply.
     */
    private int blepwdindex = 0;//密码索引
    /**
     * Request from the last addpwd or delpwd event. It is kept until a 51 reply with "00" or "03"
     * applies it through RoomModel and sets it to null.
     */
    private BlePwd blePwd = null;//当前处理的密码
    /**
     * Tells the 51 reply handler which RoomModel call to make: "add", "delete", or "mag" for
     * neither. It returns to "mag" after the change is applied.
     */
    private String pwdmag = "mag";


    /**
     * 绑定事件接受
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    public void Event(BaseMsgEvent baseMsgEvent) {

        //发送成功
        if (baseMsgEvent.getMessageType().equals(Constant.DEVICE_LOG + FRAGMENT_TAG)) {
            // Only logged; no state changes here or in the failure case below.
            Log.e(FRAGMENT_TAG, "同步发送成功");
        }
        //发送失败
        if (baseMsgEvent.getMessageType().equals("/device/logerror")) {
            Log.e(FRAGMENT_TAG, "同步发送失败");
        }
        //添加密码到门锁
        if (baseMsgEvent.getMessageType().equals("addpwd")) {
            // The payload is cast directly, so it must be a BlePwd. blePwd is dereferenced on the
            // next line, so a null payload throws before anything is sent.
            blePwd = (BlePwd) baseMsgEvent.getData();
            if (blePwd.getDeviceId() != null) {
                pwdmag = "add";
                // pwdmag must be set before the frame goes out, because the 51 reply reads it to
                // choose savepassword. managetimecode writes the first third and hands the rest to
                // the runnable.
                managetimecode(blePwd.getMainPwd(), blePwd.getPassword(), blePwd.getStartTime(), blePwd.getEndTime(), String.valueOf(blePwd.getDeviceUserId()));
            }
            Log.e(FRAGMENT_TAG, "接受到添加密码");
        }

        //删除门锁密码
        if (baseMsgEvent.getMessageType().equals("delpwd")) {
            blePwd = (BlePwd) baseMsgEvent.getData();
            // Unlike the add branch, this one checks only that the payload is non-null, not its
            // device id.
            if (blePwd != null) {
                pwdmag = "delete";
                // The deletion frame differs from the add frame only in one byte; the confirmed
                // reply then calls RoomModel.deletepwd.
                deletemanagetimecode(blePwd.getMainPwd(), blePwd.getPassword(), blePwd.getStartTime(), blePwd.getEndTime(), String.valueOf(blePwd.getDeviceUserId()));
            }
            Log.e(FRAGMENT_TAG, "接受到删除密码");

        }

        //接受到开门
        if (baseMsgEvent.getMessageType().equals("OPENDOOR")) {
            // The payload is the array of passwords to try in order; a failed unlock reply
            // advances through DeviceLockActivity.blepwds, not through this array.
            String[] mainpwd= (String[])baseMsgEvent.getData();
            blepwdindex = 0;
            // Skipped while a split password frame or a record sync is using the runnable, because
            // the removeCallbacks below would cancel their pending steps.
            if (mainpwd!=null && !isSync&&!issend) {
                handler.removeCallbacks(runnable);
                // An empty array sends no unlock frame, but the runnable is still scheduled.
                if (mainpwd.length>0) {
                    opendoor(mainpwd[blepwdindex]);
                }
                // After 1 s, with no flag set, the runnable sends a heartbeat and then repeats
                // every 5 s while iskeep is true.
                handler.postDelayed(runnable, 1000);
            }
        }
            // Same handling as the GATT-disconnected broadcast. Clearing target_chara makes check
            // report an error until services are discovered again.
            if (baseMsgEvent.getMessageType().equals("STATE_DISCONNECTED")) {
                Log.e(FRAGMENT_TAG, "连接失败");
                handler.removeCallbacks(runnable);
                mConnected = false;
                target_chara = null;
                BaseMsgEvent event = new BaseMsgEvent("BLECONNECTERROR");
                // BLECONNECTERROR carries the connection state as its data; here it is false.
                event.setData(mConnected);
                EventBus.getDefault().post(event);
                status = "已断开设备";
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.ble_disconnect) + "", Toast.LENGTH_SHORT).show();
            }

            if (baseMsgEvent.getMessageType().equals("ConnectStart")) {
                // Pairing is not sent at once: myrun calls check once after 1 s, and check sends
                // the pairing frame only if discovery has already set target_chara.
                myhandler.postDelayed(myrun, 1000);
                Log.e(FRAGMENT_TAG, "循环完成后配对");
            }
    }

    /**
     * ##############################################################
     * ##############################################      销毁消息
     */


    @Override
    public void onDestroy() {
        super.onDestroy();
        // closeconnect dereferences both target_chara and the service, so it is sent only when
        // both exist and the lock is paired.
        if (target_chara != null && mBluetoothLeService != null&&mConnected) {
            closeconnect();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Stops any pending heartbeat, split-send or sync step so the handler no longer writes
        // after the service is gone.
        handler.removeCallbacks(runnable);
        iskeep = false;
        if (isregister) {
            unregisterReceiver(mGattUpdateReceiver);
            isregister = false;
        }
        if (isrunbleserver) {
            // Unbinding goes through the application context, while runBleServer binds through
            // whatever context its caller passed.
            getApplicationContext().unbindService(mServiceConnection);
            isrunbleserver = false;
        }
        // Clears the static reference so a later runBleServer binds again instead of reusing this
        // service.
        mBluetoothLeService = null;
    }

    /**
     * Performs the same teardown as onDestroy, but unbinds through the caller's context, resets
     * the heartbeat counter and mConnected, and leaves the EventBus registration in place.
     */
    public void closeble(Context context){

        if (target_chara != null && mBluetoothLeService != null&&mConnected) {
            closeconnect();
        }
        handler.removeCallbacks(runnable);
        iskeep = false;
        if (isregister) {
            unregisterReceiver(mGattUpdateReceiver);
            isregister = false;
            Log.e(FRAGMENT_TAG, "解绑广播");
        }
        if (isrunbleserver) {
            context.unbindService(mServiceConnection);
            isrunbleserver = false;
            Log.e(FRAGMENT_TAG,"解绑服务");
        }
        // Restarts the heartbeat sequence number from 1 on the next heartbeat.
        up = 0;
        mConnected = false;
        mBluetoothLeService =null;
        Log.e(FRAGMENT_TAG,"调用蓝牙解绑");
    }

    /**
     * ##############################################################
     * ##############################################      开启蓝牙
     */
    public static void runBleServer(Context activity, String mac) {
        // Turns on heartbeat rescheduling before any connection exists.
        iskeep = true;
        Mac = mac;
        // Binds only when no service reference exists or util.ServerIsRun reports the service is
        // not running; otherwise the bound service connects directly to the new address.
        if (mBluetoothLeService == null || !util.ServerIsRun(activity, "com.obbetia.ApartmentLock.ble.BluetoothService")) {
            Intent gattServiceIntent = new Intent(activity, BluetoothService.class);
            activity.bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            // Set right after bindService returns, before onServiceConnected runs.
            isrunbleserver = true;

        } else {
            mBluetoothLeService.connect(mac);
        }
    }

    /**
     * Resets only the static pairing and sync flags. Characteristics, the service reference and
     * counters are left as they are.
     */
    public void initbledata() {
        syncopenlogfinish = false;
        isopenonclick = false;
        issynctime = false;
        mConnected = false;
        status = "disconnected";
        deviceid = 0;
    }

    // Code to manage Service lifecycle.
    private static final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Static so the static runBleServer can pass it to bindService. It connects to Mac once
        // the binder arrives.
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothService.LocalBinder) service)
                    .getService();
            // A failed initialize is only logged; connect is still attempted on the next line.
            if (!mBluetoothLeService.initialize()) {
                Log.e(FRAGMENT_TAG, "Unable to initialize Bluetooth");
            }
            Log.e(FRAGMENT_TAG, " initialize Bluetooth");
            mBluetoothLeService.connect(Mac);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(FRAGMENT_TAG, " Disconnected initialize Bluetooth");
            // Called when the service process ends unexpectedly, not on unbindService, so
            // onDestroy and closeble clear the reference themselves.
            mBluetoothLeService = null;
        }
    };

    /**
     * ##############################################################
     * ##############################################      接受广播
     */

    private static IntentFilter makeGattUpdateIntentFilter() {
        // The receiver below compares incoming actions against these same four strings, so both
        // places must change together.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_CONNECTED");//连接
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_DISCONNECTED");//断开连接
        intentFilter.addAction("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");//发现服务
        intentFilter.addAction("com.bluetooth.le.ACTION_DATA_AVAILABLE");//返回参数
        return intentFilter;
    }

    /**
     * Registered in onCreate without a handler, so onReceive runs on the main thread, the same
     * thread as the EventBus MAIN handler and the Handler runnables.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.e(FRAGMENT_TAG, "Gatt连接成功");
                gattconnect = true;

            } else if ("com.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Stops the heartbeat and clears the write characteristic; the next pairing
                // attempt needs a new service discovery.
                handler.removeCallbacks(runnable);
                mConnected = false;
                target_chara = null;
                BaseMsgEvent event = new BaseMsgEvent("BLECONNECTERROR");
                event.setData(mConnected);
                EventBus.getDefault().post(event);
                status = "已断开设备";

                Toast.makeText(getApplicationContext(), getResources().getText(R.string.ble_disconnect) + "", Toast.LENGTH_SHORT).show();
                Log.e(FRAGMENT_TAG, "BroadcastReceiver :device disconnected");

            } else if ("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.e(FRAGMENT_TAG, "发现GATT服务器");
                gattfind = true;
                // Discovery is the only place target_chara and read_chara are set, so no command
                // frame can be written before this point.
                displayGattServices(mBluetoothLeService.getSupportedGattServices());
                Log.e(FRAGMENT_TAG, "BroadcastReceiver device SERVICES_DISCOVERED");

            } else if ("com.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // EXTRA_DATA carries the reply as a hex string, and "com.bluetooth.call" is a tag.
                // displayData acts only when the tag is "changed".
                displayData(intent.getExtras().getString("com.bluetooth.le.EXTRA_DATA"), intent.getExtras().getString("com.bluetooth.call"));
                Log.e(FRAGMENT_TAG, "BroadcastReceiver onData:" + intent.getStringExtra("com.bluetooth.le.EXTRA_DATA"));
            }
        }
    };
    private boolean gattfind = false;
    private boolean gattconnect = false;

    /**
     * Posted once, 1 s after a ConnectStart event, to start pairing.
     */
    Runnable myrun = new Runnable() {
        @Override
        public void run() {
            check();
            Log.e(FRAGMENT_TAG, "循环完成后配对");
        }
    };
    /**
     * Handlers created with no Looper use the thread that builds the service, which for an Android
     * Service is the main thread.
     */
    private Handler myhandler = new Handler();

    private Handler mhandler = new Handler();

    /**
     * Scans every service, not only UUID_SERVICE, so any characteristic with a matching UUID is
     * taken, and a later match replaces an earlier one. Notifications are enabled on the read
     * characteristic, and the write characteristic is stored as target_chara.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // With no service list, nothing is set, and check later reports a connection error.
        if (gattServices == null) return;
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        // 系统连接蓝牙硬件成功后, 会得到大量的服务数据, 有的服务是用来干嘛, 并不知道
        // 但是本应用用到的服务只有那一个, 所以循环中判断了下 UUID, 找自己想要的这个服务
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            String uuid = gattService.getUuid().toString();
            gattServiceData.add(currentServiceData);
            Log.e(FRAGMENT_TAG, "循环所有服务 uuid =" + uuid);
            System.out.println("Service uuid:" + uuid);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();


            // 循环扫描当前服务下的特征值
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                Log.e(FRAGMENT_TAG, "当前服务所有特性值 uuid =" + uuid);

                // On the notify characteristic, notifications are turned on now and one explicit
                // read is scheduled 200 ms later on mhandler.
                if (gattCharacteristic.getUuid().toString().equals(UUID_READ)) {
                    mhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothLeService.readCharacteristic(gattCharacteristic);
                        }
                    }, 200);
                    // Stored in a static field alongside target_chara.
                    read_chara = gattCharacteristic;
                    mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                }
                Log.e(FRAGMENT_TAG, "---初始化 gattCharacteristic.getUuid().toString()" + gattCharacteristic.getUuid().toString());
                Log.e(FRAGMENT_TAG, "---初始化 UUID_WRITE" + UUID_WRITE);
                // The matched characteristic becomes the channel for every outgoing frame in this
                // class, and it is written once right away.
                if (gattCharacteristic.getUuid().toString().equals(UUID_WRITE)) {
                    //保存这个特征值, 留给发生数据使用
                    target_chara = gattCharacteristic;
                    Log.e(FRAGMENT_TAG, "---初始化 target_chara");
                    mBluetoothLeService.writeCharacteristic(gattCharacteristic);
                }
                List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                Log.e(FRAGMENT_TAG, "---循环所有特征描述descriptor size :" + descriptors.size());

                // Each descriptor of every characteristic is passed to the service's
                // getCharacteristicDescriptor.
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    Log.e(FRAGMENT_TAG, "---循环所有特征描述descriptor UUID:" + descriptor.getUuid());
                    mBluetoothLeService.getCharacteristicDescriptor(descriptor);
                }
                gattCharacteristicGroupData.add(currentCharaData);
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * ##############################################################
     * ##############################################      连接配对
     */
    public void check() {
        // Pairing needs both the bound service and the discovered write characteristic. If either
        // is missing, the user sees a connection error toast and nothing is sent.
        if (target_chara != null && mBluetoothLeService != null) {
            sendcheck();
            Log.e(FRAGMENT_TAG, "开始校验配对");
        } else {
            if (target_chara == null) {
                Log.e(FRAGMENT_TAG, "target_chara == null");
            }
            if (mBluetoothLeService == null) {
                Log.e(FRAGMENT_TAG, "mBluetoothLeService == null");
            }
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.ble_connect_error) + "", Toast.LENGTH_SHORT).show();
            Log.e(FRAGMENT_TAG, "连接失败，请重新连接！");
        }
    }

    /**
     * Heartbeat sequence number. It is incremented before each heartbeat and encoded by util.atob;
     * a disconnect reply and closeble reset it to 0.
     */
    int up = 0;

    /**
     * ##############################################################
     * ##############################################      数据接受操作
     */

    private void displayData(String rev_string, String call) {
        Log.e(FRAGMENT_TAG, "接受到数据 = " + rev_string);
        Log.e(FRAGMENT_TAG, "接受到数据 = " + call);
        // Only notifications tagged "changed" are parsed; other reads and null data are logged and
        // ignored.
        if ("changed".equals(call) && rev_string != null) {

            // At least 18 hex characters are needed for the result code at 16-18; shorter frames
            // are dropped.
            if (rev_string.length() >= 18) {
                String endmark = rev_string.substring(rev_string.length() - 6, rev_string.length());
                String aa = rev_string;
                // qq is the result byte, where "00" means success. tt is the command byte. For
                // example, a reply starting "AA0A60" gives tt = "60", the unlock branch.
                String qq = aa.substring(16, 18);
                String tt = aa.substring(4, 6);

                // Reply to sendcheck, whose frame starts "AA0A10". On success the lock counts as
                // connected and the record download begins at once.
                if (tt.equals("10")) {
                    if (qq.equals("00")) {
                        mConnected = true;
                        BaseMsgEvent event = new BaseMsgEvent("BLECONNECTERROR");
                        event.setData(mConnected);
                        EventBus.getDefault().post(event);
                        syncunlockrecord1();
                        Log.e(FRAGMENT_TAG, "配对成功" + " qq=" + qq);
                    } else {
                        Log.e(FRAGMENT_TAG, "配对失败--" + qq);
                        mConnected = false;

                        BaseMsgEvent event = new BaseMsgEvent("BLECONNECTERROR");
                        event.setData(mConnected);
                        EventBus.getDefault().post(event);
                    }
                } else if (tt.equals("20")) { //直连心跳包成功

                    // Reply to a heartbeat frame ("AA0A20"). Success only refreshes mConnected,
                    // and subscribers are notified only on failure.
                    if (qq.equals("00")) {

                        Log.e(FRAGMENT_TAG, "心跳连接成功");
                        mConnected = true;
                    } else {
                        Log.e(FRAGMENT_TAG, "心跳连接失败--" + qq);
                        mConnected = false;

                        BaseMsgEvent event = new BaseMsgEvent("BLECONNECTERROR");
                        event.setData(mConnected);
                        EventBus.getDefault().post(event);
                    }
                } else if (tt.equals("11")) {//断开连接
                    // Reply to closeconnect ("AA0A11"). Success also resets the heartbeat counter.
                    if (qq.equals("00")) {
                        Log.e(FRAGMENT_TAG, "断开连接成功");
                        up = 0;
                        mConnected = false;
                        BaseMsgEvent event = new BaseMsgEvent("BLECONNECTERROR");
                        event.setData(mConnected);
                        EventBus.getDefault().post(event);
                    } else {
                        Log.e(FRAGMENT_TAG, "断开连接失败--" + qq);
                    }
                } else if (tt.equals("60")) {//蓝牙开锁
                    // Reply to opendoor ("AA0A60"). Success logs one open event per type-108
                    // device in the current room, provided the lock is paired.
                    if (qq.equals("00")) {
                        Log.e(FRAGMENT_TAG, "蓝牙开锁成功");
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.ble_open_lock_success)+"", Toast.LENGTH_SHORT).show();
                        blepwdindex = 0;

                        if (mConnected&&MainActivity.currentRoom!=null&&MainActivity.currentRoom.getDevices() != null) {
                            for (Device device:MainActivity.currentRoom.getDevices()){
                                if (device.getDeviceType()==108){
                                    DeviceLog deviceLog = new DeviceLog();
                                    deviceLog.setDeviceId(String.valueOf(device.getId()));
                                    deviceLog.setPattern("8");
                                    deviceLog.setOperation("2");//操作1关门，2开门
                                    deviceLog.setDeviceUserId("1");
                                    // The local time is converted to UTC seconds and then to hex
                                    // by util, and the hex is parsed back in base 16. For example,
                                    // hex "3E8" is stored as "1000".
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                                    Date date = new Date(System.currentTimeMillis());
                                    try {
                                        String startTime = util.integerToHexString((int) util.convertToUTCSeconds(formatter.format(date)));
                                        String time = String.valueOf(Long.parseLong(startTime,16));
                                        deviceLog.setOpenTime(time);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // deviceLogs is shared with record sync, so it is saved and
                                    // emptied for each device here.
                                    deviceLogs.add(deviceLog);
                                    roomModel.saveopenlog(deviceLogs);
                                    deviceLogs.clear();
                                }
                            }

                        }

                        BaseMsgEvent event = new BaseMsgEvent("BLEOPEN");
                        EventBus.getDefault().post(event);

                    } else {
                        // On failure the next stored password is tried. With three passwords,
                        // failures at index 0 and 1 retry with 1 and 2, and a failure at 2 posts
                        // BLEOPENerror with an error toast.
                        if (blepwdindex < DeviceLockActivity.blepwds.length-1) {
                            blepwdindex = blepwdindex +1;

                            handler.removeCallbacks(runnable);
                            if (DeviceLockActivity.blepwds.length>0) {
                                opendoor(DeviceLockActivity.blepwds[blepwdindex]);
                            }
                            // The runnable is rescheduled after each retry, so the heartbeat
                            // resumes 1 s later.
                            handler.postDelayed(runnable, 1000);
                        } else {
                            BaseMsgEvent event = new BaseMsgEvent("BLEOPENerror");
                            EventBus.getDefault().post(event);
                            Log.e(FRAGMENT_TAG, "蓝牙开锁失败--" + qq);
                            toastcode(qq);
                        }

                    }
                    // Runs after every unlock reply, whether it succeeded or failed, until
                    // issynctime is set by the end of record sync.
                    if (!issynctime) {
                        synctime();
                    }

                } else if (tt.equals("80")) { //直接同步开门记录
                    // Record sync reply ("AA0180..."). "00" means no more records; "20" means one
                    // record follows in characters 18-36.
                    if (qq.equals("00")) {
                        Log.e(FRAGMENT_TAG, "同步开锁记录完成");
                        syncopenlogfinish = true;
                        // If an open was requested before pairing finished, it is replayed now
                        // with DeviceLockActivity.blepwds instead of syncing time.
                        if (isopenonclick) {
                            BaseMsgEvent event = new BaseMsgEvent("OPENDOOR");
                            event.setData(DeviceLockActivity.blepwds);
                            EventBus.getDefault().post(event);
                            isopenonclick = false;
                        } else {
                            synctime();
                            issynctime = true;
                        }
                        // All records collected during the sync are uploaded in one batch, then
                        // the buffer is emptied.
                        if (deviceLogs.size()>0) {
                            roomModel.saveopenlog(deviceLogs);
                            deviceLogs.clear();
                        }

                    } else if (qq.equals("20") && aa.length() >= 36) {
                        // A length of at least 36 is checked before substring(28, 36). The fields
                        // are: pattern at 18-20, operation at 20-22, user id at 22-26 kept as hex
                        // text, and time at 28-36; characters 26-28 are skipped.
                        Log.e(FRAGMENT_TAG, "同步开锁记录开始");
                        syncopenlogfinish = false;
                        String qq1 = aa.substring(18, 20);
                        String qq2 = aa.substring(20, 22);
                        String qq3 = aa.substring(22, 26);
                        String qq4 = aa.substring(28, 36);
                        Log.e(FRAGMENT_TAG, "qq1=" + qq1 + "qq2 =" + qq2 + "qq3 =" + qq3 + "qq4 =" + qq4);

                        DeviceLog deviceLog = new DeviceLog();
                        deviceLog.setDeviceId(String.valueOf(deviceid));
                        // Pattern or operation codes not listed here leave that field unset in the
                        // log.
                        if (qq1.equals("00")) {//开锁方式
                            deviceLog.setPattern("0");
                        } else if (qq1.equals("03")) {
                            deviceLog.setPattern("3");
                        } else if (qq1.equals("04")) {
                            deviceLog.setPattern("4");
                        }
                        if (qq2.equals("01")) {//操作
                            deviceLog.setOperation("1");
                        } else if (qq2.equals("02")) {
                            deviceLog.setOperation("2");
                        }
                        deviceLog.setDeviceUserId(qq3);

                        try {
                            // The eight hex digits are stored as a decimal string; for example,
                            // "0000003C" becomes "60". A malformed value leaves the time unset,
                            // but the record is still added.
                            deviceLog.setOpenTime(String.valueOf(Long.parseLong(qq4,16)));
                        } catch (NumberFormatException e) {
                            Log.e(FRAGMENT_TAG, "开锁记录时间格式错误 --" + qq4);
                        }


                        Log.e(FRAGMENT_TAG, "deviceLog 1=" + deviceLog.getDeviceId());
                        Log.e(FRAGMENT_TAG, "deviceLog 2=" + deviceLog.getDeviceUserId());
                        Log.e(FRAGMENT_TAG, "deviceLog 3=" + deviceLog.getOpenTime());
                        Log.e(FRAGMENT_TAG, "deviceLog 4=" + deviceLog.getOperation());
                        Log.e(FRAGMENT_TAG, "deviceLog 5=" + deviceLog.getPattern());
                        deviceLogs.add(deviceLog);
                        // Acknowledges this record and sets isSync. 200 ms later the runnable
                        // sends the initial request again, and then falls back to heartbeats.
                        syncunlockrecord();

                    } else {
                        Log.e(FRAGMENT_TAG, "同步开锁记录失败 --" + qq);
                    }
                } else if (tt.equals("30")) {//直接同步时间
                    // Reply to synctime ("AA0A30"). Whatever the result, the runnable runs 100 ms
                    // later; with no flags set, that is a heartbeat.
                    if (qq.equals("00")) {
                        Log.e(FRAGMENT_TAG, "同步时间成功");
                    } else {
                        Log.e(FRAGMENT_TAG, "同步时间失败 --" + qq);
                    }
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 100);

                } else if (tt.equals("50")) {//直接管理管理员密码
                    // Only logged.
                    if (qq.equals("00")) {
                        Log.e(FRAGMENT_TAG, "管理管理员密码成功");
                    } else {
                        Log.e(FRAGMENT_TAG, "管理管理员密码失败 --" + qq);
                    }

                    Log.e(FRAGMENT_TAG, "管理管理员密码");
                } else if (tt.equals("51")) {//直接管理时效密码
                    // Reply to the third part of a password frame. Both "00" and "03" (the
                    // password is not on the lock) apply the pending add or delete to the server
                    // and clear blePwd.
                    if (qq.equals("00")) {
                        Log.e(FRAGMENT_TAG, "管理时效密码成功");
                        if (blePwd != null) {

                            if (pwdmag.equals("delete")) {
                                if (blePwd.getPwdId() != null) {
                                    roomModel.deletepwd(blePwd.getPwdId());
                                }

                            } else if (pwdmag.equals("add")) {
                                // The constants 1 and the current user's id are passed unchanged;
                                // getCurrentUser must be non-null here.
                                roomModel.savepassword(blePwd.getDeviceId(), blePwd.getDeviceUserId(), blePwd.getUsername(), 1,
                                        blePwd.getPassword(), blePwd.getStartTime(), blePwd.getEndTime(),
                                        1, 1, MainActivity.getCurrentUser().getId());

                            }

                            pwdmag = "mag";
                        }
                        blePwd = null;
                    } else if (qq.equals("03")) {
                        Log.e(FRAGMENT_TAG, "密码不存在直接删除");
                        if (blePwd != null) {

                            if (pwdmag.equals("delete")) {
                                if (blePwd.getPwdId() != null) {
                                    roomModel.deletepwd(blePwd.getPwdId());
                                }

                            } else if (pwdmag.equals("add")) {
                                roomModel.savepassword(blePwd.getDeviceId(), blePwd.getDeviceUserId(), blePwd.getUsername(), 1,
                                        blePwd.getPassword(), blePwd.getStartTime(), blePwd.getEndTime(),
                                        1, 1, MainActivity.getCurrentUser().getId());

                            }

                            pwdmag = "mag";
                        }
                        blePwd = null;
                    } else {
                        // Any other code leaves blePwd and pwdmag set, shows the code, and posts
                        // addpwderror for both adds and deletes.
                        Log.e(FRAGMENT_TAG, "管理时效密码失败 --" + qq);
                        toastcode(qq);
                        BaseMsgEvent event = new BaseMsgEvent("addpwderror");
                        EventBus.getDefault().post(event);
                    }
                } else if (tt.equals("52")) {//直接管理周期密码
                    // Only logged.
                    if (qq.equals("00")) {
                        Log.e(FRAGMENT_TAG, "管理周期密码成功");
                    } else {
                        Log.e(FRAGMENT_TAG, "管理周期密码失败 --" + qq);
                    }
                } else if (tt.equals("5A") || tt.equals("5a")) {//密码重置
                    // Both letter cases of the command byte are accepted; only the result is
                    // logged.
                    if (qq.equals("00")) {
                        Log.e(FRAGMENT_TAG, "密码重置成功");
                    } else {
                        Log.e(FRAGMENT_TAG, "密码重置失败 --" + qq);
                    }
                }
            }
        }
    }

    /**
     * Only lowercase codes "01" to "0b" have messages; any other code, including "0A", shows no
     * toast.
     */
    private void toastcode(String type){
        switch (type){
            case "01":
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.code_01)+",errorcode = "+type, Toast.LENGTH_SHORT).show();
                break;
            case "02":
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.code_02)+",errorcode = "+type, Toast.LENGTH_SHORT).show();
                break;
            case "03":
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.code_03)+",errorcode = "+type, Toast.LENGTH_SHORT).show();
                break;
            case "04":
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.code_04)+",errorcode = "+type, Toast.LENGTH_SHORT).show();
                break;
            case "05":
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.code_05)+",errorcode = "+type, Toast.LENGTH_SHORT).show();
                break;
            case "06":
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.code_06)+",errorcode = "+type, Toast.LENGTH_SHORT).show();
                break;
            case "07":
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.code_07)+",errorcode = "+type, Toast.LENGTH_SHORT).show();
                break;
            case "08":
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.code_08)+",errorcode = "+type, Toast.LENGTH_SHORT).show();
                break;
            case "09":
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.code_09)+",errorcode = "+type, Toast.LENGTH_SHORT).show();
                break;
            case "0a":
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.code_0a)+",errorcode = "+type, Toast.LENGTH_SHORT).show();
                break;
            case "0b":
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.code_0b)+",errorcode = "+type, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    int counter = 0;
    /**
     * Second and third 40-character slices of the last password frame. They are set by
     * managetimecode and deletemanagetimecode and sent by sendnum and sendnum2.
     */
    private String pendingPart2;
    private String pendingPart3;
    /**
     * Bound to the main thread. Every delayed step of the split send, the record sync and the
     * heartbeat runs through this one handler and runnable.
     */
    private Handler handler = new Handler();
    /**
     * The checks run in priority order: split send, then record sync, then heartbeat. A password
     * frame runs like this: part 1 is sent, then 30 ms later sendnum sends part 2 and next becomes
     * 3, then 30 ms later sendnum2 sends part 3 and next becomes 2, then 2000 ms later the
     * heartbeat runs.
     */
    private Runnable runnable = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            if (issend) {
                if (next == 2) {
                    sendnum();
                    next = 3;
                } else if (next == 3) {
                    sendnum2();
                    next = 2;
                }
            }else if (isSync) {
                // Cleared before the request so the run 200 ms later falls through to the
                // heartbeat branch.
                isSync = false;
                syncunlockrecord1();
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 200);
            } else {
                Log.e(FRAGMENT_TAG, "post");
                //循环发送心跳包
                up = up + 1;
                String instr = util.atob(up);

                num1 = "AA0A20" + instr + "000A000000000000000000";
                num7 = util.checkXor(num1);
                num8 = "55";
                String num = num1 + num7 + num8;

                Log.e(FRAGMENT_TAG, "num = " + num);
                // The write is skipped when there is no characteristic or service, but the
                // rescheduling below still happens.
                if (target_chara != null && mBluetoothLeService != null) {
                    target_chara.setValue(util.hexStringToByte(num));
                    mBluetoothLeService.writeCharacteristic(target_chara);
                    Log.e(FRAGMENT_TAG, "保持连接已经发送消息");
                }
                Log.e(FRAGMENT_TAG, "iskeep = " + iskeep);
                // While iskeep is true, the heartbeat repeats every 5 s; otherwise it stops after
                // this send.
                if (iskeep) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 5000);
                } else {
                    handler.removeCallbacks(runnable);
                }
            }
        }
    };

    /**
     * Which slice the runnable sends next during a split send: 2 means pendingPart2, 3 means
     * pendingPart3.
     */
    private int next = 2;        //发送密码

    /**
     * True from the first slice until sendnum2 sends the last one. While true, OPENDOOR is
     * ignored.
     */
    private boolean issend = false;

    /**
     * ##############################################################
     * ##############################################      硬件指令
     */
    public static void sendcheck() {
        // Fourteen zeros are used when the room has no type-108 device. If several match, the last
        // one wins for both ieee and deviceid.
        String ieee = "00000000000000";
        if (MainActivity.currentRoom!=null&&MainActivity.currentRoom.getDevices() != null) {
            for (Device device:MainActivity.currentRoom.getDevices()){
                if (device.getDeviceType()==108){
                    ieee = device.getIeee();
                    deviceid = Long.parseLong(device.getId());
                }
            }

        }
        // The pairing frame carries util.ToHexStrings(ieee). It writes without null checks, so
        // target_chara and the service must already be set, as check ensures.
        num1 = "AA0A10000000010000" + util.ToHexStrings(ieee)+ "0000";
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        Log.e(FRAGMENT_TAG, "已经发送校验消息");
    }


    /**
     * Collects logs from record sync until the "00" reply uploads them; the unlock success branch
     * also uses it for one log at a time.
     */
    List<DeviceLog> deviceLogs = new ArrayList<>();

    /**
     * Password lengths 6 to 10 choose zero padding that shrinks by two hex characters per extra
     * character. Any other length leaves num1 as the last frame body built.
     */
    public static void opendoor(String adminpassword) {
        if (adminpassword.length() == 6) {
            num1 = "AA0A600000000100" + util.adminpass(adminpassword) + "00000000";
        } else if (adminpassword.length() == 7) {
            num1 = "AA0A600000000100" + util.adminpass(adminpassword) + "000000";
        } else if (adminpassword.length() == 8) {
            num1 = "AA0A600000000100" + util.adminpass(adminpassword) + "0000";
        } else if (adminpassword.length() == 9) {
            num1 = "AA0A600000000100" + util.adminpass(adminpassword) + "00";
        } else if (adminpassword.length() == 10) {
            num1 = "AA0A600000000100" + util.adminpass(adminpassword);
        }
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        // Clears any pending click-to-open, so the end of record sync will not replay it.
        isopenonclick = false;
        Log.e(FRAGMENT_TAG, "已经发送开锁消息");
    }

    //断开连接
    public static void closeconnect() {
        // A fixed disconnect body; the lock replies with command 11.
        num1 = "AA0A11000000010000000000000000000000";
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        Log.e(FRAGMENT_TAG, "断开连接已经发送消息");
    }

    //同步时间
    public static void synctime() {
        // Calendar.MONTH is zero-based, hence the +1. The year keeps only its last two digits, and
        // every part goes through util.checktime before the eight zero pad characters.
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DATE);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int mi = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        String year = String.valueOf(y).substring(2, 4);
        Log.e(FRAGMENT_TAG, "现在时刻是" + year + "年" + m + "月" + d + "日" + h + "时" + mi + "分" + s + "秒");
        num1 = "AA0A300000000100" + util.checktime(year) + util.checktime(String.valueOf(m)) + util.checktime(String.valueOf(d)) + util.checktime(String.valueOf(h)) + util.checktime(String.valueOf(mi)) + util.checktime(String.valueOf(s)) + "00000000";
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        Log.e(FRAGMENT_TAG, "已经发送同步时间消息");
    }

    //管理删除时效性密码
    public void deletemanagetimecode(String adminpassword, String newpassword, String startTimes, String endTimes, String userid) {

        // If either time string fails to parse, the value stays null and is passed as null to
        // util.qufang.
        String startTime = null;
        String endTime = null;
        try {
            startTime = util.integerToHexString((int) util.convertToUTCSeconds(startTimes));
            endTime = util.integerToHexString((int) util.convertToUTCSeconds(endTimes));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Identical to managetimecode's frame except for the byte after "FF" (03 here, 01 there).
        num1 = "AA20510000000100FFFC0201" + util.userid(userid) + "1111" + util.qufang(startTime) + util.qufang(endTime) + "FF0306" + util.adminpass(adminpassword) + "06" + util.adminpass(newpassword);
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;

        // 指令分三段发送
        String num5 = num.substring(0, 40);
        // The hex frame is sent in three writes: characters 0-40, 40-80 and the rest (20, 20 and
        // the remaining bytes). The substrings need at least 80 characters.
        String num11 = num.substring(40, 80);
        String num12 = num.substring(80, num.length());
        pendingPart2 = num11;
        pendingPart3 = num12;

        // Cancels any pending heartbeat or sync step so the runnable's next run sends part 2.
        handler.removeCallbacks(runnable);
        target_chara.setValue(util.hexStringToByte(num5));
        mBluetoothLeService.writeCharacteristic(target_chara);
        issend = true;
        // Parts 2 and 3 follow at 30 ms intervals through the runnable.
        handler.postDelayed(runnable, 30);

        Log.e(FRAGMENT_TAG, "已经发送管理删除时效密码消息 1");

    }

    //管理管理员时效性密码
    public void managetimecode(String adminpassword, String newpassword, String startTimes, String endTimes, String userid) {

        // Same parse rules as deletemanagetimecode: an unparsable start or end time leaves that
        // value null.
        String startTime = null;
        String endTime = null;
        try {
            startTime = util.integerToHexString((int) util.convertToUTCSeconds(startTimes));
            endTime = util.integerToHexString((int) util.convertToUTCSeconds(endTimes));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        num1 = "AA20510000000100FFFC0201" + util.userid(userid) + "1111" + util.qufang(startTime) + util.qufang(endTime)+"FF0106" + util.adminpass(adminpassword) + "06" + util.adminpass(newpassword);
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;

        // 指令分三段发送
        String num5 = num.substring(0, 40);
        // The same three-way split as the delete frame; pendingPart2 and pendingPart3 are
        // overwritten, so only the latest frame's remaining parts are sent.
        String num11 = num.substring(40, 80);
        String num12 = num.substring(80, num.length());
        pendingPart2 = num11;
        pendingPart3 = num12;

        handler.removeCallbacks(runnable);
        target_chara.setValue(util.hexStringToByte(num5));
        mBluetoothLeService.writeCharacteristic(target_chara);

        // issend is set after the first write so the runnable's next run goes to the split-send
        // branch with next equal to 2.
        issend = true;

        handler.postDelayed(runnable, 30);
        Log.e(FRAGMENT_TAG, "已经发送管理时效密码消息 1");

    }


    /**
     * Sends the second slice and keeps issend set. The runnable flips next to 3 after this
     * returns.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendnum() {

            target_chara.setValue(util.hexStringToByte(pendingPart2));
            mBluetoothLeService.writeCharacteristic(target_chara);
            issend = true;
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 30);
            Log.e(FRAGMENT_TAG, "已经发送管理时效密码消息 2");
    }

    /**
     * Sends the last slice and clears issend. The next run, 2 s later, sends a heartbeat, unless
     * isSync is set first.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendnum2() {
            target_chara.setValue(util.hexStringToByte(pendingPart3));
            mBluetoothLeService.writeCharacteristic(target_chara);
            issend = false;
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 2000);
            Log.e(FRAGMENT_TAG, "已经发送管理时效密码消息 3");
    }


    /**
     * Set by syncunlockrecord and cleared by the runnable just before it re-sends the initial
     * record request.
     */
    private boolean isSync = false;

    //同步开门记录
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void syncunlockrecord1() {
        // The opening record request, also re-sent by the runnable after each record. The lock
        // answers with command 80 and result 20 (a record) or 00 (done).
        num1 = "AA01800000000100FF";
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;

        Log.e(FRAGMENT_TAG, "num = " + num);
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        Log.e(FRAGMENT_TAG, "已经发送同步开锁记录消息");

    }

    //同步开门记录
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void syncunlockrecord() {
        // The acknowledgement sent after each received record. It differs from the opening request
        // only in its last two bytes.
        num1 = "AA0180000000010100";
        num7 = util.checkXor(num1);
        num8 = "55";
        String num = num1 + num7 + num8;
        Log.e(FRAGMENT_TAG, "num = " + num);
        target_chara.setValue(util.hexStringToByte(num));
        mBluetoothLeService.writeCharacteristic(target_chara);
        // Routes the runnable's next run, 200 ms later, to the record sync branch.
        isSync = true;
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 200);
        Log.e(FRAGMENT_TAG, "已经发送同步开锁记录消息2");
    }
}

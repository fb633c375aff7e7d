/*
 * Shows one lock's details and drives a Bluetooth unlock for the devices of
 * MainActivity.currentRoom. BaseActivity.lockChannel (2 or 3) selects whether OperaServer or
 * NBOperaServer is started, and the screen mirrors that server's static mConnected flag. Tapping
 * connect runs a timed LE scan that matches advertised names against type-108 devices and, one
 * second after a match, hands the address to the chosen server's runBleServer. Tapping the open
 * card asks RoomModel for passwords. Replies and status updates arrive through handleMsgEvent,
 * which either posts OPENDOOR or sets the server's isopenonclick flag. A ten-second countdown then
 * re-enables the open button.
 */
package com.obbetia.ApartmentLock.main.room;

import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.ble.DeviceListAdapter;
import com.obbetia.ApartmentLock.ble.util;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.DeviceLog;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DeviceLockActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static and cleared in initDatas; filled only from a non-null payload of the "/devcie/ieee" +
     * TAG event.
     */
    public static Device device;
    public static String TAG = DeviceLockActivity.class.getSimpleName();
    /**
     * Password array taken from the "/bluetooth/pwd" + TAG event and forwarded as the OPENDOOR
     * payload; cleared again on every initDatas.
     */
    public static String[] blepwds = null;
    private RoomModel roomModel;
    private Dialog mDialog;
    TextView device_name;
    TextView device_state;
    TextView device_gateway;
    TextView device_install_time;
    TextView device_electric;
    TextView device_signal;
    TextView devcie_connect_state;
    TextView opendoor;
    ImageView device_img;
    CardView device_show_more_record;
    private CardView devcie_connect;
    private Device datas;
    /**
     * Prevents repeated open requests. It becomes false when a request is sent and returns to true
     * only on BLEOPENerror or when the countdown in mRunnables runs out.
     */
    private boolean oncilcktens = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Device passed by the caller under the "devices" extra. initDatas reads it without a null
        // check, so callers must always supply it.
        datas = (Device) getIntent().getSerializableExtra("devices");
        setContentView(R.layout.activity_device_lock, true, R.string.device_lock);
    }

    @Override
    protected void initViews() {
        device_name = (TextView) findViewById(R.id.device_name);
        device_state = (TextView) findViewById(R.id.device_state);
        device_gateway = (TextView) findViewById(R.id.device_gateway);
        device_install_time = (TextView) findViewById(R.id.device_install_time);
        device_electric = (TextView) findViewById(R.id.device_electric);
        device_signal = (TextView) findViewById(R.id.device_signal);
        device_show_more_record = (CardView) findViewById(R.id.device_show_more_record);
        device_show_more_record.setOnClickListener(this);
        device_img = (ImageView) findViewById(R.id.device_img);
        devcie_connect = (CardView) findViewById(R.id.devcie_connect);
        devcie_connect.setOnClickListener(this);
        devcie_connect_state = (TextView) findViewById(R.id.devcie_connect_state);
        opendoor = (TextView) findViewById(R.id.opendoor);
    }

    @Override
    protected void initDatas() {
        // Built with TAG; handleMsgEvent only accepts reply types that end with this same TAG.
        roomModel = new RoomModel(TAG);
        device = null;
        blepwds = null;
        opendoor.setText(getResources().getText(R.string.room_device_lock_open_door));
        device_name.setText(getResources().getText(R.string.device_lock));
        device_img.setImageResource(R.mipmap.d161);
        // An online status of 1 shows "online"; any other value, including 0, shows "offline".
        if (datas.getOnlineStatus() == 1) {
            device_state.setText(getResources().getText(R.string.room_device_online));
        } else {
            device_state.setText(getResources().getText(R.string.room_device_offline));
        }
        device_gateway.setText(datas.getGatewaySnid());
        // Keeps only the first ten characters of the creation time. A value shorter than ten
        // characters throws StringIndexOutOfBoundsException here.
        String time = datas.getCreateTime().substring(0, 10);
        device_install_time.setText(time);
        device_electric.setText(datas.getBatteryCapacity() + "%");
        // The signal label is fixed to the "high" text and does not depend on the device data.
        device_signal.setText(getResources().getText(R.string.high));
        // scanLeDevice schedules its timeout on this handler, so it must exist before the connect
        // card can be tapped.
        mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "启动蓝牙操作服务");
        // The server is started on every resume; startService on a service that is already running
        // only delivers another start request. Channels other than 2 and 3 start nothing and leave
        // the labels as they are.
        if (BaseActivity.lockChannel == 2) {
            startService(new Intent(this, OperaServer.class));
        } else if (BaseActivity.lockChannel == 3) {
            startService(new Intent(this, NBOperaServer.class));
        }
        // Re-reads the static connection flag, so a connection made or lost while the screen was
        // paused shows correctly on return.
        if (BaseActivity.lockChannel == 2) {
            if (OperaServer.mConnected) {
                devcie_connect_state.setText(getResources().getText(R.string.room_device_lock_connected));
                device_show_more_record.setCardBackgroundColor(getResources().getColor(R.color.colorBlue));
            } else {
                devcie_connect_state.setText(getResources().getText(R.string.room_device_lock_connect));
                device_show_more_record.setCardBackgroundColor(getResources().getColor(R.color.colorGray));
            }
        } else if (BaseActivity.lockChannel == 3) {
            if (NBOperaServer.mConnected) {
                devcie_connect_state.setText(getResources().getText(R.string.room_device_lock_connected));
                device_show_more_record.setCardBackgroundColor(getResources().getColor(R.color.colorBlue));
            } else {
                devcie_connect_state.setText(getResources().getText(R.string.room_device_lock_connect));
                device_show_more_record.setCardBackgroundColor(getResources().getColor(R.color.colorGray));
            }
        }
    }

    @Override
    protected void onStop() {
        // Stops any scan still running while the screen is hidden; the pending timeout runnable on
        // mHandler is removed only in onDestroy.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes the countdown, the scan timeout and a pending connect, so none of them runs after
        // the activity is gone.
        mHandlers.removeCallbacks(mRunnables);
        mHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
    List<DeviceLog> deviceLogs = new ArrayList<>();
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_show_more_record:
                deviceLogs.clear();
                // Acts only when the selected server reports a connection and the room has a
                // device list. Each type-108 device would trigger a password request, but
                // oncilcktens limits this to the first match per press. Further presses are
                // ignored until the flag is reset.
                if (BaseActivity.lockChannel == 2) {
                    if (OperaServer.mConnected) {
                        if (MainActivity.currentRoom != null && MainActivity.currentRoom.getDevices() != null) {
                            for (Device devices : MainActivity.currentRoom.getDevices()) {
                                if (devices.getDeviceType() == 108) {
                                    if (oncilcktens) {
                                        // Long.parseLong throws NumberFormatException for a
                                        // non-numeric id. The loading dialog stays up until an
                                        // event such as syncpwdfinish, BLEOPEN or BLEOPENerror
                                        // closes it.
                                        roomModel.bluetoothpwds(Long.parseLong(devices.getId()));
                                        mDialog = DialogUtils.createLoadingDialog(DeviceLockActivity.this, "" + getResources().getText(R.string.opening));
                                        oncilcktens = false;
                                    }
                                }
                            }
                        }
                    }
                } else if (BaseActivity.lockChannel == 3) {
                    if (NBOperaServer.mConnected) {
                        if (MainActivity.currentRoom != null && MainActivity.currentRoom.getDevices() != null) {
                            for (Device devices : MainActivity.currentRoom.getDevices()) {
                                if (devices.getDeviceType() == 108) {
                                    if (oncilcktens) {
                                        roomModel.bluetoothpwds(Long.parseLong(devices.getId()));
                                        mDialog = DialogUtils.createLoadingDialog(DeviceLockActivity.this, "" + getResources().getText(R.string.opening));
                                        oncilcktens = false;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // 连接
            case R.id.devcie_connect:
                // A scan starts only while disconnected; tapping connect when already connected
                // does nothing.
                if (BaseActivity.lockChannel == 2) {
                    if (!OperaServer.mConnected) {
                        scanLeDevice(true);
                    }
                } else if (BaseActivity.lockChannel == 3) {
                    if (!NBOperaServer.mConnected) {
                        scanLeDevice(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // Also posted by the scan timeout with false. The payload is cast to Boolean, so it must
        // be a non-null Boolean. This branch also closes the "connecting" dialog opened by
        // scanLeDevice.
        if (baseMsgEvent.getMessageType().equals("BLECONNECTERROR")) {
            if ((Boolean) baseMsgEvent.getData()) {
                devcie_connect_state.setText(getResources().getText(R.string.room_device_lock_connected));
                device_show_more_record.setCardBackgroundColor(getResources().getColor(R.color.colorBlue));
            } else {
                devcie_connect_state.setText(getResources().getText(R.string.room_device_lock_connect));
                device_show_more_record.setCardBackgroundColor(getResources().getColor(R.color.colorGray));
            }
            DialogUtils.closeDialog(mDialog);
        }
        // Updates only the label and card colour; unlike BLECONNECTERROR, it leaves any open
        // dialog in place.
        if (baseMsgEvent.getMessageType().equals("BLECONNECT")) {
            // 点击连接状态判断，根据连接与否确定按钮状态与文字
            if ((Boolean) baseMsgEvent.getData()) {
                devcie_connect_state.setText(getResources().getText(R.string.room_device_lock_connected));
                device_show_more_record.setCardBackgroundColor(getResources().getColor(R.color.colorBlue));
            } else {
                devcie_connect_state.setText(getResources().getText(R.string.room_device_lock_connect));
                device_show_more_record.setCardBackgroundColor(getResources().getColor(R.color.colorGray));
            }
        }
        if (baseMsgEvent.getMessageType().equals("syncpwdfinish")) {
            DialogUtils.closeDialog(mDialog);
        }
        // A successful open starts the countdown at once. oncilcktens stays false until the
        // countdown finishes, which keeps the button locked for about eleven seconds.
        if (baseMsgEvent.getMessageType().equals("BLEOPEN")) {
            DialogUtils.closeDialog(mDialog);
            mHandlers.postDelayed(mRunnables, 0);
        }
        // A failed open re-enables the button right away instead of waiting for the countdown.
        if (baseMsgEvent.getMessageType().equals("BLEOPENerror")) {
            DialogUtils.closeDialog(mDialog);
            if (!oncilcktens) {
                oncilcktens = true;
            }
        }
        if (baseMsgEvent.getMessageType().equals("/devcie/ieeeerror")) {
            Log.d(TAG, "error");
            DialogUtils.closeDialog(mDialog);
        }
        // If the server has finished syncing open logs (syncopenlogfinish), OPENDOOR is posted at
        // once with the device's main password and isopenonclick is cleared. Otherwise only
        // isopenonclick is set to true and nothing is posted. A null payload keeps the previous
        // value of device, and is passed over when no device came before.
        if (baseMsgEvent.getMessageType().equals(Constant.DEVICE_IEEE + TAG) && (baseMsgEvent.getData() != null || device != null)) {
            if (baseMsgEvent.getData() != null) {
                device = (Device) baseMsgEvent.getData();
            }
            if (BaseActivity.lockChannel == 2) {
                if (OperaServer.syncopenlogfinish) {
                    BaseMsgEvent mbaseevent = new BaseMsgEvent("OPENDOOR");
                    mbaseevent.setData(device.getMainPwd());
                    EventBus.getDefault().post(mbaseevent);
                    OperaServer.isopenonclick = false;
                } else {
                    OperaServer.isopenonclick = true;
                }
            } else if (BaseActivity.lockChannel == 3) {
                if (NBOperaServer.syncopenlogfinish) {
                    BaseMsgEvent mbaseevent = new BaseMsgEvent("OPENDOOR");
                    mbaseevent.setData(device.getMainPwd());
                    EventBus.getDefault().post(mbaseevent);
                    NBOperaServer.isopenonclick = false;
                } else {
                    NBOperaServer.isopenonclick = true;
                }
            }
            Log.d(TAG, "success");
        }
        // Same decision as the ieee reply, but the OPENDOOR payload is the whole String[] of
        // passwords rather than a single main password.
        if (baseMsgEvent.getMessageType().equals(Constant.BLEPWD + TAG)) {
            if (baseMsgEvent.getData() != null) {
                blepwds = (String[]) baseMsgEvent.getData();
                Log.d(TAG, "开门密码数组 =" + blepwds.length);
            }
            if (BaseActivity.lockChannel == 2) {
                if (OperaServer.syncopenlogfinish) {
                    BaseMsgEvent mbaseevent = new BaseMsgEvent("OPENDOOR");
                    mbaseevent.setData(blepwds);
                    EventBus.getDefault().post(mbaseevent);
                    OperaServer.isopenonclick = false;
                    Log.d(TAG, "发送公寓锁");
                } else {
                    OperaServer.isopenonclick = true;
                }
            } else if (BaseActivity.lockChannel == 3) {
                if (NBOperaServer.syncopenlogfinish) {
                    BaseMsgEvent mbaseevent = new BaseMsgEvent("OPENDOOR");
                    mbaseevent.setData(blepwds);
                    EventBus.getDefault().post(mbaseevent);
                    NBOperaServer.isopenonclick = false;
                    Log.d(TAG, "发送NB锁");
                } else {
                    NBOperaServer.isopenonclick = true;
                }
            }
            Log.d(TAG, "success");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void scanLeDevice(final boolean enable) {
        bluetoothDevices.clear();
        mRssi.clear();
        if (enable) {
            // The timeout is posted before the scan starts and is cancelled only in onDestroy. It
            // still runs after a match has already stopped the scan, but isfind keeps it from
            // reporting a failure.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    scan_flag = true;
                    Log.i("SCAN", "stop.....................");
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    if (!isfind) {
                        if (BaseActivity.lockChannel == 2) {
                            Toast.makeText(DeviceLockActivity.this, "" + getResources().getText(R.string.not_find_ble), Toast.LENGTH_SHORT).show();
                            OperaServer.mConnected = false;
                            BaseMsgEvent mbaseevent = new BaseMsgEvent("BLECONNECTERROR");
                            mbaseevent.setData(OperaServer.mConnected);
                            EventBus.getDefault().post(mbaseevent);
                        } else if (BaseActivity.lockChannel == 3) {
                            Toast.makeText(DeviceLockActivity.this, "" + getResources().getText(R.string.not_find_ble), Toast.LENGTH_SHORT).show();
                            NBOperaServer.mConnected = false;
                            BaseMsgEvent mbaseevent = new BaseMsgEvent("BLECONNECTERROR");
                            mbaseevent.setData(NBOperaServer.mConnected);
                            EventBus.getDefault().post(mbaseevent);
                        }
                    }
                }
            }, SCAN_PERIOD);
            Log.i("SCAN", "begin.....................");
            mScanning = true;
            scan_flag = false;
            // Reset before each scan, so a match from an earlier scan cannot suppress this scan's
            // timeout message.
            isfind = false;
            mydevices = null;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mDialog = DialogUtils.createLoadingDialog(DeviceLockActivity.this, "" + getResources().getText(R.string.connecting));
        } else {
            Log.i("Stop", "stoping................");
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            scan_flag = true;
        }
    }

    /**
     * Returns false for a null or empty name; otherwise compares the class names of at most 30
     * running services reported by ActivityManager. A null manager or list also gives false.
     */
    public static boolean isServiceRunning(Context context, String ServiceName) {
        if (("").equals(ServiceName) || ServiceName == null) {
            return false;
        }
        ActivityManager myManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningService = null;
        if (myManager != null) {
            runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
                    .getRunningServices(30);
        }
        if (runningService != null) {
            for (int i = 0; i < runningService.size(); i++) {
                if (runningService.get(i).service.getClassName().toString()
                        .equals(ServiceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    BluetoothDevice mydevices;
    DeviceListAdapter mDeviceListAdapter;
    private boolean scan_flag;
    private boolean mScanning;
    private Handler mHandler;
    /**
     * Scan timeout in milliseconds, so ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    ArrayList<Integer> mRssi = new ArrayList<>();

    /**
     * Set to true once the current scan matches a lock; read by the timeout runnable to decide
     * whether to report failure.
     */
    private boolean isfind = false;

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("---MainActvity----", "----run---");
                            // Devices without an advertised name are skipped. Each named device of a
                            // scan is checked once against every type-108 device in the current room.
                            if (!bluetoothDevices.contains(device)) {                                            //check whether contain this object
                                if (!(device.getName() == null)) {
                                    bluetoothDevices.add(device);
                                    for (Device devices : MainActivity.currentRoom.getDevices()) {
                                        if (devices.getDeviceType() == 108) {
                                            String name = util.ToHexStrings(devices.getIeee());
                                            // Both strings must be at least six characters long,
                                            // so that length - 6 is never negative. For a length
                                            // of exactly 6, substring(0, 6) takes the whole
                                            // string.
                                            if (name.length() > 5 && device.getName().length() > 5) {
                                                // Channel 2 matches on the last six characters. For
                                                // example, if the util.ToHexStrings result ends in
                                                // "A1B2C3" and the advertised name is "LOCK_A1B2C3",
                                                // both suffixes are "A1B2C3" and the lock is
                                                // accepted.
                                                String ieee = name.substring(name.length() - 6, name.length());       //ieee截取--后6位
                                                Log.e(TAG, "name compare ieee" + ieee);
                                                String names = device.getName().substring(device.getName().length() - 6, device.getName().length());
                                                Log.e(TAG, "name compare names" + names);
                                                Log.e(TAG, "name compare device.getName()" + device.getName());
                                                Log.e(TAG, "name compare device.getName()2A2-" + devices.getIeee());

                                                if (BaseActivity.lockChannel == 2) {
                                                    if (ieee.equals(names)) {
                                                        // On a match, the connection is delayed by one
                                                        // second through runnable, isfind is set and the
                                                        // scan is stopped at most once.
                                                        handler.postDelayed(runnable, 1000);
                                                        isfind = true;
                                                        mydevices = device;
                                                        if (mScanning) {
                                                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                                            mScanning = false;
                                                        }
                                                    }
                                                } else if (BaseActivity.lockChannel == 3) {
                                                    Log.e(TAG, "比对成功" + String.valueOf(device));
                                                    // Channel 3 requires the advertised name to equal
                                                    // "A2-" followed by the raw ieee value. The
                                                    // six-character length check above still applies
                                                    // first.
                                                    if (device.getName().equals("A2-" + devices.getIeee())) {
                                                        handler.postDelayed(runnable, 1000);
                                                        isfind = true;
                                                        mydevices = device;
                                                        if (mScanning) {
                                                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                                            mScanning = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                    Log.e(RoomFragment.FRAGMENT_TAG, "name:" + device.getName());
                    Log.e(RoomFragment.FRAGMENT_TAG, "Address:" + device.getAddress());
                    Log.e(RoomFragment.FRAGMENT_TAG, "rssi:" + rssi);
                }
            };

    private Handler handler = new Handler();
    /**
     * Hands the matched device's address to the selected server's runBleServer using the
     * application context. Any exception is only printed, and nothing happens if no device was
     * matched.
     */
    private Runnable runnable = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            if (mydevices != null) {
                try {
                    if (BaseActivity.lockChannel == 2) {
                        OperaServer.runBleServer(getApplicationContext(), mydevices.getAddress());
                    } else if (BaseActivity.lockChannel == 3) {
                        NBOperaServer.runBleServer(getApplicationContext(), mydevices.getAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    //为了刷新开门按钮文字和可点击性增加倒计时
    int time = 10;
    Handler mHandlers = new Handler();
    /**
     * Each run shows "open door N S", decrements time and runs again one second later. Starting
     * from 10 it shows 10 down to 0. On the next run, time is -1, so the plain label comes back,
     * the button is re-enabled and time resets to 10.
     */
    Runnable mRunnables = new Runnable() {
        @Override
        public void run() {
            // Together these two conditions mean time < 0, so the run that displays 0 is still a
            // countdown step.
            if (time <= 0 && time != 0) {
                opendoor.setText(getResources().getText(R.string.room_device_lock_open_door));
                if (!oncilcktens) {
                    oncilcktens = true;
                }
                time = 10;
            } else {
                opendoor.setText(getResources().getText(R.string.room_device_lock_open_door) + " " + time + " S");
                time = time - 1;
                mHandlers.postDelayed(mRunnables, 1000);
            }
        }
    };
}

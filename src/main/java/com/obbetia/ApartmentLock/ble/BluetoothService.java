package com.obbetia.ApartmentLock.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Bound GATT client of the lock. GATT operations run one at a time: the next starts after the
 * previous one's callback. Results go out as "com.bluetooth.le.*" broadcasts inside the app.
 */
@SuppressLint("MissingPermission")
public class BluetoothService extends Service {

    private static final String TAG = BluetoothService.class.getSimpleName();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private final LinkedList<GattOp> queue = new LinkedList<>();//待执行的GATT操作
    private GattOp current;//正在等待回调的操作
    private final IBinder mBinder = new LocalBinder();

    private interface GattOp {
        boolean run(BluetoothGatt gatt);
    }

    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.e(TAG, "adapter not initialized or no address");
            return false;
        }
        close();
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    private void close() {
        synchronized (this) {
            queue.clear();
            current = null;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public void readCharacteristic(final BluetoothGattCharacteristic c) {
        enqueue(gatt -> gatt.readCharacteristic(c));
    }

    /** Writes the value the caller set; a characteristic with no value yet is not written. */
    public void writeCharacteristic(final BluetoothGattCharacteristic c) {
        final byte[] value = c.getValue() == null ? null : c.getValue().clone();
        if (value == null || value.length == 0) return;
        enqueue(gatt -> {
            c.setValue(value);
            return gatt.writeCharacteristic(c);
        });
    }

    public void setCharacteristicNotification(final BluetoothGattCharacteristic c, final boolean enabled) {
        if (mBluetoothGatt == null) return;
        mBluetoothGatt.setCharacteristicNotification(c, enabled);
        final BluetoothGattDescriptor d = c.getDescriptor(CCCD);
        if (d == null) return;
        enqueue(gatt -> {
            d.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(d);
        });
    }

    public void getCharacteristicDescriptor(final BluetoothGattDescriptor d) {
        enqueue(gatt -> gatt.readDescriptor(d));
    }

    private synchronized void enqueue(GattOp op) {
        if (mBluetoothGatt == null) return;
        queue.add(op);
        next();
    }

    private synchronized void done() {
        current = null;
        next();
    }

    // 回调可能在 op.run 内同步到达（done 已启动下一条），所以只在失败且仍是当前操作时清除
    private synchronized void next() {
        while (current == null && !queue.isEmpty() && mBluetoothGatt != null) {
            GattOp op = queue.poll();
            current = op;
            if (!op.run(mBluetoothGatt) && current == op) current = null;
        }
    }

    private void broadcast(String action, byte[] data, String call) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        if (call != null) {
            intent.putExtra("com.bluetooth.le.EXTRA_DATA", data == null ? "" : util.bytesToHexString(data));
            intent.putExtra("com.bluetooth.call", call);
        }
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.bluetooth.le.ACTION_GATT_CONNECTED", null, null);
                enqueue(g -> g.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (BluetoothService.this) {
                    queue.clear();
                    current = null;
                }
                // 正常断开发广播，连接出错（status 非 0）发事件，各只通知一次
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcast("com.bluetooth.le.ACTION_GATT_DISCONNECTED", null, null);
                } else {
                    EventBus.getDefault().post(new BaseMsgEvent("STATE_DISCONNECTED"));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", null, null);
            }
            done();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            read(c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            read(value, status);
        }

        private void read(byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("com.bluetooth.le.ACTION_DATA_AVAILABLE", value, "read");
            }
            done();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            done();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            broadcast("com.bluetooth.le.ACTION_DATA_AVAILABLE", c.getValue(), "changed");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            broadcast("com.bluetooth.le.ACTION_DATA_AVAILABLE", value, "changed");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            // 读特征的通知已开启，通知当前通道的服务开始配对
            if (status == BluetoothGatt.GATT_SUCCESS && CCCD.equals(d.getUuid())
                    && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                if (BaseActivity.lockChannel == 2) {
                    EventBus.getDefault().post(new BaseMsgEvent("ConnectStart"));
                } else if (BaseActivity.lockChannel == 3) {
                    EventBus.getDefault().post(new BaseMsgEvent("NBConnectStart"));
                }
            }
            done();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            done();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status, byte[] value) {
            done();
        }
    };
}

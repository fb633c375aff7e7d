/*
 * Stand-in for the apartment door lock, a Bluetooth LE peripheral that cannot be had here. It plays
 * the lock through Robolectric's Bluetooth shadows: advertises under the name the app matches on the
 * lock's channel (2: name ending in the last six hex digits of the ieee, 3: "A2-" + ieee), offers the
 * service and characteristics that channel uses, and answers each frame the app writes as the lock
 * does. It opens only for an admin password it holds, keeps its open records and password slots, and
 * takes its admin passwords and slots from stubs/backend/seed.json, the seed of the stand-in backend.
 */
package stubs.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class BleLock {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Operation of a channel-2 record: 02 door opened. */
    private static final int OPEN = 2;

    private final String ieee, mac;
    private final int channel;
    /** Passwords that may open the lock and manage its slots. */
    public final List<String> adminPwds = new ArrayList<>();
    /** Password slots 1..32: slot -> password. */
    public final Map<Integer, String> slots = new TreeMap<>();
    /** Channel 3 alarms not yet read, by command (0x20 illegal operation, 0x22 forced removal, 0x30 not shut): epoch seconds. */
    public final Map<Integer, Long> alarms = new TreeMap<>();
    /** Open records not yet read by the app: {slot, method, epoch seconds}. */
    private final List<long[]> records = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic write, notify;
    private final ByteArrayOutputStream part = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** Switches on the lock of this device id in the seed; it advertises until a phone connects. */
    public BleLock(Context context, String deviceId) throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject lock = null;
        for (JsonElement room : seed.getAsJsonArray("rooms")) {
            for (JsonElement d : room.getAsJsonObject().getAsJsonArray("devices")) {
                if (d.getAsJsonObject().get("id").getAsString().equals(deviceId)) lock = d.getAsJsonObject();
            }
        }
        ieee = lock.get("ieee").getAsString();
        channel = lock.get("channel").getAsInt();
        for (JsonElement p : lock.getAsJsonArray("adminPwds")) adminPwds.add(p.getAsString());
        for (JsonElement e : lock.getAsJsonArray("passwords")) {
            JsonObject p = e.getAsJsonObject();
            slots.put(p.get("deviceUserId").getAsInt(), p.get("password").getAsString());
            if (p.get("type").getAsInt() == 4) adminPwds.add(p.get("password").getAsString());
        }
        long id = Long.parseLong(deviceId);
        mac = String.format("00:1A:7D:DA:%02X:%02X", (id >> 8) & 0xFF, id & 0xFF);

        boolean ch2 = channel == 2;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(ch2 ? "69400001-b5a3-f393-e0a9-e50e24dcca99"
                : "00001000-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write = new BluetoothGattCharacteristic(UUID.fromString(ch2 ? "69400002-b5a3-f393-e0a9-e50e24dcca99" : "00001001-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(UUID.fromString(ch2 ? "69400003-b5a3-f393-e0a9-e50e24dcca99" : "00001002-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);

        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(mac);
        String hex = Long.toHexString(Long.parseLong(ieee)).toUpperCase();
        shadowOf(device).setName(ch2 ? "LOCK-" + hex.substring(hex.length() - 6) : "A2-" + ieee);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            app = shadowOf(g).getGattCallback();
            shadowOf(g).setGattCallback(new Radio());
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notify);
            handler.post(() -> shadowOf(g).notifyConnection(mac));
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected()) {
                    for (BluetoothAdapter.LeScanCallback c : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) c.onLeScan(device, -60, new byte[0]);
                }
                handler.postDelayed(this, 100);
            }
        });
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Keeps an open in the lock's records; method codes on channel 2: 00 password, 03, 04; on channel 3: 01 password, 02, 03. */
    public void keep(int slot, int method, long epochSeconds) {
        records.add(new long[]{slot, method, epochSeconds});
    }

    public int records() {
        return records.size();
    }

    /** The link as the app's GATT client sees it: each write reaches the lock before the app hears it is done. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == write && connected()) receive(c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }
    }

    /** Frames come in parts of up to 20 bytes: AA LEN CMD SEQ(4) FLAG, LEN payload bytes, XOR, 55. */
    private void receive(byte[] bytes) {
        if (part.size() == 0 && (bytes.length == 0 || bytes[0] != (byte) 0xAA)) return;
        part.write(bytes, 0, bytes.length);
        byte[] f = part.toByteArray();
        if (f.length < 2 || f.length < 10 + (f[1] & 0xFF)) return;
        part.reset();
        int x = 0;
        for (int i = 0; i < f.length - 2; i++) x ^= f[i];
        int cmd = f[2] & 0xFF;
        if ((x & 0xFF) != (f[f.length - 2] & 0xFF) || f[f.length - 1] != 0x55) {
            reply(cmd, "02");
            return;
        }
        byte[] p = Arrays.copyOfRange(f, 8, f.length - 2);
        if (channel == 2) channel2(cmd, p);
        else channel3(cmd, p);
    }

    private void channel2(int cmd, byte[] p) {
        switch (cmd) {
            case 0x10: // pairing: 00, ieee (7 bytes), 0000
                reply(cmd, hex(p, 1, 8).equals(String.format("%014X", Long.parseLong(ieee))) ? "00" : "01");
                break;
            case 0x20: // heartbeat
            case 0x30: // time sync
                reply(cmd, "00");
                break;
            case 0x11: // disconnect
                reply(cmd, "00");
                handler.post(() -> shadowOf(gatt).notifyDisconnection(mac));
                break;
            case 0x60: // open: one byte per digit, zero padded to 10 bytes
                open(p, 0x00);
                break;
            case 0x80: // FF: the oldest record or the end mark 00; otherwise the app confirms the record it got
                if ((p[0] & 0xFF) != 0xFF) {
                    if (!records.isEmpty()) records.remove(0);
                } else if (records.isEmpty()) {
                    reply(cmd, "00");
                } else {
                    long[] r = records.get(0);
                    reply(cmd, String.format("20%02X%02X%04d00%08X", r[1], OPEN, r[0], r[2]));
                }
                break;
            case 0x51: { // FFFC0201 slot(BCD 2) 1111 start end FF op len admin len password
                int slot = Integer.parseInt(hex(p, 4, 6)), a = p[18];
                String admin = digits(p, 19, 19 + a, 0), pwd = digits(p, 20 + a, 20 + a + p[19 + a], 0);
                if (!adminPwds.contains(admin)) {
                    reply(cmd, "01");
                } else if (p[17] == 1) {
                    slots.put(slot, pwd);
                    reply(cmd, "00");
                } else {
                    reply(cmd, pwd.equals(slots.get(slot)) && slots.remove(slot) != null ? "00" : "03");
                }
                break;
            }
            default:
                reply(cmd, "01");
        }
    }

    private void channel3(int cmd, byte[] p) {
        switch (cmd) {
            case 0x85: // time sync
                reply(cmd, "00");
                break;
            case 0x20:
            case 0x22:
            case 0x30: { // alarm sync: its time (4 bytes little-endian), or zeros for none
                Long t = alarms.remove(cmd);
                reply(cmd, le(t == null ? 0 : t));
                break;
            }
            case 0x60: // open: each digit XOR 5A, then zero bytes to 10
                open(p, 0x5A);
                break;
            case 0x80: // FF: the oldest record (slot LE 2, method, battery, time LE 4) or the end mark FF
                if ((p[0] & 0xFF) != 0xFF) {
                    if (!records.isEmpty()) records.remove(0);
                } else if (records.isEmpty()) {
                    reply(cmd, "FF");
                } else {
                    long[] r = records.get(0);
                    reply(cmd, String.format("%02X00%02X01", r[0], r[1]) + le(r[2]));
                }
                break;
            case 0x25: // slot bitmaps: slots holding a password, slots in use
                reply(cmd, bitmap() + bitmap());
                break;
            case 0x89: // 01 add / 04 update: kind, slot, 000100, password XOR 5A (6), ...; 02 delete: slot bitmap (4)
                if (p[0] == 2) {
                    boolean found = false;
                    for (Iterator<Integer> it = slots.keySet().iterator(); it.hasNext(); ) {
                        int s = it.next() - 1;
                        if ((p[1 + s / 8] >> (s % 8) & 1) == 1) {
                            it.remove();
                            found = true;
                        }
                    }
                    reply(cmd, found ? "00" : "04");
                } else {
                    String pwd = digits(p, 6, 12, 0x5A);
                    slots.put(p[2] & 0xFF, pwd);
                    if (p[1] == 1) adminPwds.add(pwd);
                    reply(cmd, "00");
                }
                break;
            default:
                reply(cmd, "01");
        }
    }

    /** Opens if p is one of the admin passwords, each digit XOR key, padded with zero bytes. */
    private void open(byte[] p, int key) {
        for (String admin : adminPwds) {
            byte[] want = new byte[p.length];
            for (int i = 0; i < admin.length() && i < want.length; i++) want[i] = (byte) ((admin.charAt(i) - '0') ^ key);
            if (admin.length() <= p.length && Arrays.equals(want, p)) {
                int slot = 0;
                for (Map.Entry<Integer, String> s : slots.entrySet()) if (s.getValue().equals(admin)) slot = s.getKey();
                keep(slot, channel == 2 ? 0x00 : 0x01, System.currentTimeMillis() / 1000);
                reply(0x60, "00");
                return;
            }
        }
        reply(0x60, "01");
    }

    /** The digits of p[from, to), each byte XOR key. */
    private static String digits(byte[] p, int from, int to, int key) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) s.append((p[i] ^ key) & 0xFF);
        return s.toString();
    }

    private String bitmap() {
        byte[] b = new byte[4];
        for (int s : slots.keySet()) b[(s - 1) / 8] |= 1 << ((s - 1) % 8);
        return hex(b, 0, 4);
    }

    private static String le(long v) {
        return String.format("%02X%02X%02X%02X", v & 0xFF, v >> 8 & 0xFF, v >> 16 & 0xFF, v >> 24 & 0xFF);
    }

    private static String hex(byte[] b, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) s.append(String.format("%02X", b[i] & 0xFF));
        return s.toString();
    }

    /** Notifies AA LEN CMD 00000001 00, payload, XOR, 55 while the app has notifications on. */
    private void reply(int cmd, String payload) {
        String body = String.format("AA%02X%02X0000000100", payload.length() / 2, cmd) + payload;
        byte[] f = new byte[body.length() / 2 + 2];
        int x = 0;
        for (int i = 0; i < f.length - 2; i++) x ^= f[i] = (byte) Integer.parseInt(body.substring(2 * i, 2 * i + 2), 16);
        f[f.length - 2] = (byte) x;
        f[f.length - 1] = 0x55;
        BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
        if (connected() && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notify.setValue(f);
            app.onCharacteristicChanged(gatt, notify, f);
        }
    }
}

/*
 * Tests the lock frame encoding. link() points OperaServer and NBOperaServer at one in-memory
 * characteristic, and sent() reads frames back from that characteristic's value. It checks the
 * length and XOR rules there and returns the frame as upper-case hex. The util encoders are
 * compared with fixed expected strings. reply() feeds notification frames to a live OperaServer
 * while on() collects every BaseMsgEvent posted. The statics set in link() are shared by every
 * test and cleared in unlink().
 */
package com.obbetia.ApartmentLock.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.obbetia.ApartmentLock.main.entity.Password;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.main.room.NBOperaServer;
import com.obbetia.ApartmentLock.main.room.OperaServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

/** The lock protocol's frame rules, as the app builds requests and reads replies. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    /**
     * A write-capable characteristic with a random UUID, never attached to any device.
     */
    private final BluetoothGattCharacteristic chara = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    private final List<BaseMsgEvent> events = new ArrayList<>();

    @Before
    public void link() {
        OperaServer.target_chara = NBOperaServer.target_chara = chara;
        // create() runs the service's onCreate; both server classes share this one service
        // instance.
        OperaServer.mBluetoothLeService = NBOperaServer.mBluetoothLeService = Robolectric.buildService(BluetoothService.class).create().get();
        // Registering requires a @Subscribe method on this object, which on() supplies.
        EventBus.getDefault().register(this);
    }

    @After
    public void unlink() {
        EventBus.getDefault().unregister(this);
        // These statics outlive the test, so they are cleared for the next one.
        OperaServer.target_chara = NBOperaServer.target_chara = null;
        OperaServer.mBluetoothLeService = NBOperaServer.mBluetoothLeService = null;
        OperaServer.mConnected = NBOperaServer.mConnected = false;
    }

    @Subscribe
    public void on(BaseMsgEvent e) {
        events.add(e);
    }

    private String sent() {
        byte[] f = chara.getValue();
        int x = 0;
        // The XOR covers every byte except the last two, which are the checksum and the end byte
        // 55.
        for (int i = 0; i < f.length - 2; i++) x ^= f[i];
        // For the first frame below, f[1] is 0x0A = 10, so the frame must be 20 bytes, which is
        // the 40 hex digits asserted. f[1] is a signed byte, so this rule holds only for LEN up to
        // 127.
        assertEquals("AA LEN CMD SEQ FLAG, LEN bytes, XOR, 55", 10 + f[1], f.length);
        // Both sides are masked to 0–255 so a negative byte compares equal to its unsigned
        // checksum.
        assertEquals(x & 0xFF, f[f.length - 2] & 0xFF);
        return HexFormat.of().withUpperCase().formatHex(f);
    }

    @Test
    public void openFramesPadThePasswordToTenBytesAndEndWithChecksumAndMark() {
        OperaServer.opendoor("123456");
        assertEquals("AA0A60000000010001020304050600000000C655", sent());
        OperaServer.opendoor("1234567890");
        assertEquals("AA0A60000000010001020304050607080900C055", sent());
        NBOperaServer.opendoor("135790");
        assertEquals("AA0A6000000001005B595F5D535A00000000C855", sent());
    }

    @Test
    public void idsTimesAndSlotsAreEncodedAsTheLockReadsThem() {
        // The input is read as a decimal number: 5124095577148911 is 0x12345678ABCDEF.
        assertEquals("12345678ABCDEF", util.ToHexStrings("5124095577148911"));
        // 2024 is 0x07E8, and qufang2 swaps the two bytes to give E807.
        assertEquals("E807", util.qufang2(util.ToHexStrings("2024")));
        // 0xAA ^ 0x0A = 0xA0, and 0xA0 ^ 0x10 = 0xB0.
        assertEquals("B0", util.checkXor("AA0A10"));
        assertEquals("0012", util.userid("12"));
        // The same id 12 becomes "0012" from userid but "0C", its hex value, from NBuserid.
        assertEquals("0C", util.NBuserid("12"));
        assertEquals("78563412", util.qufang(util.integerToHexString(0x12345678)));
        // The expected bytes fit id n setting bit (n−1) mod 8 of byte (n−1)/8: ids 1 and 8 give
        // 0x81, 9 gives 0x01 in the second byte, and 32 gives 0x80 in the fourth.
        assertArrayEquals(new byte[]{(byte) 0x81, 0x01, 0x00, (byte) 0x80}, util.putUserIds(Arrays.asList(1, 8, 9, 32)));
        byte[] pwds = {0x05, 0, 0, 0}, users = {0x07, 0, 0, 0};
        // Read with the same bit layout, 0x05 holds ids 1 and 3 and 0x07 holds 1, 2 and 3. Active
        // ids are in both masks; id 2 appears only in the second mask, so it is inactive.
        assertEquals(Arrays.asList(1, 3), util.getActiveUserIds(pwds, users));
        assertEquals(Arrays.asList(2), util.getInactiveUserIds(pwds, users));

        // Gson parses this relaxed JSON, with unquoted names and single quotes, because fromJson
        // reads leniently.
        Password p = new Gson().fromJson("{deviceUserId:5,password:'135790',weekMask:31,"
                + "startTime:'2030-01-01 08:00:00',endTime:'2030-02-01 18:00:00'}", Password.class);
        // weekMask 31 appears as 1F, and each time as the four bytes le() produces; the
        // surrounding bytes are fixed.
        assertEquals("010205000100" + "5B595F5D535A" + "1F" + le("2030-01-01T08:00:00") + le("2030-02-01T18:00:00") + "00", util.zhouqimima(p, 1));
    }

    private static String le(String time) {
        // Uses the system default zone, so the expected bytes follow the machine running the test.
        long s = LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toEpochSecond();
        // Prints the low four bytes low-first; for example, s = 0x12345678 gives "78563412". Shift
        // binds tighter than &, so s >> 8 & 0xFF is (s >> 8) & 0xFF.
        return String.format("%02X%02X%02X%02X", s & 0xFF, s >> 8 & 0xFF, s >> 16 & 0xFF, s >> 24 & 0xFF);
    }

    @Test
    public void onlyChangedNotificationsOfFullLengthAreReadAndARefusedPairingIsNotConnected() {
        // The broadcasts go out while this OperaServer is created, and it is destroyed at the end
        // so it does not outlive the test.
        ServiceController<OperaServer> ch2 = Robolectric.buildService(OperaServer.class).create();
        reply("aa0110000000010001bb55", "read");
        reply("aa011000", "changed");
        // Neither the full frame tagged "read" nor the four-byte frame tagged "changed" posts an
        // event.
        assertTrue(events.isEmpty());
        reply("aa0110000000010001bb55", "changed");
        // Only the full frame tagged "changed" posts an event, and its data false means not
        // connected.
        assertEquals("BLECONNECTERROR", events.get(0).getMessageType());
        assertEquals(false, events.get(0).getData());
        ch2.destroy();
    }

    private void reply(String hex, String call) {
        // setPackage keeps the broadcast inside the app under test.
        Intent i = new Intent("com.bluetooth.le.ACTION_DATA_AVAILABLE").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        RuntimeEnvironment.getApplication().sendBroadcast(i.putExtra("com.bluetooth.le.EXTRA_DATA", hex).putExtra("com.bluetooth.call", call));
        // Runs the receivers before the caller's asserts look at events.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

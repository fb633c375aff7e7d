/*
 * Runs the lock screen against one BleLock per device, 1001 for the first room and 2001 for the
 * second, and waits with until so the app's timers and services run. It covers finding the right
 * lock and opening only with an admin password the lock holds. It reads the lock's kept records
 * and alarms into the open-records list. It adds and deletes passwords on the lock before the
 * server, and restores the lock's slots from the server. Last, it ends the session when the room
 * is switched or the app is left.
 */
package com.obbetia.ApartmentLock.main.room.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.room.AddPwdActivity;
import com.obbetia.ApartmentLock.main.room.DeviceLockActivity;
import com.obbetia.ApartmentLock.main.room.DoorOpenActionActivity;
import com.obbetia.ApartmentLock.main.room.NBOperaServer;
import com.obbetia.ApartmentLock.main.room.PwdManagementActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stubs.lock.BleLock;

public class LockJobsTest extends LockTest {

    @Test
    public void connectsToTheRoomsLockOnEitherChannel() throws Exception {
        // Only the second room's lock exists, so the first room's screen finds none, shows the
        // not-found toast and stays on the connect label.
        BleLock other = new BleLock(app, "2001");
        DeviceLockActivity screen = door(0).get();
        click(screen, R.id.devcie_connect);
        until(() -> app.getString(R.string.not_find_ble).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.room_device_lock_connect), text(screen, R.id.devcie_connect_state));

        BleLock lock = new BleLock(app, "1001");
        connect(screen);
        assertTrue(lock.connected());

        // door(1) switches to the second room and reaches lock 2001 on the other channel.
        connect(door(1).get());
        assertTrue(other.connected());
    }

    @Test
    public void opensOnlyWithAPasswordTheLockHoldsAndListsTheOpen() throws Exception {
        BleLock lock = new BleLock(app, "1001");
        DeviceLockActivity screen = door(0).get();
        connect(screen);
        // A lock-info reply without a device, when none came before, is passed over.
        deliver("/devcie/ieee" + DeviceLockActivity.TAG, null);
        List<String> held = new ArrayList<>(lock.adminPwds);
        // With no admin password on the lock, opening fails with error code 01 and its dialog
        // closes.
        lock.adminPwds.clear();
        click(screen, R.id.device_show_more_record);
        until(() -> (app.getString(R.string.code_01) + ",errorcode = 01").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        lock.adminPwds.addAll(held);
        click(screen, R.id.device_show_more_record);
        until(() -> text(screen, R.id.opendoor).equals(app.getString(R.string.room_device_lock_open_door) + " 10 S"));
        assertEquals(app.getString(R.string.ble_open_lock_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, lock.records());
        RecyclerView list = records();
        assertEquals(app.getString(R.string.room_open_ble), row(list, 0, R.id.tx_name));
        // The open the lock just made tops the records list as a bluetooth open.
        assertEquals("Li Ming", row(list, 0, R.id.tx_user));
    }

    @Test
    public void recordsAndAlarmsKeptByTheLockReachTheServerOnConnect() throws Exception {
        BleLock lock = new BleLock(app, "2001");
        // The base time is an hour back, so every kept entry lies in the past, and the 60-second
        // offsets set their order.
        long at = System.currentTimeMillis() / 1000 - 3600;
        lock.keep(2, 0x02, at);
        lock.keep(3, 0x03, at + 60);
        lock.alarms.put(0x22, at + 120);
        lock.alarms.put(0x30, at + 180);
        lock.alarms.put(0x20, at + 240);
        connect(door(1).get());
        assertEquals(0, lock.records());
        RecyclerView list = records();
        // Rows run newest first: the alarm at at+240 is on top in red, then those at at+180 and
        // at+120, then the entries at at+60 and at.
        assertEquals(app.getString(R.string.pw1), row(list, 0, R.id.tx_name));
        assertEquals(Color.parseColor("#FF5053"), ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tx_name)).getCurrentTextColor());
        assertEquals(app.getString(R.string.pw3), row(list, 1, R.id.tx_name));
        assertEquals(app.getString(R.string.pw4), row(list, 2, R.id.tx_name));
        assertEquals(time(at + 120), row(list, 2, R.id.tx_time));
        assertEquals("Wang Wu", row(list, 3, R.id.tx_user));
        assertEquals(time(at + 60), row(list, 3, R.id.tx_time));
        assertEquals(app.getString(R.string.room_open_card), row(list, 4, R.id.tx_name));
        assertEquals("Li Si", row(list, 4, R.id.tx_user));
        // The room tab's preview lists opens only.
        pull(tab.getView().findViewById(R.id.SwipeRefreshLayout));
        // The preview's newest time is at+60, the latest open, although three alarms are newer.
        until(() -> text(tab.getView(), R.id.log_time_0).equals(time(at + 60)));
    }

    @Test
    public void addsAPasswordToTheLockThenTheServer() throws Exception {
        BleLock lock = new BleLock(app, "2001");
        connect(door(1).get());
        PwdManagementActivity pwds = passwords();
        click(pwds, R.id.bt_add_pwd);
        AddPwdActivity add = open(pwds, AddPwdActivity.class);
        type(add, R.id.ed_username, "Guest");
        type(add, R.id.ed_pwd, "135246");
        click(add, R.id.ed_starttime);
        pickDate(LocalDateTime.now());
        click(add, R.id.ed_endtime);
        pickDate(LocalDateTime.now().plusDays(30));
        click(add, R.id.bt_confirm);
        until(add::isFinishing);
        // The password is written to slot 4 of the lock before the screen closes, and the list
        // held three passwords before it.
        assertEquals("135246", lock.slots.get(4));
        // The result is not passed back by itself, so the test hands RESULT_OK to the manager to
        // make it reload.
        shadowOf(pwds).receiveResult(new Intent(pwds, AddPwdActivity.class), Activity.RESULT_OK, null);
        RecyclerView list = pwds.findViewById(R.id.id_recyclerview);
        until(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Guest", row(list, 3, R.id.tx_name));
        assertEquals(app.getString(R.string.status6), row(list, 3, R.id.tx_status));
    }

    @Test
    public void deletesPasswordsFromTheLockThenTheServerToTheLast() throws Exception {
        BleLock lock = new BleLock(app, "1001");
        connect(door(0).get());
        PwdManagementActivity pwds = passwords();
        RecyclerView list = pwds.findViewById(R.id.id_recyclerview);
        // A reply of no lock passwords is passed over.
        deliver("/bluetooth/pwd" + PwdManagementActivity.class.getSimpleName(), new String[0]);
        assertEquals("Zhang San", row(list, 1, R.id.tx_name));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnDelete).performClick();
        // With the lock connected, a delete removes both the row and the lock's slot 2, unlike the
        // server-only delete in PasswordTest, which keeps a row marked as deleting.
        until(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Cleaner", row(list, 1, R.id.tx_name));
        assertFalse(lock.slots.containsKey(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Deletes row 0 three times, waiting each time for the count to drop to 2, then 1, then 0.
        for (int left = 2; left >= 0; left--) {
            row(list, 0, R.id.tx_name); // waits until row 0 is bound
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete).performClick();
            // This copy can be captured by the lambda, since left changes.
            int n = left;
            until(() -> list.getAdapter().getItemCount() == n);
        }
        assertTrue(lock.slots.isEmpty());
    }

    @Test
    public void syncsTheLocksPasswordsWithTheServerOnConnect() throws Exception {
        BleLock lock = new BleLock(app, "2001");
        lock.slots.remove(3);
        lock.slots.put(9, "909090");
        connect(door(1).get());
        // On connect the server's passwords win: slot 3 comes back with its value and the extra
        // slot 9 is cleared.
        assertEquals("334455", lock.slots.get(3));
        assertFalse(lock.slots.containsKey(9));
    }

    @Test
    public void switchingRoomOrLeavingTheAppClosesTheSession() throws Exception {
        BleLock ch2 = new BleLock(app, "1001"), ch3 = new BleLock(app, "2001");
        connect(door(0).get());
        ActivityController<DeviceLockActivity> screen = door(1);
        // Opening the second room's screen ends the first lock's session.
        until(() -> !ch2.connected());
        connect(screen.get());
        // An empty process list plus a pause and stop stand for leaving the app, and the test
        // expects lock 2001 to drop and NBOperaServer.mConnected to be false.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(new ArrayList<>());
        screen.pause().stop();
        until(() -> !ch3.connected());
        assertFalse(NBOperaServer.mConnected);
    }

    private RecyclerView records() {
        tab.getView().findViewById(R.id.ll_open_action).performClick();
        RecyclerView list = open(main, DoorOpenActionActivity.class).findViewById(R.id.id_recyclerview);
        // Waits for more than two rows before any row is read.
        until(() -> list.getAdapter().getItemCount() > 2);
        return list;
    }

    private PwdManagementActivity passwords() {
        tab.getView().findViewById(R.id.rl_pwd_detail).performClick();
        return open(main, PwdManagementActivity.class);
    }

    private String row(RecyclerView list, int position, int id) {
        list.scrollToPosition(position);
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    /**
     * Formats epoch seconds as local time in the pattern the rows use, so at+60 gives the text
     * that tx_time should show.
     */
    private static String time(long epochSeconds) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault()));
    }
}

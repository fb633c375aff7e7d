/*
 * Checks the home screen's room tab against the two rooms the server starts with. For the current
 * room it checks the title, the passwords, the three newest logs, the bound devices and the lock
 * channel, and it checks the show/hide toggle. Switching must cycle the rooms and save the index,
 * while refresh and restart keep the choice. A vanished room must fall back to the first one, a
 * switch with no rooms loaded must do nothing, and pattern 0 logs must get the password-open
 * label.
 */
package com.obbetia.ApartmentLock.main.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.main.MainActivity;

import org.junit.Test;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;

public class RoomTabTest extends RoomScreens {

    @Test
    public void roomTabShowsRoomSwitchesRemembersAndRefreshes() throws Exception {
        View tab = roomTab().getView();
        assertEquals("Sunshine Apartments", text(tab, R.id.tx_room_title));
        assertEquals("Building 1 Room 101", text(tab, R.id.tx_room_detail));
        assertEquals(Arrays.asList("Main password", "246810", "Zhang San", "112233", "Cleaner", "445566"), Arrays.asList(
                text(tab, R.id.name_pwd_data_0), text(tab, R.id.pwd_pwd_data_0), text(tab, R.id.name_pwd_data_1),
                text(tab, R.id.pwd_pwd_data_1), text(tab, R.id.name_pwd_data_2), text(tab, R.id.pwd_pwd_data_2)));
        assertEquals(Arrays.asList("密码开门", "蓝牙开门", "刷卡开门"), Arrays.asList(
                text(tab, R.id.log_type_0), text(tab, R.id.log_type_1), text(tab, R.id.log_type_2)));
        assertEquals(MainActivity.currentRoom.getLogs().get(2).getCreateTime(), text(tab, R.id.log_time_2));
        assertEquals(Arrays.asList("已绑定", "已绑定", "已绑定"), Arrays.asList(
                text(tab, R.id.door_bound), text(tab, R.id.electric_bound), text(tab, R.id.water_bound)));
        // Each room has its own lock channel: 2 here and 3 for the second room.
        assertEquals(2, BaseActivity.lockChannel);

        TextView pwd = tab.findViewById(R.id.pwd_pwd_data_0);
        tab.findViewById(R.id.rl_hide).performClick();
        // These are Android input types: the first tap shows the password (0x90, the
        // visible-password variation), and the second hides it again (0x81, the text class 0x01
        // with the password variation 0x80).
        assertEquals(0x90, pwd.getInputType());
        tab.findViewById(R.id.rl_hide).performClick();
        assertEquals(0x81, pwd.getInputType());

        tab.findViewById(R.id.tx_switch).performClick();
        assertEquals("Riverside Apartments", text(tab, R.id.tx_room_title));
        assertEquals("Li Si", text(tab, R.id.name_pwd_data_1));
        assertEquals("未绑定", text(tab, R.id.water_bound));
        assertEquals(3, BaseActivity.lockChannel);
        // A second switch returns to the first room, so the switch steps through the two rooms in
        // turn.
        tab.findViewById(R.id.tx_switch).performClick();
        assertEquals("Sunshine Apartments", text(tab, R.id.tx_room_title));
        // The third switch lands on the second room and stores its zero-based index as the string
        // 1.
        tab.findViewById(R.id.tx_switch).performClick();
        assertEquals("1", app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("homeindex", null));

        // A log the lock uploads shows after a pull, and the chosen room stays.
        upload(Collections.singletonList(log("2001", "9", null, LocalDateTime.now())));
        // A pattern 9 log uploaded for the second room's lock, 2001, must become that room's
        // newest log.
        pull((SwipeRefreshLayout) tab.findViewById(R.id.SwipeRefreshLayout));
        waitFor(() -> text(tab, R.id.log_type_0).equals("身份证开门"));
        assertEquals("Riverside Apartments", text(tab, R.id.tx_room_title));

        // A new start loads the rooms again and opens the remembered one.
        MainActivity.setRoomData(null);
        // Clearing the static room data stands for a new start, so roomTab loads the rooms again
        // and has to read the saved index.
        MainActivity.currentRoom = null;
        View restarted = roomTab().getView();
        assertEquals("Riverside Apartments", text(restarted, R.id.tx_room_title));

        // A pull once the chosen room is gone from the list opens the first room.
        db().getAsJsonArray("rooms").remove(1);
        // The server now holds only the first room, so the saved index 1 no longer exists.
        pull((SwipeRefreshLayout) restarted.findViewById(R.id.SwipeRefreshLayout));
        waitFor(() -> text(restarted, R.id.tx_room_title).equals("Sunshine Apartments"));
    }

    @Test
    public void theSwitchDoesNothingWhileNoRoomsHaveLoaded() {
        loginAsTenant();
        // With the server stopped, the rooms never load, and the tap must leave currentRoom null
        // without throwing.
        server.stop();
        MainActivity.setRoomData(null);
        MainActivity.currentRoom = null;
        launch(MainActivity.class).findViewById(R.id.tx_switch).performClick();
        assertNull(MainActivity.currentRoom);
    }

    @Test
    public void logsTheLocksUploadWithPattern0ShowAsPasswordOpens() {
        loginAsTenant();
        upload(Collections.singletonList(log("1001", "0", null, LocalDateTime.now())));
        View tab = roomTab().getView();
        assertEquals("密码开门", text(tab, R.id.log_type_0));
        // The new log takes row 0, so the starting data's bluetooth open moves from row 1 to row
        // 2.
        assertEquals("蓝牙开门", text(tab, R.id.log_type_2));
        tab.findViewById(R.id.ll_open_action).performClick();
        RecyclerView records = open(main, DoorOpenActionActivity.class).findViewById(R.id.id_recyclerview);
        waitFor(() -> records.findViewHolderForAdapterPosition(0) != null);
        assertEquals("密码开门", text(records.findViewHolderForAdapterPosition(0).itemView, R.id.tx_name));
    }
}

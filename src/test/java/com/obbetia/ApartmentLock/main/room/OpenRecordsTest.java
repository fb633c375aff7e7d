/*
 * Uploads eleven logs through the app's model and opens the open-records screen from the room tab.
 * It then checks the first page, an alarm row's label and its #FF5053 colour, and that scrolling
 * to the end loads the next page. Last, a pull to refresh must reload page 1, both after a new
 * upload and once the server holds no logs.
 */
package com.obbetia.ApartmentLock.main.room;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.entity.DeviceLog;

import org.junit.Test;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenRecordsTest extends RoomScreens {

    /**
     * Callers must wait for the holder first, because RecyclerView gives null for a position that
     * is not laid out.
     */
    private static String row(RecyclerView list, int position, int id) {
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    @Test
    public void openRecordsPageThroughTheLeaseWithAlarmsMarkedAndAPullReloadsPage1EvenIfEmpty() throws Exception {
        loginAsTenant();
        List<DeviceLog> logs = new ArrayList<>();
        for (int i = 0; i < 10; i++) logs.add(log("1001", "2", null, LocalDateTime.now().minusDays(10 + i)));
        logs.add(log("1001", "2", null, LocalDateTime.now().minusDays(100)));
        upload(logs);
        roomTab().getView().findViewById(R.id.ll_open_action).performClick();
        DoorOpenActionActivity records = open(main, DoorOpenActionActivity.class);
        RecyclerView list = records.findViewById(R.id.id_recyclerview);
        // The first page holds 12 rows, and row 3 must be bound before it is read.
        waitFor(() -> list.getAdapter().getItemCount() == 12 && list.findViewHolderForAdapterPosition(3) != null);
        assertEquals("密码开门", row(list, 0, R.id.tx_name));
        assertEquals("Zhang San", row(list, 0, R.id.tx_user));
        // The uploaded logs carry no alarm code, so this alarm row comes from the logs the server
        // starts with.
        TextView alarm = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tx_name);
        assertEquals("报警：低电量", alarm.getText().toString());
        assertEquals(Color.parseColor("#FF5053"), alarm.getCurrentTextColor());

        // Reaching the last row loads the next page, so the 12 rows grow to 15.
        list.smoothScrollToPosition(11);
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        upload(Collections.singletonList(log("1001", "8", null, LocalDateTime.now())));
        pull(records.findViewById(R.id.swipeRefreshLayout));
        // The count is back to 12 although the server now holds one more log, because the pull
        // replaced the list with page 1 instead of appending.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The log uploaded just now is the newest, so it heads page 1.
        assertEquals("蓝牙开门", row(list, 0, R.id.tx_name));

        // A pull once the server holds no logs empties the list.
        db().getAsJsonArray("rooms").get(0).getAsJsonObject().getAsJsonArray("devices").get(0).getAsJsonObject().add("logs", new JsonArray());
        pull(records.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> list.getChildCount() == 0);
    }
}

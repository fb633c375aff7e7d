/*
 * Tests the water and electric meter screens against the backend's seeded readings. WATER and
 * ELECTRIC hold the seed's daily usages, value formats hundredths, and month sums only the days of
 * the current month. The history tests pick start and end dates through date pickers, page with
 * scrolling and pull to refresh, and check the row counts that result.
 */
package com.obbetia.ApartmentLock.main.room;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.obbetia.ApartmentLock.R;

import org.junit.Test;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.stream.IntStream;

public class MeterTest extends RoomScreens {
    /** The seed's day usages in hundredths, today first, and the totals of today's readings. */
    static final int[] WATER = {21, 35, 28, 40, 33, 25, 30, 38, 27, 31, 29, 36, 24, 33, 30, 41, 26, 32, 35, 28, 30};
    static final int[] ELECTRIC = {520, 810, 760, 905, 640, 700, 850, 590, 720, 810, 660, 930, 780, 610, 700, 880, 650, 740, 820, 690, 760};

    /**
     * Scale 2 turns hundredths into the shown text: 520 becomes "5.20".
     */
    static String value(int hundredths) {
        return BigDecimal.valueOf(hundredths, 2).toPlainString();
    }

    /** The usage of this month's days among the readings. */
    static String month(int[] use) {
        LocalDate today = LocalDate.now();
        // Keeps only indices whose date falls in the current month. On the 5th, that is indices 0
        // to 4.
        return value(IntStream.range(0, use.length).filter(i -> today.minusDays(i).getMonth() == today.getMonth()).map(i -> use[i]).sum());
    }

    @Test
    public void meterInfoShowsDayAndMonthReadings() {
        roomTab().getView().findViewById(R.id.water).performClick();
        DeviceInfoActivity water = open(main, DeviceInfoActivity.class);
        waitFor(() -> text(water, R.id.device_degree).equals("0.21吨"));
        assertEquals(month(WATER) + "吨", text(water, R.id.device_degree2));
        assertEquals(LocalDate.now().toString(), text(water, R.id.device_update_time));

        main.findViewById(R.id.electric).performClick();
        DeviceInfoActivity electric = open(main, DeviceInfoActivity.class);
        waitFor(() -> text(electric, R.id.device_degree).equals("5.20度"));
        assertEquals(month(ELECTRIC) + "度", text(electric, R.id.device_degree2));
    }

    private DeviceRecordActivity waterHistory() {
        roomTab().getView().findViewById(R.id.water).performClick();
        DeviceInfoActivity info = open(main, DeviceInfoActivity.class);
        info.findViewById(R.id.device_show_more_record).performClick();
        return open(info, DeviceRecordActivity.class);
    }

    @Test
    public void meterHistoryPagesThroughPickedDates() {
        DeviceRecordActivity history = waterHistory();
        ListView list = history.findViewById(R.id.device_list_record);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("0.21吨", text(list.getChildAt(0), R.id.device_item2));
        assertEquals(LocalDate.now().toString(), text(list.getChildAt(0), R.id.device_item3));
        // The record total is 12000 hundredths plus every day's usage, formatted like the other
        // readings.
        assertEquals(value(12000 + IntStream.of(WATER).sum()) + "吨", text(history, R.id.device_record1));

        history.findViewById(R.id.device_start_time).performClick();
        // Starting 20 days ago covers 21 days up to today, and the first page shows 15 of them.
        pickDate(LocalDateTime.now().minusDays(20));
        waitFor(() -> list.getCount() == 15);
        history.findViewById(R.id.device_end_time).performClick();
        // Ending yesterday leaves 20 days: 15 on the first page and 20 once the next page loads.
        pickDate(LocalDateTime.now().minusDays(1));
        String yesterday = LocalDate.now().minusDays(1).toString();
        waitFor(() -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.device_item3).equals(yesterday));
        list.smoothScrollToPosition(14);
        waitFor(() -> list.getCount() == 20);
    }

    @Test
    public void aPullOrNewDatesAfterLoadMoreListFromTheFirstPage() throws Exception {
        DeviceRecordActivity history = waterHistory();
        ListView list = history.findViewById(R.id.device_list_record);
        history.findViewById(R.id.device_start_time).performClick();
        pickDate(LocalDateTime.now().minusDays(20));
        waitFor(() -> list.getCount() == 15);
        list.smoothScrollToPosition(14);
        // Scrolling to the last row loads the remaining 6 days, for 21 in all.
        waitFor(() -> list.getCount() == 21);
        pull(history.findViewById(R.id.swipeRefreshLayout));
        // A pull reloads from the first page, so the count drops back to 15.
        waitFor(() -> list.getCount() == 15);
        list.smoothScrollToPosition(14);
        waitFor(() -> list.getCount() == 21);
        history.findViewById(R.id.device_start_time).performClick();
        pickDate(LocalDateTime.now().minusDays(9));
        // A start 9 days ago covers 10 days, so the list starts over with 10 rows.
        waitFor(() -> list.getCount() == 10);
    }
}

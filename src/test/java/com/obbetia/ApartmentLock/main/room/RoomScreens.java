package com.obbetia.ApartmentLock.main.room;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbetia.ApartmentLock.BackendTest;
import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.DeviceLog;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.widget.time.DatePickDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/** Helpers for the room screens: the room tab after login, dates picked on DatePickDialog, pulls and lock logs. */
public abstract class RoomScreens extends BackendTest {
    protected MainActivity main;

    /** Logs in (unless done) and opens the home screen; returns its room tab once the rooms are shown. */
    protected RoomFragment roomTab() {
        if (MainActivity.getCurrentUser() == null) loginAsTenant();
        main = launch(MainActivity.class);
        waitFor(() -> MainActivity.currentRoom != null);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RoomFragment) return (RoomFragment) f;
        }
        throw new AssertionError("no room tab");
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Turns the wheels of the open date dialog to t and confirms. */
    protected static void pickDate(LocalDateTime t) {
        DatePickDialog d = (DatePickDialog) ShadowDialog.getLatestDialog();
        int[] ids = {R.id.date_pick_year, R.id.date_pick_month, R.id.date_pick_day, R.id.date_pick_hour, R.id.date_pick_minute, R.id.date_pick_second};
        int[] values = {t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()};
        for (int i = 0; i < ids.length; i++) {
            NumberPicker p = (NumberPicker) d.findViewById(ids[i]);
            int old = p.getValue();
            p.setValue(values[i]);
            d.onValueChange(p, old, values[i]);
        }
        d.findViewById(R.id.date_pick_sure).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A log as a lock uploads it, opened at the given time. */
    protected static DeviceLog log(String deviceId, String pattern, String alarmCode, LocalDateTime at) {
        DeviceLog l = new DeviceLog();
        l.setDeviceId(deviceId);
        l.setPattern(pattern);
        l.setOperation("2");
        l.setDeviceUserId("2");
        l.setAlarmCode(alarmCode);
        l.setOpenTime(String.valueOf(at.atZone(ZoneId.systemDefault()).toEpochSecond()));
        return l;
    }

    /** Uploads logs through the app's own model, as the lock services do after reading a lock. */
    protected static void upload(List<DeviceLog> logs) {
        Saved saved = new Saved();
        EventBus.getDefault().register(saved);
        new RoomModel("Test").saveopenlog(new ArrayList<>(logs));
        waitFor(() -> saved.done);
        EventBus.getDefault().unregister(saved);
    }

    public static class Saved {
        boolean done;

        @Subscribe
        public void on(BaseMsgEvent e) {
            done |= e.getMessageType().equals("/device/logTest");
        }
    }

    /** The stand-in backend's data, to change what the server holds. */
    protected JsonObject db() throws Exception {
        Field f = BackendServer.class.getDeclaredField("db");
        f.setAccessible(true);
        return (JsonObject) f.get(server);
    }

    /** Posts a reply as the app's model does; fails with what a screen threw on it. */
    protected static void deliver(String type, Object data) {
        Thrown thrown = new Thrown();
        EventBus.getDefault().register(thrown);
        BaseMsgEvent e = new BaseMsgEvent(type);
        e.setData(data);
        EventBus.getDefault().post(e);
        EventBus.getDefault().unregister(thrown);
        if (thrown.error != null) throw new AssertionError(thrown.error);
    }

    public static class Thrown {
        Throwable error;

        @Subscribe
        public void on(SubscriberExceptionEvent e) {
            error = e.throwable;
        }
    }
}

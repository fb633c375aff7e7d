/*
 * Gives each lock test a phone with Bluetooth LE on, and clears the static session fields of
 * OperaServer and NBOperaServer afterwards because statics outlive a test. The app's started
 * services come to life through startedServices, which until calls on every step while it moves
 * the main looper 100 ms. door brings the room tab to the wanted room and builds the lock screen
 * from the door tile's intent, and connect then waits for the connected state.
 */
package com.obbetia.ApartmentLock.main.room.ble;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.ble.BluetoothService;
import com.obbetia.ApartmentLock.main.room.DeviceLockActivity;
import com.obbetia.ApartmentLock.main.room.NBOperaServer;
import com.obbetia.ApartmentLock.main.room.OperaServer;
import com.obbetia.ApartmentLock.main.room.RoomFragment;
import com.obbetia.ApartmentLock.main.room.RoomScreens;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A phone with Bluetooth LE on: started services run, bound ones are real, and time moves while waiting. */
public abstract class LockTest extends RoomScreens {
    /**
     * Keeps one controller per service class name, so a class already running is not built again
     * when it is started again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    protected RoomFragment tab;

    @Before
    public void bluetoothOn() {
        System.setProperty("robolectric.bindRealServices", "true");
        // Sets both the feature flag and an enabled adapter before any screen checks them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @After
    public void bluetoothOff() {
        System.clearProperty("robolectric.bindRealServices");
        // These statics keep their values across tests in one JVM, so clearing them makes each
        // test start with no connection, characteristic or service.
        OperaServer.mConnected = NBOperaServer.mConnected = false;
        OperaServer.target_chara = NBOperaServer.target_chara = null;
        OperaServer.mBluetoothLeService = null;
        NBOperaServer.mBluetoothLeService = null;
        OperaServer.isrunbleserver = NBOperaServer.isrunbleserver = false;
    }

    /** Runs the app, moving the clock 100 ms a step, until the condition holds. */
    protected void until(BooleanSupplier condition) {
        // The 20-second limit is wall-clock time, while the looper clock moves 100 ms a step on
        // its own.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            startedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real pause gives work on other threads time between steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Creates the services the app started and destroys those it stopped, as the system does. */
    private void startedServices() {
        try {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String cls = i.getComponent().getClassName();
                // BluetoothService is never created here, but its start intents are still taken
                // off the queue.
                if (!services.containsKey(cls) && !cls.equals(BluetoothService.class.getName())) {
                    services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), i).create().startCommand(0, 1));
                }
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            // Removing the controller before destroying it lets a later start build the service
            // afresh.
            ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
        }
    }

    /** From the room tab (room index 0 or 1), the door tile's lock screen. */
    protected ActivityController<DeviceLockActivity> door(int room) {
        if (tab == null) tab = roomTab();
        // Taps switch until the title matches, and any room other than 0 means the second room.
        while (!text(tab.getView(), R.id.tx_room_title).equals(room == 0 ? "Sunshine Apartments" : "Riverside Apartments")) {
            tab.getView().findViewById(R.id.tx_switch).performClick();
        }
        tab.getView().findViewById(R.id.door).performClick();
        ActivityController<DeviceLockActivity> c = Robolectric.buildActivity(DeviceLockActivity.class, started(main, DeviceLockActivity.class)).setup();
        // Creates the services the screen started during setup, without waiting for the first
        // until.
        startedServices();
        return c;
    }

    /** Taps connect and waits until the screen shows the lock connected and its dialog is gone. */
    protected void connect(DeviceLockActivity screen) {
        click(screen, R.id.devcie_connect);
        until(() -> text(screen, R.id.devcie_connect_state).equals(app.getString(R.string.room_device_lock_connected))
                && !ShadowDialog.getLatestDialog().isShowing());
    }
}

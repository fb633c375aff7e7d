/*
 * Base for tests that drive the app against a stub backend. Before each test it starts a
 * BackendServer, points the stored server setting and ApiManager's base URLs at that server's
 * port, and rebuilds Retrofit. After each test it stops the server and resets the static state the
 * app keeps across tests. The static helpers launch screens, type, click, follow started intents
 * and poll with waitFor, which runs the main looper so response callbacks arrive.
 */
package com.obbetia.ApartmentLock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.obbetia.ApartmentLock.base.App;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.http.ApiManager;
import com.obbetia.ApartmentLock.login.LoginModel;
import com.obbetia.ApartmentLock.main.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/** Runs each test against a fresh stand-in backend that the app reaches through its server setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    /**
     * Seed account the stub backend accepts; LoginTest expects it to log in as the user named Li
     * Ming.
     */
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "123456a";
    protected BackendServer server;
    protected App app;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(0);
        app = (App) RuntimeEnvironment.getApplication();
        // commit writes synchronously, unlike apply, so the setting is in place before any screen
        // starts.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("host", "http")
                .putString("ip", "127.0.0.1").putString("port", "" + server.port()).commit();
        ApiManager.BASE_URL = ApiManager.BASE_URLhead = "http://127.0.0.1:" + server.port();
        ApiManager.buildRetrofit();
    }

    @After
    public void stopBackend() throws Exception {
        server.stop();
        // EventBus.getDefault keeps one static instance. Clearing that private field gives the
        // next test a new bus with no subscribers left over from this one.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // These statics live for the whole JVM run. A user or room left here would make the next
        // test start logged in.
        MainActivity.setUser(null);
        MainActivity.setRoomData(null);
        MainActivity.currentRoom = null;
        BaseActivity.lockChannel = 2;
    }

    /** Runs the main looper until the condition holds, while the app's requests are answered. */
    public static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 s. Each round idles the main looper so queued callbacks such as
        // responses run, checks the condition, then sleeps 20 ms so worker threads can progress. A
        // condition that is already true passes after the first idle.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Pulls the list down, as the user's swipe does. */
    protected static void pull(SwipeRefreshLayout layout) throws Exception {
        // The layout has no public way to fire its listener, so the private mListener is read. If
        // no listener was set, the call below throws NullPointerException.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Calling onRefresh directly does not set the refreshing flag, so it is set here first.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Opens the activity the given screen started last. */
    public static Activity openNext(Activity from) {
        // Pops the oldest intent from the screen's queue of started activities, so a second call
        // sees the next one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The next started intent for the given screen, passing over others (e.g. the Bluetooth prompt); null if none. */
    public static Intent started(Activity from, Class<?> screen) {
        // Every intent examined is removed from the queue, matching or not. Intents without a
        // component, such as implicit system prompts, are skipped.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    /** Opens the given screen from the intent the screen `from` started for it. */
    public static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent i = started(from, screen);
        assertNotNull(screen.getSimpleName() + " not started", i);
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    /**
     * The view must be a TextView or a subclass such as EditText, or the cast fails.
     */
    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Logs the seed tenant in through the app's own login model. */
    protected void loginAsTenant() {
        // Calls the login model directly, bypassing the login screen, then waits up to 10 s for
        // the current user to be set.
        new LoginModel("Test").login(PHONE, 2, 3, PASSWORD, 1, null, Configure.getAppLanguageStr(), App.deviceID);
        waitFor(() -> MainActivity.getCurrentUser() != null);
    }
}

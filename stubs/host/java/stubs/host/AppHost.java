/*
 * Host for running the app on this machine: Robolectric stands in for the Android device. It starts
 * the stand-in backend, opens the launcher activity from the manifest with the real Application,
 * points the app at the backend through its own server setting screen, logs in with the account
 * given (default: the seed tenant) and prints each screen it reaches.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false [-Dport=8080]
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        BackendServer server = BackendServer.start(Integer.getInteger("port", 0));
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity login = open(launch);
            print("Launcher", login);

            login.findViewById(R.id.tx_set_server).performClick();
            Activity setting = open(shadowOf(login).getNextStartedActivity());
            type(setting, R.id.ed_server_host, "http");
            type(setting, R.id.ed_server_ip, "127.0.0.1");
            type(setting, R.id.ed_server_port, "" + server.port());
            setting.findViewById(R.id.bt_server_save).performClick();
            System.out.println("Server set to http://127.0.0.1:" + server.port());

            type(login, R.id.ed_account, System.getProperty("account", "13800138000"));
            type(login, R.id.ed_pwd, System.getProperty("password", "123456a"));
            login.findViewById(R.id.bt_login).performClick();
            Intent next = null;
            for (int i = 0; i < 500 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(login).getNextStartedActivity();
                if (next != null && next.getComponent() == null) next = null; // system prompts (Bluetooth on)
                Thread.sleep(20);
            }
            if (next == null) {
                print("Login did not go through", login);
                return;
            }
            Activity home = open(next);
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            print("Home", home);
        } finally {
            server.stop();
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void print(String title, Activity activity) {
        StringBuilder out = new StringBuilder("== " + title + ": " + activity.getClass().getSimpleName() + "\n");
        collect(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) out.append("  ").append(text).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

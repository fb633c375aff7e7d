/*
 * Checks that the application object is an App, then starts whatever activity the manifest's
 * launcher intent names. It taps login with no account typed and expects the toast that asks for
 * the account.
 */
package com.obbetia.ApartmentLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obbetia.ApartmentLock.base.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensLoginAndAsksForAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is resolved from the package manager at run time, so the test follows
        // whichever activity the manifest marks as launcher.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(cls, launch).setup().get();

        login.findViewById(R.id.bt_login).performClick();

        assertEquals(app.getString(R.string.register_user_account), ShadowToast.getTextOfLatestToast());
    }
}

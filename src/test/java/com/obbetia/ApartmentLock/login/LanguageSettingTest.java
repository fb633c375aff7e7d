/*
 * Covers the language setting. Each pick on the setting screen finishes the login screen and,
 * after the screen's Timer fires, starts a new login screen in the chosen language. The choice is
 * stored in the "config" preferences, read back when App starts, and held in a static in Configure
 * that tearDown resets. It also checks that saving twice opens only one login screen, and that
 * App's screen list drops destroyed activities.
 */
package com.obbetia.ApartmentLock.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.App;
import com.obbetia.ApartmentLock.base.Configure;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageSettingTest {

    @After
    public void tearDown() {
        Configure.setAppLanguage(0); // Configure keeps the last choice in a static
    }

    @Test
    public void savedLanguageReopensLoginScreenInIt() throws Exception {
        PwdLoginActivity login = Robolectric.setupActivity(PwdLoginActivity.class);
        // Each call returns a new login screen built from the intent the setting screen started,
        // so the next round works on that instance.
        login = choose(login, R.id.rl_english);
        assertTexts(login, "Log in", "Enter your e-mail");
        login = choose(login, R.id.rl_traditional_chinese);
        assertTexts(login, "登入", "請輸入電子郵件");
        login = choose(login, R.id.rl_simplified_chinese);
        assertTexts(login, "登录", "请输入手机号");
    }

    @Test
    public void storedLanguageIsReadBackOnNewStart() {
        App app = (App) RuntimeEnvironment.getApplication();
        Configure.setAppLanguage(1);
        // as an earlier run left it: the stored choice differs from what this process holds
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("applanguage", 3).commit();
        app.onCreate(); // the start-up a new process runs
        assertEquals(3, Configure.getAppLanguage());
        // The stored 3 gives the same texts that the traditional Chinese row produced in the first
        // test.
        assertTexts(Robolectric.setupActivity(PwdLoginActivity.class), "登入", "請輸入電子郵件");
    }

    @Test
    public void savingTwiceOpensTheLoginScreenOnce() throws Exception {
        LangurageSettingActivity setting = Robolectric.setupActivity(LangurageSettingActivity.class);
        setting.findViewById(R.id.bt_save).performClick();
        // A second tap before the first Timer run must not add a second login start.
        setting.findViewById(R.id.bt_save).performClick();
        Thread.sleep(3500); // the screen's Timer has a 2 s period
        int opened = 0;
        while (started(setting, PwdLoginActivity.class) != null) opened++;
        assertEquals(1, opened);
    }

    @Test
    public void closedScreensLeaveTheScreenListThatSavingCloses() {
        ActivityController<PwdLoginActivity> login = Robolectric.buildActivity(PwdLoginActivity.class).setup();
        // The same list object is checked again after destroy, so the test passes only if that
        // list reflects the removal.
        List<?> screens = ((App) RuntimeEnvironment.getApplication()).getActivityList();
        assertTrue(screens.contains(login.get()));
        login.pause().stop().destroy();
        assertFalse(screens.contains(login.get()));
    }

    private PwdLoginActivity choose(PwdLoginActivity login, int row) throws InterruptedException {
        login.findViewById(R.id.tx_langurage).performClick();
        Intent intent = started(login, LangurageSettingActivity.class);
        LangurageSettingActivity setting = Robolectric.buildActivity(LangurageSettingActivity.class, intent).setup().get();
        setting.findViewById(row).performClick();
        setting.findViewById(R.id.bt_save).performClick();
        // Saving finishes the old login screen at once, before the Timer runs.
        assertTrue(login.isFinishing());
        Intent next = null;
        // Polls up to 200 × 50 ms = 10 s for the Timer-driven start.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50); // the screen's Timer opens the login screen after a second
            next = started(setting, PwdLoginActivity.class);
        }
        assertNotNull(next);
        assertTrue(setting.isFinishing());
        return Robolectric.buildActivity(PwdLoginActivity.class, next).setup().get();
    }

    /** The first started intent for the given screen, passing over the Bluetooth prompt. */
    private static Intent started(Activity from, Class<?> screen) {
        // Each intent examined is removed from the queue; intents without a component are skipped.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    /**
     * Checks the login button's text and the account field's hint, two strings that differ in each
     * language.
     */
    private static void assertTexts(PwdLoginActivity login, String button, String accountHint) {
        assertEquals(button, ((Button) login.findViewById(R.id.bt_login)).getText().toString());
        assertEquals(accountHint, ((EditText) login.findViewById(R.id.ed_account)).getHint().toString());
    }
}

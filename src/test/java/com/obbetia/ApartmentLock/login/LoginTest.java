/*
 * Runs the login flows against the stub backend from BackendTest. It covers a wrong server port
 * followed by a fix through the server setting screen, and password login that stores the account
 * and logs in by itself on the next launch. It also covers the local checks and server errors of
 * password and code login, and the code button's 60-second countdown. The static helpers here are
 * shared with RegisterAndResetTest.
 */
package com.obbetia.ApartmentLock.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.obbetia.ApartmentLock.BackendTest;
import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.http.ApiManager;
import com.obbetia.ApartmentLock.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Server setting, password login (with the automatic one on the next start) and code login. */
public class LoginTest extends BackendTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void waitForToast(String text) {
        // Compares the latest toast's text, so an older toast with the same text also satisfies
        // it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void waitForHome(Activity from) {
        // Looks only at intents for MainActivity and removes the other queued intents it passes.
        waitFor(() -> started(from, MainActivity.class) != null);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("data", 0);
    }

    @Test
    public void serverSettingSendsTheNextRequestThere() {
        // Both the stored port and BASE_URL are moved to port 1, so the login request fails with
        // the connection toast.
        prefs().edit().putString("port", "1").commit();
        ApiManager.BASE_URL = "http://127.0.0.1:1";
        ApiManager.buildRetrofit();
        PwdLoginActivity login = launch(PwdLoginActivity.class);
        type(login, R.id.ed_account, PHONE);
        type(login, R.id.ed_pwd, PASSWORD);
        click(login, R.id.bt_login);
        waitForToast("连接失败");

        click(login, R.id.tx_set_server);
        ServerSettingActivity setting = open(login, ServerSettingActivity.class);
        type(setting, R.id.ed_server_host, "http");
        type(setting, R.id.ed_server_ip, "127.0.0.1");
        type(setting, R.id.ed_server_port, "" + server.port());
        // The test does not rebuild Retrofit itself, so the successful login below shows that
        // saving the setting redirected the requests.
        click(setting, R.id.bt_server_save);
        assertTrue(setting.isFinishing());
        click(login, R.id.bt_login);
        waitForHome(login);
    }

    @Test
    public void passwordLoginOpensHomeAndNextStartLogsInItself() {
        PwdLoginActivity login = launch(PwdLoginActivity.class);
        type(login, R.id.ed_account, PHONE);
        type(login, R.id.ed_pwd, PASSWORD);
        click(login, R.id.bt_login);
        waitForHome(login);
        assertEquals("Li Ming", MainActivity.getCurrentUser().getName());
        // A successful login stores the account and password under "account" and "password" in the
        // data preferences.
        assertEquals(PHONE, prefs().getString("account", null));
        assertEquals(PASSWORD, prefs().getString("password", null));

        // With no current user, a new login screen starts the automatic login from the stored
        // values and shows toast_login.
        MainActivity.setUser(null);
        PwdLoginActivity again = launch(PwdLoginActivity.class);
        assertEquals(app.getString(R.string.toast_login), ShadowToast.getTextOfLatestToast());
        waitForHome(again);
        assertEquals(PHONE, MainActivity.getCurrentUser().getPhone());
    }

    @Test
    public void passwordLoginChecksAndWrongPassword() {
        PwdLoginActivity login = launch(PwdLoginActivity.class);
        // Ten digits fail the phone format check before any request is sent.
        type(login, R.id.ed_account, "1380013800");
        click(login, R.id.bt_login);
        assertEquals(app.getString(R.string.login_phone_form_error), ShadowToast.getTextOfLatestToast());
        type(login, R.id.ed_account, PHONE);
        click(login, R.id.bt_login);
        assertEquals(app.getString(R.string.register_user_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.ed_pwd, "wrong1");
        click(login, R.id.bt_login);
        waitForToast("wrong password");
        assertNull(MainActivity.getCurrentUser());
        // A refused password records "2" under "success" and removes the stored password, so the
        // next launch fills in only the account.
        assertEquals("2", prefs().getString("success", null));
        assertNull(prefs().getString("password", null));
        PwdLoginActivity again = launch(PwdLoginActivity.class);
        assertEquals(PHONE, text(again, R.id.ed_account));
        assertEquals("", text(again, R.id.ed_pwd));
    }

    @Test
    public void codeLoginWithResendCountdown() {
        PwdLoginActivity login = launch(PwdLoginActivity.class);
        click(login, R.id.login_by_code);
        CodeLoginActivity code = open(login, CodeLoginActivity.class);
        type(code, R.id.ed_account, PHONE);
        click(code, R.id.tx_request_code);
        TextView resend = code.findViewById(R.id.tx_request_code);
        // Waits until the request has gone out and the button shows the start of its countdown,
        // disabled.
        waitFor(() -> "60s".equals(resend.getText().toString()));
        assertFalse(resend.isEnabled());
        // idleFor advances the looper's clock by 30 s without real waiting, so the countdown ticks
        // run at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30s", resend.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(app.getString(R.string.register_resent_code), resend.getText().toString());
        assertTrue(resend.isEnabled());

        // The code comes from what the stub server recorded for this phone with kind 2, the kind
        // used for code login.
        type(code, R.id.ed_code, server.lastCaptcha(PHONE, 2));
        click(code, R.id.bt_login);
        waitForHome(code);
        // The dialog shown during the request has been dismissed by the time the home screen
        // starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Li Ming", MainActivity.getCurrentUser().getName());
    }

    @Test
    public void codeLoginChecksUnknownAccountAndWrongCode() {
        CodeLoginActivity code = launch(CodeLoginActivity.class);
        click(code, R.id.tx_request_code);
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        // An account that is not a phone number fails the format check locally.
        type(code, R.id.ed_account, "li@example");
        click(code, R.id.tx_request_code);
        assertEquals(app.getString(R.string.login_phone_form_error), ShadowToast.getTextOfLatestToast());
        type(code, R.id.ed_account, "13900000000");
        click(code, R.id.tx_request_code);
        waitForToast("this account does not exist");
        // After the server refuses the account, the button is back to its label and enabled, with
        // no countdown running.
        assertEquals(app.getString(R.string.get_validate_code), text(code, R.id.tx_request_code));
        assertTrue(code.findViewById(R.id.tx_request_code).isEnabled());

        type(code, R.id.ed_account, PHONE);
        click(code, R.id.bt_login);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        click(code, R.id.tx_request_code);
        waitFor(() -> server.lastCaptcha(PHONE, 2) != null);
        type(code, R.id.ed_code, "abc");
        click(code, R.id.bt_login);
        waitForToast("wrong captcha");
        // The dialog closes after a refused code as well, and no user is set.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(MainActivity.getCurrentUser());
    }
}

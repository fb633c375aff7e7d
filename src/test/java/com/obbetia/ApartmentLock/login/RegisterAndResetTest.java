/*
 * Register and forgotten-password tests against the stub backend. requestCode waits until the
 * server has recorded a code and the button's countdown has started, and fill sets all four fields
 * together. The ordered-check tests fix one field at a time so each click shows the next local
 * check's toast before the server is asked.
 */
package com.obbetia.ApartmentLock.login;

import static com.obbetia.ApartmentLock.login.LoginTest.text;
import static com.obbetia.ApartmentLock.login.LoginTest.waitForHome;
import static com.obbetia.ApartmentLock.login.LoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.obbetia.ApartmentLock.BackendTest;
import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.MainUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Register and forgotten password, each with the checks its screen runs before sending. */
public class RegisterAndResetTest extends BackendTest {
    /**
     * A number the seed data does not hold, so registering it succeeds.
     */
    private static final String NEW_PHONE = "13912345678";

    /** Taps the view and expects the toast of the given string. */
    private void expect(Activity a, int button, int toast) {
        click(a, button);
        // The click triggers only a local check, so the toast is already there without waitFor.
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void fill(Activity a, String account, String code, String pwd, String again) {
        type(a, R.id.ed_account, account);
        type(a, R.id.ed_code, code);
        type(a, R.id.ed_pwd, pwd);
        type(a, R.id.ed_pwd_re, again);
    }

    /**
     * type is the kind of code recorded by the server: 1 for register, 3 for reset, 2 for code
     * login in LoginTest.
     */
    private void requestCode(Activity a, String account, int type) {
        type(a, R.id.ed_account, account);
        click(a, R.id.tx_request_code);
        waitFor(() -> server.lastCaptcha(account, type) != null && text(a, R.id.tx_request_code).equals("60s"));
    }

    @Test
    public void registerOpensHome() {
        RegisterActivity register = launch(RegisterActivity.class);
        requestCode(register, NEW_PHONE, 1);
        fill(register, NEW_PHONE, server.lastCaptcha(NEW_PHONE, 1), "abc123", "abc123");
        // Clicking img_simplified_chinese is what lets the agreement check pass; without it,
        // confirm gives register_user_agreement.
        click(register, R.id.img_simplified_chinese);
        click(register, R.id.bt_confirm);
        waitForHome(register);
        assertEquals(NEW_PHONE, MainActivity.getCurrentUser().getPhone());
        // Registering also leaves an access token, not just a current user.
        assertNotNull(MainUtil.getAccessToken());
    }

    @Test
    public void registerChecksInOrderThenServerAnswers() {
        RegisterActivity register = launch(RegisterActivity.class);
        expect(register, R.id.bt_confirm, R.string.register_user_account);
        fill(register, "1391234567", "", "", "");
        expect(register, R.id.bt_confirm, R.string.login_phone_form_error);
        // The code button runs the same phone format check as confirm.
        expect(register, R.id.tx_request_code, R.string.login_phone_form_error);
        fill(register, NEW_PHONE, "", "", "");
        expect(register, R.id.bt_confirm, R.string.register_user_code);
        fill(register, NEW_PHONE, "123456", "", "");
        expect(register, R.id.bt_confirm, R.string.register_user_password);
        fill(register, NEW_PHONE, "123456", "abc", "");
        // "abc" fails the password format check, while "abc123" passes it.
        expect(register, R.id.bt_confirm, R.string.register_user_format);
        fill(register, NEW_PHONE, "123456", "abc123", "");
        // An empty repeat field gives the same mismatch toast as a different one.
        expect(register, R.id.bt_confirm, R.string.register_user_Consistent);
        fill(register, NEW_PHONE, "123456", "abc123", "abc124");
        expect(register, R.id.bt_confirm, R.string.register_user_Consistent);
        fill(register, NEW_PHONE, "123456", "abc123", "abc123");
        expect(register, R.id.bt_confirm, R.string.register_user_agreement);

        type(register, R.id.ed_account, PHONE);
        click(register, R.id.tx_request_code);
        // A number that is already registered is refused at the code request, and the button label
        // is restored.
        waitForToast("this account is already registered");
        assertEquals(app.getString(R.string.get_validate_code), text(register, R.id.tx_request_code));
        requestCode(register, NEW_PHONE, 1);
        // A filled-in but wrong code passes every local check and is refused only by the server.
        fill(register, NEW_PHONE, "abc", "abc123", "abc123");
        click(register, R.id.img_simplified_chinese);
        click(register, R.id.bt_confirm);
        waitForToast("wrong captcha");
        assertNull(MainActivity.getCurrentUser());
    }

    @Test
    public void forgottenPasswordIsResetAndLogsIn() {
        PwdLoginActivity login = launch(PwdLoginActivity.class);
        click(login, R.id.reset_pwd);
        ForgotPwdActivity forgot = open(login, ForgotPwdActivity.class);
        requestCode(forgot, PHONE, 3);
        fill(forgot, PHONE, server.lastCaptcha(PHONE, 3), "newpass1", "newpass1");
        click(forgot, R.id.bt_confirm);
        // Finishing the screen marks success, and the reset toast is checked after that.
        waitFor(forgot::isFinishing);
        assertEquals(app.getString(R.string.toast_reset_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.ed_account, PHONE);
        type(login, R.id.ed_pwd, "newpass1");
        click(login, R.id.bt_login);
        // Logging in with the new password shows the server stored it.
        waitForHome(login);
    }

    @Test
    public void forgottenPasswordChecksInOrderThenServerAnswers() {
        ForgotPwdActivity forgot = launch(ForgotPwdActivity.class);
        // Unlike on the register screen, the code button here asks for the account when it is
        // empty.
        expect(forgot, R.id.tx_request_code, R.string.register_user_account);
        expect(forgot, R.id.bt_confirm, R.string.register_user_account);
        fill(forgot, "13800", "", "", "");
        expect(forgot, R.id.bt_confirm, R.string.login_phone_form_error);
        fill(forgot, PHONE, "", "", "");
        expect(forgot, R.id.bt_confirm, R.string.register_user_code);
        fill(forgot, PHONE, "123456", "", "");
        expect(forgot, R.id.bt_confirm, R.string.register_user_password);
        fill(forgot, PHONE, "123456", "abc", "");
        expect(forgot, R.id.bt_confirm, R.string.register_user_format);
        fill(forgot, PHONE, "123456", "abc123", "");
        expect(forgot, R.id.bt_confirm, R.string.register_user_Consistent);
        fill(forgot, PHONE, "123456", "abc123", "abc124");
        // This screen has no agreement step, so a matching pair goes straight to the server.
        expect(forgot, R.id.bt_confirm, R.string.register_user_Consistent);

        requestCode(forgot, PHONE, 3);
        fill(forgot, PHONE, "abc", "abc123", "abc123");
        click(forgot, R.id.bt_confirm);
        waitForToast("wrong captcha");
        // A refused code leaves the screen open for another try.
        assertEquals(false, forgot.isFinishing());
    }
}

/*
 * Robolectric tests of the profile screens against the backend. profile logs in and opens the
 * profile screen into info. expect taps confirm and checks that the resulting toast is the given
 * validation message. relogin confirms each change by logging in again and reading the user the
 * server returns. The tests cover the name length limit, phone or e-mail by language, a password
 * change with an e-mailed code, and logout ending the server session.
 */
package com.obbetia.ApartmentLock.main.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.obbetia.ApartmentLock.BackendTest;
import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.http.ApiManager;
import com.obbetia.ApartmentLock.login.LoginModel;
import com.obbetia.ApartmentLock.login.PwdLoginActivity;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.MainUtil;
import com.obbetia.ApartmentLock.main.entity.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Profile: edit name, phone or e-mail, change password, logout. */
public class ProfileTest extends BackendTest {
    /**
     * Set by profile; tests click on it and call onResume on it to refresh the shown values.
     */
    private MyInfoActivity info;

    @After
    public void resetLanguage() {
        Configure.setAppLanguage(0);
    }

    private MyInfoActivity profile() {
        loginAsTenant();
        return info = launch(MyInfoActivity.class);
    }

    /**
     * Toasts are cleared first, so a missing toast fails on null rather than matching an older
     * message.
     */
    private void expect(Activity a, int toast) {
        ShadowToast.reset();
        click(a, R.id.bt_confirm);
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The user as the server now answers a login with the given account and password. */
    private User relogin(String account, String password) {
        MainActivity.setUser(null);
        // E-mail accounts pass 3 and others pass 2, and the account type argument follows that.
        new LoginModel("Test").login(account, account.contains("@") ? 3 : 2, 3, password, 1, null, Configure.getAppLanguageStr(), null);
        // Login answers asynchronously. The user is cleared first so the wait cannot be satisfied
        // by the previous user.
        waitFor(() -> MainActivity.getCurrentUser() != null);
        return MainActivity.getCurrentUser();
    }

    @Test
    public void editNameUpToTenCharacters() {
        profile();
        click(info, R.id.rl_user_name);
        EditNameActivity edit = open(info, EditNameActivity.class);
        assertEquals("Li Ming", text(edit, R.id.tx_edit_name));
        // "Wang Xiaoyu" has 11 characters and is refused; "Wang Xiaoy" has 10 and is saved.
        type(edit, R.id.tx_edit_name, "Wang Xiaoyu");
        expect(edit, R.string.toast_no_more_than_10);
        type(edit, R.id.tx_edit_name, "Wang Xiaoy");
        click(edit, R.id.bt_confirm);
        waitFor(edit::isFinishing);
        // The profile screen refreshes its values only in onResume, which is called here by hand.
        info.onResume();
        assertEquals("Wang Xiaoy", text(info, R.id.tx_name));
        assertEquals("Wang Xiaoy", relogin(PHONE, PASSWORD).getName());
    }

    @Test
    public void editPhoneOrEmailByLanguage() {
        profile();
        click(info, R.id.rl_user_phone);
        EditPhoneActivity edit = open(info, EditPhoneActivity.class);
        // An empty field is refused with a prompt for the new value.
        expect(edit, R.string.my_new_phone2);
        type(edit, R.id.tx_edit_name, "tenant@example.com");
        expect(edit, R.string.login_phone_form_error);
        type(edit, R.id.tx_edit_name, "13700137000");
        click(edit, R.id.bt_confirm);
        waitFor(edit::isFinishing);
        assertEquals("13700137000", app.getSharedPreferences("data", 0).getString("account", null));
        info.onResume();
        assertEquals("13700137000", text(info, R.id.tx_phone));

        // Under language 2 the same screen edits the e-mail, so a phone number is refused.
        Configure.setAppLanguage(2);
        edit = launch(EditPhoneActivity.class);
        type(edit, R.id.tx_edit_name, "13700137000");
        expect(edit, R.string.login_email_form_error);
        type(edit, R.id.tx_edit_name, "li@example.com");
        click(edit, R.id.bt_confirm);
        waitFor(edit::isFinishing);
        assertEquals("li@example.com", MainActivity.getCurrentUser().getEmail());
        // Logging in with the new e-mail returns the phone set earlier, so the server keeps both.
        assertEquals("13700137000", relogin("li@example.com", PASSWORD).getPhone());
    }

    @Test
    public void changePasswordWithEmailedCode() {
        // Set before the screen opens, so the password screen shows the e-mail as the account.
        Configure.setAppLanguage(2);
        profile();
        click(info, R.id.rl_user_pwd);
        EditPwdActivity edit = open(info, EditPwdActivity.class);
        assertEquals("tenant@example.com", text(edit, R.id.ed_account));
        // Confirm checks the fields in order: code, password, length or format, then that the
        // repeat matches.
        expect(edit, R.string.register_user_code);
        type(edit, R.id.ed_code, "123456");
        expect(edit, R.string.register_user_password);
        type(edit, R.id.ed_pwd, "ab");
        expect(edit, R.string.register_user_format);
        type(edit, R.id.ed_pwd, "changed1");
        expect(edit, R.string.register_user_Consistent);

        click(edit, R.id.tx_request_code);
        // The countdown reaching "60s" shows that the code request was accepted.
        waitFor(() -> text(edit, R.id.tx_request_code).equals("60s"));
        // Reads the code the test server issued for this e-mail.
        type(edit, R.id.ed_code, server.lastCaptcha("tenant@example.com", 3));
        type(edit, R.id.ed_pwd_re, "changed1");
        click(edit, R.id.bt_confirm);
        waitFor(edit::isFinishing);
        assertEquals("changed1", app.getSharedPreferences("data", 0).getString("password", null));
        assertEquals("Li Ming", relogin(PHONE, "changed1").getName());
    }

    @Test
    public void logoutEndsServerSessionAndReturnsToLogin() throws Exception {
        // Stored login data lets the test check that logout removes the password but keeps the
        // account for the login screen.
        app.getSharedPreferences("data", 0).edit().putString("account", PHONE).putString("password", PASSWORD)
                .putString("success", "1").commit();
        profile();
        String token = MainUtil.getAccessToken();
        assertTrue(answer(token).contains("\"code\":1"));
        click(info, R.id.bt_out);
        assertTrue(info.isFinishing());
        assertNull(MainActivity.getCurrentUser());
        assertNull(app.getSharedPreferences("data", 0).getString("password", null));
        PwdLoginActivity login = open(info, PwdLoginActivity.class);
        assertEquals(PHONE, text(login, R.id.ed_account));
        assertEquals("", text(login, R.id.ed_pwd));
        assertFalse(login.isFinishing());
        // The token stops working on the server only after the logout request is answered, so the
        // test waits for code 40001.
        waitFor(() -> answer(token).contains("\"code\":40001"));
    }

    /** The server's answer to a plain GET with the given token. */
    private static String answer(String token) {
        try {
            // Requests a small page of contracts with the token. A reply with code 1 means the
            // token is accepted.
            HttpURLConnection c = (HttpURLConnection) new URL(ApiManager.BASE_URL + "/v1/api/tenants/1/contracts?offset=1&limit=1").openConnection();
            c.setRequestProperty("access_token", token);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Password login screen: it checks the account format for the current language, calls
 * LoginModel.login and reacts to the login events. A 'data' preferences file records the last
 * outcome: on success it stores account, password and success '1' and opens MainActivity; on the
 * failure event it keeps the account, removes the password and stores '2'. When the screen starts
 * with '1' and both credentials saved, it refills the fields and logs in automatically; with '2'
 * it only refills the account.
 */
package com.obbetia.ApartmentLock.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.App;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.RegularUtil;
import com.obbetia.ApartmentLock.utils.ToastUtil;

/**
 * 密码登录界面
 */

public class PwdLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Simple class name handed to LoginModel; login success is matched against Constant.LOGIN plus
     * this value.
     */
    private String TAG = PwdLoginActivity.class.getSimpleName();
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private EditText ed_account, ed_pwd;
    private TextView tx_set_server, tx_langurage, tx_go_register, tx_code_login, tx_reset_pwd;
    private Button bt_login;
    private LoginModel loginModel;
    private int loginMode = 1;  //1 密码登录， 2 验证码登录
    /**
     * Replaced in initViews by 2 for simplified Chinese or 3 otherwise; the number is sent to the
     * server as is.
     */
    private int accountType = 1;
    private int userType = 3;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_login_layout, false, View.NO_ID);
    }

    @Override
    protected void initViews() {
        tx_go_register = (TextView) findViewById(R.id.go_register);
        tx_code_login = (TextView) findViewById(R.id.login_by_code);
        tx_set_server = (TextView) findViewById(R.id.tx_set_server);
        tx_langurage = (TextView) findViewById(R.id.tx_langurage);
        tx_reset_pwd = (TextView) findViewById(R.id.reset_pwd);
        ed_account = (EditText) findViewById(R.id.ed_account);
        ed_pwd = (EditText) findViewById(R.id.ed_pwd);
        bt_login = (Button) findViewById(R.id.bt_login);
        tx_reset_pwd.setOnClickListener(this);
        tx_set_server.setOnClickListener(this);
        tx_langurage.setOnClickListener(this);
        tx_go_register.setOnClickListener(this);
        tx_go_register.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tx_code_login.setOnClickListener(this);
        bt_login.setOnClickListener(this);
        // The same Configure.isSimpleZh check in onClick picks mobile-number or email validation,
        // so the hint, the accountType sent and the format check stay in step.
        if (Configure.isSimpleZh()) {
            ed_account.setHint(R.string.login_account_hint);
            accountType = 2;
        } else {
            ed_account.setHint(R.string.login_email_hint);
            accountType = 3;
        }
    }

    @Override
    protected void initDatas() {
        // Passing the tag makes login results come back as Constant.LOGIN plus this screen's name.
        loginModel = new LoginModel(TAG);
        pref = getSharedPreferences("data", MODE_PRIVATE);
        // The outer null test also guarantees that the equals call in the '2' branch below cannot
        // be made on null.
        if (pref.getString("success", null) != null) {
            if (pref.getString("success", "").equals("1")) {
                if (pref.getString("account", null) != null)
                    ed_account.setText(pref.getString("account", null));
                // The password field is filled before the automatic login because the success
                // handler saves whatever the fields hold when the event arrives; filling it first
                // keeps the stored values unchanged.
                if (pref.getString("account", null) != null && pref.getString("password", null) != null) {
                    ed_pwd.setText(pref.getString("password", null));
                    // No captcha is sent in password mode, so that argument is null.
                    loginModel.login(pref.getString("account", null), accountType
                            , userType, pref.getString("password", null), loginMode, null, Configure.getAppLanguageStr(), App.deviceID);
                    Toast.makeText(this, R.string.toast_login, Toast.LENGTH_SHORT).show(); //自动登录提示
                }
            } else if (pref.getString("success", null).equals("2")) { //上次登录失败
                ed_account.setText(pref.getString("account", null));
                ed_pwd.setText("");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the file and refills the account on every return to the screen, so an account
        // saved while another screen was on top shows here; the password field is left as it is.
        pref = getSharedPreferences("data", MODE_PRIVATE);
        if (pref.getString("success", null) != null) {
            if (pref.getString("account", null) != null)
                ed_account.setText(pref.getString("account", null));
        }
    }

    @Override
    public void onClick(View v) {
        // For login the checks run in order (empty account, account format for the language, empty
        // password), and each failure shows one toast and breaks out of the switch without calling
        // the server.
        switch (v.getId()) {
            case R.id.tx_set_server:
                Intent setServer = new Intent(PwdLoginActivity.this, ServerSettingActivity.class);
                startActivity(setServer);
                break;
            case R.id.tx_langurage:
                Intent setLangurage = new Intent(PwdLoginActivity.this, LangurageSettingActivity.class);
                setLangurage.putExtra(BaseActivity.IS_NOT_ADD_ACTIVITY_LIST, true);
                startActivity(setLangurage);
                break;
            case R.id.bt_login:
                if (TextUtils.isEmpty(ed_account.getText().toString().trim())) {
                    ToastUtil.show(R.string.register_user_account);
                    break;
                }
                if (Configure.isSimpleZh()) {
                    if (!RegularUtil.isMobileNO(ed_account.getText().toString().trim())) {
                        ToastUtil.show(R.string.login_phone_form_error);
                        break;
                    }
                } else {
                    if (!RegularUtil.isEmail(ed_account.getText().toString().trim())) {
                        ToastUtil.show(R.string.login_email_form_error);
                        break;
                    }
                }

                if (TextUtils.isEmpty(ed_pwd.getText().toString().trim())) {
                    ToastUtil.show(R.string.register_user_password);
                    break;
                }
                loginModel.login(ed_account.getText().toString().trim(), accountType
                        , userType, ed_pwd.getText().toString().trim(), loginMode, null, Configure.getAppLanguageStr(), App.deviceID);
                break;
            case R.id.go_register:
                Intent register = new Intent(PwdLoginActivity.this, RegisterActivity.class);
                startActivity(register);
                break;
            case R.id.login_by_code:
                Intent codelogin = new Intent(PwdLoginActivity.this, CodeLoginActivity.class);
                // REORDER_TO_FRONT brings an existing CodeLoginActivity instance forward instead
                // of stacking a new one.
                codelogin.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(codelogin);
                break;
            case R.id.reset_pwd:
                Intent resetPwd = new Intent(PwdLoginActivity.this, ForgotPwdActivity.class);
                startActivity(resetPwd);
                break;
        }
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // Credentials are read from the fields when the event arrives, not from what was sent, and
        // commit writes them synchronously before MainActivity is started.
        if (baseMsgEvent.getMessageType().equals(Constant.LOGIN + TAG)) {
            editor = getSharedPreferences("data", MODE_PRIVATE).edit();
            editor.putString("account", ed_account.getText().toString().trim());
            editor.putString("password", ed_pwd.getText().toString().trim());
            editor.putString("success", "1");
            editor.commit();
            Intent goMain = new Intent(PwdLoginActivity.this, MainActivity.class);
            startActivity(goMain);

        }
        // The failure event carries no screen tag, so it matches whichever screen started the
        // login; putting null removes the saved password, so the next start takes the '2' branch.
        if (baseMsgEvent.getMessageType().equals("/users/loginerror")) { //失败

            editor = getSharedPreferences("data", MODE_PRIVATE).edit();
            editor.putString("account", ed_account.getText().toString().trim());
            editor.putString("password", null);
            editor.putString("success", "2");
            editor.commit();
        }
    }
}

/*
 * Resets a forgotten password: the user enters an account, requests a verification code, and
 * submits a new password with that code. Accounts are checked as mobile numbers under
 * Configure.isSimpleZh() and as emails otherwise, which also picks accountType. Requests go
 * through a LoginModel built with this screen's TAG, and handleMsgEvent reacts to the TAG-suffixed
 * success events for code generation and reset and to the unsuffixed generation error. A
 * successful reset shows a toast and closes the screen.
 */
package com.obbetia.ApartmentLock.login;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.CountDownTimerUtils;
import com.obbetia.ApartmentLock.utils.RegularUtil;
import com.obbetia.ApartmentLock.utils.ToastUtil;

public class ForgotPwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The runtime class's simple name; it is handed to LoginModel and must equal the suffix
     * handleMsgEvent compares event types against.
     */
    private String TAG = getClass().getSimpleName();

    private TextView tx_go_back;

    private CountDownTimerUtils mCountDownTimerUtils;
    private TextView tx_request_code;

    private EditText ed_account, ed_code, ed_pwd, ed_pwd_re;

    private Button bt_confirm;

    private LoginModel loginModel;

    private int accountType = 2;
    /**
     * Sent with code requests here, where the code login screen sends 2.
     */
    private int captchaType = 3;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpwd_layout, false, View.NO_ID);
    }

    @Override
    protected void initViews() {

        tx_go_back = (TextView) findViewById(R.id.go_back);
        tx_request_code = (TextView) findViewById(R.id.tx_request_code);
        ed_account = (EditText) findViewById(R.id.ed_account);
        ed_code = (EditText) findViewById(R.id.ed_code);
        ed_pwd = (EditText) findViewById(R.id.ed_pwd);
        ed_pwd_re = (EditText) findViewById(R.id.ed_pwd_re);
        bt_confirm = (Button) findViewById(R.id.bt_confirm);

        tx_go_back.setOnClickListener(this);
        tx_go_back.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG); //设置下划线
        tx_request_code.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);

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
        loginModel = new LoginModel(TAG);

        initTimeCountDown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tx_request_code:

                // A code request stops with a toast, sending nothing, when the account is empty or
                // fails the phone or email check.
                String account = ed_account.getText().toString().trim();

                if (TextUtils.isEmpty(account)) {
                    ToastUtil.show(R.string.register_user_account);
                } else {
                    if (Configure.isSimpleZh()) {
                        if (!RegularUtil.isMobileNO(ed_account.getText().toString().trim())) {

                            ToastUtil.show(R.string.login_phone_form_error);
                            return;
                        }
                    } else {
                        if (!RegularUtil.isEmail(ed_account.getText().toString().trim())) {

                            ToastUtil.show(R.string.login_email_form_error);
                            return;
                        }
                    }

                    loginModel.getCode(account, accountType, captchaType, Configure.getAppLanguageStr());

                    // Stays disabled with the sending label until the generation success or error
                    // event reaches handleMsgEvent.
                    tx_request_code.setEnabled(false);
                    tx_request_code.setText(R.string.send_code);

                }
                break;

            case R.id.bt_confirm:

                // Checks run in order and stop at the first failure with a toast: account present,
                // account format, code present, password present, password format via
                // RegularUtil.Password, confirmation present and equal; only then is resetting
                // called.
                if (TextUtils.isEmpty(ed_account.getText().toString().trim())) {

                    ToastUtil.show(R.string.register_user_account);
                    return;
                } else {

                    if (Configure.isSimpleZh()) {
                        if (!RegularUtil.isMobileNO(ed_account.getText().toString().trim())) {

                            ToastUtil.show(R.string.login_phone_form_error);
                            return;
                        }
                    } else {
                        if (!RegularUtil.isEmail(ed_account.getText().toString().trim())) {

                            ToastUtil.show(R.string.login_email_form_error);
                            return;
                        }
                    }
                }

                if (TextUtils.isEmpty(ed_code.getText().toString().trim())) {

                    ToastUtil.show(R.string.register_user_code);
                    return;
                }

                if (TextUtils.isEmpty(ed_pwd.getText().toString().trim())) {

                    ToastUtil.show(R.string.register_user_password);
                    return;

                } else {
                    //判断用户密码格式是否正确
                    if (!RegularUtil.Password(ed_pwd.getText().toString().trim())) {
                        ToastUtil.show(R.string.register_user_format);
                        return;
                    }
                    //判断密码和重复密码是否相等
                    if (!TextUtils.isEmpty(ed_pwd_re.getText().toString().trim())) {
                        if (!ed_pwd.getText().toString().trim().equals(ed_pwd_re.getText().toString().trim())) {

                            ToastUtil.show(R.string.register_user_Consistent);
                            return;
                        }
                    } else {

                        // An empty confirmation gets the same mismatch toast as a differing one.
                        ToastUtil.show(R.string.register_user_Consistent);
                        return;
                    }

                }
                // Both password fields are trimmed before comparing and sending, so leading or
                // trailing spaces never reach the new password.
                loginModel.resetting(ed_account.getText().toString().trim(), accountType, ed_pwd.getText().toString().trim(), ed_code.getText().toString().trim());

                break;

            case R.id.go_back:
                finish();
                break;

            default:
                break;
        }
    }

    private void initTimeCountDown() {

        // The countdown is bound to tx_request_code with the values 60000 and 1000 and the resend
        // label; it is started only by run() after code generation succeeds, and its finish
        // callback does nothing.
        mCountDownTimerUtils = new CountDownTimerUtils(tx_request_code, new CountDownTimerUtils.onTimeCallBack() {

            @Override
            public void onFinsh() {

            }
        }, 60000, 1000, getString(R.string.register_resent_code));
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent){

        // On code-generation success the button is re-enabled and the countdown started; both
        // success types end with this screen's TAG.
        if(baseMsgEvent.getMessageType().equals(Constant.GET_CODE +TAG))//获取验证码成功
        {
            tx_request_code.setEnabled(true);
            if (mCountDownTimerUtils != null) {
                mCountDownTimerUtils.run();
            }
        }else if(baseMsgEvent.getMessageType().equals(Constant.RESETTING +TAG))//重置密码
        {
            ToastUtil.show(R.string.toast_reset_password);

            finish();
        }

        // Checked apart from the chain above; a generation error re-enables the button and
        // restores its label so the user can ask again.
        if (baseMsgEvent.getMessageType().equals("/captchas/generationerror")) {//获取验证码失败
            tx_request_code.setEnabled(true);
            tx_request_code.setText(R.string.get_validate_code);
        }
    }
}

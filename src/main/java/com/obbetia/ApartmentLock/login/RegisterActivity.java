/*
 * Registration screen that chains three server calls through LoginModel and its events. Tapping
 * request-code validates the account and asks for a captcha; the GET_CODE event starts a 60-second
 * countdown on that button, while the generation error restores it. Confirm validates all fields
 * and the agreement tick, then sends only a verification; the VERIFICATION event triggers register
 * with the current field values, and the REGISTER event opens MainActivity. The agreement tick is
 * the visibility of img_simplified_back, toggled by taps on its container.
 */
package com.obbetia.ApartmentLock.login;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.CountDownTimerUtils;
import com.obbetia.ApartmentLock.utils.RegularUtil;
import com.obbetia.ApartmentLock.utils.ToastUtil;

/**
 * 注册界面
 */

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Runtime class name, given to LoginModel and appended to GET_CODE and VERIFICATION when
     * matching events; REGISTER is matched without it.
     */
    private String TAG = getClass().getSimpleName();
    private TextView tx_go_back, tx_request_code, tx_user_protocol, img_simplified_back;
    private EditText ed_account, ed_code, ed_pwd, ed_pwd_re;
    private Button bt_confirm;
    private FrameLayout img_simplified_chinese;
    private LoginModel loginModel;
    private CountDownTimerUtils mCountDownTimerUtils;
    /**
     * accountType is reset in initViews from the language; captchaType is sent unchanged with
     * every code request, and verification passes the same value 1 as a literal.
     */
    private int accountType = 2, captchaType = 1, userType = 3;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_layout, false, View.NO_ID);
    }

    @Override
    protected void initViews() {
        tx_user_protocol = (TextView) findViewById(R.id.user_protocol);
        tx_go_back = (TextView) findViewById(R.id.go_back);
        tx_request_code = (TextView) findViewById(R.id.tx_request_code);
        ed_account = (EditText) findViewById(R.id.ed_account);
        ed_code = (EditText) findViewById(R.id.ed_code);
        ed_pwd = (EditText) findViewById(R.id.ed_pwd);
        ed_pwd_re = (EditText) findViewById(R.id.ed_pwd_re);
        bt_confirm = findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(this);

        img_simplified_chinese = (FrameLayout) findViewById(R.id.img_simplified_chinese);
        img_simplified_chinese.setOnClickListener(this);
        img_simplified_back = findViewById(R.id.img_simplified_back);

        // The agreement container is made visible here; acceptance itself is read from
        // img_simplified_back's visibility, not from this view.
        img_simplified_chinese.setVisibility(View.VISIBLE);
        tx_user_protocol.setOnClickListener(this);
        tx_go_back.setOnClickListener(this);
        tx_go_back.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tx_request_code.setOnClickListener(this);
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
        // The timer is only built here; it starts when the GET_CODE event arrives, not on the tap.
        initTimeCountDown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Request-code path: empty check, then mobile-number or email format by language,
            // matching the accountType chosen in initViews.
            case R.id.tx_request_code:
                String account = ed_account.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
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
                loginModel.getCode(account, accountType, captchaType, Configure.getAppLanguageStr());
                // The button is disabled while the request is out, so further taps do not send
                // more requests; either the GET_CODE event or the generation error enables it
                // again.
                tx_request_code.setEnabled(false);
                tx_request_code.setText(R.string.send_code);
                break;
            // Checks run as account, format, code, password, password rule, repeat match,
            // agreement; each failure shows one toast and breaks. When all pass only the captcha
            // is verified, and registration waits for that result.
            case R.id.bt_confirm:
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

                if (TextUtils.isEmpty(ed_code.getText().toString().trim())) {
                    ToastUtil.show(R.string.register_user_code);
                    break;
                }
                if (TextUtils.isEmpty(ed_pwd.getText().toString().trim())) {
                    ToastUtil.show(R.string.register_user_password);
                    break;
                }
                if (!RegularUtil.Password(ed_pwd.getText().toString().trim())) {
                    ToastUtil.show(R.string.register_user_format);
                    break;
                }
                // Trimmed texts are compared, so surrounding spaces do not count; an empty repeat
                // is reported as a mismatch.
                if (TextUtils.isEmpty(ed_pwd_re.getText().toString().trim()) || !ed_pwd.getText().toString().trim().equals(ed_pwd_re.getText().toString().trim())) {
                    ToastUtil.show(R.string.register_user_Consistent);
                    break;
                }
                // The terms count as accepted unless the tick is INVISIBLE.
                if (img_simplified_back.getVisibility() == View.INVISIBLE) {
                    ToastUtil.show(R.string.register_user_agreement);
                    break;
                }
                loginModel.verification(ed_account.getText().toString().trim(), ed_code.getText().toString().trim(), 1);

                break;
            case R.id.go_back:
                finish();
                break;

            case R.id.img_simplified_chinese:
                Log.d("Register", "img_simplified_chinese.getVisibility() 1=" + img_simplified_back.getVisibility());
                // Switches the tick between VISIBLE and INVISIBLE; any other visibility value is
                // left unchanged.
                switch (img_simplified_back.getVisibility()) {
                    case View.VISIBLE:
                        img_simplified_back.setVisibility(View.INVISIBLE);
                        Log.d("Register", "img_simplified_chinese.getVisibility() 3=" + img_simplified_back.getVisibility());
                        break;
                    case View.INVISIBLE:
                        img_simplified_back.setVisibility(View.VISIBLE);
                        Log.d("Register", "img_simplified_chinese.getVisibility() 2=" + img_simplified_back.getVisibility());
                        break;
                }
                Log.d("Register", "img_simplified_chinese.getVisibility() 4=" + img_simplified_chinese.getVisibility());
                break;
        }
    }

    private void initTimeCountDown() {
        // 60000 ms in total with 1000 ms ticks gives 60 ticks on tx_request_code; the resend text
        // is passed to the utility, and the finish callback does nothing here.
        mCountDownTimerUtils = new CountDownTimerUtils(tx_request_code, new CountDownTimerUtils.onTimeCallBack() {
            @Override
            public void onFinsh() {

            }
        }, 60000, 1000, getString(R.string.register_resent_code));
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // The button is enabled again before the countdown runs on it.
        if (baseMsgEvent.getMessageType().equals(Constant.GET_CODE + TAG)) {
            tx_request_code.setEnabled(true);
            if (mCountDownTimerUtils != null) {
                mCountDownTimerUtils.run();
            }
        } else if (baseMsgEvent.getMessageType().equals(Constant.VERIFICATION + TAG)) {
            // Account and password are read from the fields at this moment, so edits made after
            // confirm but before the verification reply are what get registered.
            loginModel.register(ed_account.getText().toString().trim()
                    , ed_pwd.getText().toString().trim(), accountType, userType);
        } else if (baseMsgEvent.getMessageType().equals(Constant.REGISTER)) {
            Intent goMain = new Intent(RegisterActivity.this, MainActivity.class);
            startActivity(goMain);
        }
        // A separate if rather than else-if, so this fixed name from getCode is checked on every
        // event; it re-enables the button and restores its text so the user can ask again.
        if (baseMsgEvent.getMessageType().equals("/captchas/generationerror")) {
            tx_request_code.setEnabled(true);
            tx_request_code.setText(R.string.get_validate_code);
        }
    }
}

/*
 * Resets the password using a verification code. The account shown is the current user's phone in
 * zh-CN or email otherwise, the code button asks LoginModel to send a code, and confirm validates
 * the form before calling resetting. Replies arrive as message events that start the countdown,
 * restore the code button after a generation error, or save the new password and close the screen.
 */
package com.obbetia.ApartmentLock.main.my;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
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
import com.obbetia.ApartmentLock.login.LoginModel;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.CountDownTimerUtils;
import com.obbetia.ApartmentLock.utils.RegularUtil;
import com.obbetia.ApartmentLock.utils.ToastUtil;

public class EditPwdActivity extends BaseActivity implements View.OnClickListener {

    private TextView tx_request_code,ed_account;
    private EditText ed_code, ed_pwd, ed_pwd_re;
    private Button bt_confirm;
    private CountDownTimerUtils mCountDownTimerUtils;

    private LoginModel loginModel;

    /**
     * getClass gives the runtime class's simple name, used as the suffix on the handled message
     * types except the captcha error.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Set to 2 for the phone branch and 3 for the email branch in onClick; resetting uses the
     * value from the latest code request, or 2 if none was made.
     */
    private int accountType = 2;
    /**
     * Sent unchanged with every getCode call.
     */
    private int captchaType = 3;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pwd_layout, true, R.string.my_reset_pwd);
    }

    @Override
    protected void initViews() {
        tx_request_code = findViewById(R.id.tx_request_code);
        ed_account = findViewById(R.id.ed_account);
        ed_code = findViewById(R.id.ed_code);
        ed_pwd = findViewById(R.id.ed_pwd);
        ed_pwd_re = findViewById(R.id.ed_pwd_re);
        bt_confirm = findViewById(R.id.bt_confirm);

        tx_request_code.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
    }

    @Override
    protected void initDatas() {
        loginModel = new LoginModel(TAG);
        initTimeCountDown();
        if (Configure.getAppLanguageStr().equals("zh-CN")){
            if (MainActivity.getCurrentUser().getPhone()!=null){
                ed_account.setText(MainActivity.getCurrentUser().getPhone());
            }
        }else {
            if (MainActivity.getCurrentUser().getEmail()!=null){
                ed_account.setText(MainActivity.getCurrentUser().getEmail());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tx_request_code:
                if (Configure.getAppLanguageStr().equals("zh-CN")){
                    accountType = 2;
                    loginModel.getCode(MainActivity.getCurrentUser().getPhone(), accountType, captchaType, Configure.getAppLanguageStr());
                }else {
                    accountType = 3;
                    loginModel.getCode(MainActivity.getCurrentUser().getEmail(), accountType, captchaType, Configure.getAppLanguageStr());
                }
                // The button stays disabled with the sending text until a success or
                // generation-error event re-enables it.
                tx_request_code.setEnabled(false);
                tx_request_code.setText(R.string.send_code);
                break;

            case R.id.bt_confirm:
                // Checks run in order and stop at the first failure: code present, password
                // present, password format, then the repeat present and equal after trimming.
                if (TextUtils.isEmpty(ed_code.getText().toString().trim())) {
                    ToastUtil.show(R.string.register_user_code);
                }else if (TextUtils.isEmpty(ed_pwd.getText().toString().trim())) {
                    ToastUtil.show(R.string.register_user_password);
                }else if (!RegularUtil.Password(ed_pwd.getText().toString().trim())) {
                    ToastUtil.show(R.string.register_user_format);
                } else if (TextUtils.isEmpty(ed_pwd_re.getText().toString().trim()) || !ed_pwd.getText().toString().trim().equals(ed_pwd_re.getText().toString().trim())) {
                    ToastUtil.show(R.string.register_user_Consistent);
                }  else {
                    // The account comes from the prefilled text view, not from the user object.
                    loginModel.resetting(ed_account.getText().toString().trim(),
                            accountType,
                            ed_pwd.getText().toString().trim(),
                            ed_code.getText().toString().trim());
                }
                break;

        }
    }


    private void initTimeCountDown() {
        // Counts 60000 ms down in 1000 ms steps, 60 ticks, on the request button; the finish
        // callback is empty and the last argument is the resend string resource.
        mCountDownTimerUtils = new CountDownTimerUtils(tx_request_code,
                new CountDownTimerUtils.onTimeCallBack() {
                    @Override
                    public void onFinsh() {

                    }
                },
                60000L,
                1000L,
                getString(R.string.register_resent_code));
    }
    private SharedPreferences.Editor editor;
    @SuppressLint("ApplySharedPref")
    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // A successful code request re-enables the button and starts the countdown if the timer
        // exists.
        if (baseMsgEvent.getMessageType().equals(Constant.GET_CODE + TAG)) {
            tx_request_code.setEnabled(true);
            if (mCountDownTimerUtils != null) {
                mCountDownTimerUtils.run();
            }
        }

        // On reset success the trimmed new password is committed under "password" in the private
        // "data" preferences before the screen closes.
        if (baseMsgEvent.getMessageType().equals(Constant.RESETTING + TAG)) {
            editor = getSharedPreferences("data", MODE_PRIVATE).edit();
            editor.putString("password",ed_pwd.getText().toString().trim());
            editor.commit();
            ToastUtil.show("修改成功");
            finish();
        }
        // This type carries no TAG suffix, so it is matched as a fixed string; the button becomes
        // usable again with its original text.
        if (baseMsgEvent.getMessageType().equals("/captchas/generationerror")) {
            tx_request_code.setEnabled(true);
            tx_request_code.setText(R.string.get_validate_code);
        }
    }
}

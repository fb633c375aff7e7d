/*
 * Signs a user in with an account and a one-time verification code instead of a password. The
 * account must be a mobile number when Configure.isSimpleZh() is true and an email address
 * otherwise, and the same test sets accountType. Taps call a LoginModel built with this screen's
 * TAG, and results arrive later through handleMsgEvent. The loading dialog opened on login is
 * closed through mHandler when a success or failure event comes back.
 */
package com.obbetia.ApartmentLock.login;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.App;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.CountDownTimerUtils;
import com.obbetia.ApartmentLock.utils.DialogUtils;
import com.obbetia.ApartmentLock.utils.RegularUtil;
import com.obbetia.ApartmentLock.utils.ToastUtil;

public class CodeLoginActivity extends BaseActivity implements View.OnClickListener{

    private String TAG = CodeLoginActivity.class.getSimpleName();
    private TextView tx_go_register, tx_pwd_login;
    private TextView tx_set_server, tx_langurage;
    private LoginModel loginModel;
    private TextView tx_request_code;
    private Button bt_login;

    private CountDownTimerUtils mCountDownTimerUtils;

    private EditText ed_code, ed_account;

    private SharedPreferences pref;//记录登录过的账号，显示在账号输入框中方便用户登录

    /**
     * Fixed values passed unchanged to LoginModel: loginMode and userType only to login,
     * captchaType only to getCode; accountType is rewritten to 2 or 3 in initViews.
     */
    private int loginMode = 2;
    private int accountType = 2;
    private int captchaType = 2;
    private int userType = 3;


    private Dialog mDialog;

    /**
     * Message 1 closes the loading dialog; handleMsgEvent posts it with zero delay, so the close
     * is queued on this handler's looper rather than run inside the event handler.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 1:
                    DialogUtils.closeDialog(mDialog);
                    break;

                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_login_layout, false, View.NO_ID);
    }

    @Override
    protected void initViews() {

        tx_go_register = (TextView) findViewById(R.id.go_register);

        tx_pwd_login = (TextView) findViewById(R.id.login_by_pwd);

        tx_request_code = (TextView) findViewById(R.id.tx_request_code);

        tx_set_server= (TextView) findViewById(R.id.tx_set_server);

        tx_langurage = (TextView) findViewById(R.id.tx_langurage);

        bt_login = (Button) findViewById(R.id.bt_login);

        ed_code = (EditText) findViewById(R.id.ed_code);
        ed_account = (EditText) findViewById(R.id.ed_account);

        tx_set_server.setOnClickListener(this);
        tx_request_code.setOnClickListener(this);
        tx_langurage.setOnClickListener(this);

        tx_go_register.setOnClickListener(this);
        tx_go_register.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG); //设置下划线
        tx_pwd_login.setOnClickListener(this);
        bt_login.setOnClickListener(this);

        // Phone-number hint and accountType 2 under simplified Chinese, email hint and 3
        // otherwise; onClick applies the matching format check on each tap.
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
    protected void onResume() {
        super.onResume();

        //取出保存的账号并显示出来
        pref = getSharedPreferences("data", MODE_PRIVATE);
        // The saved account is filled in only when the "data" preferences hold both a "success"
        // and an "account" entry; doing it in onResume repeats the check each time the screen
        // returns.
        String datas = pref.getString("success", null);
        if ((datas != null) && (pref.getString("account", null) != null)) {
            ed_account.setText(pref.getString("account", null));
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tx_request_code:

                // A code request stops with a toast, sending nothing, when the account is empty or
                // fails the phone or email check.
                String account = ed_account.getText().toString().trim();

                if (TextUtils.isEmpty(account)) {

                    ToastUtil.show("请输入账号");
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

                    // The button stays disabled with the sending label until handleMsgEvent sees
                    // either the generation success, which starts the countdown, or the generation
                    // error, which restores the original label.
                    tx_request_code.setEnabled(false);
                    tx_request_code.setText(R.string.send_code);
                }
                break;

            case R.id.tx_set_server:

                Intent setServer = new Intent(this, ServerSettingActivity.class);
                startActivity(setServer);
                break;

            case R.id.tx_langurage:

                Intent setLangurage = new Intent(this, LangurageSettingActivity.class);
                setLangurage.putExtra(BaseActivity.IS_NOT_ADD_ACTIVITY_LIST, true);
                startActivity(setLangurage);
                break;

            case R.id.login_by_pwd:

                Intent pwdlogin = new Intent(this, PwdLoginActivity.class);
                pwdlogin.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//已存在的PwdLoginActivity移到前台

                startActivity(pwdlogin);
                break;

            case R.id.bt_login:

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

                    ToastUtil.show("请输入验证码");
                    return;
                }

                // The password argument is null because this screen authenticates with the code;
                // the language string and App.deviceID travel with the request.
                loginModel.login(ed_account.getText().toString().trim(), accountType, userType, null, loginMode, ed_code.getText().toString().trim(), Configure.getAppLanguageStr(), App.deviceID);

                // The dialog is created after the request is issued and is dismissed only by
                // message 1 from handleMsgEvent, so it stays up until a login success or login
                // error event arrives.
                mDialog = DialogUtils.createLoadingDialog(this, "加载中...");
                break;

            case R.id.go_register:

                Intent register = new Intent(CodeLoginActivity.this, RegisterActivity.class);
                startActivity(register);
                break;

            default:

                break;
        }

    }

    private void initTimeCountDown() {

        // The countdown is bound to tx_request_code with the values 60000 and 1000 and the resend
        // label; it is started only by run() in handleMsgEvent once code generation succeeds, and
        // its finish callback does nothing.
        mCountDownTimerUtils = new CountDownTimerUtils(tx_request_code, new CountDownTimerUtils.onTimeCallBack() {

            @Override
            public void onFinsh() {

            }
        }, 60000, 1000, getString(R.string.register_resent_code));
    }


    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent){

        // Success types must end with this screen's TAG, the same string given to LoginModel,
        // while the error types carry no suffix and match whichever screen raised them.
        if(baseMsgEvent.getMessageType().equals(Constant.LOGIN +TAG)){//登录成功

            mHandler.sendEmptyMessageDelayed(1, 0);

            Intent goMain = new Intent(CodeLoginActivity.this, MainActivity.class);
            startActivity(goMain);
        }else if(baseMsgEvent.getMessageType().equals(Constant.GET_CODE +TAG))//获取验证码
        {
            tx_request_code.setEnabled(true);
            if (mCountDownTimerUtils != null) {
                mCountDownTimerUtils.run();
            }
        }else if(baseMsgEvent.getMessageType().equals("/users/loginerror")){//登录失败

            mHandler.sendEmptyMessageDelayed(1, 0);
        }

        if (baseMsgEvent.getMessageType().equals("/captchas/generationerror")) {
            tx_request_code.setEnabled(true);
            tx_request_code.setText(R.string.get_validate_code);
        }
    }



}

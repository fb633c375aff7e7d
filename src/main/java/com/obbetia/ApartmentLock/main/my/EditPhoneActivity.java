/*
 * Changes the account's login identifier. In zh-CN the field is checked as a mobile number and
 * sent with editPhone; otherwise it is checked as an email and sent with editEmail. When the
 * model's reply event arrives, the trimmed value is saved as the stored account, the cached user
 * is updated and the screen closes.
 */
package com.obbetia.ApartmentLock.main.my;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.RegularUtil;
import com.obbetia.ApartmentLock.utils.ToastUtil;

public class EditPhoneActivity extends BaseActivity implements View.OnClickListener {

    private Button bt_confirm;
    private EditText tx_edit_name;
    private MyInfoModel myInfoModel;

    /**
     * Message types handled below end with this string, which is also passed to MyInfoModel.
     */
    private String TAG = EditNameActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone_layout, true, R.string.my_reset_phone);

    }

    @Override
    protected void initViews() {
        tx_edit_name = findViewById(R.id.tx_edit_name);
        bt_confirm = findViewById(R.id.bt_confirm);

        bt_confirm.setOnClickListener(this);
    }

    @Override
    protected void initDatas() {
        myInfoModel = new MyInfoModel(TAG);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                // Empty input only shows a prompt; validation runs on the trimmed text, and the
                // app language picks both the validator and the model call.
                if (tx_edit_name.getText().length() > 0) {
                    if (Configure.getAppLanguageStr().equals("zh-CN")) {
                        if (RegularUtil.isMobileNO(tx_edit_name.getText().toString().trim())){
                            myInfoModel.editPhone( MainActivity.getCurrentUser().getId(),tx_edit_name.getText().toString());
                        }else {
                            ToastUtil.show(R.string.login_phone_form_error);
                        }
                    }else {
                        if (RegularUtil.isEmail(tx_edit_name.getText().toString().trim())){
                            myInfoModel.editEmail(MainActivity.getCurrentUser().getId(),tx_edit_name.getText().toString());
                        }else {
                            ToastUtil.show(R.string.login_email_form_error);
                        }
                    }

                } else {
                    ToastUtil.show(R.string.my_new_phone2);
                }
                break;
        }
    }

    /**
     * Reused by both success branches to write into the private "data" preferences.
     */
    private SharedPreferences.Editor editor;
    /**
     * The lint suppression covers the use of commit instead of apply, so the value is written
     * synchronously before finish runs.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // A phone reply saves the trimmed text under "account" before updating the user's phone
        // and finishing.
        if (baseMsgEvent.getMessageType().equals(Constant.PHONE + TAG)) {
            editor = getSharedPreferences("data", MODE_PRIVATE).edit();
            editor.putString("account",tx_edit_name.getText().toString().trim());
            editor.commit();
            MainActivity.getCurrentUser().setPhone(tx_edit_name.getText().toString());
            Toast.makeText(this,R.string.toast_modify_success,Toast.LENGTH_SHORT).show();
            finish();
        }
        // The email reply follows the same steps, updating the user's email instead.
        if (baseMsgEvent.getMessageType().equals(Constant.EMAIL + TAG)) {
            editor = getSharedPreferences("data", MODE_PRIVATE).edit();
            editor.putString("account",tx_edit_name.getText().toString().trim());
            editor.commit();
            MainActivity.getCurrentUser().setEmail(tx_edit_name.getText().toString());
            Toast.makeText(this,R.string.toast_modify_success,Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}

/*
 * Lets the user rename their account. The field is prefilled from the current user, and confirm
 * sends the new name through MyInfoModel. A matching message event then updates the cached user,
 * shows a success toast and closes the screen.
 */
package com.obbetia.ApartmentLock.main.my;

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
import com.obbetia.ApartmentLock.utils.ToastUtil;

public class EditNameActivity extends BaseActivity implements View.OnClickListener {

    private Button bt_confirm;
    private EditText tx_edit_name;
    private MyInfoModel myInfoModel;

    private String TAG = EditNameActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name_layout, true, R.string.my_reset_name);

    }

    @Override
    protected void initViews() {
        tx_edit_name = findViewById(R.id.tx_edit_name);
        bt_confirm = findViewById(R.id.bt_confirm);

        bt_confirm.setOnClickListener(this);

        // With no name set, the field falls back to the phone number in zh-CN and to the email
        // otherwise; a null value leaves it empty.
        if (MainActivity.getCurrentUser()!=null){
            if (MainActivity.getCurrentUser().getName()!=null){
                tx_edit_name.setText(MainActivity.getCurrentUser().getName());
            }else {
                if (Configure.getAppLanguageStr().equals("zh-CN")){
                    if (MainActivity.getCurrentUser().getPhone()!=null){
                        tx_edit_name.setText(MainActivity.getCurrentUser().getPhone());
                    }
                }else {
                    if (MainActivity.getCurrentUser().getEmail()!=null){
                        tx_edit_name.setText(MainActivity.getCurrentUser().getEmail());
                    }
                }
            }
        }
    }

    @Override
    protected void initDatas() {
        // TAG is given to the model and is also the suffix that handleMsgEvent expects on the
        // reply's message type.
        myInfoModel = new MyInfoModel(TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                // Allows 0 to 10 characters: a 10-character name is sent, while an 11-character
                // one only shows the toast.
                if(tx_edit_name.getText().length() <11){
                    myInfoModel.editUser( MainActivity.getCurrentUser().getId(),tx_edit_name.getText().toString());
                }else {
                    ToastUtil.show(R.string.toast_no_more_than_10);
                }
                break;
        }
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // Only an event whose type equals Constant.EDIT_NAME followed by TAG is handled; the
        // cached name is read from the field when the event arrives.
        if (baseMsgEvent.getMessageType().equals(Constant.EDIT_NAME + TAG)) {
            MainActivity.getCurrentUser().setName(tx_edit_name.getText().toString());
            Toast.makeText(this,R.string.toast_modify_success,Toast.LENGTH_SHORT).show();
            finish();
        }

    }
}

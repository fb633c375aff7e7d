/*
 * Shows the user's name and phone or email, opens the name, phone and password edit screens, and
 * handles logout. Displayed values come from MainActivity.getCurrentUser() and are refreshed on every
 * resume using the same language rule as MyFragment. Logout tells the server, removes the saved
 * password, finishes every activity App tracks, clears MainActivity's static user, room and bill
 * data, opens PwdLoginActivity and stops the lock service chosen by BaseActivity.lockChannel.
 */
package com.obbetia.ApartmentLock.main.my;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.App;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.login.PwdLoginActivity;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.main.room.NBOperaServer;
import com.obbetia.ApartmentLock.main.room.OperaServer;

import java.util.LinkedList;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Passed to MyInfoModel so that its events end in "MyInfoActivity"; handleMsgEvent matches on
     * the same suffix.
     */
    private String TAG = MyInfoActivity.class.getSimpleName();
    private RelativeLayout rl_user_name,rl_user_pwd,rl_user_phone;
    private Button exit;
    private TextView tx_name,tx_phone;
    private SharedPreferences.Editor editor;
    private MyInfoModel myInfoModel;
    public LinkedList<BaseActivity> mActivityList;//保证activity在退出时，完全退出
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info_layout,true,R.string.my_info);
    }

    @Override
    protected void initViews() {
        rl_user_name=(RelativeLayout)findViewById(R.id.rl_user_name);
        rl_user_name.setOnClickListener(this);

        rl_user_pwd=(RelativeLayout)findViewById(R.id.rl_user_pwd);
        rl_user_pwd.setOnClickListener(this);

        tx_name=(TextView)findViewById(R.id.tx_name);
        tx_phone=(TextView)findViewById(R.id.tx_phone);

        rl_user_phone=(RelativeLayout)findViewById(R.id.rl_user_phone);
        rl_user_phone.setOnClickListener(this);

        exit=(Button)findViewById(R.id.bt_out);
        exit.setOnClickListener(this);

    }

    @Override
    protected void initDatas() {
        // Events posted by this model carry TAG as their suffix.
        myInfoModel=new MyInfoModel(TAG);
        if (MainActivity.getCurrentUser()!=null){

            // Set without null checks, so a null name or phone shows as empty text; onResume then
            // reapplies the values with fallbacks.
            tx_name.setText(MainActivity.getCurrentUser().getName());
            tx_phone.setText(MainActivity.getCurrentUser().getPhone());
        }

    }

    @Override
    protected void onResume() {
        // Runs on each return, so a name or phone changed in the edit screens appears here. zh-CN
        // shows the name or else the phone, then the phone; other languages show the name or else
        // the email, then the email in tx_phone. A null value leaves the current text in place.
        if (MainActivity.getCurrentUser()!=null){
            if(Configure.getAppLanguageStr().equals("zh-CN")){
                if (MainActivity.getCurrentUser().getName()!=null){
                    tx_name.setText(MainActivity.getCurrentUser().getName());
                }else if (MainActivity.getCurrentUser().getPhone()!=null)
                    tx_name.setText(MainActivity.getCurrentUser().getPhone());
                if (MainActivity.getCurrentUser().getPhone()!=null){
                    tx_phone.setText(MainActivity.getCurrentUser().getPhone());
                }
            }else{
                if (MainActivity.getCurrentUser().getName()!=null){
                    tx_name.setText(MainActivity.getCurrentUser().getName());
                }else if (MainActivity.getCurrentUser().getEmail()!=null)
                    tx_name.setText(MainActivity.getCurrentUser().getEmail());
                if (MainActivity.getCurrentUser().getEmail()!=null){
                    tx_phone.setText(MainActivity.getCurrentUser().getEmail());
                }
            }
        }


        super.onResume();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_user_name://修改用户名
                intent = new Intent(this, EditNameActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_user_phone://修改手机
                intent = new Intent(this, EditPhoneActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_user_pwd://修改密码
                intent = new Intent(this, EditPwdActivity.class);
                startActivity(intent);
                break;
            case R.id.bt_out://退出登录
                Log.d("MyInfoActivity", "登出信息 ");
                if (MainActivity.getCurrentUser() != null) myInfoModel.logout(MainActivity.getCurrentUser().getId(), App.deviceID);
                // Writing null with putString removes the password key from the "data"
                // preferences; commit writes it synchronously before any screen is closed.
                SharedPreferences sharedPreferences=getSharedPreferences("data", MODE_PRIVATE);
                editor = sharedPreferences.edit();
                editor.putString("password",null);
                editor.commit();
                //销毁所有已打开的界面
                mActivityList = ((App) getApplication()).getActivityList();
                for (int i = 0; i < mActivityList.size(); i++) {
                    mActivityList.get(i).finish();
                }
                // Clears the static session data that MainActivity holds so the next login starts
                // empty; currentRoom is a public field and is reset directly.
                MainActivity.setBillData(null);
                MainActivity.setBillHistoryData(null);
                MainActivity.setRoomData(null);
                MainActivity.setmContractsData(null);
                MainActivity.setUser(null);
                MainActivity.currentRoom=null;
                finish();
                // The login screen is opened after this activity has been told to finish; finish
                // takes effect only after this handler returns, so the service shutdown below
                // still runs.
                Intent intent1 = new Intent(this, PwdLoginActivity.class);
                startActivity(intent1);
                // lockChannel 2 shuts down OperaServer and 3 shuts down NBOperaServer; any other
                // value stops nothing. A new instance is made only to call closeble with the
                // application context, and then the running service is stopped.
                if (BaseActivity.lockChannel==2){
                    OperaServer server=new OperaServer();
                    server.closeble(getApplicationContext());
                    stopService(new Intent(MyInfoActivity.this,OperaServer.class));
                }else if (BaseActivity.lockChannel==3){
                    NBOperaServer server=new NBOperaServer();
                    server.closeble(getApplicationContext());
                    stopService(new Intent(MyInfoActivity.this,NBOperaServer.class));
                }
                break;
        }
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        if (baseMsgEvent.getMessageType().equals(Constant.LOGOUT+TAG)){
        }
    }
}

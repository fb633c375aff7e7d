/*
 * Collects a name, a six-digit password and a start/end time window, checks them against the
 * current room, and then sends an add-password request for each device of type 108 in
 * MainActivity.currentRoom. showDatePickDialog fills mStartTime and mEndTime from a
 * DatePickDialog, and the confirm branch of onClick reads those fields together with mName and
 * mPwd. Requests go through RoomModel, and the outcomes arrive as BaseMsgEvent messages in
 * handleMsgEvent. That method closes the loading dialog and either finishes with RESULT_OK or, on
 * a device-info reply, posts an "addpwd" or "delpwds" event that carries the password data onward.
 * mName, mPwd, mStartTime and mEndTime are read again when those replies arrive, so they must
 * still hold the confirmed values at that point.
 */
package com.obbetia.ApartmentLock.main.room;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.BlePwd;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.deletepwd;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.DialogUtils;
import com.obbetia.ApartmentLock.utils.RegularUtil;
import com.obbetia.ApartmentLock.utils.SingleTimePick;
import com.obbetia.ApartmentLock.utils.ToastUtil;
import com.obbetia.ApartmentLock.widget.time.DatePickDialog;
import com.obbetia.ApartmentLock.widget.time.OnSureLisener;
import com.obbetia.ApartmentLock.widget.time.bean.DateType;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * 功能：添加密码
 */
public class AddPwdActivity extends BaseActivity implements View.OnClickListener {

    private Button confirm;
    private EditText username, pwd;
    private TextView startTime, endTime;
    /**
     * Loading dialog created for each qualifying device on confirm; every success and error branch
     * in handleMsgEvent closes it through DialogUtils.closeDialog.
     */
    private Dialog mDialog;

    /**
     * 随机数
     */
    private TextView randomNumber;

    //开始日期时间
    private DateFormat fmtDate;
    /**
     * Shared by all four picker listeners below: the date listeners set year, month and day on it,
     * and the time listeners then set hour and minute, so a start pick and an end pick write into
     * this one Calendar.
     */
    private Calendar dateAndTime;
    private DatePickerDialog.OnDateSetListener startDateSetListener;
    private TimePickerDialog.OnTimeSetListener startTimeSetListener;
    private DatePickerDialog.OnDateSetListener endDateSetListener;
    private TimePickerDialog.OnTimeSetListener endTimeSetListener;

    /**
     * Filled on confirm and read again in handleMsgEvent when the BlePwd is built, so they keep
     * the confirmed values until a reply arrives.
     */
    private String mName;
    private String mPwd;
    /**
     * Set only by the picker callbacks, in yyyy-MM-dd HH:mm:ss form; null until the user picks a
     * time, which the confirm checks reject.
     */
    private String mStartTime;
    private String mEndTime;
    private RoomModel roomModel;
    /**
     * Equals the runtime class's simple name; it is passed to RoomModel and appended to message
     * types that handleMsgEvent matches, such as "/passwords" + TAG.
     */
    private String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pwd_layout, true, R.string.room_add_pwd);
    }

    @Override
    protected void initViews() {
        username = (EditText) findViewById(R.id.ed_username);
        pwd = (EditText) findViewById(R.id.ed_pwd);
        randomNumber = (TextView) findViewById(R.id.tx_request_code);

        startTime = (TextView) findViewById(R.id.ed_starttime);
        endTime = (TextView) findViewById(R.id.ed_endtime);
        confirm = (Button) findViewById(R.id.bt_confirm);

        randomNumber.setOnClickListener(this);
        confirm.setOnClickListener(this);
        startTime.setOnClickListener(this);
        endTime.setOnClickListener(this);
    }

    @Override
    protected void initDatas() {
        initTimerPicker();

        // Created with TAG, the same suffix that handleMsgEvent expects on the "/passwords" and
        // "/devcie/ieee" replies.
        roomModel = new RoomModel(TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tx_request_code:
                // 随机6位数字密码（100000 - 999999）
                String Number = String.valueOf(100000 + new SecureRandom().nextInt(900000));
                pwd.setText(Number);
                Log.d(TAG, "随机6位");
                break;
            case R.id.ed_starttime:
                // The second argument tells the shared dialog callback which field to fill: 1
                // means start and 2 means end.
                showDatePickDialog(DateType.TYPE_ALLS, 1);
                break;
            case R.id.ed_endtime:
                showDatePickDialog(DateType.TYPE_ALLS, 2);
                break;
            // The checks run in order, and the first failure shows its toast and returns, so
            // nothing is sent until the name, the password and both times pass.
            case R.id.bt_confirm:
                mName = username.getText().toString().trim();
                if (TextUtils.isEmpty(mName)) {
                    ToastUtil.show(R.string.pwd_name);
                    return;
                }

                mPwd = pwd.getText().toString().trim();
                if (TextUtils.isEmpty(mPwd)) {
                    ToastUtil.show(R.string.pwd_pwd);
                    return;
                }
                // RegularUtil.AddPassword decides the allowed format; the next check also rejects
                // values below 100000, so "012345" parses to 12345 and is refused.
                if (!RegularUtil.AddPassword(mPwd)) {
                    ToastUtil.show(R.string.pwd_pwd6);
                    return;
                }
                if (Integer.parseInt(mPwd) < 100000) {
                    ToastUtil.show(R.string.pwd_pwd7);
                    return;
                }
                if (TextUtils.isEmpty(mStartTime)) {
                    ToastUtil.show(R.string.pwd_start_time);
                    return;
                }
                if (TextUtils.isEmpty(mEndTime)) {
                    ToastUtil.show(R.string.pwd_end_time);
                    return;
                }
                Log.d(TAG, "mStartTime =" + mStartTime);
                Log.d(TAG, "mendtime =" + mEndTime);
                Log.d(TAG, "getEndTime =" + MainActivity.currentRoom.getEndTime());
                Log.d(TAG, "RegularUtil.nowtime() =" + RegularUtil.nowtime());
                //判断输入的开始时间是否小于结束时间
                if (RegularUtil.isDate2Bigger(mStartTime, mEndTime) == false) {
                    ToastUtil.show(R.string.Invalid_time1);
                    return;
                }
                //判断输入的结束时间是否大于商家端提供的结束时间
                if (RegularUtil.isDate2Bigger(mEndTime, MainActivity.currentRoom.getEndTime()) == false) {
                    ToastUtil.show(R.string.Invalid_time2);
                    return;
                }
                //判断输入的结束时间是否大于当前时间
                if (RegularUtil.isDate2Bigger(RegularUtil.nowtime(), mEndTime) == false) {
                    ToastUtil.show(R.string.Invalid_time3);
                    return;
                }

                // Only devices of type 108 get a request; if the room has none, the click ends
                // with no dialog and no request.
                if (MainActivity.currentRoom != null && MainActivity.currentRoom.getDevices() != null) {
                    for (Device device : MainActivity.currentRoom.getDevices()) {
                        if (device.getDeviceType() == 108) {
                            // The dialog is created before the branch on lockChannel, so any reply
                            // handled later can dismiss it; an earlier device's dialog is closed
                            // first, and no dialog opens for a channel that sends nothing.
                            DialogUtils.closeDialog(mDialog);
                            if (BaseActivity.lockChannel == 2 || BaseActivity.lockChannel == 3) {
                                mDialog = DialogUtils.createLoadingDialog(this, getResources().getText(R.string.send_code) + "");
                            }
                            // Channel 2 checks OperaServer.mConnected and channel 3 checks
                            // NBOperaServer.mConnected; both branches otherwise make the same
                            // calls, and any other channel value sends nothing.
                            if (BaseActivity.lockChannel == 2) {
                                if (OperaServer.mConnected) {
                                    // With a live connection the device details are fetched first;
                                    // the "/devcie/ieee" branch of handleMsgEvent then checks the
                                    // blacklist and builds the BlePwd.
                                    roomModel.deviceinfo(Long.parseLong(device.getIeee()));
                                } else {
                                    // Without a connection the password goes straight to
                                    // passwords, together with the gateway SNID, the device id,
                                    // the time window and the creator's user id.
                                    roomModel.passwords(device.getGatewaySnid(),
                                            Long.parseLong(device.getId()),
                                            mName,
                                            1,
                                            mPwd,
                                            mStartTime,
                                            mEndTime,
                                            1,
                                            MainActivity.getCurrentUser().getId()
                                    );
                                }
                            } else if (BaseActivity.lockChannel == 3) {
                                if (NBOperaServer.mConnected) {
                                    roomModel.deviceinfo(Long.parseLong(device.getIeee()));
                                } else {
                                    roomModel.passwords(device.getGatewaySnid(),
                                            Long.parseLong(device.getId()),
                                            mName,
                                            1,
                                            mPwd,
                                            mStartTime,
                                            mEndTime,
                                            1,
                                            MainActivity.getCurrentUser().getId()
                                    );
                                }
                            }
                        }
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens a DatePickDialog for choosing a date and time; time selects the target, 1 for start
     * and 2 for end, and any other value leaves both unchanged.
     */
    private void showDatePickDialog(DateType type, final int time) {
        DatePickDialog dialog = new DatePickDialog(this);
        //设置上下年分限制
        dialog.setYearLimt(5);
        //设置标题
        dialog.setTitle(getResources().getText(R.string.select_time) + "");
        //设置类型
        dialog.setType(type);
        //设置消息体的显示格式，日期格式
        dialog.setMessageFormat("yyyy-MM-dd HH:mm:ss");
        //设置选择回调
        dialog.setOnChangeLisener(null);
        //设置点击确定按钮回调
        dialog.setOnSureLisener(new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                // Both branches format the picked Date with the same pattern as the dialog
                // message, so the stored string matches the text shown and is what
                // RegularUtil.isDate2Bigger gets on confirm.
                if (time == 1) {
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String starttime = sdf.format(date);
                    mStartTime = starttime;
                    startTime.setText(mStartTime);
                    Log.e(TAG, "starttime=" + starttime);
                } else if (time == 2) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String endtime = sdf.format(date);
                    mEndTime = endtime;
                    endTime.setText(mEndTime);
                    Log.e(TAG, "endtime=" + endtime);
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "消失 ");
            }
        });


        dialog.show();
    }

    /**
     * Builds the formatter, the shared Calendar and four listeners. Each date listener stores the
     * chosen day and opens a SingleTimePick seeded with the Calendar's current hour and minute,
     * and that picker's time listener completes the value and writes mStartTime or mEndTime.
     */
    private void initTimerPicker() {
        fmtDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateAndTime = Calendar.getInstance(Locale.CHINA);

        // 开始时间
        // 设置日期
        startDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @SuppressLint("WrongConstant")
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                dateAndTime.set(Calendar.YEAR, year);
                dateAndTime.set(Calendar.MONTH, monthOfYear);
                dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // startTimeSetListener is read here when the date is set, after initTimerPicker
                // has assigned it, so the start date leads into the start-time listener.
                SingleTimePick startTimeDlg = new SingleTimePick(AddPwdActivity.this, startTimeSetListener, dateAndTime.get(Calendar.HOUR_OF_DAY),
                        dateAndTime.get(Calendar.MINUTE), true);
                startTimeDlg.show();
            }
        };
        // 结束时间
        // 设置日期
        endDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @SuppressLint("WrongConstant")
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateAndTime.set(Calendar.YEAR, year);
                dateAndTime.set(Calendar.MONTH, monthOfYear);
                dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Reads endTimeSetListener when the date is set, so the end date leads into the
                // end-time listener.
                SingleTimePick startTimeDlg = new SingleTimePick(AddPwdActivity.this, endTimeSetListener, dateAndTime.get(Calendar.HOUR_OF_DAY),
                        dateAndTime.get(Calendar.MINUTE), true);
                startTimeDlg.show();
            }
        };
        // 开始时间
        // 设置时间
        startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @SuppressLint("WrongConstant")
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                dateAndTime.set(Calendar.MINUTE, minute);
                // Formats the whole Calendar, so the seconds and the day already held in it are
                // carried into the string; only hour and minute are set here.
                mStartTime = fmtDate.format(dateAndTime.getTime());
                startTime.setText(mStartTime);
            }
        };
        // 结束时间
        // 设置时间
        endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @SuppressLint("WrongConstant")
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                dateAndTime.set(Calendar.MINUTE, minute);
                mEndTime = fmtDate.format(dateAndTime.getTime());
                endTime.setText(mEndTime);
            }
        };
    }

    /**
     * Dispatches on the message type; each type string below matches at most one branch.
     */
    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // The password was accepted: close the dialog, show the sent message and return RESULT_OK
        // to the caller.
        if (baseMsgEvent.getMessageType().equals(Constant.PASSWORDS + TAG)) {
            DialogUtils.closeDialog(mDialog);
            ToastUtil.show(R.string.send_code);
            setResult(RESULT_OK);
            finish();
        }
        // Error replies only close the loading dialog; the form stays open with its values so the
        // user can try again.
        if (baseMsgEvent.getMessageType().equals("/passwordserror")) {
            DialogUtils.closeDialog(mDialog);
        }
        if (baseMsgEvent.getMessageType().equals("/devcie/ieeeerror")) {
            DialogUtils.closeDialog(mDialog);
        }
        if (baseMsgEvent.getMessageType().equals(Constant.DEVICE_IEEE + TAG)) {
            // Reply to the deviceinfo request that is made when the lock link is connected.
            Device device = (Device) baseMsgEvent.getData();
            if (device.getBlacklist() != null) {
                // A password already on the device's blacklist is refused here, before anything is
                // sent.
                for (String blacklistedPwd : device.getBlacklist()) {
                    if (blacklistedPwd.equals(mPwd)) {
                        ToastUtil.show(R.string.code_43037);
                        DialogUtils.closeDialog(mDialog);
                        return;
                    }
                }
            }
            // A non-null useUserId is required; Integer.parseInt turns it into the BlePwd's
            // deviceUserId, which is combined with the device's mainPwd and the confirmed form
            // values.
            if (device.getUseUserId() != null) {

                BlePwd blePwd = new BlePwd();
                blePwd.setDeviceId(Long.parseLong(device.getId()));
                blePwd.setDeviceUserId(Integer.parseInt(device.getUseUserId()));
                blePwd.setUsername(mName);
                blePwd.setPassword(mPwd);
                blePwd.setStartTime(mStartTime);
                blePwd.setEndTime(mEndTime);
                blePwd.setMainPwd(device.getMainPwd());
                blePwd.setCreateBy(MainActivity.getCurrentUser().getId());
                // 蓝牙添加密码
                BaseMsgEvent baseMsgEvent1 = new BaseMsgEvent("addpwd");
                baseMsgEvent1.setData(blePwd);
                // The loading dialog is not closed here; later messages such as "addpwderror" or
                // "BLECONNECT" close it.
                EventBus.getDefault().post(baseMsgEvent1);
            } else {
                ToastUtil.show(R.string.code_43005);
                DialogUtils.closeDialog(mDialog);
            }
        }

        //NB锁模式添加密码
        if (baseMsgEvent.getMessageType().equals(Constant.DEVICE_PASSWORD + AddPwdActivity.class.getSimpleName())) {
            Log.e(TAG, "接受到新密码成功" + baseMsgEvent.getData());
            deletepwd list = (deletepwd) baseMsgEvent.getData();
            if (list == null) {
                DialogUtils.closeDialog(mDialog);
                ToastUtil.show(R.string.send_code);  //  发送成功，请等待...
                setResult(RESULT_OK);
                AddPwdActivity.this.finish();
                return;
            }
            // Deletions are forwarded as "delpwds" only on channel 3 with a live NB link and a
            // non-null deletion list; the dialog then waits for one of the "ble/delete/..."
            // replies.
            if (BaseActivity.lockChannel == 3 && NBOperaServer.mConnected && list.getDeletions() != null) {
                Log.e(TAG, "接受到新密码NB锁蓝牙连接");
                BaseMsgEvent baseMsgEvent1 = new BaseMsgEvent("delpwds");

                baseMsgEvent1.setData(list);
                EventBus.getDefault().post(baseMsgEvent1);
            } else {
                DialogUtils.closeDialog(mDialog);
                ToastUtil.show(R.string.send_code);  //  发送成功，请等待...
                setResult(RESULT_OK);
                AddPwdActivity.this.finish();
            }
        }
        //NB删除密码回调删除成功
        if (baseMsgEvent.getMessageType().equals("ble/delete/pwdsPwdManage")) {
            DialogUtils.closeDialog(mDialog);
            ToastUtil.show(R.string.send_code);  //  发送成功，请等待...
            setResult(RESULT_OK);
            AddPwdActivity.this.finish();
        }
        //NB删除密码回调删除失败
        if (baseMsgEvent.getMessageType().equals("ble/delete/pwdserror")) {
            DialogUtils.closeDialog(mDialog);
            ToastUtil.show(R.string.send_code);  //  发送成功，请等待...
            setResult(RESULT_OK);
            AddPwdActivity.this.finish();
        }
        if (baseMsgEvent.getMessageType().equals("/device/passworderror")) {
            DialogUtils.closeDialog(mDialog);
        }
        if (baseMsgEvent.getMessageType().equals("addpwderror")) {
            DialogUtils.closeDialog(mDialog);
        }
        if (baseMsgEvent.getMessageType().equals("BLECONNECT")) {
            DialogUtils.closeDialog(mDialog);
        }
    }
}

/*
 * Shows one metered device passed in the "devices" Intent extra, using electric or water wording
 * for types 119 and 121. initDatas fills the fields from that Device and requests fresh readings
 * through RoomModel. The "/device/data" + TAG reply in handleMsgEvent hands a DeviceData to
 * changedata, which replaces the day and month values and the update time. The record card opens
 * DeviceRecordActivity with the same Device.
 */
package com.obbetia.ApartmentLock.main.room;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.DeviceData;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.AESUtil;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Public and static so the reply type can be built as "/device/data" + DeviceInfoActivity.TAG;
     * the same value is given to RoomModel.
     */
    public static String TAG = DeviceInfoActivity.class.getSimpleName(); //日志TAG
    /**
     * Read from the Intent in onCreate before setContentView, because the title depends on its
     * type; every later method assumes it is non-null.
     */
    private Device datas;

    TextView device_name;//标题
    TextView device_state;//状态
    TextView device_gateway;//网关编号
    TextView device_install_time;//安装日期
    TextView device_electric;//电量
    TextView device_signal;//信号值
    TextView device_energy_used; //水用量/电用量
    TextView device_electricity_on_the_day; //当天使用水量/当天使用电量
    TextView device_degree; // 度or吨
    TextView device_electricity_for_the_month;//当月使用水量/当月使用电量
    TextView device_degree2; // 度or吨
    TextView device_update_time; //数据修改时间
    ImageView device_img;// 图片
    CardView device_show_more_record;//查看更多记录


    private RoomModel roomModel;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        datas = (Device) getIntent().getSerializableExtra("devices");
        // Type 119 selects the electric title and 121 the water title.
        if (datas.getDeviceType() == 119) {
            setContentView(R.layout.activity_device, true, R.string.device_electric);
        } else if (datas.getDeviceType() == 121) {
            setContentView(R.layout.activity_device, true, R.string.device_water);
        }

    }

    @Override
    protected void initViews() {
        device_name = findViewById(R.id.device_name);
        device_state = findViewById(R.id.device_state);
        device_gateway = findViewById(R.id.device_gateway);
        device_install_time = findViewById(R.id.device_install_time);
        device_electric = findViewById(R.id.device_electric);
        device_signal = findViewById(R.id.device_signal);
        device_energy_used = findViewById(R.id.device_energy_used);
        device_show_more_record = findViewById(R.id.device_show_more_record);
        device_show_more_record.setOnClickListener(this);
        device_electricity_on_the_day = findViewById(R.id.device_electricity_on_the_day);
        device_degree = findViewById(R.id.device_degree);
        device_electricity_for_the_month = findViewById(R.id.device_electricity_for_the_month);
        device_degree2 = findViewById(R.id.device_degree2);
        device_update_time = findViewById(R.id.device_update_time);
        device_img = findViewById(R.id.device_img);
    }

    @Override
    protected void initDatas() {

        roomModel = new RoomModel(TAG);
        // changedata, run from handleMsgEvent, later overwrites the day, month and update fields
        // that are set below.
        roomModel.device(Long.parseLong(datas.getId()));

        if (datas.getDeviceType() == 119) {
            device_name.setText(getResources().getText(R.string.device_electric));
            device_energy_used.setText(getResources().getText(R.string.room_device_energy_used));
            device_electricity_on_the_day.setText(getResources().getText(R.string.room_device_electricity_on_the_day));
            // The day and month figures start as a number joined to the unit string; changedata
            // replaces them with values from DeviceData.
            device_degree.setText(1 + "" + getResources().getText(R.string.room_device_degree));
            device_electricity_for_the_month.setText(getResources().getText(R.string.room_device_electricity_for_the_month));
            device_degree2.setText(2 + "" + getResources().getText(R.string.room_device_degree));
            device_img.setImageResource(R.mipmap.d160);
        } else if (datas.getDeviceType() == 121) {
            device_name.setText(getResources().getText(R.string.device_water));
            device_energy_used.setText(getResources().getText(R.string.room_device_water_used));
            device_electricity_on_the_day.setText(getResources().getText(R.string.room_device_water_on_the_day));
            device_degree.setText(3 + "" + getResources().getText(R.string.room_device_ton));
            device_electricity_for_the_month.setText(getResources().getText(R.string.room_device_water_for_the_month));
            device_degree2.setText(4 + "" + getResources().getText(R.string.room_device_ton));
            device_img.setImageResource(R.mipmap.d159);
        }
        // The device counts as online only when the status is exactly 1; any other value shows
        // offline.
        if (datas.getOnlineStatus() == 1) {
            device_state.setText(getResources().getText(R.string.room_device_online));
        } else {
            device_state.setText(getResources().getText(R.string.room_device_offline));
        }
        device_gateway.setText(datas.getGatewaySnid());
        String time;
        // Keeps the first ten characters of createTime, which is the date part when the string
        // begins with yyyy-MM-dd; the string must have at least ten characters.
        time = datas.getCreateTime().substring(0, 10);
        device_install_time.setText(time);
        // The battery capacity is shown as a bare number followed by a percent sign.
        device_electric.setText(datas.getBatteryCapacity() + "%");
        device_signal.setText("高");
        device_update_time.setText("2018-09-12");

    }

    /**
     * Rewrites the day and month readings and the update time from a fresh DeviceData; the unit
     * follows the same 119/121 split as initDatas, and other types only get the time updated.
     */
    private void changedata(DeviceData deviceData) {
        if (datas.getDeviceType() == 119) {
            // Each raw reading passes through AESUtil.getvalue before the unit is appended.
            device_degree.setText(AESUtil.getvalue(deviceData.getDeviceDataDay()) + getResources().getText(R.string.room_device_degree));
            device_degree2.setText(AESUtil.getvalue(deviceData.getDeviceDataMonth()) + getResources().getText(R.string.room_device_degree));
        } else if (datas.getDeviceType() == 121) {
            device_degree.setText(AESUtil.getvalue(deviceData.getDeviceDataDay()) + getResources().getText(R.string.room_device_ton));
            device_degree2.setText(AESUtil.getvalue(deviceData.getDeviceDataMonth()) + getResources().getText(R.string.room_device_ton));
        }
        String time;
        // Uses the same ten-character cut as the install time.
        time = deviceData.getDeviceDataUpdateTime().substring(0, 10);
        device_update_time.setText(time);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_show_more_record:
                // 查看更多记录
                Intent goMain = new Intent(this, DeviceRecordActivity.class);
                // Passes the Device received here on to the record screen under the same key.
                goMain.putExtra("devices", datas);
                startActivity(goMain);
                break;
        }
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // Errors are only logged; the initial values stay on screen.
        if (baseMsgEvent.getMessageType().equals("/device/dataerror")) {
            Log.d(TAG, "error");
        }
        if (baseMsgEvent.getMessageType().equals(Constant.DEVICE_DATA + DeviceInfoActivity.TAG)) {
            // A null payload is ignored, which leaves the initial values.
            if (baseMsgEvent.getData() != null) {
                changedata((DeviceData) baseMsgEvent.getData());
            }
            Log.d(TAG, "success");
        }
    }
}

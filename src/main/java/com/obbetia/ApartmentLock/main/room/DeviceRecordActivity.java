/*
 * Shows the usage records of one device between a start date and an end date, plus a running total
 * in deviceRecord1. initDatas reads the Device from the intent, sets both dates to today and asks
 * RoomModel for the first page. The reply comes back through handleMsgEvent, which either replaces
 * or appends to Mdevice and then refreshes DeviceRecordAdapter, which holds that same list.
 * Scrolling to the last row sends the devicepage request with the next offset, limit and dates;
 * pull-to-refresh and confirming a date in the picker ask for page 1. isloadmore and loadfinish carry
 * state from a request to its reply.
 */
package com.obbetia.ApartmentLock.main.room;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.DeviceList;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.AESUtil;
import com.obbetia.ApartmentLock.widget.time.DatePickDialog;
import com.obbetia.ApartmentLock.widget.time.OnSureLisener;
import com.obbetia.ApartmentLock.widget.time.bean.DateType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceRecordActivity extends BaseActivity implements View.OnClickListener {

    public static String TAG = DeviceRecordActivity.class.getSimpleName();
    private RoomModel roomModel;
    private DeviceList deviceList;
    private Device datas;
    private ListView listView;
    private LinearLayout device_start_time, device_end_time;
    /*当前起始页号*/
    private int offset = 1;
    /*每页可列出的记录数*/
    private int limit = 15;
    /*记录起始时间*/
    private String mStartTime;
    /*记录结束时间*/
    private String mEndTime;
    private DeviceRecordAdapter deviceRecordAdapter;
    /*当前列表展示总条数*/
    private int loadtotalcount = 0;
    /**
     * Set to true when a scroll sends a request, so that the next reply is appended instead of
     * replacing the list. The reply handler and pull-to-refresh set it back to false.
     */
    private boolean isloadmore = false;
    private TextView devicerecord0, deviceRecord1, deviceRecord2, deviceRecord3;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView timeleft,timeright;
    /**
     * False while a scroll-triggered request is waiting for its reply, which blocks further scroll
     * requests. handleMsgEvent sets it back to true for every event it receives, whatever the
     * event's type.
     */
    private boolean loadfinish = true;
    /**
     * The backing list, passed by reference to DeviceRecordAdapter. It is changed in place with
     * clear and addAll, so notifyDataSetChanged sees the new rows without building a new adapter.
     */
    private List<Device> Mdevice = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_show_more_record, true, R.string.room_device_more_record);
    }


    @Override
    public void onClick(View v) {
        // Each date bar opens the picker with a selector (1 for start, 2 for end) and highlights
        // its own label and arrow. The dialog's dismiss listener turns both back to grey.
        switch (v.getId()) {
            case R.id.device_start_time:
                showDatePickDialog(DateType.TYPE_YMD, 1);
                deviceRecord2.setTextColor(this.getResources().getColor(R.color.colorBlue));
                timeleft.setBackground(this.getResources().getDrawable(R.mipmap.d272));
                break;
            case R.id.device_end_time:
                showDatePickDialog(DateType.TYPE_YMD, 2);
                deviceRecord3.setTextColor(this.getResources().getColor(R.color.colorBlue));
                timeright.setBackground(this.getResources().getDrawable(R.mipmap.d272));
                break;
        }
    }

    @Override
    protected void initViews() {
        // initDatas writes to deviceRecord2 and deviceRecord3 and attaches listeners to listView
        // and swipeRefreshLayout, so these fields must be bound before it runs.
        device_start_time = (LinearLayout) findViewById(R.id.device_start_time);
        device_end_time = (LinearLayout) findViewById(R.id.device_end_time);
        device_start_time.setOnClickListener(this);
        device_end_time.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.device_list_record);
        devicerecord0 = (TextView) findViewById(R.id.device_record0);
        deviceRecord1 = (TextView) findViewById(R.id.device_record1);
        deviceRecord2 = (TextView) findViewById(R.id.device_record2);
        deviceRecord3 = (TextView) findViewById(R.id.device_record3);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        timeleft = (ImageView) findViewById(R.id.timeleft);
        timeright = (ImageView) findViewById(R.id.timeright);
        // Both date labels start grey and turn blue only while their picker is open.
        deviceRecord2.setTextColor(this.getResources().getColor(R.color.colorGrays));
        deviceRecord3.setTextColor(this.getResources().getColor(R.color.colorGrays));
    }

    @Override
    protected void initDatas() {
        roomModel = new RoomModel(TAG);
        // datas is dereferenced below without a null check, so the launching intent must carry
        // this extra.
        datas = (Device) getIntent().getSerializableExtra("devices");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        // This is the same yyyy-MM-dd pattern that the dialog callback uses, so the start and end
        // strings sent to devicepage always share one format.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        mStartTime = formatter.format(curDate);
        mEndTime = formatter.format(curDate);
        deviceRecord2.setText(mStartTime);
        deviceRecord3.setText(mEndTime);

        // The total label starts as "0" followed by the unit string of that branch. For any other
        // device type, both labels keep the text the layout gave them.
        if (datas.getDeviceType() == 119) {
            devicerecord0.setText(getResources().getText(R.string.room_device_alluse_energy));
            deviceRecord1.setText("0" + getResources().getText(R.string.room_device_degree));
        } else if (datas.getDeviceType() == 121) {
            devicerecord0.setText(getResources().getText(R.string.room_device_alluse_water));
            deviceRecord1.setText("0" + getResources().getText(R.string.room_device_ton));
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull clears isloadmore so that the reply replaces the list, from page 1.
                isloadmore = false;
                offset = 1;
                roomModel.devicepage(offset, limit, Long.valueOf(datas.getId()), mStartTime, mEndTime);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Load-more fires only when scrolling stops and the last visible position equals
                // loadtotalcount - 1, the last item counted by onScroll. For example, with 15 rows
                // loaded, loadtotalcount is 15, so the row at position 14 must be on screen.
                int lastVisibleItemPosition = absListView.getLastVisiblePosition();//当前之后滑动最后个item位置
                if (i == SCROLL_STATE_IDLE && lastVisibleItemPosition == loadtotalcount - 1) {
                    Log.d(TAG, "加载更多 = " + loadtotalcount);
                    if (deviceList != null &&loadfinish) {
                        // Compares the rows shown with the total from the last reply. With a total
                        // of 40, 15 shown asks for page 2 and 30 shown asks for page 3. Once 40
                        // are shown, no further request is sent.
                        if (loadtotalcount < deviceList.getTotalCount()) {
                            offset = offset+1;
                            roomModel.devicepage(offset, limit, Long.valueOf(datas.getId()), mStartTime, mEndTime);
                            isloadmore = true;
                            loadfinish = false;
                            Log.d(TAG, "加载更多 2= " + loadtotalcount);
                        } else {
                            isloadmore = false;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // The third value is the total item count of the adapter, so loadtotalcount
                // follows Mdevice.size() rather than the number of visible rows.
                loadtotalcount = i2;
                Log.d(TAG, "滑动 = " + loadtotalcount);
            }
        });

        // The adapter gets Mdevice itself and the parent Device, which decides the labels and
        // units of each row.
        deviceRecordAdapter = new DeviceRecordAdapter(this, Mdevice, datas);
        listView.setAdapter(deviceRecordAdapter);
        // Initial load: the first page for today's date range.
        roomModel.devicepage(offset, limit, Long.valueOf(datas.getId()), mStartTime, mEndTime);
    }


    /**
     * 显示滚轮时间选择框
     *
     * @param type
     */
    private void showDatePickDialog(DateType type, final int time) {

        // A new dialog is built on every call. time picks which bound the confirmed date replaces:
        // 1 is the start, 2 is the end, and any other value updates nothing.
        DatePickDialog dialog = new DatePickDialog(this);
        //设置上下年分限制
        dialog.setYearLimt(5);
        //设置标题
        dialog.setTitle(getResources().getText(R.string.select_time) + "");//选择时间
        //设置类型
        dialog.setType(type);
        //设置消息体的显示格式，日期格式
        dialog.setMessageFormat("yyyy-MM-dd");
        //设置选择回调
        dialog.setOnChangeLisener(null);
        //设置点击确定按钮回调
        dialog.setOnSureLisener(new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                // isloadmore is not touched here, so the reply replaces Mdevice unless a
                // scroll-triggered load is still waiting. A new range starts again at page 1.
                offset = 1;
                if (time == 1) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String starttime = simpleDateFormat.format(date);
                    mStartTime = starttime;
                    deviceRecord2.setText(mStartTime);
                    roomModel.devicepage(offset, limit, Long.valueOf(datas.getId()), mStartTime, mEndTime);
                    Log.e(TAG, "starttime=" + starttime);
                } else if (time == 2) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String endtime = simpleDateFormat.format(date);
                    mEndTime = endtime;
                    deviceRecord3.setText(mEndTime);
                    roomModel.devicepage(offset, limit, Long.valueOf(datas.getId()), mStartTime, mEndTime);
                    Log.e(TAG, "endtime=" + endtime);
                }

            }
        });
        //设置关闭回调
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "消失 ");
                // Resets both arrows and both labels, whichever bar opened the dialog.
                timeleft.setBackground(getResources().getDrawable(R.mipmap.d271));
                timeright.setBackground(getResources().getDrawable(R.mipmap.d271));
                deviceRecord2.setTextColor(getResources().getColor(R.color.colorGrays));
                deviceRecord3.setTextColor(getResources().getColor(R.color.colorGrays));
            }
        });
        dialog.show();
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // An error reply is only logged. It still falls through to the reset at the end, which
        // stops the spinner and sets loadfinish back to true so that scrolling can try again.
        if (baseMsgEvent.getMessageType().equals("device/pageerror")) {
            Log.d(TAG, "error");
        }
        // The message type carries the same TAG suffix that was given to RoomModel. Events with
        // other types skip this block and reach only the trailing reset.
        if (baseMsgEvent.getMessageType().equals(Constant.DEVICE_PAGE + TAG)) {
            if (baseMsgEvent.getData() != null) {
                deviceList = (DeviceList) baseMsgEvent.getData();
                // A first-page or refresh reply clears the list and refills it. An empty result
                // leaves the list empty and the total label unchanged. The total is read from the
                // first record's getUseTotalDeviceData, passed through AESUtil.getvalue.
                if (!isloadmore) {
                    Mdevice.clear();
                    if (deviceList.getResult() != null && !deviceList.getResult().isEmpty()) {
                        Mdevice.addAll(deviceList.getResult());
                        if (datas.getDeviceType() == 119) {
                            deviceRecord1.setText(AESUtil.getvalue(deviceList.getResult().get(0).getUseTotalDeviceData()) + getResources().getText(R.string.room_device_degree));
                        } else if (datas.getDeviceType() == 121) {
                            deviceRecord1.setText(AESUtil.getvalue(deviceList.getResult().get(0).getUseTotalDeviceData()) + getResources().getText(R.string.room_device_ton));
                        }
                    }
                } else {
                    // A load-more reply is appended after the existing rows. Clearing isloadmore
                    // makes the next reply replace the list unless another scroll sets the flag
                    // again.
                    isloadmore = false;
                    if (deviceList.getResult() != null && !deviceList.getResult().isEmpty()) {
                        Mdevice.addAll(deviceList.getResult());
                        if (datas.getDeviceType() == 119) {
                            deviceRecord1.setText(AESUtil.getvalue(deviceList.getResult().get(0).getUseTotalDeviceData()) + getResources().getText(R.string.room_device_degree));
                        } else if (datas.getDeviceType() == 121) {
                            deviceRecord1.setText(AESUtil.getvalue(deviceList.getResult().get(0).getUseTotalDeviceData()) + getResources().getText(R.string.room_device_ton));
                        }
                    }
                }

                deviceRecordAdapter.notifyDataSetChanged();
                Log.d(TAG, "deviceList =" + Mdevice.size());
            }
            Log.d(TAG, "success");
        }

        // post queues setRefreshing(false) on the view's message queue. It runs for every event
        // this method receives.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        loadfinish = true;
    }
}

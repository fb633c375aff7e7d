/*
 * Lists a device's door-open logs in a RecyclerView, paging through RoomModel.logs with a fixed
 * type argument of 7 and the start and end times of MainActivity.currentRoom. initDatas requests
 * the first page, pull-to-refresh requests page 1 again, and scrolling to the last row
 * asks for offset + 1. handleMsgEvent takes the page number from the reply itself as the new
 * offset, clears datas on page 1 and appends otherwise, then stops the spinner and clears
 * isLoading. datas is shared by reference with OpenActionAdapter.
 */
package com.obbetia.ApartmentLock.main.room;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.DoorOpenLog;
import com.obbetia.ApartmentLock.main.entity.OpenLogData;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * @function： 门开启记录
 */

public class DoorOpenActionActivity extends BaseActivity implements View.OnClickListener {

    Context contexts;
    private LinearLayoutManager layoutManager;
    private List<DoorOpenLog> datas;
    private Device device;
    private String TAG = getClass().getSimpleName();
    //当前第几页
    private int offset = 1;
    //每页有多少条记录
    private int limit = 12;
    /**
     * True from a scroll-triggered request until the next matching reply, which blocks duplicate
     * scroll requests.
     */
    private boolean isLoading;
    private RoomModel roomModel;
    private OpenActionAdapter adapter;
    private RecyclerView mRcView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Updated by onScrolled and read when scrolling stops.
     */
    private int lastVisibleItemPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_door_action_layout, true, R.string.room_open_action);
    }

    @Override
    protected void initViews() {
        mRcView = (RecyclerView) findViewById(R.id.id_recyclerview);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Tells RecyclerView that changes to its items do not change its own size.
        mRcView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        mRcView.setLayoutManager(layoutManager);
        mRcView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    protected void initDatas() {
        // The extra may be missing. Every request below is guarded by null checks on device and
        // its id.
        device = (Device) getIntent().getSerializableExtra("device");
        datas = new ArrayList<>();
        roomModel = new RoomModel(TAG);
        contexts = this;
        adapter = new OpenActionAdapter(contexts, datas);
        mRcView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads from page 1; its reply clears datas.
                if (device != null && device.getId() != null) {
                    roomModel.logs(1, limit, Long.parseLong(device.getId()), device.getDeviceType(),
                            7, MainActivity.currentRoom.getStartTime(), MainActivity.currentRoom.getEndTime());
                }
            }
        });
        mRcView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int totalItemCount = adapter.getItemCount();
                // For example, with 12 rows loaded, the last visible position is 11, and 11 + 1 ==
                // 12 triggers the next page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItemPosition + 1 == totalItemCount) {
                    boolean isRefreshing = swipeRefreshLayout.isRefreshing();
                    // Skips load-more while the refresh spinner is showing, so a refresh and a
                    // page load never start together from here.
                    if (isRefreshing) {
                        return;
                    }
                    if (!isLoading) {
                        isLoading = true;
                        if (device != null && device.getId() != null) {
                            // offset + 1 is not stored here. offset moves forward only when the
                            // reply's getPageNo is handled.
                            roomModel.logs(offset + 1, limit, Long.parseLong(device.getId()), device.getDeviceType(),
                                    7, MainActivity.currentRoom.getStartTime(), MainActivity.currentRoom.getEndTime());
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        if (device != null && device.getId() != null) {
            // Initial load: the first page for the room's time range.
            roomModel.logs(offset, limit, Long.parseLong(device.getId()), device.getDeviceType(),
                    7, MainActivity.currentRoom.getStartTime(), MainActivity.currentRoom.getEndTime());
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // The message type carries the same TAG suffix that was given to RoomModel.
        if (baseMsgEvent.getMessageType().equals(Constant.LOGS + TAG)) {
            if (baseMsgEvent.getData() != null) {
                OpenLogData data = (OpenLogData) baseMsgEvent.getData();
                // The page number from the reply becomes offset. For example, a page 2 reply
                // appends rows and sets offset to 2, so the next scroll asks for page 3. A page 1
                // reply starts a fresh list.
                offset = data.getPageNo();
                if (offset == 1) {
                    datas.clear();
                }
                // The adapter is notified after every reply, so a page 1 without rows empties the
                // list shown.
                if (data.getResult() != null && data.getResult().size() > 0) {
                    for (DoorOpenLog doorOpenLog : data.getResult()) {
                        datas.add(doorOpenLog);
                    }
                }
                adapter.notifyDataSetChanged();
            }
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // isLoading is cleared even when the reply carried no data, so scrolling can ask
            // again.
            isLoading = false;
        }
    }
}

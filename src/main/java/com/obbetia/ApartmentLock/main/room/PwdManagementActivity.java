/*
 * Lists the current room's passwords and handles adding and deleting them. The first list comes
 * from the launching intent. A swipe, or RESULT_OK from the add screen, asks RoomModel for all of
 * the user's rooms, and the "/rooms" reply replaces MainActivity.currentRoom and refills the
 * shared list. A delete starts with the adapter's "delete" event: it records the row position,
 * shows a loading dialog and then either sends the platform delete or asks the lock for its
 * passwords. Later replies reuse the recorded position to build a BlePwd and post "delpwd".
 * Success replies close the dialog and reload; error replies only close it.
 */
package com.obbetia.ApartmentLock.main.room;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.BlePwd;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.Password;
import com.obbetia.ApartmentLock.main.entity.RoomData;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PwdManagementActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Passed to RoomModel and appended to several event types checked below, so replies to this
     * screen's requests are told apart by this suffix.
     */
    private String TAG = PwdManagementActivity.class.getSimpleName();

    private RecyclerView mRcView;
    private RoomModel roomModel;
    private PwdManagementAdapter adapter;
    /**
     * Final and handed by reference to the adapter, so every update clears and refills this list
     * in place and then notifies the adapter.
     */
    private final List<Password> datas = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Button addPwd;
    /**
     * Row index from the last "delete" event; the device and bluetooth replies that arrive later
     * read the password from this row, so a delete must come before them.
     */
    private int position;

    /**
     * Loading dialog of the most recent delete attempt; each success or error reply closes it.
     */
    private Dialog mDialog;

    /**
     * Public and static, so the last array received outlives this activity instance and is shared
     * with any other instance.
     */
    public static String[] blepwds = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_management_layout, true,
                R.string.room_pwd_manager);
    }

    @Override
    protected void initViews() {
        mRcView = (RecyclerView) findViewById(R.id.id_recyclerview);
        mRcView.setHasFixedSize(true);
        mRcView.setLayoutManager(new LinearLayoutManager(this));
        mRcView.setItemAnimator(new DefaultItemAnimator());
        addPwd = (Button) findViewById(R.id.bt_add_pwd);
        addPwd.setOnClickListener(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // With no user id there is nothing to request, so the spinner stops at
                        // once; otherwise it keeps spinning until a "/rooms" or "/roomserror"
                        // reply stops it.
                        if (MainActivity.getCurrentUser().getId() != null){
                            roomModel.getRooms(MainActivity.getCurrentUser().getId());
                        }else {
                            // Posted to the view so the stop runs on the UI thread after the
                            // refresh callback has returned.
                            mSwipeRefreshLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                });
    }

    @Override
    protected void initDatas() {
        // Built with TAG, the same suffix this screen expects on reply types such as "/rooms" +
        // TAG.
        roomModel = new RoomModel(TAG);
        // Unchecked cast of the list the launcher stored under "passwords"; a missing or empty
        // extra leaves the list empty until the first refresh.
        List<Password> passwordList = (List<Password>) getIntent()
                .getSerializableExtra("passwords");
        if (passwordList != null && passwordList.size() > 0) {
            datas.addAll(passwordList);
        }
        // Uses mRcView, so initViews must already have run.
        adapter = new PwdManagementAdapter(this, datas);
        mRcView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add_pwd:
                Intent addPwd = new Intent(this, AddPwdActivity.class);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(addPwd, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // A canceled add screen triggers no reload; a confirmed one reloads the whole
                    // room list, which is then handled in the "/rooms" branch.
                    roomModel.getRooms(MainActivity.getCurrentUser().getId());
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // Reply to getRooms. The room whose id equals the current room's id replaces
        // MainActivity.currentRoom, so the passwords read next are the fresh ones; if no id
        // matches, the old currentRoom stays.
        if (baseMsgEvent.getMessageType().equals(Constant.ROOMS + TAG)) {
            if (MainActivity.getRoomData() != null
                    && MainActivity.getRoomData().size() > 0) {

                for (RoomData roomData : MainActivity.getRoomData()) {
                    if (MainActivity.currentRoom.getRoomId().equals(
                            roomData.getRoomId())) {
                        MainActivity.currentRoom = roomData;
                        break;
                    }
                }



                // A non-empty password list is copied in element by element; a null or empty list
                // empties the screen.
                if (MainActivity.currentRoom.getPasswords() != null
                        && MainActivity.currentRoom.getPasswords().size() > 0) {
                    if (datas != null) {
                        datas.clear();
                    }

                    for (int i = 0; i < MainActivity.currentRoom.getPasswords()
                            .size(); i++) {
                        datas.add(MainActivity.currentRoom.getPasswords().get(
                                i));
                    }

                    adapter.notifyDataSetChanged();

                } else {
                    datas.clear();
                    adapter.notifyDataSetChanged();
                }
            }
            // The spinner stops on every "/rooms" reply, even when no room data came back.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        // A failed room request only stops the spinner; the list keeps its rows.
        if (baseMsgEvent.getMessageType().equals("/roomserror")) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        if (baseMsgEvent.getMessageType().equals("delete")) {
            // The payload is the Integer the adapter boxed; it is kept in the position field for
            // the replies that finish the delete.
            position = (int) baseMsgEvent.getData();
            if (MainActivity.currentRoom != null
                    && MainActivity.currentRoom.getDevices() != null) {
                // Every device of type 108 gets a loading dialog, replacing the one before, and its
                // own delete request, all for the same row; other device types are skipped.
                for (Device device : MainActivity.currentRoom.getDevices()) {
                    if (device.getDeviceType() == 108
                            && datas.get(position) != null) {
                        DialogUtils.closeDialog(mDialog);
                        mDialog = DialogUtils.createLoadingDialog(
                                PwdManagementActivity.this,
                                getResources().getText(R.string.send_code) + "");
                        // The lock channel selects which connection flag decides the route:
                        // channel 2 checks OperaServer and channel 3 checks NBOperaServer. When
                        // connected, the lock's passwords are requested by device id and a later
                        // reply completes the delete using the position field. Otherwise the
                        // platform delete is sent at once; it parses the row's device id and
                        // createBy strings as long, and a non-numeric value throws before the
                        // request is sent.
                        if (BaseActivity.lockChannel == 2){
                            if (OperaServer.mConnected){
                                // 删除本地密码
                                roomModel.bluetoothpwds(Long.parseLong(device
                                        .getId()));
                            }else {
                                // 删除平台密码
                                roomModel.deletepwd(
                                        datas.get(position).getId(),
                                        Long.parseLong(datas.get(position)
                                                .getDeviceId()),
                                        String.valueOf(datas.get(position)
                                                .getDeviceUserId()),
                                        datas.get(position).getUsername(), 3,
                                        datas.get(position).getPassword(),
                                        datas.get(position).getStartTime(),
                                        datas.get(position).getEndTime(), 1,
                                        Long.parseLong(datas.get(position)
                                                .getCreateBy()));
                                Log.e(TAG, "datas.get(position).getId()"
                                        + datas.get(position).getId());
                                Log.e(TAG, "datas.get(position).getDeviceId()"
                                        + datas.get(position).getDeviceId());
                                Log.e(TAG,
                                        "datas.get(position).getDeviceUserId()"
                                                + datas.get(position)
                                                .getDeviceUserId());
                                Log.e(TAG, "datas.get(position).getUsername()"
                                        + datas.get(position).getUsername());
                                Log.e(TAG,
                                        "datas.get(position).getStartTime()"
                                                + datas.get(position)
                                                .getStartTime());
                                Log.e(TAG, "datas.get(position).getEndTime()"
                                        + datas.get(position).getEndTime());
                                Log.e(TAG, "datas.get(position).getCreateBy()"
                                        + datas.get(position).getCreateBy());
                            }
                        }else if(BaseActivity.lockChannel == 3){
                            // Same routing as channel 2 but keyed on NBOperaServer's connection,
                            // and the platform delete here is not logged.
                            if (NBOperaServer.mConnected){
                                // 删除本地密码
                                roomModel.bluetoothpwds(Long.parseLong(device
                                        .getId()));
                            }else {
                                // 删除平台密码
                                roomModel.deletepwd(
                                        datas.get(position).getId(),
                                        Long.parseLong(datas.get(position)
                                                .getDeviceId()),
                                        String.valueOf(datas.get(position)
                                                .getDeviceUserId()),
                                        datas.get(position).getUsername(), 3,
                                        datas.get(position).getPassword(),
                                        datas.get(position).getStartTime(),
                                        datas.get(position).getEndTime(), 1,
                                        Long.parseLong(datas.get(position)
                                                .getCreateBy()));
                            }
                        }
                    }
                }
            }
        }
        // Platform delete succeeded: the dialog closes and the rooms are reloaded, so the removed
        // row leaves the list through the "/rooms" branch.
        if (baseMsgEvent.getMessageType().equals(Constant.DELETEPWD + TAG)) {
            DialogUtils.closeDialog(mDialog);
            if (MainActivity.getCurrentUser().getId() != null){
                Log.e(TAG,"刷新");
                roomModel.getRooms(MainActivity.getCurrentUser().getId());
            }
        }
        // Delete and add failures only close the dialog; the list is left unchanged.
        if (baseMsgEvent.getMessageType().equals("/deletepwderror")) {
            DialogUtils.closeDialog(mDialog);
        }
        if (baseMsgEvent.getMessageType().equals("addpwderror")) {
            DialogUtils.closeDialog(mDialog);
        }
        // A bluetooth delete success is handled like the platform one: close the dialog, then
        // reload if a user id exists.
        if (baseMsgEvent.getMessageType().equals("ble/delete/pwdPwdManage")) {
            Log.e(TAG,"Constant.BLEDELETEPWD  TAG");
            DialogUtils.closeDialog(mDialog);
            if (MainActivity.getCurrentUser().getId() != null){
                Log.e(TAG,"刷新");
                roomModel.getRooms(MainActivity.getCurrentUser().getId());
            }
        }
        if (baseMsgEvent.getMessageType().equals("ble/delete/pwderror")) {
            Log.e(TAG,"Constant.BLEDELETEPWD error");
            DialogUtils.closeDialog(mDialog);
        }
        if (baseMsgEvent.getMessageType().equals(Constant.DEVICE_IEEE + TAG)) {

            // The payload is a Device. When its use-user id is set, a BlePwd is filled from the
            // row at the recorded position plus this device's id and main password, and posted as
            // "delpwd"; when it is null, nothing is sent.
            Device device = (Device)baseMsgEvent.getData();
            if (device.getUseUserId()!=null){
                BlePwd blePwd = new BlePwd();

                blePwd.setDeviceId(Long.parseLong(device.getId()));
                blePwd.setDeviceUserId(datas.get(position).getDeviceUserId());
                blePwd.setPwdId(Long.valueOf(datas.get(position).getId()));
                blePwd.setUsername(datas.get(position).getUsername());
                blePwd.setPassword(datas.get(position).getPassword());
                blePwd.setStartTime(datas.get(position).getStartTime());
                blePwd.setEndTime(datas.get(position).getEndTime());
                blePwd.setMainPwd(device.getMainPwd());
                // The creator is the logged-in user, not the row's own createBy.
                blePwd.setCreateBy(MainActivity.getCurrentUser().getId());

                BaseMsgEvent co = new BaseMsgEvent("delpwd");
                co.setData(blePwd);
                EventBus.getDefault().post(co);
            }

        }
        if (baseMsgEvent.getMessageType().equals(Constant.BLEPWD + TAG)) {
            if (baseMsgEvent.getData()!=null){
                // A null payload keeps whatever array an earlier reply stored, and that array is
                // what the main password is read from below.
                blepwds = (String[]) baseMsgEvent.getData();
                Log.d(TAG, "开门密码数组 =" + blepwds.length);
            }
            // With no array at all, or an empty one, there is no main password to delete with.
            if (blepwds == null || blepwds.length == 0) {
                DialogUtils.closeDialog(mDialog);
                return;
            }

            // Unlike the device branch, no device id is set on this BlePwd, and the main password
            // comes from the array rather than from a Device.
            BlePwd blePwd = new BlePwd();

            blePwd.setDeviceUserId(datas.get(position).getDeviceUserId());
            blePwd.setPwdId(Long.valueOf(datas.get(position).getId()));
            blePwd.setUsername(datas.get(position).getUsername());
            blePwd.setPassword(datas.get(position).getPassword());
            blePwd.setStartTime(datas.get(position).getStartTime());
            blePwd.setEndTime(datas.get(position).getEndTime());
            // 最后一个元素为主密码
            blePwd.setMainPwd(blepwds[blepwds.length - 1]);
            blePwd.setCreateBy(MainActivity.getCurrentUser().getId());

            BaseMsgEvent co = new BaseMsgEvent("delpwd");
            co.setData(blePwd);
            // The delete itself is done by whatever handles "delpwd"; this screen only closes the
            // dialog when a bluetooth success or error reply arrives.
            EventBus.getDefault().post(co);

            Log.d(TAG, "success");
        }
    }
}

/*
 * Shows MainActivity's current room: its estate and room name, up to three passwords, up to three
 * door-open log entries and whether a door lock, electric meter and water meter are bound, and
 * opens detail screens from those sections. Room data lives in MainActivity's static room list and
 * currentRoom. initData requests the rooms through RoomModel when no list exists yet, and
 * handleMsgEvent picks the room when the rooms event arrives, using the index saved under
 * "homeindex" in the "data" preferences. setRoomsData renders the room on resume, after a switch
 * and after each rooms event, and it also updates BaseActivity.lockChannel from the room's door
 * device. Switching rooms advances the index cyclically, stops the Bluetooth service chosen by the
 * old lock channel, saves the index and posts "/billswitch".
 */
package com.obbetia.ApartmentLock.main.room;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.BaseFragment;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.DoorOpenLog;
import com.obbetia.ApartmentLock.main.entity.Password;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RoomFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Serves both as RoomModel's tag and as the suffix of the rooms event type that handleMsgEvent
     * matches, so the two must stay equal.
     */
    public static String FRAGMENT_TAG = RoomFragment.class.getSimpleName();
    //开门方式
    private int[] patterns = {R.string.room_open_pwd, R.string.room_open_finger, R.string.room_open_card,
            R.string.room_open_remote, R.string.room_open_dynamic};
    //paswword
    private List<Password> passwords = new ArrayList<>();
    private LinearLayout ll_pwd_management;//权限管理
    private LinearLayout ll_pwd_data;
    private LinearLayout ll_open_action;//开门方式
    private LinearLayout ll_device_info;//设备信息
    private RoomModel roomModel;
    private TextView tx_switch;
    private TextView tx_room_detail;
    private TextView tx_room_title;
    private List<DoorOpenLog> doorOpenLogs;
    private TextView name_pwd_data_0;
    private TextView name_pwd_data_1;
    private TextView name_pwd_data_2;
    private TextView pwd_pwd_data_0;
    private TextView pwd_pwd_data_1;
    private TextView pwd_pwd_data_2;
    private TextView log_type_0;
    private TextView log_type_1;
    private TextView log_type_2;
    private TextView log_time_0;
    private TextView log_time_1;
    private TextView log_time_2;
    private ImageView img_hide;
    private LinearLayout rl_pwd_detail;
    private LinearLayout rl_hide;
    /**
     * False while the password rows use the masked input type; only the rl_hide click toggles it.
     */
    private boolean isPwdOpen;
    private SwipeRefreshLayout SwipeRefreshLayout;
    private LinearLayout water;
    private LinearLayout electric;
    private LinearLayout door;
    /**
     * Device list of the room as last rendered; the open-action click searches this list, not
     * MainActivity.currentRoom directly.
     */
    private List<Device> devices;

    /**
     * Position of MainActivity.currentRoom in MainActivity.getRoomData(); it is stored as a string
     * under "homeindex" so the chosen room can be restored on a later load.
     */
    private int currentRoomIndex = 0;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    /**
     * True from a pull-to-refresh until the posted reset after the reply or error event; while it
     * is true, handleMsgEvent does not reread the saved index.
     */
    private boolean haveRef = false;

    private TextView water_bound;
    private TextView electric_bound;
    private TextView door_bound;
    /**
     * setRoomsData resets and refills these flags and device references together; the water,
     * electric and door clicks act only when the matching flag is true.
     */
    boolean isElectric = false;
    boolean isWater = false;
    boolean isDoor = false;
    private Device deviceElectric = null;
    private Device deviceWater = null;
    private Device deviceDoor = null;

    public static RoomFragment newInstance() {
        RoomFragment roomFragment = new RoomFragment();
        return roomFragment;
    }

    @Override
    protected View initLayout() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_room, null);
    }

    @Override
    protected void initView() {
        // Every view is looked up once here; setRoomsData and onClick use these fields without
        // null checks.
        ll_pwd_management = mRootView.findViewById(R.id.ll_pwd_management);
        ll_open_action = mRootView.findViewById(R.id.ll_open_action);
        ll_device_info = mRootView.findViewById(R.id.ll_device_info);
        ll_pwd_data = mRootView.findViewById(R.id.ll_pwd_data);
        tx_switch = mRootView.findViewById(R.id.tx_switch);
        tx_room_detail = mRootView.findViewById(R.id.tx_room_detail);
        tx_room_title = mRootView.findViewById(R.id.tx_room_title);
        name_pwd_data_0 = mRootView.findViewById(R.id.name_pwd_data_0);
        name_pwd_data_1 = mRootView.findViewById(R.id.name_pwd_data_1);
        name_pwd_data_2 = mRootView.findViewById(R.id.name_pwd_data_2);
        pwd_pwd_data_0 = mRootView.findViewById(R.id.pwd_pwd_data_0);
        pwd_pwd_data_1 = mRootView.findViewById(R.id.pwd_pwd_data_1);
        pwd_pwd_data_2 = mRootView.findViewById(R.id.pwd_pwd_data_2);
        log_type_0 = mRootView.findViewById(R.id.log_type_0);
        log_type_1 = mRootView.findViewById(R.id.log_type_1);
        log_type_2 = mRootView.findViewById(R.id.log_type_2);
        log_time_0 = mRootView.findViewById(R.id.log_time_0);
        log_time_1 = mRootView.findViewById(R.id.log_time_1);
        log_time_2 = mRootView.findViewById(R.id.log_time_2);
        water = mRootView.findViewById(R.id.water);
        electric = mRootView.findViewById(R.id.electric);
        door = mRootView.findViewById(R.id.door);
        // The three device rows share this fragment's onClick, which branches on the view id.
        water.setOnClickListener(this);
        electric.setOnClickListener(this);
        door.setOnClickListener(this);

        water_bound = mRootView.findViewById(R.id.water_bound);
        electric_bound = mRootView.findViewById(R.id.electric_bound);
        door_bound = mRootView.findViewById(R.id.door_bound);

        img_hide = mRootView.findViewById(R.id.img_hide);
        rl_pwd_detail = mRootView.findViewById(R.id.rl_pwd_detail);
        rl_hide = mRootView.findViewById(R.id.rl_hide);
        SwipeRefreshLayout = mRootView.findViewById(R.id.SwipeRefreshLayout);
        ll_pwd_management.setOnClickListener(this);
        ll_pwd_data.setOnClickListener(this);
        rl_pwd_detail.setOnClickListener(this);
        ll_open_action.setOnClickListener(this);
        tx_switch.setOnClickListener(this);
        rl_hide.setOnClickListener(this);

        SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh with no user id starts no request, so it clears the refreshing state
                // itself.
                if (MainActivity.getCurrentUser().getId() != null) {
                    // Marks this request as a refresh so the reply keeps the room already shown
                    // instead of restoring the saved index.
                    haveRef = true;
                    roomModel.getRooms(MainActivity.getCurrentUser().getId());
                } else {
                    SwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    protected void initData() {
        // Replies to this model come back to handleMsgEvent as an event whose type is
        // Constant.ROOMS plus FRAGMENT_TAG.
        roomModel = new RoomModel(FRAGMENT_TAG);
        if (MainActivity.getRoomData() == null) {
            //没房子记录 去申请
            roomModel.getRooms(MainActivity.getCurrentUser().getId());
        } else {
            // Rooms already loaded are rendered at once; in the other branch, handleMsgEvent picks
            // currentRoom when the reply arrives.
            setRoomsData();
        }
    }

    @Override
    public void onResume() {
        // Re-renders whatever MainActivity.currentRoom holds each time the fragment resumes,
        // including on return from the screens opened in onClick.
        setRoomsData();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies MainActivity.currentRoom into the views and into the fields passwords, doorOpenLogs,
     * devices and the bound flags. Each section is blanked before it is filled, so a room with
     * fewer entries than the previous one leaves no stale rows.
     */
    private void setRoomsData() {
        if (MainActivity.currentRoom == null)
            return;
        tx_room_title.setText(MainActivity.currentRoom.getEstate());
        tx_room_detail.setText(MainActivity.currentRoom.getRoomName());
        passwords = MainActivity.currentRoom.getPasswords();

        name_pwd_data_0.setText("");
        pwd_pwd_data_0.setText("");
        name_pwd_data_1.setText("");
        pwd_pwd_data_1.setText("");
        name_pwd_data_2.setText("");
        pwd_pwd_data_2.setText("");
        if (passwords != null && passwords.size() > 0) {

            // Only three rows exist, so the loop stops at index 3: a list of five passwords shows
            // entries 0 to 2 and ignores the rest.
            for (int i = 0; i < passwords.size(); i++) {
                if (i == 0) {
                    name_pwd_data_0.setText(passwords.get(i).getUsername());
                    pwd_pwd_data_0.setText(passwords.get(i).getPassword());
                } else if (i == 1) {
                    name_pwd_data_1.setText(passwords.get(i).getUsername());
                    pwd_pwd_data_1.setText(passwords.get(i).getPassword());
                } else if (i == 2) {
                    name_pwd_data_2.setText(passwords.get(i).getUsername());
                    pwd_pwd_data_2.setText(passwords.get(i).getPassword());
                } else if (i == 3) {
                    break;
                }
            }

        }


        // Log rows follow the same blank-then-fill rule as the passwords and are also limited to
        // the first three entries.
        doorOpenLogs = MainActivity.currentRoom.getLogs();

        log_type_0.setText("");
        log_time_0.setText("");
        log_type_1.setText("");
        log_time_1.setText("");
        log_type_2.setText("");
        log_time_2.setText("");
        if (doorOpenLogs != null && doorOpenLogs.size() > 0) {

            for (int i = 0; i < doorOpenLogs.size(); i++) {
                if (i == 0) {
                    // Pattern 8 shows R.string.room_open_ble and pattern 9 shows
                    // R.string.room_open_ID; the else branch looks up any other value in patterns.
                    if (doorOpenLogs.get(i).getPattern() == 8) {
                        log_type_0.setText(getResources().getText(R.string.room_open_ble));
                        log_time_0.setText(doorOpenLogs.get(i).getCreateTime());
                    } else if (doorOpenLogs.get(i).getPattern() == 9) {
                        log_type_0.setText(R.string.room_open_ID);
                        log_time_0.setText(doorOpenLogs.get(i).getCreateTime());
                    } else {
                        // Pattern values other than 8 and 9 index the five entries of patterns, so
                        // a value v maps to patterns[v - 1]; for example, 2 gives
                        // R.string.room_open_finger and 5 gives R.string.room_open_dynamic. The
                        // pattern 0 the locks upload reads like 1.
                        log_type_0.setText(patterns[Math.max(doorOpenLogs.get(i).getPattern(), 1) - 1]);
                        log_time_0.setText(doorOpenLogs.get(i).getCreateTime());
                    }
                } else if (i == 1) {
                    if (doorOpenLogs.get(i).getPattern() == 8) {
                        log_type_1.setText(getResources().getText(R.string.room_open_ble));
                        log_time_1.setText(doorOpenLogs.get(i).getCreateTime());
                    } else if (doorOpenLogs.get(i).getPattern() == 9) {
                        log_type_1.setText(R.string.room_open_ID);
                        log_time_1.setText(doorOpenLogs.get(i).getCreateTime());
                    } else {
                        log_type_1.setText(patterns[Math.max(doorOpenLogs.get(i).getPattern(), 1) - 1]);
                        log_time_1.setText(doorOpenLogs.get(i).getCreateTime());
                    }
                } else if (i == 2) {
                    if (doorOpenLogs.get(i).getPattern() == 8) {
                        log_type_2.setText(getResources().getText(R.string.room_open_ble));
                        log_time_2.setText(doorOpenLogs.get(i).getCreateTime());
                    } else if (doorOpenLogs.get(i).getPattern() == 9) {
                        log_type_2.setText(R.string.room_open_ID);
                        log_time_2.setText(doorOpenLogs.get(i).getCreateTime());
                    } else {
                        log_type_2.setText(patterns[Math.max(doorOpenLogs.get(i).getPattern(), 1) - 1]);
                        log_time_2.setText(doorOpenLogs.get(i).getCreateTime());
                    }
                } else if (i == 3) {
                    break;
                }
            }

        }

        // The device list sets the three bound labels; a null or empty list takes the else branch,
        // which resets the same state without a scan.
        devices = MainActivity.currentRoom.getDevices();
        if (devices != null && devices.size() > 0) {
            // Flags and references are cleared before the scan, so none carry over from the room
            // shown before.
            isDoor = false;
            isWater = false;
            isElectric = false;
            deviceDoor = null;
            deviceElectric = null;
            deviceWater = null;

            water_bound.setText(getResources().getText(R.string.device_unbound));
            electric_bound.setText(getResources().getText(R.string.device_unbound));
            door_bound.setText(getResources().getText(R.string.device_unbound));


            // Type 108 fills the door slot, 119 the electric slot and 121 the water slot, and
            // other types are ignored. If two devices share a type, the later one in the list
            // wins.
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getDeviceType() == 108) {
                    isDoor = true;
                    door_bound.setText(getResources().getText(R.string.device_binding));
                    deviceDoor = devices.get(i);
                    // Only a door device with a non-null channel updates BaseActivity.lockChannel,
                    // and that string must parse as an integer or parseInt throws
                    // NumberFormatException. Otherwise lockChannel keeps its earlier value, and
                    // switchRoom reads that value.
                    if (devices.get(i).getChannel() != null) {
                        BaseActivity.lockChannel = Integer.parseInt(devices.get(i).getChannel());
                        Log.e(FRAGMENT_TAG, "lockchannel =" + BaseActivity.lockChannel);
                    }
                } else if (devices.get(i).getDeviceType() == 119) {
                    isElectric = true;
                    electric_bound.setText(getResources().getText(R.string.device_binding));
                    deviceElectric = devices.get(i);
                } else if (devices.get(i).getDeviceType() == 121) {
                    isWater = true;
                    water_bound.setText(getResources().getText(R.string.device_binding));
                    deviceWater = devices.get(i);
                }
            }
        } else {
            isDoor = false;
            isWater = false;
            isElectric = false;
            deviceDoor = null;
            deviceElectric = null;
            deviceWater = null;

            water_bound.setText(getResources().getText(R.string.device_unbound));
            electric_bound.setText(getResources().getText(R.string.device_unbound));
            door_bound.setText(getResources().getText(R.string.device_unbound));
        }

    }

    /**
     * Moves to the next room and returns without any change when the room list is null or empty.
     */
    private void switchRoom() {
        Log.e("RoomFrgment", "切换房间 currentRoomIndex =" + currentRoomIndex);
        if (MainActivity.getRoomData() == null || MainActivity.getRoomData().size() <= 0) {
            return;
        }
        Log.e("RoomFrgment", "切换房间 size =" + MainActivity.getRoomData().size());

        // Wraps at the end: with three rooms, index 0 goes to 1, 1 goes to 2 and 2 goes back to 0.
        if (currentRoomIndex < MainActivity.getRoomData().size() - 1) {
            currentRoomIndex++;
        } else {
            currentRoomIndex = 0;
        }
        //两个后台蓝牙服务
        if (BaseActivity.lockChannel == 2) {
            // lockChannel still holds the channel of the room being left, so the connection closed
            // here belongs to that room; closeconnect runs only when both static fields are set.
            if (OperaServer.target_chara != null && OperaServer.mBluetoothLeService != null)
                OperaServer.closeconnect();
        } else if (BaseActivity.lockChannel == 3) {
            if (NBOperaServer.target_chara != null && NBOperaServer.mBluetoothLeService != null)
                NBOperaServer.closeconnect();
        }

        Log.e("RoomFrgment", "调用stopserver1");
        // The service for the same channel is then shut down through closeble on a new instance
        // and stopService; a channel other than 2 or 3 stops nothing.
        if (BaseActivity.lockChannel == 2) {
            OperaServer operaServer = new OperaServer();
            operaServer.closeble(getActivity().getApplicationContext());
            getActivity().stopService(new Intent(getActivity(), OperaServer.class));
        } else if (BaseActivity.lockChannel == 3) {
            Log.e("RoomFrgment", "调用stopserver2");
            NBOperaServer operaServer = new NBOperaServer();
            operaServer.closeble(getActivity().getApplicationContext());
            getActivity().stopService(new Intent(getActivity(), NBOperaServer.class));
        }

        // commit writes synchronously, so the new index is saved before the room is rendered;
        // handleMsgEvent reads this key back on the next non-refresh rooms load.
        editor = getActivity().getSharedPreferences("data",
                getActivity().MODE_PRIVATE).edit();
        editor.putString("homeindex",
                String.valueOf(currentRoomIndex));
        editor.commit();

        // currentRoom must change before setRoomsData, which reads it and updates lockChannel for
        // the new room.
        MainActivity.currentRoom = MainActivity.getRoomData().get(currentRoomIndex);
        setRoomsData();
        //切换房间后通知其他fragment更新自己的数据
        EventBus.getDefault().post(new BaseMsgEvent("/billswitch"));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tx_switch:
                switchRoom();
                break;
            case R.id.rl_hide:
                //更换密码的显示和隐藏模式
                if (!isPwdOpen) {
                    // The visible-password input type shows the text; the else branch restores
                    // text class with the password variation, which masks it again.
                    img_hide.setImageDrawable(getResources().getDrawable(R.mipmap.ic_eye_open_));
                    pwd_pwd_data_0.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    pwd_pwd_data_1.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    pwd_pwd_data_2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    isPwdOpen = true;
                } else {
                    img_hide.setImageDrawable(getResources().getDrawable(R.mipmap.ic_eye_close_));
                    pwd_pwd_data_0.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pwd_pwd_data_1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pwd_pwd_data_2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    isPwdOpen = false;
                }
                break;
            case R.id.rl_pwd_detail:
            case R.id.ll_pwd_data:
                // Requires a selected room and a non-null device list, though an empty list still
                // passes. The extra carries the passwords list that setRoomsData last loaded, cast
                // to Serializable for the intent.
                if (MainActivity.currentRoom == null) {
                    ToastUtil.show(R.string.toast_no_home);
                } else {
                    if (MainActivity.currentRoom.getDevices() == null) {
                        ToastUtil.show(R.string.toast_no_device);
                    } else {
                        Intent management = new Intent(mActivity, PwdManagementActivity.class);
                        management.putExtra("passwords", (Serializable) passwords);
                        startActivity(management);
                    }
                }
                break;
            case R.id.ll_open_action:
                // The lock goes in the "device" extra. With several type-108 devices the last one
                // is sent, and a non-empty list without one sends no extra; a null or empty list
                // sends a new empty Device.
                Intent action = new Intent(mActivity, DoorOpenActionActivity.class);

                if (devices != null && devices.size() > 0) {
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getDeviceType() == 108) {
                            action.putExtra("device", devices.get(i));
                        }
                    }
                } else {
                    Device device = new Device();
                    action.putExtra("device", device);
                }
                startActivity(action);
                break;
            case R.id.water:
                // Opens only when setRoomsData found a water device; the device goes in the
                // "devices" extra.
                if (isWater) {
                    Intent device = new Intent(mActivity, DeviceInfoActivity.class);
                    device.putExtra("devices", deviceWater);
                    startActivity(device);
                }
                break;
            case R.id.electric:
                if (isElectric) {
                    Intent device = new Intent(mActivity, DeviceInfoActivity.class);
                    device.putExtra("devices", deviceElectric);
                    startActivity(device);
                }
                break;
            case R.id.door:
                // The lock opens DeviceLockActivity rather than DeviceInfoActivity, with the same
                // "devices" extra key.
                if (isDoor) {
                    Intent device = new Intent(mActivity, DeviceLockActivity.class);
                    device.putExtra("devices", deviceDoor);
                    startActivity(device);
                }
                break;
            default:

                break;
        }


    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // Matches only the rooms event tagged with this fragment's FRAGMENT_TAG.
        if (baseMsgEvent.getMessageType().equals(Constant.ROOMS + FRAGMENT_TAG)) {
            if (MainActivity.getRoomData() != null && MainActivity.getRoomData().size() > 0) {
                // On a load that is not a refresh, the saved index is restored if it is still in
                // range: a saved "2" gives index 2 with three rooms but 0 with two. With no saved
                // value, "0" is written and the index stays as it was. The saved string must parse
                // as an integer.
                if (!haveRef) {
                    pref = getActivity().getSharedPreferences("data", getActivity().MODE_PRIVATE);
                    if (pref.getString("homeindex", null) != null) {
                        if (MainActivity.getRoomData().size() > Integer.parseInt(pref.getString("homeindex", null))) {
                            currentRoomIndex = Integer.parseInt(pref.getString("homeindex", null));
                        } else {
                            currentRoomIndex = 0;
                        }
                    } else {
                        editor = getActivity().getSharedPreferences("data",
                                getActivity().MODE_PRIVATE).edit();
                        editor.putString("homeindex",
                                "0");
                        editor.commit();
                    }
                }
                // The room list is known to be non-empty here. An index the list has shrunk below,
                // as after a refresh, falls back to 0 as well.
                if (currentRoomIndex >= MainActivity.getRoomData().size()) {
                    currentRoomIndex = 0;
                }
                // The room chosen here becomes the shared current room for the whole activity
                // before it is rendered.
                MainActivity.currentRoom = MainActivity.getRoomData().get(currentRoomIndex);
                setRoomsData();
            }


            // Runs from the view's message queue on the UI thread; it ends the refresh cycle
            // whether or not any rooms arrived, so the next pull starts with haveRef set again.
            SwipeRefreshLayout.post(new Runnable() {//取消刷新进度
                @Override
                public void run() {
                    haveRef = false;
                    SwipeRefreshLayout.setRefreshing(false);
                }
            });

        }

        // A "/roomserror" event ends a pending refresh in the same way and leaves the current room
        // unchanged.
        if (baseMsgEvent.getMessageType().equals("/roomserror")) {
            SwipeRefreshLayout.post(new Runnable() {//取消刷新进度
                @Override
                public void run() {
                    haveRef = false;
                    SwipeRefreshLayout.setRefreshing(false);
                }
            });

        }
    }
}

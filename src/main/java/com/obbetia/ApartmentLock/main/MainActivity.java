/*
 * Hosts the app's three-tab home screen and keeps the logged-in session data (user, rooms, bills,
 * contracts, selected room) in static fields that other screens read through the static getters.
 * For example, the bill detail screen reads the bill history by index. A tab tap goes through
 * switchTabChoosed, which records the tab and updates the icons, and then switchContent, which
 * moves the ViewPager. A swipe comes back through onPageSelected, which keeps the icons in step.
 * Two back presses within 1500 ms finish every activity held by App and clear the session statics.
 */
package com.obbetia.ApartmentLock.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.App;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.main.entity.BillData;
import com.obbetia.ApartmentLock.main.entity.ContractsData;
import com.obbetia.ApartmentLock.main.entity.RoomData;
import com.obbetia.ApartmentLock.main.entity.User;
import com.obbetia.ApartmentLock.main.module.MainLazyFragmentPagerAdapter;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.ToastUtil;

import java.util.LinkedList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();

    private LinearLayout tab0_l, tab1_l, tab2_l;
    private ImageView tab_iv_0, tab_iv_1, tab_iv_2;
    private ViewPager mViewPager;
    /**
     * Index of the selected tab, 0 to 2. The value -1 means none has been chosen yet, so onStart
     * falls back to tab 0. switchContent reads it, so it must be set before switchContent is
     * called.
     */
    private int mCurrntTabInt = -1;
    private Fragment mCurrentFragment;
    /**
     * Process-wide session state shared with other screens. It outlives this activity instance
     * until the exit path of onBackPressed sets it to null.
     */
    public static RoomData currentRoom = null;
    private static List<RoomData> roomDatas;
    private static User user;
    private static List<BillData> billHistoryData;
    private static List<BillData> billData;
    /**
     * Number of back presses in the current exit window; the handler below resets it to 0.
     */
    private int count = 0;
    /**
     * Only message 1, which onBackPressed posts, is acted on: it resets count so that a lone back
     * press expires. Returning false lets the Handler fall through to its own handleMessage.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1)
                count = 0;
            return false;
        }
    });

    /**
     * Filled from App only on the exit path of onBackPressed.
     */
    public LinkedList<BaseActivity> mActivityList;
    public static ContractsData mContractsData;
    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * verifyStoragePermissions requests these as a pair whenever the write permission is missing,
     * using REQUEST_EXTERNAL_STORAGE as the request code.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks if the app has permission to write to device storage
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        try {
            // Only the write permission decides whether to prompt, and nothing is requested if it
            // is already granted. The request is asynchronous, so this returns before the user
            // answers. Any exception is printed and swallowed so that onCreate continues.
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main, false, R.string.action_settings);
        // Runs on every creation, including a re-creation after rotation. When permission is
        // already granted it returns without prompting.
        MainActivity.verifyStoragePermissions(this);
    }

    @Override
    protected void initViews() {
        tab0_l = (LinearLayout) findViewById(R.id.tab_iv_0_l);
        tab1_l = (LinearLayout) findViewById(R.id.tab_iv_1_l);
        tab2_l = (LinearLayout) findViewById(R.id.tab_iv_2_l);
        tab_iv_0 = (ImageView) findViewById(R.id.tab_iv_0);
        tab_iv_1 = (ImageView) findViewById(R.id.tab_iv_1);
        tab_iv_2 = (ImageView) findViewById(R.id.tab_iv_2);
        tab0_l.setOnClickListener(this);
        tab1_l.setOnClickListener(this);
        tab2_l.setOnClickListener(this);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        MainLazyFragmentPagerAdapter adapter = new MainLazyFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                switchTabChoosed(position);

                // Calls onResume on the newly shown page's fragment so it can refresh when reached
                // by a swipe or by setCurrentItem; a null result is skipped.
                mCurrentFragment = ((MainLazyFragmentPagerAdapter) mViewPager.getAdapter()).getCurrentFragment(position);
                if (mCurrentFragment != null) {
                    mCurrentFragment.onResume();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwards the result to every fragment the support FragmentManager holds before the
        // activity's own handling in super. A null list and null entries are skipped.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initDatas() {

    }

    @Override
    public void onBackPressed() {
        // Example: a first press at 0 ms sets count to 1, shows the toast and schedules the reset
        // at 1500 ms. A second press at 1000 ms makes count 2 and exits. A second press at 2000 ms
        // finds count already reset to 0, so it only toasts again.
        count++;
        if (count == 1) {
            ToastUtil.show("再次点击退出");
            handler.sendEmptyMessageDelayed(1, 1500);
        } else { //count=2；
            // Cancels the pending reset so it cannot fire after exit has begun.
            handler.removeMessages(1);
            mActivityList = ((App) MainActivity.this.getApplication()).getActivityList();
            // Finishes every activity App tracks, then clears the shared session statics so that a
            // later launch does not see the previous user's rooms or bills.
            for (int i = 0; i < mActivityList.size(); i++) {
                mActivityList.get(i).finish();

            }
            MainActivity.setBillData(null);
            MainActivity.setBillHistoryData(null);
            MainActivity.setRoomData(null);
            MainActivity.setmContractsData(null);
            MainActivity.setUser(null);
            currentRoom = null;
            MainActivity.this.finish();
            super.onBackPressed();

        }
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restores the last chosen tab when the activity becomes visible again, or opens tab 0 the
        // first time. switchTabChoosed must run first because switchContent reads mCurrntTabInt.
        if (mCurrntTabInt != -1) {
            switchTabChoosed(mCurrntTabInt);
            switchContent();
        } else {
            switchTabChoosed(0);
            switchContent();
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab layout maps to its page index; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.tab_iv_0_l:
                switchTabChoosed(0);
                switchContent();
                break;
            case R.id.tab_iv_1_l:
                switchTabChoosed(1);
                switchContent();
                break;
            case R.id.tab_iv_2_l:
                switchTabChoosed(2);
                switchContent();
                break;

        }
    }

    private void switchContent() {
        // Smooth-scrolls to the recorded tab. If the page changes, the resulting onPageSelected
        // calls switchTabChoosed again with the same index, which leaves the state unchanged.
        mViewPager.setCurrentItem(mCurrntTabInt, true);
    }

    private void switchTabChoosed(int tab) {
        // Recorded even for values outside 0 to 2; such values leave the icon selection as it was.
        mCurrntTabInt = tab;
        switch (tab) {
            case 0:
                tab_iv_0.setSelected(true);
                tab_iv_1.setSelected(false);
                tab_iv_2.setSelected(false);
                break;
            case 1:
                tab_iv_0.setSelected(false);
                tab_iv_1.setSelected(true);
                tab_iv_2.setSelected(false);
                break;
            case 2:
                tab_iv_0.setSelected(false);
                tab_iv_1.setSelected(false);
                tab_iv_2.setSelected(true);
                break;
        }
    }

    /**
     * Accessors for the static session fields. The setters replace the reference, and passing null
     * clears it, as the exit path does.
     */
    public static User getCurrentUser() {
        return user;
    }

    public static void setUser(User currentUser) {
        user = currentUser;
    }

    public static List<RoomData> getRoomData() {
        return roomDatas;
    }

    public static void setRoomData(List<RoomData> roomData) {
        roomDatas = roomData;
    }

    public static void setBillData(List<BillData> bills) {
        billData = bills;
    }

    public static List<BillData> getBillData() {
        return billData;
    }

    public static void setBillHistoryData(List<BillData> billHistory) {
        billHistoryData = billHistory;
    }

    public static List<BillData> getBillHistoryData() {
        return billHistoryData;
    }

    public static void setmContractsData(ContractsData contractsData) {
        mContractsData = contractsData;
    }

    public static ContractsData getmContractsData() {
        return mContractsData;
    }

}

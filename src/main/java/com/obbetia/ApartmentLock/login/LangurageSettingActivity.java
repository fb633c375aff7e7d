/*
 * Lets the user pick simplified Chinese, traditional Chinese or English, each row showing a check
 * image when chosen. initDatas preselects the stored language by simulating a click on its row,
 * and onClick tracks the choice in currentLG. Save applies currentLG through ChangeLanguageHelper
 * and finishes every tracked activity except MainActivity. A Timer then opens PwdLoginActivity and
 * closes this screen.
 */
package com.obbetia.ApartmentLock.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.App;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.ChangeLanguageHelper;
import com.obbetia.ApartmentLock.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class LangurageSettingActivity extends BaseActivity implements View.OnClickListener {


    private RelativeLayout rl_simplified_chinese, rl_traditional_chinese, rl_english;
    private ImageView img_simplified_chinese, img_traditional_chinese, img_english;

    private Button save;

    private Timer timer;
    /**
     * The code passed to ChangeLanguageHelper on save: 1 simplified, 2 English, 3 traditional;
     * before any row is clicked it holds the value from Configure.getAppLanguage().
     */
    private int currentLG;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_langurage_setting_layout, true, R.string.langurage_setting);
    }

    @Override
    protected void initViews() {
        img_simplified_chinese = (ImageView) findViewById(R.id.img_simplified_chinese);
        img_traditional_chinese = (ImageView) findViewById(R.id.img_traditional_chinese);
        img_english = (ImageView) findViewById(R.id.img_english);

        rl_simplified_chinese = (RelativeLayout) findViewById(R.id.rl_simplified_chinese);
        rl_traditional_chinese = (RelativeLayout) findViewById(R.id.rl_traditional_chinese);
        save = (Button) findViewById(R.id.bt_save);
        rl_english = (RelativeLayout) findViewById(R.id.rl_english);

        rl_simplified_chinese.setOnClickListener(this);
        rl_traditional_chinese.setOnClickListener(this);
        rl_english.setOnClickListener(this);
        save.setOnClickListener(this);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void initDatas() {
        currentLG = Configure.getAppLanguage();
        // performClick runs onClick, so the check images and currentLG are set by the same code as
        // a user tap. Stored values 0 and 1 both select simplified Chinese and become 1, while a
        // value outside 0 to 3 selects no row and leaves currentLG unchanged.
        switch (currentLG) {
            case 0:
                rl_simplified_chinese.performClick();
                break;
            case 1:
                rl_simplified_chinese.performClick();
                break;
            case 2:
                rl_english.performClick();
                break;
            case 3:
                rl_traditional_chinese.performClick();
                break;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_simplified_chinese:
                img_simplified_chinese.setVisibility(View.VISIBLE);
                img_traditional_chinese.setVisibility(View.GONE);
                img_english.setVisibility(View.GONE);
                currentLG = 1;
                break;

            case R.id.rl_english:
                img_simplified_chinese.setVisibility(View.GONE);
                img_traditional_chinese.setVisibility(View.GONE);
                img_english.setVisibility(View.VISIBLE);
                currentLG = 2;
                break;

            case R.id.rl_traditional_chinese:
                img_simplified_chinese.setVisibility(View.GONE);
                img_traditional_chinese.setVisibility(View.VISIBLE);
                img_english.setVisibility(View.GONE);
                currentLG = 3;
                break;

            case R.id.bt_save:
                ToastUtil.show(R.string.langurage_setting_);
                ChangeLanguageHelper.changeLanguage(currentLG);
                // 关闭除MainActivity以外的所有Activity
                for (Activity activity : ((App) getApplication()).getActivityList()) {
                    if(activity instanceof MainActivity) {
                        continue;
                    }
                    activity.finish();
                }

                // A timer left by an earlier tap is cancelled first. The task first runs after
                // 1000 ms on the Timer's background thread, and its first step cancels the timer,
                // so the 2000 ms period never triggers a second run and the login screen opens once.
                stopTimer();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stopTimer();

                        Intent login = new Intent(LangurageSettingActivity.this, PwdLoginActivity.class);
                        startActivity(login);
                        finish();
                    }
                }, 1000, 2000);
                break;

            default:
                break;
        }
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {

    }

    /**
     * Cancels and clears the timer; the null check makes a repeated call do nothing.
     */
    private void stopTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }
}

/*
 * Screen that shows the app's own version name. initDatas looks up this package's versionName and
 * formats it into R.string.my_version_name. The other overrides are empty, and it reacts to no
 * events.
 */
package com.obbetia.ApartmentLock.main.my;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

//版本信息：显示应用的版本名
public class MyVersionActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_version_layout, true, R.string.my_version);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initDatas() {
        // An empty default means the label still appears, with an empty version, when the package
        // lookup fails.
        String versionName = "";
        try {
            // Flags 0 ask for no extra package data; only versionName is read.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tx_version_name)).setText(getString(R.string.my_version_name, versionName));
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {

    }
}

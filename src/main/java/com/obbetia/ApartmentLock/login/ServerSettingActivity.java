/*
 * Lets the user point the app at a server: scheme ("host", e.g. http or https), address ("ip")
 * and port are kept in the "data" prefs that BaseActivity reads on every screen. Saving also sets
 * ApiManager's URLs and rebuilds Retrofit, so the next request already goes to the new server.
 */
package com.obbetia.ApartmentLock.login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.http.ApiManager;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.utils.ToastUtil;

public class ServerSettingActivity extends BaseActivity implements View.OnClickListener {
    private EditText ed_host, ed_ip, ed_port;
    private SharedPreferences pref;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_setting_layout, true, R.string.server_setting);
    }

    @Override
    protected void initViews() {
        ed_host = (EditText) findViewById(R.id.ed_server_host);
        ed_ip = (EditText) findViewById(R.id.ed_server_ip);
        ed_port = (EditText) findViewById(R.id.ed_server_port);
        findViewById(R.id.bt_server_save).setOnClickListener(this);
    }

    @Override
    protected void initDatas() {
        pref = getSharedPreferences("data", MODE_PRIVATE);
        ed_host.setText(pref.getString("host", ""));
        ed_ip.setText(pref.getString("ip", ""));
        ed_port.setText(pref.getString("port", ""));
    }

    @Override
    public void onClick(View v) {
        String host = ed_host.getText().toString().trim();
        String ip = ed_ip.getText().toString().trim();
        String port = ed_port.getText().toString().trim();
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
            ToastUtil.show(R.string.server_setting_empty);
            return;
        }
        pref.edit().putString("host", host).putString("ip", ip).putString("port", port).commit();
        ApiManager.BASE_URL = host + "://" + ip + ":" + port;
        ApiManager.BASE_URLhead = ApiManager.BASE_URL;
        ApiManager.buildRetrofit();
        ToastUtil.show(R.string.server_setting_saved);
        finish();
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {

    }
}

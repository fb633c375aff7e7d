/*
 * Screen that shows an Alipay payment outcome from the launching intent's extras. It shows one of
 * two fixed strings, and its close button finishes the activity. The event handler is empty.
 */
package com.obbetia.ApartmentLock.pay.alipay;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

//支付宝支付结果：extra "resultStatus" 为 "9000" 表示支付成功
public class ALIPayEntryActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three-argument setContentView belongs to BaseActivity; its second and third
        // arguments are passed as they stand.
        setContentView(R.layout.activity_alipay_entry_layout, true, R.string.pay_result);
    }

    @Override
    protected void initViews() {
        findViewById(R.id.bt_pay_result_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initDatas() {
        // Only the exact string "9000" counts as paid. A missing extra gives null, and any other
        // code, such as "6001", shows the failure text.
        boolean paid = "9000".equals(getIntent().getStringExtra("resultStatus"));
        ((TextView) findViewById(R.id.tx_pay_result)).setText(paid ? R.string.pay_result_success : R.string.pay_result_fail);
    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {

    }
}

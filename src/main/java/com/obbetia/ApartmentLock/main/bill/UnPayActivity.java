/*
 * Shows one pending order passed in the launching intent under "paynum" and lets the user pay or
 * delete it. Confirming sends the order's prepay string either to Alipay on a worker thread or to
 * WeChat as a PayReq, depending on the channel code. Alipay's result returns through mHandler on
 * the main thread, which finishes this screen and opens ALIPayEntryActivity. Cancelling asks
 * BillModel to delete the order, shows a loading dialog, and waits in handleMsgEvent for the
 * delete event.
 */
package com.obbetia.ApartmentLock.main.bill;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.base.BaseActivity;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.main.entity.PayData;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;
import com.obbetia.ApartmentLock.pay.alipay.ALIPayEntryActivity;
import com.obbetia.ApartmentLock.pay.alipay.AuthResult;
import com.obbetia.ApartmentLock.pay.alipay.PayResult;
import com.obbetia.ApartmentLock.utils.DialogUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnPayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both as the log tag and as BillModel's event suffix, which handleMsgEvent matches
     * against.
     */
    private String TAG = UnPayActivity.class.getSimpleName();
    private BillModel billModel;

    //支付金额
    private TextView total;
    //支付方式图标
    private ImageView payicon;
    private TextView paystyle;
    private TextView name;
    private TextView createtime;
    private TextView stoptime;

    //确认支付和取消支付
    private TextView ok;
    private TextView cancel;

    /**
     * Created when cancel is tapped and closed when the delete succeeds or fails.
     */
    private Dialog mDialog;//弹出框

    /**
     * Set once in initDatass from the "paynum" extra; both buttons act on it.
     */
    PayData payData;

    //权限请求码
    private static final int PERMISSIONS_REQUEST_CODE = 1002;


    /**
     * 支付宝
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Created with no explicit Looper, so it binds to the thread constructing the activity, the
     * main thread. Messages sent from the Alipay worker thread are therefore handled on the UI
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();

                    // Whatever the outcome, this screen closes and ALIPayEntryActivity opens. That
                    // activity learns the result only from the "resultStatus" extra, "9000" or
                    // "0".
                    Intent intent = new Intent(UnPayActivity.this, ALIPayEntryActivity.class);
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Log.e(TAG, "支付成功: " + payResult);
                        intent.putExtra("resultStatus", "9000");
                    } else {
                        Log.e(TAG, "支付失败: " + payResult);
                        intent.putExtra("resultStatus", "0");
                    }
                    // finish only schedules this activity to close, so the startActivity call
                    // right after still launches from its context.
                    finish();
                    startActivity(intent);
                    break;
                }
                // Authorization results only raise an alert dialog and never close the screen.
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        showAlert(UnPayActivity.this, "授权成功: " + authResult);
                    } else {
                        // 其他状态值则为授权失败
                        showAlert(UnPayActivity.this, "授权失败: " + authResult);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_unpay);
        // Views must be bound before initDatass writes the order's fields into them.
        initViewss();
        initDatass();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initDatas() {

    }

    private void initViewss() {
        total = findViewById(R.id.unpay_total);
        payicon = findViewById(R.id.unpay_paystyle);
        paystyle = findViewById(R.id.unpay_paystylename);
        name = findViewById(R.id.unpay_payname);

        createtime = findViewById(R.id.unpay_create);
        stoptime = findViewById(R.id.unpay_stop);

        ok = findViewById(R.id.unpay_ok);
        cancel = findViewById(R.id.unpay_cancel);

        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);

        ok.setEnabled(true);

    }

    private void initDatass() {
        billModel = new BillModel(TAG);

        // The request is asynchronous and does not hold up the rest of setup; its outcome only
        // drives a toast.
        requestPermission();

        payData = (PayData) getIntent().getSerializableExtra("paynum");
        Log.e(TAG, "paydata = " + (payData != null ? payData.getPrice() : null));
        // Without the extra, every view keeps its layout default.
        if (payData != null) {

            total.setText("¥" + payData.getPrice());

            // Channel "1" shows the pay2 icon and text, and "2" shows the pay1 ones. onClick uses
            // the same codes to pick Alipay for "1" and WeChat for "2". Any other code leaves the
            // icon unchanged.
            if (payData.getChannel().equals("1")) {
                payicon.setBackground(getResources().getDrawable(R.drawable.pay2));
                paystyle.setText(getResources().getText(R.string.pay2));
            } else if (payData.getChannel().equals("2")) {
                payicon.setBackground(getResources().getDrawable(R.drawable.pay1));
                paystyle.setText(getResources().getText(R.string.pay1));
            }

            name.setText(payData.getSubject());

            createtime.setText(payData.getCreateTime());
            stoptime.setText(payData.getExpirationTime());
        }

    }

    @Override
    protected void handleMsgEvent(BaseMsgEvent baseMsgEvent) {
        // The suffix on the delete-success type keeps events raised for other screens from
        // closing this one; a failed delete only closes the loading dialog.
        if (baseMsgEvent.getMessageType().equals(Constant.PAYDELTET + TAG)) {
            DialogUtils.closeDialog(mDialog);
            Log.e(TAG, "删除成功");
            finish();
        } else if (baseMsgEvent.getMessageType().equals("/pay/paydeleteerror")) {
            DialogUtils.closeDialog(mDialog);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unpay_ok:
                // A channel other than "1" or "2" starts no payment, but the toast and button
                // disabling below still happen.
                if (payData.getChannel().equals("1")) {
                    ALIpay(payData.getPrepay());
                } else if (payData.getChannel().equals("2")) {
                    WXpay(payData.getPrepay());
                }
                Toast.makeText(this, getResources().getText(R.string.loading) + "", Toast.LENGTH_SHORT).show();
                // Disabling the button keeps a second tap from launching a second payment while
                // the first is in flight.
                ok.setEnabled(false);
                break;
            case R.id.unpay_cancel:
                // The reply is observed on the main thread and so runs only after this click
                // handler returns. That guarantees mDialog is assigned before handleMsgEvent tries
                // to close it.
                billModel.paylistdelete(payData.getId());
                mDialog = DialogUtils.createLoadingDialog(this, getResources().getText(R.string.loading) + "");
                break;
        }
    }

    private void WXpay(String response) {
        try {
            // The prepay string must be a JSON object holding appid, partnerid, prepayid,
            // noncestr, timestamp, package and sign. getString throws JSONException if any key is
            // missing; then no request is sent and the screen stays open.
            JSONObject object = new JSONObject(response);
            String appId = object.getString("appid");
            Log.e(TAG, "weixing appid=" + appId);
            PayReq request = new PayReq();
            request.appId = object.getString("appid");
            request.partnerId = object.getString("partnerid");
            request.prepayId = object.getString("prepayid");
            request.nonceStr = object.getString("noncestr");
            request.timeStamp = object.getString("timestamp");
            request.packageValue = object.getString("package");
            request.sign = object.getString("sign");
            request.extData = "app data";
            Log.e(TAG, "appid =" + object.getString("appid"));
            Log.e(TAG, "partnerid =" + object.getString("partnerid"));
            Log.e(TAG, "prepayid =" + object.getString("prepayid"));
            Log.e(TAG, "noncestr =" + object.getString("noncestr"));
            Log.e(TAG, "timestamp =" + object.getString("timestamp"));
            Log.e(TAG, "package =" + object.getString("package"));
            Log.e(TAG, "sign =" + object.getString("sign"));
            // sendReq hands the request to the WeChat app, and the screen closes at once; this
            // class never receives the WeChat payment result.
            BaseActivity.iwxapi.sendReq(request);

            finish();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void ALIpay(String payinfo) {
        // 订单信息
        final String data = payinfo;

        Log.e(TAG, "alipay data=" + data);
        // payV2 blocks until the user leaves the Alipay flow, so it must run off the main thread.
        // Its result map is forwarded to mHandler tagged SDK_PAY_FLAG.
        final Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(UnPayActivity.this);
            // 支付宝支付
            Map<String, String> result = alipay.payV2(data, true);
            Log.i("msp", result.toString());

            // 支付结果
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);

        };
        // 在子线程中调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    /**
     * Builds an alert whose only button just dismisses it; the null listener means nothing runs on
     * dismiss.
     */
    private static void showAlert(Context ctx, String info) {
        showAlert(ctx, info, null);
    }

    private static void showAlert(Context ctx, String info, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(ctx)
                .setMessage(info)
                .setPositiveButton("确定", null)
                .setOnDismissListener(onDismiss)
                .show();
    }


    //申请权限
    private void requestPermission() {
        // Both permissions are requested together whenever either one is missing.
        boolean hasPermissionDevice = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean hasPermissionStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermissionDevice || !hasPermissionStorage) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, PERMISSIONS_REQUEST_CODE);
        }
    }

    // 处理权限申请的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {

                // An empty result array means the request was interrupted, and it is treated the
                // same as a refusal.
                if (grantResults.length == 0) {
                    showToast(this, "无法获取支付宝 SDK 所需的权限, 请到系统设置开启");
                    return;
                }

                // A single denial is enough to show the failure toast; the success toast appears
                // only when every entry is granted.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        showToast(this, "无法获取支付宝 SDK 所需的权限, 请到系统设置开启");
                        return;
                    }
                }
                showToast(this, "支付宝 SDK 所需的权限已经正常获取");
            }
            break;
            default:

        }
    }


    private static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

}

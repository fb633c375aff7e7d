/*
 * Wraps the bill and payment HTTP calls and turns each reply into an EventBus message instead of
 * returning it. Every method builds its request through ApiManager's common API, runs it on the io
 * scheduler, and delivers the outcome on the Android main thread. It then posts a BaseMsgEvent
 * whose type is a fixed path with the constructor's name appended, so each screen acts only on the
 * replies it asked for. Failures go to ApiErrorHelper; the payment calls also post a fixed error
 * path with no suffix, which every listener receives. The two bill lists go to static MainActivity
 * setters rather than onto the event.
 */
package com.obbetia.ApartmentLock.main.bill;

import android.util.Log;

import com.obbetia.ApartmentLock.base.Configure;
import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.http.ApiErrorHelper;
import com.obbetia.ApartmentLock.http.ApiManager;
import com.obbetia.ApartmentLock.http.BaseResponse;
import com.obbetia.ApartmentLock.http.SampleObserver;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.BillData;
import com.obbetia.ApartmentLock.main.entity.PayData;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

public class BillModel {
    public static String TAG = BillModel.class.getSimpleName();
    private ApiManager api = ApiManager.getInstance();
    /**
     * Suffix appended to every success event type. UnPayActivity passes its own TAG
     * "UnPayActivity", so its delete success arrives as "/pay/paydeleteUnPayActivity".
     */
    private String mActivity;

    public BillModel(String name) {
        mActivity = name;
    }

    //账单
    public void getBilllist(long roomId) {
        // The request is subscribed on the io scheduler and observed on the main thread, so onNext
        // and onError may touch UI state. This method returns at once, and the list arrives only
        // through the event.
        api.getCommonApi().billlist(roomId, Configure.getAppLanguageStr())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {

                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {

                }).subscribe(new SampleObserver<BaseResponse<List<BillData>>>() {

            @Override
            public void onError(Throwable e) {
                // Errors only reach the shared handler and no event is posted, so a listener
                // waiting for "/bill"+name hears nothing on failure.
                ApiErrorHelper.handleError(e);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse<List<BillData>> baseResponse) {
                Log.d(TAG, "onNext: " + baseResponse);
                // The list is handed to MainActivity before the event is posted, so this setter
                // has already run when any subscriber reacts. The event itself carries no data.
                MainActivity.setBillData(baseResponse.getData());
                EventBus.getDefault().post(new BaseMsgEvent(Constant.BILL + mActivity));
            }
        });
    }

    //历史账单
    public void getBillhistorylist(long roomId) {
        api.getCommonApi().billhistory(roomId).subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {

                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {

                }).subscribe(new SampleObserver<BaseResponse<List<BillData>>>() {
            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse<List<BillData>> baseResponse) {
                // Same pattern as the current bill list, but with the history setter and the
                // "/bill/history" prefix; failures again post nothing.
                MainActivity.setBillHistoryData(baseResponse.getData());
                EventBus.getDefault().post(new BaseMsgEvent(Constant.BILLHISTORY + mActivity));
            }
        });
    }


    //将支付ID和方式传给后台生成账单
    public void payment(String paymentId, String channel) {
        // packageParams pairs the two arrays by index, so names and values must stay in the same
        // order and have the same length.
        RequestBody body = api.packageParams(
                new String[]{"paymentId", "channel"},
                new Object[]{paymentId, channel});

        api.getCommonApi().payment(body).subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                })
                .subscribe(new SampleObserver<BaseResponse<Map<String, String>>>() {
                    @Override
                    public void onError(Throwable e) {
                        ApiErrorHelper.handleError(e);
                        // The error type has no name suffix, so every screen listening for it sees
                        // it, whichever instance made the call.
                        BaseMsgEvent event = new BaseMsgEvent("/pay/paymneterror");
                        EventBus.getDefault().post(event);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(BaseResponse<Map<String, String>> baseResponse) {
                        Log.e(TAG, "微信支付参数 =" + baseResponse);
                        // The reply's data map rides on the event; with name "X" the type becomes
                        // "/pay/paymnetX".
                        BaseMsgEvent event = new BaseMsgEvent(Constant.PAYMENT + mActivity);
                        event.setData(baseResponse.getData());
                        EventBus.getDefault().post(event);
                    }
                });
    }

    //支付宝

    /**
     * 直接生成账单
     */
    public void payment2(String paymentId, String channel) {
        RequestBody body = api.packageParams(
                new String[]{"paymentId", "channel"},
                new Object[]{paymentId, channel});

        // Same body as payment but sent to the payment2 endpoint. The reply is typed as a raw
        // BaseResponse, so the attached data is an untyped object that the subscriber must cast
        // itself.
        api.getCommonApi().payment2(body).subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                })
                .subscribe(new SampleObserver<BaseResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        ApiErrorHelper.handleError(e);
                        // A fixed, unsuffixed error type separate from payment's, so listeners can
                        // tell which call failed.
                        BaseMsgEvent event = new BaseMsgEvent("/pay/paymnetalierror");
                        EventBus.getDefault().post(event);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(BaseResponse baseResponse) {
                        Log.e(TAG, "支付宝支付参数 =" + baseResponse);
                        BaseMsgEvent event = new BaseMsgEvent("/pay/paymnetali" + mActivity);
                        event.setData(baseResponse.getData());
                        EventBus.getDefault().post(event);
                    }
                });
    }

    /**
     * 待支付账单
     */
    public void unpaylist(String paymentId) {
        // Long.parseLong throws NumberFormatException on an empty or non-numeric id before any
        // request is made. That exception reaches the caller, not onError.
        api.getCommonApi().unpaylist(Long.parseLong(paymentId))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                })
                .subscribe(new SampleObserver<BaseResponse<PayData>>() {
                    @Override
                    public void onError(Throwable e) {
                        ApiErrorHelper.handleError(e);
                        // The failure type carries no suffix; the success type below carries the
                        // caller's name.
                        BaseMsgEvent event = new BaseMsgEvent("/pay/paylisterror");
                        EventBus.getDefault().post(event);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(BaseResponse<PayData> baseResponse) {
                        BaseMsgEvent event = new BaseMsgEvent(Constant.PAYLIST + mActivity);
                        // On success the PayData payload is attached to the event for the
                        // subscriber to read.
                        event.setData(baseResponse.getData());
                        EventBus.getDefault().post(event);
                    }
                });
    }


    /**
     * 删除未支付订单
     */
    public void paylistdelete(String id) {
        // The id must parse as a decimal long, as in unpaylist; otherwise the exception is thrown
        // here and no request is sent.
        api.getCommonApi().deletepaylist(Long.parseLong(id))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                })
                .subscribe(new SampleObserver<BaseResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        ApiErrorHelper.handleError(e);
                        BaseMsgEvent event = new BaseMsgEvent("/pay/paydeleteerror");
                        EventBus.getDefault().post(event);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(BaseResponse baseResponse) {
                        BaseMsgEvent event = new BaseMsgEvent(Constant.PAYDELTET + mActivity);
                        // Unlike the other calls, the whole BaseResponse is attached, not just its
                        // data. UnPayActivity reacts to this type by closing its loading dialog
                        // and finishing.
                        event.setData(baseResponse);
                        EventBus.getDefault().post(event);
                    }
                });
    }
}

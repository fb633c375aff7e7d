/*
 * Wraps the user-related HTTP calls: editing name, phone and email, uploading an avatar, logging
 * out and fetching contracts. Each method builds its request, runs it on the io scheduler and
 * observes the result on the main thread. Results are reported only through EventBus. On any
 * onNext a BaseMsgEvent is posted whose type is an endpoint path plus the mActivity string given
 * to the constructor. On error ApiErrorHelper.handleError is called and no event is posted, so
 * callers never receive a failure event and must filter their own path + tag in handleMsgEvent.
 */
package com.obbetia.ApartmentLock.main.my;

import android.util.Log;

import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.http.ApiErrorHelper;
import com.obbetia.ApartmentLock.http.ApiManager;
import com.obbetia.ApartmentLock.http.BaseResponse;
import com.obbetia.ApartmentLock.http.SampleObserver;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.ContractsData;
import com.obbetia.ApartmentLock.main.entity.LoginData;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

/**
 * 个人信息Model层
 */

public class MyInfoModel {
    private ApiManager api = ApiManager.getInstance();
    /**
     * Suffix for every posted event type, e.g. "/users/editname" with "MyInfoActivity" gives
     * "/users/editnameMyInfoActivity".
     */
    private String mActivity;
    public MyInfoModel(String Activity) {
        mActivity = Activity;
    }

    public void editUser(long id,String name) {
        // Names and values are passed as two arrays in matching order, so "name" pairs with name
        // and "id" with id.
        String[] propertyNames = new String[]{"name", "id"};
        Object[] propertyValues = new Object[]{name,id};
        RequestBody requestBody = api.packageParams(propertyNames, propertyValues);
        // The subscribeOn nearest the source decides where the request runs, so it runs on io and
        // the later subscribeOn(mainThread) does not move it; observeOn delivers the callbacks on
        // the main thread, where listeners may update views.
        api.getCommonApi().editUser(requestBody)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                })
                .subscribe(new SampleObserver<BaseResponse<LoginData>>() {
                    @Override
                    public void onError(Throwable e) {
                        ApiErrorHelper.handleError(e);
                    }
                    @Override
                    public void onComplete() {
                    }
                    @Override
                    public void onNext(BaseResponse<LoginData> response) {
                        // Posted for every response without checking its contents; the LoginData
                        // payload is not read.
                        EventBus.getDefault().post(new BaseMsgEvent(Constant.EDIT_NAME + mActivity));
                    }
                });
    }
    /**
     * Same flow as editUser but sends the phone field; success is posted as "/users/phone" +
     * mActivity.
     */
    public void editPhone(long id,String phone) {
        String[] propertyNames = new String[]{"phone", "id"};
        Object[] propertyValues = new Object[]{phone,id};
        RequestBody requestBody = api.packageParams(propertyNames, propertyValues);
        api.getCommonApi().editPhone(requestBody)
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
                    }
                    @Override
                    public void onComplete() {
                    }
                    @Override
                    public void onNext(BaseResponse response) {
                        EventBus.getDefault().post(new BaseMsgEvent(Constant.PHONE + mActivity));
                    }
                });
    }
    /**
     * Same flow as editUser but sends the email field to editEmails; success is posted as
     * "/users/email" + mActivity.
     */
    public void editEmail(long id,String email) {
        String[] propertyNames = new String[]{"email", "id"};
        Object[] propertyValues = new Object[]{email,id};
        RequestBody requestBody = api.packageParams(propertyNames, propertyValues);
        api.getCommonApi().editEmails(requestBody)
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
                    }
                    @Override
                    public void onComplete() {
                    }
                    @Override
                    public void onNext(BaseResponse response) {
                        EventBus.getDefault().post(new BaseMsgEvent(Constant.EMAIL + mActivity));
                    }
                });
    }

    public void changeHead(long id,String head) {
        // The image is sent as a single base64 property holding a data URI; the user id is passed
        // to changeHead as a separate argument.
        String[] propertyNames = new String[]{"base64"};
        // Every CR and LF is removed so that Base64 text wrapped into lines becomes one line, e.g.
        // "ab\ncd" becomes "abcd", before the data:image/png;base64, prefix is added.
        Object[] propertyValues = new Object[]{"data:image/png;base64,"+head.replaceAll("\r|\n","")};
        RequestBody requestBody = api.packageParams(propertyNames, propertyValues);
        Log.e("myinfomodel", "data:image/png;base64,"+head.replaceAll("\r|\n",""));
        api.getCommonApi().changeHead(id,requestBody)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                })
                .subscribe(new SampleObserver<BaseResponse<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        ApiErrorHelper.handleError(e);
                    }
                    @Override
                    public void onComplete() {
                    }
                    @Override
                    public void onNext(BaseResponse<String> response) {
                        Log.e("MyInfoModel", "response.data="+response.getData());
                        // MyFragment listens for "/user/head" plus its own tag and only then shows
                        // the new bitmap.
                        EventBus.getDefault().post(new BaseMsgEvent(Constant.HEAD + mActivity));

                    }
                });
    }

    /**
     * Sends the id and channle exactly as given; the logout event is posted on any response.
     */
    public void logout(Long id,String channle){
        api.getCommonApi().logout(id,channle)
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
                    }
                    @Override
                    public void onComplete() {
                    }
                    @Override
                    public void onNext(BaseResponse response) {
                        EventBus.getDefault().post(new BaseMsgEvent(Constant.LOGOUT + mActivity));
                    }
                });
    }
    public void contracts(Long id){
        api.getCommonApi().contracts(id)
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
                    }
                    @Override
                    public void onComplete() {
                    }
                    @Override
                    public void onNext(BaseResponse response) {
                        // The response body is not stored, so listeners learn only that the call
                        // returned.
                        EventBus.getDefault().post(new BaseMsgEvent(Constant.CONTRACTS + mActivity));
                    }
                });
    }
    /**
     * startPage and pageSize are forwarded unchanged, with no range check.
     */
    public void contractsList(long id,int startPage,int pageSize){
        api.getCommonApi().contractsList(id,startPage,pageSize)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                })
                .subscribe(new SampleObserver<BaseResponse<ContractsData>>() {
                    @Override
                    public void onError(Throwable e) {
                        ApiErrorHelper.handleError(e);
                    }
                    @Override
                    public void onComplete() {
                    }
                    @Override
                    public void onNext(BaseResponse<ContractsData> response) {
                        // The page is stored through MainActivity.setmContractsData before the
                        // event is posted, so a listener handling "/users/contracts" can read it
                        // from MainActivity.
                        MainActivity.setmContractsData(null);
                        MainActivity.setmContractsData(response.getData());
                        EventBus.getDefault().post(new BaseMsgEvent(Constant.CONTRACTSLIST + mActivity));
                    }
                });
    }

}

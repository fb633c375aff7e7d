/*
 * Wraps five account calls of the common API (captcha request, captcha check, registration, login
 * and password reset) as fire-and-forget requests whose results reach screens through EventBus
 * rather than return values. Each method packs its arguments into a request body, runs the request
 * off the main thread and delivers the outcome on the main thread. Success events for code,
 * verification, login and reset append the caller's tag given to the constructor, so the screen
 * with that tag can match them; registration's success event carries no tag. Registration and
 * login also store the returned user and token before announcing success.
 */
package com.obbetia.ApartmentLock.login;

import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.http.ApiErrorHelper;
import com.obbetia.ApartmentLock.http.ApiManager;
import com.obbetia.ApartmentLock.http.BaseResponse;
import com.obbetia.ApartmentLock.http.SampleObserver;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.MainUtil;
import com.obbetia.ApartmentLock.main.entity.LoginData;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

public class LoginModel {

    /**
     * Shared API manager taken once in the constructor; all five methods go through its common API
     * and its parameter packing.
     */
    private ApiManager api;
    /**
     * Caller tag appended to most success event names so the posting screen can pick out its own
     * results; it is a plain string, not an Activity reference.
     */
    private String mActivity;

    public LoginModel(String mActivity) {
        this.api = ApiManager.getInstance();
        this.mActivity = mActivity;
    }

    /**
     * Requests a captcha for the account. Success posts GET_CODE plus the tag; any error first
     * goes to ApiErrorHelper, then the fixed '/captchas/generationerror' event is posted, which
     * carries no tag.
     */
    public void getCode(String account, int accountType, int captchaType, String language) {
        // Names and values are parallel arrays, each name at the same index as its value, so
        // adding or reordering a parameter has to change both arrays together.
        RequestBody requestBody = api.packageParams(new String[]{"account", "accountType", "captchaType", "language"}, new Object[]{account, accountType, captchaType, language});
        // The first subscribeOn decides where the request itself is subscribed (the io pool); the
        // later mainThread subscribeOn only decides where the doOnSubscribe hook runs, and
        // observeOn brings every callback back to the main thread so receivers can touch views.
        api.getCommonApi().getCode(requestBody)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {

                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                })
                .subscribe(new SampleObserver<BaseResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        ApiErrorHelper.handleError(e);
                        EventBus.getDefault().post(new BaseMsgEvent("/captchas/generationerror"));
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(BaseResponse response) {
                        EventBus.getDefault().post(new BaseMsgEvent(Constant.GET_CODE + mActivity));
                    }
                });
    }

    /**
     * Checks a typed captcha against the account. Success posts VERIFICATION plus the tag; an
     * error only goes to ApiErrorHelper and posts no event, so a waiting screen hears nothing on
     * failure.
     */
    public void verification(String account, String captcha, int captchaType) {
        RequestBody requestBody = api.packageParams(new String[]{"account", "captcha", "captchaType"}, new Object[]{account, captcha, captchaType});
        api.getCommonApi().verification(requestBody)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {

                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {

                    }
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
                        EventBus.getDefault().post(new BaseMsgEvent(Constant.VERIFICATION + mActivity));
                    }
                });
    }

    /**
     * Creates the account; unlike the captcha and reset calls, the response carries LoginData with
     * the user and token.
     */
    public void register(String account, String password, int accountType, int userType) {
        RequestBody requestBody = api.packageParams(new String[]{"account", "password", "accountType", "userType"}, new Object[]{account, password, accountType, userType});
        api.getCommonApi().register(requestBody)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {

                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {

                    }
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
                        // User and token are stored before the event is posted, so a receiver of
                        // REGISTER can already rely on them; this event has no caller tag, so it
                        // is not tied to one screen.
                        MainActivity.setUser(response.getData().getUser());
                        MainUtil.setToken(response.getData().getToken());

                        EventBus.getDefault().post(new BaseMsgEvent(Constant.REGISTER));
                    }
                });
    }

    /**
     * Sends password or captcha credentials as chosen by loginMode; the password screen passes
     * null for the captcha.
     */
    public void login(String account, int accountType, int userType, String password, int loginMode, String captcha, String language, String deviceId) {
        RequestBody requestBody = api.packageParams(new String[]{"account", "accountType", "userType", "password", "loginMode", "captcha", "language", "deviceId"}, new Object[]{account, accountType, userType, password, loginMode, captcha, language, deviceId});
        api.getCommonApi().login(requestBody)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {

                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                })
                .subscribe(new SampleObserver<BaseResponse<LoginData>>() {
                    @Override
                    public void onError(Throwable e) {
                        // The fixed failure event is posted before ApiErrorHelper runs, the
                        // reverse of getCode and resetting; the password screen uses it to record
                        // a failed attempt.
                        EventBus.getDefault().post(new BaseMsgEvent("/users/loginerror"));
                        ApiErrorHelper.handleError(e);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(BaseResponse<LoginData> response) {
                        // As in register, user and token are saved before LOGIN plus the tag is
                        // posted, so a screen that opens MainActivity on that event finds them
                        // set.
                        MainActivity.setUser(response.getData().getUser());
                        MainUtil.setToken(response.getData().getToken());
                        EventBus.getDefault().post(new BaseMsgEvent(Constant.LOGIN + mActivity));
                    }
                });
    }

    /**
     * Resets the password with a captcha. Success posts RESETTING plus the tag; errors go to
     * ApiErrorHelper and then to the fixed '/password/resettingerror' event.
     */
    public void resetting(String account, int accountType, String password, String captcha) {
        RequestBody requestBody = api.packageParams(new String[]{"account", "accountType", "password", "captcha"}, new Object[]{account, accountType, password, captcha});
        api.getCommonApi().resetting(requestBody)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {

                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                })
                .subscribe(new SampleObserver<BaseResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        ApiErrorHelper.handleError(e);
                        EventBus.getDefault().post(new BaseMsgEvent("/password/resettingerror"));
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(BaseResponse response) {
                        EventBus.getDefault().post(new BaseMsgEvent(Constant.RESETTING + mActivity));
                    }
                });
    }
}

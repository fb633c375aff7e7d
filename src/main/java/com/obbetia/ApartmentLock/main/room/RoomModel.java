/*
 * RoomModel sends the lock app's REST calls for rooms, lock passwords, open logs, device data and
 * password sync, and reports every outcome by posting a BaseMsgEvent on the default EventBus
 * instead of returning values. Each method builds its request, sometimes as a RequestBody from
 * packageParams, runs it on the IO scheduler and receives callbacks on the Android main thread.
 * Most success events are tagged with a Constant prefix plus the mActivity string given to the
 * constructor, so a screen only reacts to events carrying its own suffix. Error events use fixed
 * tags after ApiErrorHelper has handled the throwable. The only shared state is that suffix and
 * the ApiManager singleton.
 */
package com.obbetia.ApartmentLock.main.room;

import android.util.Log;

import com.obbetia.ApartmentLock.base.Constant;
import com.obbetia.ApartmentLock.http.ApiErrorHelper;
import com.obbetia.ApartmentLock.http.ApiManager;
import com.obbetia.ApartmentLock.http.BaseResponse;
import com.obbetia.ApartmentLock.http.SampleObserver;
import com.obbetia.ApartmentLock.main.MainActivity;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.DeviceData;
import com.obbetia.ApartmentLock.main.entity.DeviceList;
import com.obbetia.ApartmentLock.main.entity.DeviceLog;
import com.obbetia.ApartmentLock.main.entity.OpenLogData;
import com.obbetia.ApartmentLock.main.entity.RoomData;
import com.obbetia.ApartmentLock.main.entity.SyncPassword;
import com.obbetia.ApartmentLock.main.entity.deletepwd;
import com.obbetia.ApartmentLock.main.response.event.BaseMsgEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

public class RoomModel {
    /**
     * Singleton taken once per model; all methods reach the backend through its getCommonApi()
     * service and build request bodies with its packageParams overloads.
     */
    private  ApiManager api = ApiManager.getInstance();
    /**
     * Suffix appended to most success tags; a model built with "X" posts Constant.ROOMS + "X"
     * after getRooms, so the caller must subscribe to exactly that concatenated name.
     */
    private String mActivity;

    public RoomModel(String mActivity)
    {
          this.mActivity =mActivity;
    }
    /**
     * Loads the rooms of one tenant; the result is not returned but stored through
     * MainActivity.setRoomData and announced by event.
     */
    public void getRooms(long tenantId) {
        // The subscribeOn nearest the source wins, so the network call runs on the IO pool; the
        // later subscribeOn(mainThread) only moves the upstream subscription step that passes
        // through doOnSubscribe, and observeOn delivers onNext and onError on the main thread so
        // handlers may touch views.
        api.getCommonApi().rooms(tenantId).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                }).subscribe(new SampleObserver<BaseResponse<List<RoomData>>>() {
            @Override
            public void onError(Throwable e) {
                // Error handling runs before the event is posted; the error tag has no mActivity
                // suffix, so every subscriber listening for "/roomserror" receives it whichever
                // screen started the call.
                ApiErrorHelper.handleError(e);
                BaseMsgEvent roomserror = new BaseMsgEvent("/roomserror");
                EventBus.getDefault().post(roomserror);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse<List<RoomData>> roomBaseResponse) {
                // The list is stored before the event is posted, so a subscriber that reads the
                // room data while handling the event already sees the new list; swapping these two
                // lines would let it read stale data.
                MainActivity.setRoomData(roomBaseResponse.getData());
                // The event carries no payload; listeners read the rooms from MainActivity
                // instead.
                BaseMsgEvent roomsApk = new BaseMsgEvent(Constant.ROOMS + mActivity);
                EventBus.getDefault().post(roomsApk);
            }

        });
    }

    /**
     * Creates or changes a lock password through the passwords endpoint; action, type and createBy
     * are passed through unchanged and the response body is ignored, only success or failure is
     * reported.
     */
    public void  passwords(String gatewaySnid, long deviceId,String username,int action,String password,String startTime,String endTime,int type,long createBy){
        // The key array and the value array are parallel, so the name at position i is paired with
        // the value at position i; a new field must be inserted at the same index in both or every
        // later field shifts to the wrong key.
        RequestBody body = api.packageParams(new String[]{"gatewaySnid", "deviceId", "username", "action", "password", "startTime", "endTime", "type", "createBy"}, new Object[]{gatewaySnid,deviceId,username,action,password,startTime,endTime,type,createBy});
        api.getCommonApi().passwords(body).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                }).subscribe(new SampleObserver<BaseResponse>() {


            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("/passwordserror");
                EventBus.getDefault().post(baseMsgEvent);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse stringBaseResponse) {
                // Success event has no data attached, only the Constant.PASSWORDS tag with the
                // screen suffix.
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent(Constant.PASSWORDS+mActivity);
                EventBus.getDefault().post(baseMsgEvent);
            }
        });
       }
    /**
     * Overload that posts to the same passwords() endpoint as the method above, but its body
     * carries id and deviceUserId where that one carries gatewaySnid; its outcome is reported
     * under the DELETEPWD tag or "/deletepwderror".
     */
    public void  deletepwd(String id, long deviceId,String deviceUserId,String username,int action,String password,String startTime,String endTime,int type,long createBy){
        RequestBody body = api.packageParams(new String[]{"id", "deviceId", "deviceUserId", "username", "action", "password", "startTime", "endTime", "type", "createBy"}, new Object[]{id,deviceId,deviceUserId,username,action,password,startTime,endTime,type,createBy});
        api.getCommonApi().passwords(body).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
        }).subscribe(new SampleObserver<BaseResponse>() {


            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("/deletepwderror");
                EventBus.getDefault().post(baseMsgEvent);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse stringBaseResponse) {
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent(Constant.DELETEPWD+mActivity);
                EventBus.getDefault().post(baseMsgEvent);
            }
        });
    }
    /**
     * Fetches one page of open logs, offset and limit selecting the slice, and filtered by device,
     * device type and a start and end time passed as strings.
     */
    public void logs(int offset, int limit,long deviceId,int deviceType,int type,String startTime,String endTime){
        api.getCommonApi().logs(offset,limit,deviceId,deviceType,startTime,endTime).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                }).subscribe(new SampleObserver<BaseResponse<OpenLogData>>() {


            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("/logserror");
                EventBus.getDefault().post(baseMsgEvent);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse<OpenLogData> stringBaseResponse) {
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent(Constant.LOGS+mActivity);
                // The OpenLogData page is attached to the event, so the subscriber gets the logs
                // from getData() rather than from shared state.
                baseMsgEvent.setData(stringBaseResponse.getData());
                EventBus.getDefault().post(baseMsgEvent);
            }
        });
    }
    /**
     * Loads the data record of one device and hands the DeviceData to subscribers of
     * Constant.DEVICE_DATA plus the suffix.
     */
    public void device(long deviceId){
        api.getCommonApi().devicedata(deviceId).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                }).subscribe(new SampleObserver<BaseResponse<DeviceData>>() {


            @Override
            public void onError(Throwable e) {

                ApiErrorHelper.handleError(e);
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("/device/dataerror");
                EventBus.getDefault().post(baseMsgEvent);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse<DeviceData> deviceBaseResponse) {
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent(Constant.DEVICE_DATA+mActivity);
                baseMsgEvent.setData(deviceBaseResponse.getData());
                EventBus.getDefault().post(baseMsgEvent);
            }
        });
    }
    /**
     * Pages through the device detail records of one device between two times; the resulting
     * DeviceList travels in the event data.
     */
    public void devicepage(int offset, int limit,long deviceId,String startTime,String endTime){

        api.getCommonApi().devicedetailpage(offset,limit,deviceId,startTime,endTime).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                }).subscribe(new SampleObserver<BaseResponse<DeviceList>>() {


            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
                // Unlike the other error tags this one has no leading slash, so a subscriber must
                // match "device/pageerror" exactly.
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("device/pageerror");
                EventBus.getDefault().post(baseMsgEvent);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse<DeviceList> stringBaseResponse) {
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent(Constant.DEVICE_PAGE+mActivity);
                baseMsgEvent.setData(stringBaseResponse.getData());
                EventBus.getDefault().post(baseMsgEvent);
            }
        });
    }
    /**
     * Looks up a single Device by its ieee value, sent as a long, and delivers it under
     * Constant.DEVICE_IEEE plus the suffix.
     */
    public void deviceinfo(long ieee){
        api.getCommonApi().deviceinfo(ieee).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                }).subscribe(new SampleObserver<BaseResponse<Device>>() {


            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("/devcie/ieeeerror");
                EventBus.getDefault().post(baseMsgEvent);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse<Device> stringBaseResponse) {
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent(Constant.DEVICE_IEEE+mActivity);
                baseMsgEvent.setData(stringBaseResponse.getData());
                EventBus.getDefault().post(baseMsgEvent);
            }
        });
    }
    /**
     * Uploads a batch of device open-log entries; the whole list is packaged as the request body
     * by the list overload of packageParams, not as named fields.
     */
    public void saveopenlog(List<DeviceLog> deviceLogs){
        RequestBody body = api.packageParams(deviceLogs);
        api.getCommonApi().saveopenlog(body).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                }).subscribe(new SampleObserver<BaseResponse>() {


            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("/device/logerror");
                EventBus.getDefault().post(baseMsgEvent);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse baseResponse) {
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent(Constant.DEVICE_LOG+mActivity);
                // Whatever data the save call returns is forwarded as is, so it may be empty if
                // the server sends none.
                baseMsgEvent.setData(baseResponse.getData());
                EventBus.getDefault().post(baseMsgEvent);
            }
        });

    }
    /**
     * Saves a new password for a device user; the first parameter id is sent under the key
     * "deviceId", and category is included here but not in passwords().
     */
    public void  savepassword(long id, int deviceUserId,String username,int action,String password,String startTime,String endTime,int type,int category,long createBy){
        RequestBody body = api.packageParams(new String[]{"deviceId", "deviceUserId", "username", "action", "password", "startTime", "endTime", "type","category", "createBy"}, new Object[]{id,deviceUserId,username,action,password,startTime,endTime,type,category,createBy});
        api.getCommonApi().savepassword(body).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                }).subscribe(new SampleObserver<BaseResponse<deletepwd>>() {
            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("/device/passworderror");
                EventBus.getDefault().post(baseMsgEvent);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(BaseResponse<deletepwd> stringBaseResponse) {
                // The success tag is a fixed string rather than a Constant plus mActivity, so it
                // reaches only subscribers of "/device/passwordAddPwdActivity" no matter which
                // suffix this model was built with.
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("/device/passwordAddPwdActivity");
                baseMsgEvent.setData(stringBaseResponse.getData());
                EventBus.getDefault().post(baseMsgEvent);
            }
        });
    }
    /**
     * Fetches the Bluetooth passwords of a device as a String array and forwards the array in the
     * event data under Constant.BLEPWD plus the suffix.
     */
    public void bluetoothpwds(long deviceId){

        api.getCommonApi().bluetoothpwd(deviceId).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                }).subscribe(new SampleObserver<BaseResponse<String[]>>() {

            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("/bluetooth/pwderror");
                EventBus.getDefault().post(baseMsgEvent);
            }

            @Override
            public void onComplete() {

            }
            @Override
            public void onNext(BaseResponse<String[]> stringBaseResponse) {
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent(Constant.BLEPWD+mActivity);
                baseMsgEvent.setData(stringBaseResponse.getData());
                EventBus.getDefault().post(baseMsgEvent);
            }
        });
    }
    /**
     * Deletes one password by id through its own endpoint, distinct from the body-based overload
     * above; the call is logged under the "RoomModel" tag on both outcomes.
     */
    public void  deletepwd(long id){
        api.getCommonApi().deletepwd(id).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                }).subscribe(new SampleObserver<BaseResponse>() {


            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("ble/delete/pwderror");
                EventBus.getDefault().post(baseMsgEvent);
                Log.e("RoomModel","BLEDELETEPWD error");
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse stringBaseResponse) {
                // This tag ignores mActivity and always ends in "PwdManage", so only that listener
                // sees the success even when another screen made the call.
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent(Constant.BLEDELETEPWD+"PwdManage");
                baseMsgEvent.setData(stringBaseResponse.getData());
                EventBus.getDefault().post(baseMsgEvent);
                Log.e("RoomModel","BLEDELETEPWD success");

            }
        });

    }
    /**
     * Deletes several passwords in one request; the ids arrive as a single String and are passed
     * straight to the endpoint without splitting or checking.
     */
    public void deletepwds(String ids){

        api.getCommonApi().deletepwds(ids).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                }).subscribe(new SampleObserver<BaseResponse>() {


            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("ble/delete/pwdserror");
                EventBus.getDefault().post(baseMsgEvent);
                Log.e("RoomModel","BLEDELETEPWD error");

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse stringBaseResponse) {
                // Same fixed "PwdManage" suffix as the single delete, but under
                // Constant.BLEDELETEPWDS, so listeners can tell a batch delete from a single one.
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent(Constant.BLEDELETEPWDS+"PwdManage");
                baseMsgEvent.setData(stringBaseResponse.getData());
                EventBus.getDefault().post(baseMsgEvent);
                Log.e("RoomModel","BLEDELETEPWD success");

            }
        });
    }
    /**
     * Sends the device's active and inactive user id lists so the server can reconcile stored
     * passwords, and delivers the returned SyncPassword in the event data.
     */
    public void syncpwd(long deviceId, List<Integer> activeUserIds, List<Integer>  inactiveUserIds){
        RequestBody body = api.packageParams(new String[]{"deviceId", "activeUserIds", "inactiveUserIds"}, new Object[]{deviceId,activeUserIds,inactiveUserIds});
        api.getCommonApi().syncpwd(body).subscribeOn(Schedulers.io()).doOnSubscribe((Disposable d) -> {
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
        }).subscribe(new SampleObserver<BaseResponse<SyncPassword>>() {

            @Override
            public void onError(Throwable e) {
                ApiErrorHelper.handleError(e);
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("/sync/pwderror");
                EventBus.getDefault().post(baseMsgEvent);
            }
            @Override
            public void onComplete() {

            }
            @Override
            public void onNext(BaseResponse<SyncPassword> stringBaseResponse) {
                // Both tags of this call are fixed strings, "/sync/pwdsuccess" and
                // "/sync/pwderror", so any subscriber to them gets the result regardless of the
                // model's suffix.
                BaseMsgEvent baseMsgEvent =new BaseMsgEvent("/sync/pwdsuccess");
                baseMsgEvent.setData(stringBaseResponse.getData());
                EventBus.getDefault().post(baseMsgEvent);
            }
        });
    }
}

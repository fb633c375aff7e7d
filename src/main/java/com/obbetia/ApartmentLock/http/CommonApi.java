/*
 * Declares the REST endpoints as a Retrofit service; ApiManager.buildRetrofit creates its
 * implementation against BASE_URL with an interceptor, an RxJava2 call adapter and a custom
 * converter. Every method returns an Observable of BaseResponse, and the adapter sends the request
 * only when that Observable is subscribed. Write calls take a RequestBody, which
 * ApiManager.packageParams can build. Reads take ids through path segments and paging or time
 * filters through query parameters.
 */
package com.obbetia.ApartmentLock.http;

import com.obbetia.ApartmentLock.main.entity.BillData;
import com.obbetia.ApartmentLock.main.entity.ContractsData;
import com.obbetia.ApartmentLock.main.entity.Device;
import com.obbetia.ApartmentLock.main.entity.DeviceData;
import com.obbetia.ApartmentLock.main.entity.DeviceList;
import com.obbetia.ApartmentLock.main.entity.LoginData;
import com.obbetia.ApartmentLock.main.entity.OpenLogData;
import com.obbetia.ApartmentLock.main.entity.PayData;
import com.obbetia.ApartmentLock.main.entity.RoomData;
import com.obbetia.ApartmentLock.main.entity.SyncPassword;
import com.obbetia.ApartmentLock.main.entity.deletepwd;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CommonApi {
    //登录
    @POST("/v1/api/users/login")
    Observable<BaseResponse<LoginData>> login(@Body RequestBody route);

    //修改头像
    @PUT("/v1/api/users/{id}/head")
    Observable<BaseResponse<String>> changeHead(@Path("id") long userId, @Body RequestBody route);
    //修改昵称
    @PUT("/v1/api/users/names")
    Observable<BaseResponse<LoginData>> editUser(@Body RequestBody route);
    //修改邮箱
    @PUT("/v1/api/users/emails")
    Observable<BaseResponse> editEmails(@Body RequestBody route);
    //修改手机号
    @PUT("/v1/api/users/phones")
    Observable<BaseResponse> editPhone(@Body RequestBody route);
    //登出
    @DELETE("/v1/api/users/logout")
    Observable<BaseResponse> logout(@Query("userId") Long userId, @Query("deviceId") String deviceId);
    //验证码
    @POST("/v1/api/captchas/generation")
    Observable<BaseResponse> getCode(@Body RequestBody route);
    //验证码校验
    @POST("/v1/api/captchas/verification")
    Observable<BaseResponse> verification(@Body RequestBody route);
    //注册
    @POST("/v1/api/users/register")
    Observable<BaseResponse<LoginData>> register(@Body RequestBody route);
    //重置密码
    @PUT("/v1/api/users/password/resetting")
    Observable<BaseResponse> resetting(@Body RequestBody route);

    //房间
    @GET("/v1/api/tenants/{tenantId}/rooms")
    Observable<BaseResponse<List<RoomData>>> rooms(@Path("tenantId") long tenantId);

    //合同
    @GET("v1/api/rooms/{roomId}/contracts")
    Observable<BaseResponse> contracts(@Path("roomId") long roomId);
    //合同列表
    @GET("v1/api/tenants/{tenantId}/contracts")
    Observable<BaseResponse<ContractsData>> contractsList(@Path("tenantId") long tenantId, @Query("offset") int offset, @Query("limit") int limit);
    //设备详情
    @GET("v1/api/devices/{snid}")
    Observable<BaseResponse<DeviceList>> devicedetail(@Path("snid") long snid, @Query("offset") int offset, @Query("limit") int limit,@Query("deviceType") int deviceType);
    //读数需抄表表
    @GET("v1/api/tenants/{deviceId}/deviceData")
    Observable<BaseResponse<DeviceData>> devicedata(@Path("deviceId") long deviceId);
    //详情需抄表表
    @GET("v1/api/devices/logs/deviceData")
    Observable<BaseResponse<DeviceList>> devicedetailpage(@Query("offset") int offset,@Query("limit") int limit,@Query("deviceId") long deviceId,@Query("startTime") String startTime,@Query("endTime") String endTime);
    //序列号
    @GET("v1/api/locks/{ieee}/deviceInfo")
    Observable<BaseResponse<Device>> deviceinfo(@Path("ieee") long ieee);
    //日志列表
    @GET("/v1/api/devices/logs")
    Observable<BaseResponse<OpenLogData>> logs(@Query("offset") int offset,@Query("limit") int limit,@Query("deviceId") long deviceId,@Query("deviceType") int deviceType,@Query("startTime") String startTime,@Query("endTime") String endTime);
    //添加密码
    @POST("/v1/api/locks/passwords")
    Observable<BaseResponse> passwords(@Body RequestBody route);
    //保存密码
    @POST("/v1/api/locks/passwords/save")
    Observable<BaseResponse<deletepwd>> savepassword(@Body RequestBody route);
    //删除密码
    @DELETE("/v1/api/locks/passwords/{id}/delete")
    Observable<BaseResponse> deletepwd(@Path("id") long id);

    //获取最新密钥
    @GET("/v1/api/locks/{deviceId}/passwords/bluetooth")
    Observable<BaseResponse<String[]>> bluetoothpwd(@Path("deviceId") long deviceId);
    //同步密码
    @POST("/v1/api/locks/passwords/sync")
    Observable<BaseResponse<SyncPassword>> syncpwd(@Body RequestBody route);
    //保存操作日志
    @POST("v1/api/devices/logs")
    Observable<BaseResponse> saveopenlog(@Body RequestBody route);
    //账单列表
    @GET("/v1/api/payments/room/{roomId}")
    Observable<BaseResponse<List<BillData>>> billlist(@Path("roomId") long roomId,@Query("language")String language);
    //历史账单
    @GET("/v1/api/payments/room/{roomId}/history")
    Observable<BaseResponse<List<BillData>>> billhistory(@Path("roomId") long roomId);
    //需缴费
    @GET("/v1/api/orders/{paymentId}/paying")
    Observable<BaseResponse<PayData>> unpaylist(@Path("paymentId") long paymentId);
    //删除订单
    @DELETE("/v1/api/orders/{id}")
    Observable<BaseResponse> deletepaylist(@Path("id") long id);
    //生成订单
    @POST("/v1/api/orders/pay/app")
    Observable<BaseResponse<Map<String, String>>> payment(@Body RequestBody route);
    //生成订单2
    @POST("/v1/api/orders/pay/app")
    Observable<BaseResponse> payment2(@Body RequestBody route);
    //批量删除密码
    @DELETE("/v1/api/locks/passwords/{ids}/delete/batch")
    Observable<BaseResponse> deletepwds(@Path("ids") String ids);
}

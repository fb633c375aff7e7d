/*
 * Lazily builds one Retrofit client for BASE_URL and hands out its CommonApi implementation. It
 * also offers helpers that turn parameters into JSON request bodies. getInstance runs
 * buildRetrofit once under a class lock before creating the singleton, so BASE_URL is read only at
 * that moment.
 */
package com.obbetia.ApartmentLock.http;

import com.alibaba.fastjson.JSON;
import com.obbetia.ApartmentLock.main.entity.DeviceLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class ApiManager {
    private static volatile ApiManager apiManager;
    public static String BASE_URL = "https://172.16.30.204:8003";
    public static String BASE_URLhead = "https://172.16.30.238:8888";

    private static final String TAG = "ApiManager";
    private static CommonApi commonApi;
    private static final int DEFAULT_TIMEOUT = 10;

    private ApiManager(){
    }

    /**
     * Double-checked locking over the volatile field means only the first caller builds the
     * client. Later changes to BASE_URL take effect only if buildRetrofit is called again.
     */
    public static ApiManager getInstance(){
        if(apiManager == null){
            synchronized (ApiManager.class){
                if(apiManager == null){
                    buildRetrofit();
                    apiManager = new ApiManager();
                }
            }
        }
        return apiManager;
    }

    public static void buildRetrofit(){
        try {
            Retrofit retrofit = new Retrofit.Builder()
                    .client(new OkHttpClient.Builder().addInterceptor(new RequestIntercept()).build())
                    .baseUrl(BASE_URL)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(MyGsonConverterFactory.create())
                    .build();

            commonApi = retrofit.create(CommonApi.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public CommonApi getCommonApi(){
        return commonApi;
    }
    /*参数包装*/
    public RequestBody packageParams(String[] orgKeys, Object[] orgValues){
        RequestBody requestBody = null;
        // Null arrays or arrays of unequal length return null instead of a body.
        if(orgKeys == null || orgValues == null || orgValues.length != orgKeys.length){
            return requestBody;
        }
        Map<String, Object> cipMap = new HashMap<>();
        // Keys pair with values by index, and a repeated key keeps its last value: keys
        // {"phone","phone"} with values {"1","2"} give {"phone":"2"}.
        for(int i = 0;i < orgValues.length;i++){
            cipMap.put(orgKeys[i],orgValues[i]);
        }
        JSONObject cipherJson = new JSONObject(cipMap);
        requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                ,cipherJson.toString());
        return requestBody;
    }
    /*参数包装设备日志列表*/
    public RequestBody packageParams(List<DeviceLog> cipMap){
        RequestBody requestBody = null;
        if(cipMap == null ){
            return requestBody;
        }
        // fastjson serialises the DeviceLog list, and org.json then re-parses it into a JSONArray.
        // An empty list yields "[]", and a parse failure is printed and returns null.
        String s = JSON.toJSON(cipMap).toString();
        try {

            JSONArray cipherJson = new JSONArray(s);
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                    ,cipherJson.toString());
            return requestBody;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestBody;
    }
}

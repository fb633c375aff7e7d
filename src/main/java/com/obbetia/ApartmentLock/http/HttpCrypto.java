/*
 * Wraps a payload in an AES-encrypted JSON envelope and reverses the process. The envelope also
 * carries a millisecond timestamp and an MD5 signature of that time, made with a fixed key and
 * salt. encrypt and checkHead share getSign, so both sides must use the same key, salt and string
 * layout for a signature to match.
 */
package com.obbetia.ApartmentLock.http;

import android.util.Log;

import com.obbetia.ApartmentLock.utils.AESUtil;
import com.obbetia.ApartmentLock.utils.JsonUtil;
import com.obbetia.ApartmentLock.utils.MD5Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpCrypto {
    private final static String TAG = "HttpCrypto";
    /**
     * SKEY and SALT are used only inside getSign's input string; they are not passed to AESUtil.
     */
    private final static String SKEY = "YOUR_APP_KEY";//密钥
    private final static String SALT = "YOUR_SALT";//盐值

    /**
     * 功能描述：加密接口字符串
     * @param stayContent
     * @return string
     */
    public static String encrypt(String stayContent){
        AESUtil aesUtil = AESUtil.getInstance();
        Map<String,Object> map = getHeader(SKEY,SALT);
        // A null payload is stored as the four-letter string "null", so decrypt returns "null"
        // rather than null.
        if(stayContent == null)
            map.put("content","null");
        else
            map.put("content",stayContent);

        String jsonStr;
        //生成JSON字符串
        try {
            jsonStr = new JSONObject(map).toString();
        } catch (Exception e) {
            Log.e(TAG,"==============>JacksonUtil工具类出错" + e.getMessage());
            return null;
        }
        //AES加密
        try {
            // If encryption throws, the error is logged and the plain JSON string continues to the
            // return.
            jsonStr = aesUtil.encrypt(jsonStr);
        }catch (Exception e){
            Log.e(TAG,"==============>采用AES算法加密出错" + e.getMessage());
        }
        //去除换行符
        return jsonStr.replaceAll(getSys(),"");
    }
    /**
     * 功能描述：解密接口字符串
     * @param parameter
     * @return string
     */
    public static String decrypt(String parameter) {
        String cipherText = null;
        Map map = null;
        String content = "";
        try {
            cipherText = AESUtil.getInstance().decrypt(parameter);
        }catch (Exception e){
            Log.e(TAG,"==============>采用AES算法解密出错" + e.getMessage());
        }
        //转化为map类型
        try {
            map = JsonUtil.getMapForJson(cipherText);
        } catch (Exception e) {
            Log.e(TAG,"==============>JacksonUtil工具类出错" + e.getMessage());
        }
        // Input must decrypt to JSON with a content key. Otherwise map is null, or get returns
        // null, and this line throws NullPointerException.
        content = map.get("content").toString();
        return content;
    }

    /**
     * 功能描述：校验请求头是否为原加密端
     * 原理：比较请求头中的签名与本地计算的签名，并校验时间是否超过5分钟。
     * @param parameter
     * @return boolean
     */
    public static boolean checkHead(String parameter) {
        Map map;
        String cipherText;
        String Skey = SKEY;
        String Salt = SALT;
        try{
            cipherText = AESUtil.getInstance().decrypt(parameter);

            map = JsonUtil.getMapForJson(cipherText);
            //验证请求头是否正确
            long oldTime = Long.valueOf(map.get("time").toString());
            String oldSign = map.get("sign").toString();

            // The recomputed sign is compared only after the age check. An age over 300000 ms (5
            // minutes) fails: with now at 1000000, time 700001 passes and 699999 fails. A
            // timestamp ahead of now gives a negative age and passes.
            String sign = getSign(oldTime,Skey,Salt);
            //校验
            if(System.currentTimeMillis() - oldTime > 1000*60*5){
                //请求超时
                return false;
            }else if(!sign.equals(oldSign)){
                //签名不一致
                return false;
            }

        }catch (Exception e){
            Log.e(TAG,"===========>校验报头出错" + e.getMessage());
            // Any decrypt, parse or missing-field error counts as a failed check.
            return false;
        }
        return true;
    }

    /**
     * 功能描述：获取签名--MD5算法，将appkey,time,salt拼接
     */
    private static String getSign(long time,String skey,String salt){
        // time is appended as decimal text: for example, time 1000 puts "time1000" between key and
        // salt. checkHead reparses the string timestamp stored by getHeader to rebuild this same
        // input.
        String s = "appKey"+skey+"time"+time+"salt"+salt;
        return MD5Util.getMD5(s);
    }
    /**
     * 功能描述：获取请求头
     */
    private static Map<String, Object> getHeader(String Skey,String Salt){

        long time = System.currentTimeMillis();
        String sign = getSign(time, Skey, Salt);
        Map<String,Object> map = new HashMap<>();
        map.put("time",""+time);
        map.put("sign",sign);
        return map;
    }
    /**
     * 功能描述：获取换行分隔符
     */
    private static String getSys(){
        return System.getProperty("line.separator");
    }


}

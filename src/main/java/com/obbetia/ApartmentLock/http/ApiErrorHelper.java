/*
 * Turns a failed request into a user-facing toast, and in one case two toasts. handleError sorts
 * the Throwable by type: HTTP status failures and I/O failures get fixed Chinese messages, and an
 * ApiException is passed with its code to excuteCommand. excuteCommand maps known codes to string
 * resources. A code without a case falls back to the message carried by the ApiException itself.
 */
package com.obbetia.ApartmentLock.http;

import com.obbetia.ApartmentLock.R;
import com.obbetia.ApartmentLock.utils.ToastUtil;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * Stateless: all output goes through ToastUtil, and nothing is returned to the caller.
 */
public class ApiErrorHelper {
    /**
     * Expects a non-null throwable, since getMessage is called on it first; a null argument throws
     * NullPointerException before any toast appears.
     */
    public static void handleError(Throwable throwable){
        // This check stands apart from the else-if chain below. A message of exactly "Permission
        // denied" therefore shows this toast and then one of the type-based toasts as well.
        if("Permission denied".equals(throwable.getMessage())){
            ToastUtil.show("网络连接失败:请确认是否有联网权限");
        }
        // Retrofit raises HttpException for a non-2xx response, so every server status error gets
        // one generic message and its status code is not inspected.
        if(throwable instanceof HttpException){
            ToastUtil.show("服务暂不可用");
        }else if(throwable instanceof IOException){
            // Network-level failures such as timeouts or unreachable hosts arrive as IOException
            // subtypes and share this one message.
            ToastUtil.show("连接失败");
        }else if(throwable instanceof ApiException){
            // ApiException carries a numeric code and a message; only this branch reaches the
            // per-code table.
            ApiException apiException = (ApiException)throwable;
            // getCode supplies the switch key, and the full throwable goes along so the default
            // branch can read its message.
            excuteCommand(apiException.getCode(),throwable);
        }else{
            // Any other throwable, such as a parsing or runtime error, gets a generic
            // unknown-error toast.
            ToastUtil.show("未知错误");
        }
    }

    /**
     * Shows one toast for errorCode. The throwable is only read in the default branch, where it
     * must be an ApiException; passing any other type with an unlisted code throws
     * ClassCastException.
     */
    public static void excuteCommand(int errorCode,Throwable throwable){
        // Each case maps a code n to the resource R.string.code_n, with the minus sign dropped for
        // negatives: 40003 shows R.string.code_40003 and -2 shows R.string.code_2. Adding a code
        // needs both a case here and a matching string resource.
        switch (errorCode) {
            // Codes -1 through -5 are handled here; of these, only -1 appears in ApiErrorCode, as
            // SYSTEM_ERROR.
            case -1:
                ToastUtil.show(R.string.code_1);
                break;
            case -2:
                ToastUtil.show(R.string.code_2);
                break;
            case -3:
                ToastUtil.show(R.string.code_3);
                break;
            case -4:
                ToastUtil.show(R.string.code_4);
                break;
            case -5:
                ToastUtil.show(R.string.code_5);
                break;
            // The 400xx block runs from 40001 to 40017 without gaps; 40000 has no case and goes to
            // the default.
            case 40001:
                ToastUtil.show(R.string.code_40001);
                break;
            case 40002:
                ToastUtil.show(R.string.code_40002);
                break;
            case 40003:
                ToastUtil.show(R.string.code_40003);
                break;
            case 40004:
                ToastUtil.show(R.string.code_40004);
                break;
            case 40005:
                ToastUtil.show(R.string.code_40005);
                break;
            case 40006:
                ToastUtil.show(R.string.code_40006);
                break;
            case 40007:
                ToastUtil.show(R.string.code_40007);
                break;
            case 40008:
                ToastUtil.show(R.string.code_40008);
                break;
            case 40009:
                ToastUtil.show(R.string.code_40009);
                break;
            case 40010:
                ToastUtil.show(R.string.code_40010);
                break;
            case 40011:
                ToastUtil.show(R.string.code_40011);
                break;
            case 40012:
                ToastUtil.show(R.string.code_40012);
                break;
            case 40013:
                ToastUtil.show(R.string.code_40013);
                break;
            case 40014:
                ToastUtil.show(R.string.code_40014);
                break;
            case 40015:
                ToastUtil.show(R.string.code_40015);
                break;
            case 40016:
                ToastUtil.show(R.string.code_40016);
                break;
            case 40017:
                ToastUtil.show(R.string.code_40017);
                break;
            // 41018 to 41022 form their own block; other 41xxx codes, such as 41008 and 41009 from
            // ApiErrorCode, fall to the default.
            case 41018:
                ToastUtil.show(R.string.code_41018);
                break;
            case 41019:
                ToastUtil.show(R.string.code_41019);
                break;
            case 41020:
                ToastUtil.show(R.string.code_41020);
                break;
            case 41021:
                ToastUtil.show(R.string.code_41021);
                break;
            case 41022:
                ToastUtil.show(R.string.code_41022);
                break;
            // 42001 to 42012 form a contiguous block.
            case 42001:
                ToastUtil.show(R.string.code_42001);
                break;
            case 42002:
                ToastUtil.show(R.string.code_42002);
                break;
            case 42003:
                ToastUtil.show(R.string.code_42003);
                break;
            case 42004:
                ToastUtil.show(R.string.code_42004);
                break;
            case 42005:
                ToastUtil.show(R.string.code_42005);
                break;
            case 42006:
                ToastUtil.show(R.string.code_42006);
                break;
            case 42007:
                ToastUtil.show(R.string.code_42007);
                break;
            case 42008:
                ToastUtil.show(R.string.code_42008);
                break;
            case 42009:
                ToastUtil.show(R.string.code_42009);
                break;
            case 42010:
                ToastUtil.show(R.string.code_42010);
                break;
            case 42011:
                ToastUtil.show(R.string.code_42011);
                break;
            case 42012:
                ToastUtil.show(R.string.code_42012);
                break;
            // This block covers 43001 to 43022 and then 43030 to 43037; codes 43023 to 43029 have
            // no case.
            case 43001:
                ToastUtil.show(R.string.code_43001);
                break;
            case 43002:
                ToastUtil.show(R.string.code_43002);
                break;
            case 43003:
                ToastUtil.show(R.string.code_43003);
                break;
            case 43004:
                ToastUtil.show(R.string.code_43004);
                break;
            case 43005:
                ToastUtil.show(R.string.code_43005);
                break;
            case 43006:
                ToastUtil.show(R.string.code_43006);
                break;
            case 43007:
                ToastUtil.show(R.string.code_43007);
                break;
            case 43008:
                ToastUtil.show(R.string.code_43008);
                break;
            case 43009:
                ToastUtil.show(R.string.code_43009);
                break;
            case 43010:
                ToastUtil.show(R.string.code_43010);
                break;
            case 43011:
                ToastUtil.show(R.string.code_43011);
                break;
            case 43012:
                ToastUtil.show(R.string.code_43012);
                break;
            case 43013:
                ToastUtil.show(R.string.code_43013);
                break;
            case 43014:
                ToastUtil.show(R.string.code_43014);
                break;
            case 43015:
                ToastUtil.show(R.string.code_43015);
                break;
            case 43016:
                ToastUtil.show(R.string.code_43016);
                break;
            case 43017:
                ToastUtil.show(R.string.code_43017);
                break;
            case 43018:
                ToastUtil.show(R.string.code_43018);
                break;
            case 43019:
                ToastUtil.show(R.string.code_43019);
                break;
            case 43020:
                ToastUtil.show(R.string.code_43020);
                break;
            case 43021:
                ToastUtil.show(R.string.code_43021);
                break;
            case 43022:
                ToastUtil.show(R.string.code_43022);
                break;
            case 43030:
                ToastUtil.show(R.string.code_43030);
                break;
            case 43031:
                ToastUtil.show(R.string.code_43031);
                break;
            case 43032:
                ToastUtil.show(R.string.code_43032);
                break;
            case 43033:
                ToastUtil.show(R.string.code_43033);
                break;
            case 43034:
                ToastUtil.show(R.string.code_43034);
                break;
            case 43035:
                ToastUtil.show(R.string.code_43035);
                break;
            case 43036:
                ToastUtil.show(R.string.code_43036);
                break;
            case 43037:
                ToastUtil.show(R.string.code_43037);
                break;
            // 44001 to 44006, and below them 45001 to 45003, are contiguous blocks.
            case 44001:
                ToastUtil.show(R.string.code_44001);
                break;
            case 44002:
                ToastUtil.show(R.string.code_44002);
                break;
            case 44003:
                ToastUtil.show(R.string.code_44003);
                break;
            case 44004:
                ToastUtil.show(R.string.code_44004);
                break;
            case 44005:
                ToastUtil.show(R.string.code_44005);
                break;
            case 44006:
                ToastUtil.show(R.string.code_44006);
                break;
            case 45001:
                ToastUtil.show(R.string.code_45001);
                break;
            case 45002:
                ToastUtil.show(R.string.code_45002);
                break;
            case 45003:
                ToastUtil.show(R.string.code_45003);
                break;
            // 51002 is the only 5xxxx code with its own resource.
            case 51002:
                ToastUtil.show(R.string.code_51002);
                break;
            default:
                // Unlisted codes show the message text from the ApiException; this includes 1
                // (SUCCESS) if it reaches here.
                ToastUtil.show(((ApiException) throwable).getMsg());
                break;
        }
    }

}

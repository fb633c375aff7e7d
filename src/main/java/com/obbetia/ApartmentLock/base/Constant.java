/*
 * String constants for server request paths; the trailing comments name the action each path
 * serves.
 */
package com.obbetia.ApartmentLock.base;

public class Constant {


    /**
     * Captcha generation and verification, used for signup and password reset.
     */
    public static final String GET_CODE="/captchas/generation";//获取验证码
    public static final String VERIFICATION="/captchas/verification";//验证码校验
    public static final String  DEVICE_LOG="/device/log";//密码发送日志
    public static final String  DEVICE_DATA="/device/data";//设备端日志
    public static final String REGISTER="/users/register";//用户注册

    /**
     * Some paths here have no leading slash, so how they join a base URL differs from the others.
     */
    public static final String  DEVICE_PAGE="device/page";
    public static final String  PHONE="/users/phone";
    public static final String  PASSWORDS="/passwords";//房间密码
    public static final String  DEVICE_PASSWORD="/device/password";
    public static final String  DELETEPWD="/deletepwd";
    public static final String  BLEDELETEPWD="ble/delete/pwd";
    public static final String  BLEDELETEPWDS="ble/delete/pwds";

    /**
     * Password for Bluetooth unlocking, separate from the room passwords under PASSWORDS.
     */
    public static final String   BLEPWD="/bluetooth/pwd";//蓝牙密码

    public static final String   CONTRACTSLIST="/users/contracts";

    public static final String   RESETTING="/password/resetting";//重置密码
    public static final String   EMAIL="/users/email";


    /**
     * Session and profile paths: login, logout, avatar upload and name change.
     */
    public static final String   LOGIN="/users/login";//登录
    public static final String   LOGOUT="/users/logout";//退出登录
    public static final String  HEAD="/user/head";//上传头像
    public static final String  EDIT_NAME="/users/editname";//修改姓名

    public static final String DEVICE_IEEE="/devcie/ieee";
    public static final String ROOMS="/rooms";
    public static final String LOGS="/logs";
    /**
     * Paths for password sync, room billing and contracts.
     */
    public static final String SYNVPWD="/sync/pwd";//密码同步
    public static final String BILLHISTORY="/bill/history";//账单列表
    public static final String BILL="/bill";
    public static final String CONTRACTS="/rooms/contracts";
    /**
     * Payment: WeChat and Alipay orders, then the result, the record list and record deletion.
     */
    public static final String PAY_WX="/wx/pay";//微信交易
    public static final String PAY_ALI="/ali/pay";//支付宝交易
    public static final String PAYMENT="/pay/paymnet";//支付结果
    public static final String PAYLIST="/pay/paylist";//记录列表
    public static final String PAYDELTET="/pay/paydelete";//删除记录






}

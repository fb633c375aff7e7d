/*
 * Integer result codes for the HTTP layer: 1 marks success, -1 a server system error, and the
 * 40000 and 41000 ranges mark request, account, password, meeting, verification and registration
 * failures. ApiErrorHelper.excuteCommand switches on number literals rather than these constants,
 * so any code here without a case there, such as 40000, 40101 or 41008, reaches its default branch
 * and shows the server's own message.
 */
package com.obbetia.ApartmentLock.http;

/**
 * Members are implicitly public static final ints, and every value is distinct. They are not
 * declared in numeric order, so check the whole list before adding a code.
 */
public interface ApiErrorCode {
    /**
     * 操作成功
     */
    int SUCCESS = 1;

    /**
     * 服务器系统错误
     */
    int SYSTEM_ERROR = -1;

    /**
     * 请求参数不合法
     */
    int ENABLE_REQUEST = 40000;

    /**
     * 令牌错误
     */
    int TOKEN_ERROR = 40001;

    /**
     * 请求超时
     */
    int REQUEST_TIMEOUT = 40002;

    /**
     * 权限不足
     */
    int PERMISSION_DENIED = 40003;

    /**
     * 保存失败
     */
    int SAVE_FAILED = 40004;

    /**
     * 删除失败
     */
    int DELETED_FAILED = 40005;

    /**
     * 参数为空
     */
    int Parameter_NULL = 40006;

    /**
     * 公司不存在
     */
    int COMPANY_NOT_EXIST = 40007;

    /**
     * 账号不存在
     */
    int ACCOUNT_NOT_EXIST = 40101;

    /**
     * 密码错误
     */
    int INCORRECT_PASSWORD = 40102;

    /**
     * 旧密码错误
     */
    int CHANGE_PASSWORD_FAILED = 40103;

    /**
     * 新密码和旧密码不能相同
     */
    int SAME_PASSWORD = 40104;

    /**
     * 时间冲突
     */
    int COLLISION_TIME = 40201;

    /**
     * 手机号不存在
     */
    int PHONE_NUMBER_NOT_EXIST = 40118;

    /**
     * 会议时间冲突
     */
    int MEETING_TIME_CONFLICT = 40111;

    /**
     * 会议成员冲突
     */
    int MEMBER_CONFLICT = 40112;

    /**
     * 会议屏未绑定
     */
    int CONFERCNCE_SCREEN_NOBIND = 40113;

    /**
     * 会议屏离线
     */
    int CONFERCNCE_SCREEN_OFFLINE = 40114;

    /**
     * 验证码错误
     */
    int VERIFICATION_CODE_FAILED = 40123;

    /**
     * 获取房间配置失败
     */
    int GET_ROOM_SETTING_FAILE = 40124;

    /**
     * 手机号未注册
     */
    int PHONE_NUMBER_BOT_REGISTERED = 40125;

    /**
     * 会议不存在
     */
    int MEETING_DOES_NOT_EXIST = 40126;

    /**
     * 第三方账号未绑定小工账号
     */
    int THIRD_PARTY_NOBIND_ACC0UNT = 40121;

    /**
     * 小工账号未绑定第三方账号
     */
    int ACCOUT_NOT_BIND_THIRDPARTY = 40122;

    /**
     * 手机号已注册
     */
    int PHONE_ALREADY_EXISTS = 41008;

    /**
     * 邮箱已注册
     */
    int EMAIL_ALREADY_EXISTS = 41009;

    /**
     * 验证码不一致
     */
    int VERIFICATIOM_CODE_INCONSISTENCY = 40117;

}

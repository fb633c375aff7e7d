/*
 * A reply whose code is not ApiErrorCode.SUCCESS; ApiErrorHelper turns it into a message.
 */
package com.obbetia.ApartmentLock.http;

public class ApiException extends RuntimeException {
    private final int code;
    private final String msg;

    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    public int getCode() { return code; }
    public String getMsg() { return msg; }
}

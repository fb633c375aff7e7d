/*
 * Envelope of every server reply: code (ApiErrorCode.SUCCESS when it went well), msg and data.
 */
package com.obbetia.ApartmentLock.http;

public class BaseResponse<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public T getData() { return data; }
}

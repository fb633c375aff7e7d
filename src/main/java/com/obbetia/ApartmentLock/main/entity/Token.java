/*
 * Access and refresh tokens of a login or register reply; MainUtil stores both.
 */
package com.obbetia.ApartmentLock.main.entity;

public class Token {
    private String access_token;
    private String refresh_token;

    public String getAccess_token() { return access_token; }
    public String getRefresh_token() { return refresh_token; }
}

/*
 * Data of the login, register and edit-name replies: the user and the session tokens.
 */
package com.obbetia.ApartmentLock.main.entity;

public class LoginData {
    private User user;
    private Token token;

    public User getUser() { return user; }
    public Token getToken() { return token; }
}

/*
 * Signed-in user as the login, register and edit-name replies carry it. The head path is relative
 * to ApiManager.BASE_URLhead.
 */
package com.obbetia.ApartmentLock.main.entity;

public class User {
    private Long id;
    private String name;
    private String phone;
    private String email;
    private String headUrlLarge;

    public Long getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getHeadUrlLarge() { return headUrlLarge; }
}

/*
 * Login response: status and message, plus a session id, user id and user name.
 */
package com.quavavel.model;

public class LoginBean {
    public int status;
    public String msg;
    public String sid;
    public String uid;
    public String username;

    public int getStatus() {
        return status;
    }

    public String getSid() {
        return sid;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }
}

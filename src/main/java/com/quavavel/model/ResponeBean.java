/*
 * Generic response carrying a status code and a message text.
 */
package com.quavavel.model;

public class ResponeBean {
    public int status;
    public String msg;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}

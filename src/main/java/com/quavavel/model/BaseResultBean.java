/*
 * Response wrapper that exposes only the status code.
 */
package com.quavavel.model;

public class BaseResultBean {
    public int status;

    public int getStatus() {
        return status;
    }
}

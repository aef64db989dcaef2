/*
 * Pairs a ship id with the share platform enum from the Umeng sharing library.
 */
package com.quavavel.model;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareBean {
    public String shipId;
    public SHARE_MEDIA platform;

    public ShareBean(String shipId, SHARE_MEDIA platform) {
        this.shipId = shipId;
        this.platform = platform;
    }
}

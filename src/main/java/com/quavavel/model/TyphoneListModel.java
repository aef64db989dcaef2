/*
 * Typhoon list response: each entry has an id, a name and an English name.
 */
package com.quavavel.model;

import java.util.List;

public class TyphoneListModel {
    public int status;
    public List<DataBean> data;

    public static class DataBean {
        public String id;
        public String name;
        public String enname;
    }
}

/*
 * Holds one recent D+ message: its time, type code and text.
 */
package com.quavavel.model;

public class DplusRecentMsgBean {
    public static class DplusRecentMsg {
        public String Time;
        public int Type;// 2、4 为本人发出
        public String Msg;
    }
}

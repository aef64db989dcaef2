/*
 * Current voyage response whose entries reuse HistoryVoyage.DataBean.
 */
package com.quavavel.model;

import java.util.ArrayList;

public class CurrVoyage {
    public int status;
    public String msg;
    public ArrayList<HistoryVoyage.DataBean> data;
}

/*
 * Holds the historical voyages of one ship and fills gaps in their departure ports. preData walks
 * the list once. Because entries run newest first, the arrival port of entry i+1 is the departure
 * port of entry i. DataBean also travels between components as a Parcelable, so its Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.quavavel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 历史航次，data 按时间倒序（最新在前）。每条是到达 Port 的一个航次，StartTime 为离开出发港的时间。
 */
public class HistoryVoyage {
    public int status;
    public ArrayList<DataBean> data;

    /**
     * 缺出发港时，取上一条航次（列表中的下一条）的到达港。
     */
    public void preData() {
        // Stops before the last entry, which has no older voyage to borrow from, and an empty or
        // single-entry list is left unchanged. data must not be null.
        for (int i = 0; i < data.size() - 1; i++) {
            DataBean d = data.get(i);
            // Both names must be empty for a fill; an entry with either name keeps its own.
            // Example: entry 0 has empty DepartPort and DepartPortEn, and entry 1 arrived at port
            // X. Entry 0 then takes X's Port, PortEn and PortCountry as its departure.
            if (d.DepartPort.isEmpty() && d.DepartPortEn.isEmpty()) {
                DataBean prev = data.get(i + 1);
                d.DepartPort = prev.Port;
                d.DepartPortEn = prev.PortEn;
                d.DepartPortCountry = prev.PortCountry;
            }
        }
    }

    public static class DataBean implements Parcelable {
        public String Port = "";
        public String PortEn = "";
        public String PortCountry = "";
        public String ATA = "";
        public String ATB = "";
        public String ATD = "";
        public String StartTime = "";
        public String SailingHours = "";
        public String SailingSpeed = "";
        public String SailingDistance = "";
        public String DepartPort = "";
        public String DepartPortEn = "";
        public String DepartPortCountry = "";

        public DataBean() {
        }

        public String getDepartPortName() {
            // Uses the Chinese name only when the country equals the Chinese word for China. Any
            // other country, or a null one, falls back to the English name, because equals is
            // called on the literal.
            return "中国".equals(DepartPortCountry) ? DepartPort : DepartPortEn;
        }

        public String getDestPortName() {
            return "中国".equals(PortCountry) ? Port : PortEn;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. A new field must be
         * added at the same position in both methods.
         */
        protected DataBean(Parcel in) {
            Port = in.readString();
            PortEn = in.readString();
            PortCountry = in.readString();
            ATA = in.readString();
            ATB = in.readString();
            ATD = in.readString();
            StartTime = in.readString();
            SailingHours = in.readString();
            SailingSpeed = in.readString();
            SailingDistance = in.readString();
            DepartPort = in.readString();
            DepartPortEn = in.readString();
            DepartPortCountry = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(Port);
            dest.writeString(PortEn);
            dest.writeString(PortCountry);
            dest.writeString(ATA);
            dest.writeString(ATB);
            dest.writeString(ATD);
            dest.writeString(StartTime);
            dest.writeString(SailingHours);
            dest.writeString(SailingSpeed);
            dest.writeString(SailingDistance);
            dest.writeString(DepartPort);
            dest.writeString(DepartPortEn);
            dest.writeString(DepartPortCountry);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required by Parcelable for unmarshalling; newArray lets the platform build typed arrays.
         */
        public static final Creator<DataBean> CREATOR = new Creator<DataBean>() {
            @Override
            public DataBean createFromParcel(Parcel in) {
                return new DataBean(in);
            }

            @Override
            public DataBean[] newArray(int size) {
                return new DataBean[size];
            }
        };
    }
}

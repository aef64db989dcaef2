/*
 * Identifiers of one D+ ship: ship id, name, MMSI and terminal.
 */
package com.quavavel.model;

public class DplusShipBean {
    public static class DplusShip {
        public String shipId;
        public String shipName;
        public String mmsi;
        public String terminalId;
    }
}
